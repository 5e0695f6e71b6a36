package com.rallalia.mobappcreator.TemplateMenu;

import java.io.Serializable;

/**
 * One template of the getTemplates answer: its token and preview image name.
 */
public class TemplateO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Filled by Gson from JSON keys of the same name, so renaming these fields breaks parsing.
	 */
	String token;
	String image;

	public String getToken() {
		return token;
	}

	public String getImage() {
		return image;
	}
}
