/*
 * Holds the backend addresses as static strings: a socket host and port and one PHP endpoint URL
 * per server action, each built by appending a script name to BASE_URL.
 */
package com.ralnomex.utils;

public class Constants {

	/**
	 * The endpoints are concatenated once when the class is initialized, and the fields are not
	 * final, so assigning a new BASE_URL later leaves every derived URL on the old base.
	 */
	public static String BASE_URL = "https://app-backend.example/api/";
	public static String SOCKET_URL ="node.app-backend.example";
	public static String SOCKET_PORT ="8888";
	public static String CLIENT_PROFILE_GET = BASE_URL + "client-profile-get.php";
	public static String CLIENT_UPLOAD = BASE_URL + "client-upload.php";
	public static String CLIENT_REGISTER = BASE_URL+"client-register.php";
	public static String CLIENT_ADD_CAR = BASE_URL +"client-add-car.php";
	public static String CLIENT_DELETE_CAR = BASE_URL+"client-delete-car.php";
	public static String CLIENT_PROFILE_CHANGE = BASE_URL+"client-profile-change.php";
	public static String CLIENT_DELETE_PHOTO = BASE_URL+"client-delete-photo.php";
	public static String CLIENT_MESSAGE_ADD = BASE_URL+"client-message-add.php";
	public static String CLIENT_HISTORY_GET = BASE_URL+"client-history-get.php";
	public static String CLIENT_ROOM_GET =BASE_URL+"client-room-get.php";
	public static String CLIENT_ALL_ROOMS_GET = BASE_URL+"client-all-rooms-get.php";
	public static String SEARCH = BASE_URL+"search.php";
	public static String PROFILE_CLIENT_GET = BASE_URL+"profile-client-get.php";
	
	
	
}
