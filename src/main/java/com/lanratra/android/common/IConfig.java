/*
 * Holds the shared constants of the common module: a broadcast action, app, run-mode and user-type
 * tags, server and push settings, API and local error codes with their messages, preference and
 * metadata key names, storage paths, timer, upload, camera and compression limits, and numeric
 * codes for files, notices, messages, objects, permissions, business and push types. Every field
 * is an implicitly public static final constant with no behavior, so a value only matters where
 * other code compares against it or passes it on. Several groups reuse the same text or number, so
 * changing one value can split groups that now agree.
 */
package com.lanratra.android.common;

/**
 * Each field here is a constant expression, so its value is fixed into every class that uses it
 * when that class is built; a changed value reaches only classes rebuilt afterwards.
 */
public interface IConfig {

    // 服务消息广播
    String ACTION_SERVICE_MESSAGE = "com.lanratra.android.common.action.message";

    // 应用模式（常量<Debug/Release>）
    String APP_MODE_DEBUG = "debug";
    String APP_MODE_RELEASE = "release";

    // 运行模式（常量<record:录制模式/normal:正常模式>）
    String RECORD_MODE_RECORD = "record";
    String RECORD_MODE_NORMAL = "normal";

    // 应用类型（常量<txjy:业务应用/master:管理应用/teacher:教师应用/parent:家长应用/child:儿童应用>）
    String APP_TYPE_TXJY = "txjy";
    String APP_TYPE_MASTER = "master";
    String APP_TYPE_TEACHER = "teacher";
    /**
     * The family app type is "parent", the same text as USER_ROLE_TYPE_FAMILY and
     * NOTICE_READERTYPE_PARENT, so a string check against any one of them also matches the others.
     */
    String APP_TYPE_FAMILY = "parent";
    String APP_TYPE_CHILD = "child";

    // 初始化URL
    String SERVER_DEV_INIT_URL = "http://dispatch-dev.example";
    String SERVER_INIT_URL = "http://dispatch.example";

    // 推送服务参数
    String PUSH_INIT_HOST = "203.0.113.10";
    int PUSH_INIT_PORT = 8200;
    String PUSH_CLIENTTYPE_GETUI = "GETUI";
    String PUSH_CLIENTTYPE_HUANX = "HUANX";
    String PUSH_CLIENTTYPE_XIAOMI = "MIPUSH";
    String PUSH_CLIENTTYPE_HUAWEI = "HWPUSH";
    String PUSH_CLIENTTYPE_OPPO = "OPPOPUSH";
    String PUSH_CLIENTTYPE_VIVO = "VIVOPUSH";

    // API服务版本
    String XBDAPI_VER = "8";

    // 用户角色
    int USER_ROLE_FAMILY = 1;
    int USER_ROLE_TEACHER = 2;
    int USER_ROLE_MASTER = 3;
    int USER_ROLE_CHILD = 4;

    /**
     * The same text "router" is also the value of DB_FILE.
     */
    String SHARE_PREF_FILENAME = "router";

    // 用户参数
    String SHARE_PREF_USERINFO = "userinfo";

    //公共参数请求结果标识
    int API_ERRCODE_SUCCESS = 0;
    String API_ERRMSG_SUCCESS = "操作成功";
    /**
     * Two distinct token failure codes exist, 4 and 1006, each paired with its own message, while
     * success is code 0.
     */
    int API_ERRCODE_TOKEN_NON = 4;
    String API_ERRMSG_TOKEN_NON = "用户身份已失效";
    int API_ERRCODE_TOKEN_INVALID = 1006;
    String API_ERRMSG_TOKEN_INVALID = "会话失效,正在重新登录,请稍后...";
    String API_PAGENUM_TAG = "pagenum";


    /**
     * Local error codes run consecutively from 20481 to 20485, each followed by its message
     * constant; keep each code and its message together when adding one.
     */
    int ERRCODE_NETWORK_UNAVALLABLE = 20481;
    String ERRMSG_NETWORK_UNAVALLABLE = "无可用网络,请检查网络设置后再试.";
    int ERRCODE_REQUEST_FAILURE = 20482;
    String ERRMSG_REQUEST_FAILURE = "网络请求失败,请稍后重试.";
    int ERRCODE_FORMAT_INVALID = 20483;
    String ERRMSG_FORMAT_INVALID = "JSON格式转换错误.";
    int ERRCODE_ENCODE_INVALID = 20484;
    String ERRMSG_ENCODE_INVALID = "不支持的字符集.";
    int ERRCODE_REQUEST_TIMEOUT = 20485;
    String ERRMSG_REQUEST_TIMEOUT = "网络不给力,请稍后再试.";

