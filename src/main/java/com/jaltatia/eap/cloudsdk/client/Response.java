package com.jaltatia.eap.cloudsdk.client;

/**
 * Response for keys and values for the packet body of the data
 */
public abstract class Response {
	/**
	 * Key of the message id field
	 */
	public static String KEY_ID = "id";
	/**
	 * Key of the error code field
	 */
	public static final String KEY_ERROR_CODE = "error_code";
	/**
	 * Key of the error message field
	 */
	public static final String KEY_MSG = "msg";
	/**
	 * Key of the packets result field
	 */
	public static final String KEY_RESULT = "result";
	/**
	 * Value for successfully response
	 */
	public static final int ERROR_CODE_VAL_SUCCESS = 0;
	/**
	 * Value for errror code 
	 */
	public static final int ERROR_CODE_VAL_GENERIC_ERROR = -10000;
	/**
	 * Value for errror code 
	 */
	public static final int ERROR_CODE_VAL_REQUEST_TIMEOUT = -20002;
	/**
	 * Value for errror code 
	 */
	public static final int ERROR_CODE_VAL_METHOD_NOT_FOUND = -20103;
	/**
	 * Value for errror code 
	 */
	public static final int ERROR_CODE_VAL_PARAMS_NOT_FOUND = -20104;
	/**
	 * Value for errror code 
	 */
	public static final int ERROR_CODE_VAL_PARAMS_WRONG_TYPE = -20105;
	/**
	 * Value for errror code 
	 */
	public static final int ERROR_CODE_VAL_PARAMS_WRONG_RANGE = -20106;
	/**
	 * Value for errror code 
	 */
	public static final int ERROR_CODE_VAL_INVALID_PARAMS = -20107;
	
	
}
