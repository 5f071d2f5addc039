// Stand-in for the Facebook Android SDK class com.facebook.model.GraphUser (the sign-in service
// is not rebuilt here).
package com.facebook.model;

import org.json.JSONObject;

/**
 * A Graph user object as the Graph answered it; a field it lacks reads as null.
 */
public class GraphUser {

	private final JSONObject json;

	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getFirstName() {
		return json.optString("first_name", null);
	}

	public String getLastName() {
		return json.optString("last_name", null);
	}

	/**
	 * MM/dd/yyyy, as the Graph gives it.
	 */
	public String getBirthday() {
		return json.optString("birthday", null);
	}

	/**
	 * Any other field, e.g. "email" or "gender".
	 */
	public Object getProperty(String propertyName) {
		return json.opt(propertyName);
	}
}
