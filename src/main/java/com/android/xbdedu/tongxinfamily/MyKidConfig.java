/*
 * Shared constants for the app: file type and upload result codes, storage paths, audio suffixes,
 * share handler codes, input length limits, status codes, intent and bundle keys, and share links.
 * Classes such as MyKidReceiver implement this interface so that they can use the names without
 * qualifying them. MyKidApplication broadcasts ACTION_SERVICE_MESSAGE at startup, and
 * MyKidReceiver answers that broadcast by starting MyKidService with the same action.
 */
package com.android.xbdedu.tongxinfamily;

public interface MyKidConfig {
	/**
	 * Codes in the different groups are plain ints and can share a value, so the context decides
	 * which group a code belongs to; for example, FILETYPE_USERLOGO and PERMISSIONS_MAIN are both
	 * 1.
	 */
	public static final int FILETYPE_USERLOGO = 0X00000001;
	public static final int FILETYPE_COCIMAGE = 0X00000002;
	public static final int FILETYPE_IMFILE = 0X00000003;
	
	public static final int FILE_TYPE_PIC = 0x00000005;
	public static final int FILE_TYPE_VOICE = 0x00000006;
	public static final int FILE_TYPE_VIDEO = 0x00000007;
	
	/**
	 * Upload outcome codes run in order from 0x1041 to 0x1046, one value for each distinct result.
	 */
	public static final int UPLOAD_FILE_SUCCESS = 0x00001041;
	public static final int UPLOAD_FILE_FAIL = 0x00001042;
	public static final int UPLOAD_FILE_CANCEL = 0x00001043;
	public static final int UPLOAD_FILE_OVER_SIZE = 0x00001044;
	public static final int UPLOAD_FILE_NOT_FOUND = 0x00001045;
	public static final int UPLOAD_FILE_START = 0x00001046;

	public static final String UPLOAD_FILE_SUCCESS_STR = "success";
	public static final String UPLOAD_FILE_FAIL_STR = "fail";
	public static final String UPLOAD_FILE_CANCEL_STR = "cancle";

	/**
	 * These are relative path fragments built by concatenation; for example, IMAGE_PATH becomes
	 * "/tongxin" + "/cache" + "/image", which is "/tongxin/cache/image".
	 */
	public static final String HOME_PATH = "/tongxin";

	public static final String CACHE_PATH = HOME_PATH + "/cache";


	public static final String CRASH_PATH = HOME_PATH + "/crash";
	public static final String IMAGE_PATH = CACHE_PATH + "/image";
	public static final String UPDATE_PATH = HOME_PATH + "/update";

	public static final String WAV_SUFFIX = ".wav";
	public static final String M4A_SUFFIX = ".m4a";
	public static final String PCM_SUFFIX = ".pcm";

	/**
	 * The share handler codes count up from HANDLER_TO_SHARE, so success, fail and cancel are
	 * 0x456, 0x457 and 0x458.
	 */
	public static final int HANDLER_TO_SHARE = 0x00000455;
	public static final int HANDLER_SHARE_SUCCESS = HANDLER_TO_SHARE + 1;
	public static final int HANDLER_SHARE_FAIL = HANDLER_TO_SHARE + 2;
	public static final int HANDLER_SHARE_CANCLE = HANDLER_TO_SHARE + 3;

	/**
	 * Inclusive-looking bounds on input length: a mobile number has 11 to 13 characters, an SMS
	 * code 4 to 6 and a password 6 to 16, and a name needs at least 2.
	 */
	public static final int MIN_MOBILE_LENGTH = 11;
	public static final int MAX_MOBILE_LENGTH = 13;
	public static final int MIN_SMSCODE_LENGTH = 4;
	public static final int MAX_SMSCODE_LENGTH = 6;
	public static final int MIN_PASSWORD_LENGTH = 6;
	public static final int MAX_PASSWORD_LENGTH = 16;
	public static final int MIN_NAME_LENGTH = 2;


	/**
	 * Fail is 0 and success is 1, unlike the upload codes above, and each code has a matching
	 * *_MSG string.
	 */
	public static final int STATUS_SUCCESS = 0x01;
	public static final int STATUS_FAIL = 0x00;
	public static final int STATUS_CANCLE = 0x02;
	public static final String STATUS_SUCCESS_MSG = "success";
	public static final String STATUS_FAIL_MSG = "failure";
	public static final String STATUS_CANCLE_MSG = "cancle";
	public static final String PARAM_BUNDLE_MOBILE = "MOBILE";
	public static final String PARAM_BUNDLE_SMSCODE = "SMSCODE";

	public static final int SMS_RESEND_INTERVAL = 60;

	/**
	 * Used both as the broadcast action sent at startup and as the action on the intent that
	 * starts the service.
	 */
	public static final String ACTION_SERVICE_MESSAGE = "com.android.xbdedu.tongxinfamily.action.message";


	public static final int PERMISSIONS_MAIN = 0X00000001;

	public static final int CAMERA_TAKPICTURE = 0x00000321;
	public static final int CAMERA_PHOTOALBUM = 0x00000322;
	public static final int CRCA_SUCESS = 0x00000879;
	public static final int CRCA_REQUESTCODE = 0x00000878;
	/**
	 * Recorded audio and audio files go to separate folders under HOME_PATH, and the AUDIO_PATH
	 * and AUDIO_SECOND strings are keys rather than paths.
	 */
	public static final String AUDIO_RECORD = HOME_PATH + "/aduio/record";
	public static final String AUDIO_FILES = HOME_PATH + "/aduio/files";
	public static final String AUDIO_PATH = "AUDIOPATH";
	public static final String AUDIO_SECOND = "AUDIOSECOND";

	/**
	 * Keys for passing an image list and the starting index to an image viewer.
	 */
	public static final String TAG_IMGS_VIEWER = "imgs";
	public static final String TAG_IMGS_VIEWER_INDEX = "index";

	public static final String SHARE_SITE_URL = "http://www.eduapp.example";

	public static final String SHARE_IMAGE_URL = "http://www.eduapp.example/img/logo.png";

	public static final String SHARE_IMAGE_URL_S = "https://www.eduapp.example/img/logo.png";
	public static final String SHARE_IMAGE2_URL = "http://fsimg1.eduapp.example/2015/11/DBCC044F-A2E6-3C8A-7A3E-FB179B66FBB7.png";

	public static final String SHARE_IMAGE2_URL_S = "https://fsimg1.eduapp.example/2015/11/DBCC044F-A2E6-3C8A-7A3E-FB179B66FBB7.png";



	public static final String SHARE_SITE_DOWNLOAD_URL = "http://www.eduapp.example/download.html";
	public static final String SHARE_TITLE = "童心家园";


}
