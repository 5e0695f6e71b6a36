/*
 * Accepts an e-mail only if it is non-empty and fully matches Android's built-in address pattern.
 */
package com.rallalia.mobappcreator;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Form field checks.
 */
public class FormValidation {
	public static boolean IsValidEmail(String email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
