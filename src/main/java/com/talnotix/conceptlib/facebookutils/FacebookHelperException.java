/*
 * Checked exception that carries a Code saying which required input was null, and builds its
 * message from that code at the time getMessage is called.
 */
package com.talnotix.conceptlib.facebookutils;

public class FacebookHelperException extends Exception {

	/**
	 * Reported when the no-argument constructor was used, or for any other code that getMessage
	 * does not list.
	 */
	protected static final String DEFAULT_EXCEPTION_MESSAGE_NOT_SPECIFIED = 
			"No exception code has been set. " +
			"Look in your code for calls to FacebookHelperException() " +
			"instead of FacebookHelperException(Code exceptionCode)";
	/**
	 * %s receives the input's name, e.g. "Input Activity was null".
	 */
	protected static final String DEFAULT_EXCEPTION_MESSAGE_FORMAT = 
			"Input %s was null";
	
	public enum Code {
		ACTIVITY_IS_NULL,
		FRAGMENT_IS_NULL,
		CALLBACK_IS_NULL,
		NO_CODE_SPECIFIED
	}
	
	private static final long serialVersionUID = 1L;
	
	private Code mExceptionCode;
	
	public FacebookHelperException(Code exceptionCode) {
		mExceptionCode = exceptionCode;
	}
	
	public FacebookHelperException() {
		mExceptionCode = Code.NO_CODE_SPECIFIED;
	}
	
	public Code getExceptionCode() {
		return mExceptionCode;
	}
	
	@Override
	public String getMessage() {
		String message = "";
		// Each null-input code fills the format with its input's name; any other code falls to the
		// default message.
		switch(mExceptionCode) {
		case ACTIVITY_IS_NULL: 
			message = String.format(
					DEFAULT_EXCEPTION_MESSAGE_FORMAT, "Activity");
			break;
		case FRAGMENT_IS_NULL: 
			message = String.format(
					DEFAULT_EXCEPTION_MESSAGE_FORMAT, "Fragment");
			break;
		case CALLBACK_IS_NULL: 
			message = String.format(
					DEFAULT_EXCEPTION_MESSAGE_FORMAT, "Session.StatusCallback");
			break;
		default: 
			message = DEFAULT_EXCEPTION_MESSAGE_NOT_SPECIFIED;
			break;
		}
		
		return message;
	}
}