    String USER_ACCOUNT_MARGIK = "20150101";
    /**
     * Each META key's value is its own constant name without the META_ prefix, for example
     * META_ZUV_APP_MODE holds "ZUV_APP_MODE".
     */
    String META_ZUV_APP_TYPE = "ZUV_APP_TYPE";
    String META_ZUV_APP_MODE = "ZUV_APP_MODE";
    String META_ZUV_APP_DBVER = "ZUV_APP_DBVER";
    String META_ZUV_APP_LOG = "ZUV_APP_LOG";
    String META_ZUV_APP_VENDOR = "ZUV_APP_VENDOR";
    String META_ZUV_RECORD_MODE = "ZUV_RECORD_MODE";

    String META_ZUV_DISPATCH_URL = "ZUV_DISPATCH_URL";
    String META_ZUV_DISP_DEV_URL = "ZUV_DISP_DEV_URL";
    String META_ZUV_USER_TYPE = "ZUV_USER_TYPE";

    String DB_FILE = "router";
    /**
     * Every path is a full literal rather than built from HOME_PATH, so changing HOME_PATH alone
     * leaves the others under the old root.
     */
    String C_IMAGE_PATH = "/easyhome/images";
    String HOME_PATH = "/easyhome";
    String CACHE_PATH = "/easyhome/cache";
    String USER_PATH = "/easyhome/user";
    String CRASH_PATH = "/easyhome/crash";
    String UPDATE_PATH = "/easyhome/update";
    String DB_PATH = "/easyhome/db";

    /**
     * Each cache path is CACHE_PATH plus one more segment, with "hybird" spelled as the stored
     * value has it.
     */
    String CACHE_COMMON_PATH = "/easyhome/cache/common";
    String CACHE_HYBIRD_PATH = "/easyhome/cache/hybird";
    String CACHE_AUDIOS_PATH = "/easyhome/cache/audios";
    String CACHE_IMAGES_PATH = "/easyhome/cache/images";
    String CACHE_VIDEOS_PATH = "/easyhome/cache/videos";

    // 定时任务参数（延迟/间隔）
    int CACHEMESSAGE_DELAY = 30;
    int CACHEMESSAGE_INTERVAL = 15;
    int CACHETOPIC_DELAY = 30;
    int CACHETOPIC_INTERVAL = 20;
    int CACHEUPLOAD_DELAY = 30;
    int CACHEUPLOAD_INTERVAL = 15;
    int CONNECTIVITY_DELAY = 20;
    int CONNECTIVITY_INTERVAL = 120;
    int KEEPALIVE_DELAY = 30;
    int KEEPALIVE_INTERVAL = 40;
    int MAX_PAGENUM_4_CACHE = 4;

    // 上传下载参数
    int DOWNLOAD_RETRY_TIMES = 0;
    int UPLOAD_RETRY_TIMES = 0;
    int UPLOAD_TIMEOUT_DELAY = 600000;

    // 相机参数
    int CAMERA_EMOTIONAL = 803;
    int CAMERA_IMAGE_HEIGHT = 720;
    int CAMERA_IMAGE_QUALITY = 100;
    int CAMERA_IMAGE_WIDTH = 1280;

    // 图片/视频压缩参数
    int FILE_IMAGE_COMPRESS_SIZE_THRESHOLD = 2097152;
    int FILE_VIDEO_COMPRESS_SIZE_THRESHOLD = 1966080;
    float IMAGE_COMPRESS_MAX_CANVAS = 1280.0F;
    int IMAGE_COMPRESS_MAX_FSIZE = 409600;
    /**
     * Width 1080 and height 1920 bound the image upright, separate from the 1280 canvas limit.
     */
    float IMAGE_COMPRESS_MAX_HEIGHT = 1920.0F;
    int IMAGE_COMPRESS_MAX_QUALITY = 90;
    int IMAGE_COMPRESS_MAX_SIZE = 2097152;
    float IMAGE_COMPRESS_MAX_WIDTH = 1080.0F;
    int IMAGE_MAX_SIZE = 300000000;

    // 图片数量上限
    int FAMILY_TOPIC_IMAGE_MAXNUM = 12;
    int TEACHER_INFORM_IMAGE_MAXNUM = 9;
    int TEACHER_TOPIC_IMAGE_MAXNUM = 32;

    // 文件类型
    int FILETYPE_USERLOGO = 1;
    int FILETYPE_COCIMAGE = 2;
    int FILETYPE_IMFILE = 3;
    int FILETYPE_KEJIAN = 4;
    int FILETYPE_AUTOGRAPH = 5;

