/*
 * Shared JSON key names and integer result codes used when reading replies and reporting outcomes.
 */
package com.brileno.sns.app.http;

public interface ResultCode {
	/**
	 * Same text as the literal "ret" that BaseRequestListener reads directly.
	 */
	String PARAM_RESULT_CODE = "ret";
	String PARAM_RESULT_ARRAY = "results";
	String PARAM_RESULT_OBJ = "result";
	String PARAM_CHARM = "meili";
	String PARAM_CONVERSATION_LIST = "contentlist";
	String PARAM_SIZE = "total";
	String PARAM_CONTENTS = "contents";
	String PARAM_PAY_URL = "payurl";
	String PARAM_SIGNED = "signed";
	/**
	 * MessagesLoader uses this both as the reply key and as the settings key under which the last
	 * sync time is kept.
	 */
	String PARAM_SYNC_TIME = "syntime";
	String PARAM_REG_STATE = "regstatus";
	String PARAM_SENDTIME = "sendTime";
	
	/**
	 * Same value as PARAM_RESULT_ARRAY; the loaders read their lists through this one.
	 */
	String RESULT_LIST = "results";
	String RESULT_CODE = "resultcode";
	String RESULT_MESSAGE = "resultMsg";
	String RESULT_SUCCESS = "success";

	/**
	 * Also the default code of RequestException, so an uncoded exception reads as a failure.
	 */
	int RESULT_CODE_FAILED = -1;
	/**
	 * Set by BaseUiListener when the user cancels.
	 */
	int RESULT_CODE_CANCELLED = -2;
	int RESULT_CODE_SUCCESS = 0;
	/** GPS未开启 */
	int RESULT_CODE_GPS_NO_PROVIDER = 1000;
	/** GPS定位超时 */
	int RESULT_CODE_GPS_REQUEST_TIMEOUT = 1001;
	int RESULT_CODE_TENCENT_TOKEN_ERROR = 100016;
	int RESULT_CODE_TENCENT_TOKEN_EXPIRE = 100014;
	int RESULT_CODE_TENCENT_TOKEN_USELESS = 100015;
	int RESULT_CODE_TENCENT_NETWORK_ERROR = -30001;
	int RESULT_CODE_TENCENT_NOT_GRANT = 100030;
}
