/*
 * Holds shared string constants for HTTP work: the charset name, the error status code "0", query
 * separators, the JSON content type and a mime type.
 */
package com.evvotec.android.webservice;

public class HttpConstants {

	/**
	 * UTF
	 */
	public static final String UTF = "UTF-8";

	/**
	 * HttpConstants status - if status error
	 */
	public static final String STATUS_CODE_ERROR = "0";

	/**
	 * Unlike the final constants, these fields can be reassigned at runtime by any caller.
	 */
	public static String SHARE_REQUEST = "me/photos";

	public static String PHOTO = "photo";
    public static String POST = "post";

	public static final String QUESTION_MARK = "?";
	public static final String AND_MARK = "&";

	 public static String ERROR = "error";
	 public static String MESSAGE = "message";

	/**
	 * Content Type
	 */
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_TYPE_VALUE = "application/json";
	
	/**
	 * Mime Type
	 */
	public static final String MIME_TYPE = "text/html";
		
	public interface URL {


	}
}