    // 通知类型
    int INFORM_TYPE_NORMAL = 0;
    int INFORM_TYPE_ATTEND = 1;
    int INFORM_TYPE_PLAN = 2;
    int INFORM_TYPE_CWARE = 3;
    int INFORM_TYPE_CBOOK = 4;
    int INFORM_TYPE_GAME = 5;

    // 消息类型
    byte MESSAGE_TYPE_NULL = 0;
    byte MESSAGE_TYPE_TEXT = 1;
    byte MESSAGE_TYPE_AUDIO = 2;
    byte MESSAGE_TYPE_IMAGE = 3;
    byte MESSAGE_TYPE_VIDEO = 4;
    byte MESSAGE_TYPE_CARD = 5;
    byte MESSAGE_TYPE_PUBLIC = 9;

    // 对象类型
    int OBJ_TOPIC = 1;
    int OBJ_TOPIC_COMMENT = 2;
    int OBJ_TOPIC_FLOWER = 3;
    int OBJ_PHOTO = 17;
    int OBJ_PHOTO_COMMENT = 18;
    int OBJ_PHOTO_FLOWER = 19;
    int OBJ_INFORM = 33;
    int OBJ_ATTEND = 34;

    // 权限请求码
    int PERMISSIONS_CAMERA = 1;
    int PERMISSIONS_PHONE = 2;
    int PERMISSIONS_STORAGE = 5;
    int PERMISSIONS_PUBLIC = 6;
    int PERMISSIONS_CANCEL = 7;
    int PERMISSIONS_MAIM = 8;

    // 统计键
    byte STAT_MAP_KEY_TOPIC_INSERT_CNT = 1;
    byte STAT_MAP_KEY_TOPIC_ATTACH_CNT = 2;
    byte STAT_MAP_KEY_INFORM_INSERT_CNT = 3;

    // 业务类型
    int TYPE_OT_ALLNTC = 100;
    int TYPE_OT_NOTICE = 101;
    int TYPE_OT_ATTEND = 102;
    int TYPE_OT_LEAVE = 103;
    int TYPE_OT_GIFTN = 104;
    int TYPE_OT_GIFTM = 105;
    int TYPE_OT_WORK = 110;
    int TYPE_OT_HUANXIN = 888;


    String SHARE_PREF_PARAM_EXCEPTIONFILE = "exceptionfile";
    String SHARE_PREF_PARAM_EXCEPTIONDONE = "exceptiondone";
    String SHARE_PREF_PARAM_AUTH = "auth";
    String SHARE_PREF_PARAM_APIS = "apis";
    String SHARE_PREF_PARAM_FILE = "file";

    String SHARE_PREF_PARAM_PUSHHOST = "pushhost";
    String SHARE_PREF_PARAM_PUSHPORT = "pushport";

    String PUSH_MESSAGE_TYPE_NOTICE = "101";
    String PUSH_MESSAGE_TYPE_ATTEND = "102";
    String PUSH_MESSAGE_TYPE_LEAVE = "103";
    String PUSH_MESSAGE_TYPE_T_SGIFT = "104";
    String PUSH_MESSAGE_TYPE_T_GGIFT = "105";
    String PUSH_MESSAGE_TYPE_TODO = "110";
    String PUSH_MESSAGE_TYPE_T_COMMENT = "111";
    String PUSH_MESSAGE_TYPE_T_FLOWER = "112";
    String PUSH_MESSAGE_TYPE_TOPIC = "121";
    String PUSH_MESSAGE_TYPE_COMMENT = "122";
    String PUSH_MESSAGE_TYPE_FLOWER = "123";
    String PUSH_MESSAGE_TYPE_TASK_WORK = "321";
    String PUSH_MESSAGE_TYPE_HUANXIN = "322";

    String IS_FAMILY_CONSENT = "isfamilyconsent";
    String IS_TEACHER_CONSENT = "isteacherconsent";
    String IS_CHILD_CONSENT = "ischildconsent";
    String IS_TXFAMILY_CONSENT = "istxfamilyconsent";

    String SP_CONSENT = "consentinfo";

    String USER_ROLE_TYPE_FAMILY = "parent";
    String USER_ROLE_TYPE_TEACHER = "teacher";

    /**
     * The message tip is "1" and the topic tip is "2", declared here in the reverse order.
     */
    String CLEAR_UNREAD_TOPIC_TIP = "2";
    String CLEAR_UNREAD_MESS_TIP = "1";

    /**
     * The all-readers value is the teacher value followed directly by the parent value.
     */
    String NOTICE_READERTYPE_ALL = "teacherparent";
    String NOTICE_READERTYPE_TEACHER = "teacher";
    String NOTICE_READERTYPE_PARENT = "parent";
    String NOTICE_READERTYPE_UNKNOWN = "unknown";

}
