/*
 * Callback reporting a permission request's outcome, a result flag and error code.
 */
package com.talnotix.conceptlib.facebookutils;

public interface RequestPermissionResponse {
	public void onComplete(boolean status, boolean data, int errorCode);
}
