/*
 * Serializable holder for one item's values: all strings except the pictures array. It has getters
 * only, so its fields are set only when an instance is built by deserialization, and any value
 * absent from the source stays null.
 */
package com.rallalia.mobappcreator.ML;

import java.io.Serializable;

/**
 * One MercadoLibre item of the getMLItems answer (Gson). Cached as ItemO[] by ObjectCache.
 */
public class ItemO implements Serializable {
	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String MLID;
	private String title;
	private String price;
	private String thumbnail;
	private String quantity;
	private String installments;
	private String item_condition;
	private String[] pictures;

	public String getId() {
		return id;
	}

	public String getMLID() {
		return MLID;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getInstallments() {
		return installments;
	}

	public String getItem_condition() {
		return item_condition;
	}

	public String[] getPictures() {
		return pictures;
	}
}
