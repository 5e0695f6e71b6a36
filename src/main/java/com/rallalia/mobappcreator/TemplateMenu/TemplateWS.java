package com.rallalia.mobappcreator.TemplateMenu;

import java.io.Serializable;
import java.util.List;

/**
 * getTemplates answer (Gson): the image render base and the templates; cached by TemplatesVC.
 */
public class TemplateWS implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Gson fills these from the keys of the same name; imageRender is handed to every
	 * ImageFragment together with its template.
	 */
	String imageRender;
	List<TemplateO> templates;

	public String getImageRender() {
		return imageRender;
	}

	public List<TemplateO> getTemplates() {
		return templates;
	}
}
