/*
 * Collects app-wide constants in one class: preference and broadcast keys, intent extras, request
 * and result codes, order and authentication state numbers, VIP levels and cash limits, Chinese UI
 * messages, and JSON prefixes for push payloads. Every member is static, so callers read them
 * through the class name and never need an instance. Most are final, and those with literal values
 * are compile-time constants that can serve as switch case labels, as CustomApplication.initVip
 * does with the VIP level strings. A few fields are static but not final, so they are read at run
 * time; this includes the two storage paths.
 */
package com.pelratro.qsb;

import android.annotation.SuppressLint;
import android.os.Environment;

/**
 * SdCardPath lint warnings are suppressed for the whole class because MyAvatarDir spells out a
 * literal /sdcard path.
 */
@SuppressLint("SdCardPath")
public class BmobConstants {
    public static final String ORDER_MANAGE_PAGE = "order_manage_page";
    public static final String LOGIN_PAGE = "login_page";
    /**
     * Named aliases for the two boolean values: CLOSE, NO and DAY are false, and OPEN, YES and
     * NIGHT are true, so for example DAY_MODE == CLOSE_MODE holds.
     */
    public static final boolean CLOSE_MODE = false;
    public static final boolean OPEN_MODE = true;
    public static final boolean YES_MODE = true;
    public static final boolean NO_MODE = false;
    public static final boolean NIGHT_MODE = true;
    public static final boolean DAY_MODE = false;
    /**
     * Integer result codes: payment outcome 0 or -1, login outcomes 100 and 101, and network
     * outcomes 9010 and 9016, kept apart by value.
     */
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_ESC = -1;
    public static final int IS_MASTER_STATE = 100;
    public static final int USERNAME_PSD_ERROR = 101;
    public static final int NETWORK_IS_NOT_AVAILABLE = 9016;
    public static final int TIME_OUT = 9010;
    public static final int VIP_PAGE = -3;
    public static final String CAMERA = "camerabroadcast";
    public static final String TRAFFIC = "trafficbroadcast";
    public static final String ACCESS_ACTION = "YOUR_ACCESS_KEY";
    public static final String FIRST_GAME_ID = "cSQg000r";
    public static final String EXCHANGE_BALANCE_GAME_ID = "tYagKKKM";
    public static final String ISEMULATOR = "isemulator";
    /**
     * Navigation kind codes, numbered 0 to 3 in the order listed.
     */
    public static final int SIMPLEHUDNAVIE = 0;
    public static final int EMULATORNAVI = 1;
    public static final int SIMPLEGPSNAVI = 2;
    public static final int SIMPLEROUTENAVI = 3;
    public static final String ADD_USER = "add_user";
    public static final String RELEASE_ORDER_COUNT_OUR = "今日发布订单次数已用完";
    /**
     * VIP levels are kept as the strings "0", "1" and "2". As final literals they act as case
     * labels in CustomApplication.initVip, and that switch would not compile if they became
     * non-final.
     */
    public static final String NO_VIP_LEVEL = "0";
    public static final String VIP1_LEVEL = "1";
    public static final String VIP2_LEVEL = "2";
    public static final String VIP_NOTIFY = "(是否开通VIP会员金邦果，享受无限制等特权服务）";
    /**
     * The cash notices state the same limits as the doubles below: 100 per withdrawal for
     * NNVIP_MAX_CASH_MONEY, 200 per withdrawal for VIP_MAX_CASH_MONEY, and 3000 per day for
     * SUPERVIP_MAX_CASH_MONEY, so a changed limit has to be changed in both places.
     */
    public static final String NO_VIP_CASH_NOTIFY = "提现金额每次不得大于100元";
    public static final String NO_SUPER_VIP_CASH_NOTIFY = "提现金额每次不得大于200元";
    public static final String SUPER_VIP_CASH_NOTIFY = "提现金额每日不能超过3000元";

    public static final double VIP_MAX_CASH_MONEY = 200;
    public static final double NNVIP_MAX_CASH_MONEY = 100;
    public static final double SUPERVIP_MAX_CASH_MONEY = 3000;
    public static final double SUPER_VIP_MONEY = 399;
    public static final double JIANGLI_MONEY = 2.0;
    public static final int SELECT_COUNT = 20;
    public static final String THEME = "theme";
    public static final String SCREEN = "screenon";
    public static final String JAM = "jamrecalculation";
    public static final String DEVIATION = "deviationrecalculation";
    public static final String DAY_NIGHT_MODE = "daynightmode";
    public static final String ACTIVITYINDEX = "activityindex";
    public static final String BINDING_ORDER = "binding_order";
    /**
     * BINDING_ORDRDS 2 and UNBINDING_ORDRDS 1, like SUCCESS_RELEASE 1 and FAILURE_RELEASE 2, are
     * separate code pairs that reuse the same small numbers.
     */
    public static final int BINDING_ORDRDS = 2;
    public static final int UNBINDING_ORDRDS = 1;
    public static final int SUCCESS_RELEASE = 1;
    public static final int FAILURE_RELEASE = 2;
    public static final String NEW_VERSION_NAME = "1.7.2";
    /**
     * These four keys are not final, so they are read at run time rather than inlined, and they
     * cannot be case labels.
     */
    public static  String RELEASE_MASTER = "release_master";
    public static  String RELEASE_ORDER = "release_order";
    public static  String OPENING = "opening";
    public static  String ADD = "add";

    public static final String ADDS_USER = "adds_user";
    /**
     * LOCATION, GAME_TYPE and VOUCHER_ORDER all equal 7, so a value of 7 on its own does not show
     * which of them was meant.
     */
    public static final int LOCATION = 7;
    public static final int NICKNAME = 5;
    public static final int SIGNATURE = 4;
    public static final int PHONE = 6;
    public static final int GAME_TYPE = 7;
    public static final int VOUCHER_ORDER = 7;
    public static final int GAME_ORDER = 8;
    public static final String CANCEL_USER = "cancel_user";
    public static final String FINISH_USER = "finish_user";
    public static final String AUTHENTICATION_USER = "authentication_user";
    public static final String AUTHENTICATION_USER_SUCCESS = "authentication_user_success";
    public static final String AUTHENTICATION_USER_ERROR = "authentication_user_error";
    public static final int REMOVE_ORDER = 10;
    public static final String RECEIVE_ORDER = "receive_order";
    public static final String EXTRA_STRING = "extra_string";
    public static final String FINISH_ORDER = "finish_order";
    public static final String CANCEL_ORDER = "cancel_order";
    public static final String RECEIVER_ORDER = "receiver_order";
    public static final String RECEIVER_USER = "receiver_user";
    /**
     * Prefixes of push JSON text. Each one opens an object whose first key is the named type; for
     * example {"order":[{"id":1}]} starts with ORDER_JSON_TYPE. Most end with [{" and so need the
     * array's first element to be an object. The authentication success and error prefixes and the
     * weiboID prefix stop at [, so any first element matches.
     */
    public static final String SYSTEM_MSG = "{\"alert\":";
    public static final String ORDER_JSON_TYPE = "{\"order\":[{\"";
    public static final String COMMEND_SHOUT = "{\"comment_shout\":[{\"";
    public static final String AUTHENTICATION_USER_TYPE = "{\"authentication_user\":[{\"";
    public static final String AUTHENTICATION_USER_SUCCESS_TYPE = "{\"authentication_user_success\":[";
    public static final String AUTHENTICATION_USER_ERROR_TYPE = "{\"authentication_user_error\":[";
    public static final String CANCEL_USER_JSON_TYPE = "{\"cancel_user\":[{\"";
    public static final String RECEIVER_USER_JSON_TYPE = "{\"receiver_user\":[{\"";
    public static final String FINISH_ORDER_JSON_TYPE = "{\"finish_order\":[{\"";
    public static final String CANCEL_ORDER_JSON_TYPE = "{\"cancel_order\":[{\"";
    public static final String RECEIVER_ORDER_JSON_TYPE = "{\"receiver_order\":[{\"";
    public static final String ADD_USER_JSON_TYPE = "{\"add_user\":[{\"";
    public static final String ADDS_USER_JSON_TYPE = "{\"adds_user\":[{\"";
    public static final String FINISH_USER_JSON_TYPE = "{\"finish_user\":[{\"";
    public static final String PASS_USER = "pass_user";
    public static final String PASS_USER_JSON_TYPE = "{\"pass_user\":[{\"";
    public static final String ADMIN = "QNgyF323";
    /**
     * Order state codes: release 1, receive 2, master release 3, complete 4, cancel 5 and own
     * cancel 6. ORDER_NO_PAY_STATE also uses 3, and the separate IS_ORDER_STATE is 200.
     */
    public static final int COMPLETE_ORDER_STATE = 4;
    public static final String PASS_ORDER = "pass_order";
    public static final String PASS_ORDER_JSON_TYPE = "{\"pass_order\":[{\"";
    public static final int CANCEL_ORDER_STATE = 5;
    public static final int MY_CANCEL_ORDER_STATE = 6;
    public static final int IS_ORDER_STATE = 200;
    public static final int RELEASE_MASTER_STATE = 3;
    public static final int RECEIVER_ORDER_STATE = 2;
    public static final int RELEASE_ORDER_STATE = 1;
    public static final int ORDER_NO_PAY_STATE = 3;
    public static final int CANCEL_GAME_ORDER = 11;
    public static final int CANCEL_VOUCHER_ORDER = 12;
    /**
     * SHOUT_UPDATE is the same key text that appears inside SHOUT_UPDATE_JSON_TYPE.
     */
    public static final String SHOUT_UPDATE = "weiboID";
    public static final String SHOUT_UPDATE_JSON_TYPE = "{\"weiboID\":[";
    public static final String SHOUT_BRODCAST = "shout_brodcast";
    public static final String UPDATE_SHOUT_MANAGER = "update_shout_manager";
    public static final String UPDATE_SHOUT_NOTIFY = "update_shout_notify";
    public static final String ACTION_FORGET_PSD_SUCCESS_FINISH = "forget_psd_boardcast";
    public static final String ACTION_REGISTER_SUCCESS_FINISH = "register.success.finish";
    public static final String ACTION_UPDATEPSD_SUCCESS_FINISH = "update.success.finish";
    public static final int FALSE_ORDER = 9;
    public static final String ORDER = "order";
    public static final String RETURN_TOP = "点击我,返回至首条记录";

    /**
     * Built once when the class is first loaded, by joining the external storage directory with
     * /bmobimdemo/image/. The result ends in a slash and does not follow later storage changes.
     */
    public static String BMOB_PICTURE_PATH = Environment.getExternalStorageDirectory() + "/bmobimdemo" + "/image/";

    /**
     * Hex literals for 1, 2 and 3, the same values as the three REQUESTCODE_UPLOADAVATAR codes
     * below.
     */
    public static final int REQUESTCODE_TAKE_CAMERA = 0x000001;
    public static final int REQUESTCODE_TAKE_LOCAL = 0x000002;
    public static final int REQUESTCODE_TAKE_LOCATION = 0x000003;

    public static final int REQUESTCODE_UPLOADAVATAR_CAMERA = 1;
    public static final int REQUESTCODE_UPLOADAVATAR_LOCATION = 2;
    public static final int REQUESTCODE_UPLOADAVATAR_CROP = 3;
    public static String MyAvatarDir = "/sdcard/bmobimdemo/avatar/";

    /**
     * Exchange kind codes 0 to 3. They are static but not final, so any class can reassign them.
     */
    public static int CONSUMPTION_EXCHANGE_BALANCE = 0;

    public static int FIRST_EXCHANGE = 1;

    public static int MONTHLY_EXCHANGE = 2;

    public static int CONSUMPTION_EXCHANGE = 3;
    /**
     * Authentication states: 0 in progress, 1 success, 2 error.
     */
    public static final int AUTHENTICATION_ING = 0;
    public static final int AUTHENTICATION_SUCCESS = 1;
    public static final int AUTHENTICATION_ERROR = 2;
    public static final int AGE = 8;

    /**
     * Membership labels typed as CharSequence, so they are not compile-time constants and cannot
     * be case labels.
     */
    public static final CharSequence VIP = "会员（红邦果）";
    public static final CharSequence SUPER_VIP = "VIP会员（金邦果）";
    public static final CharSequence UN_VIP = "非会员（青邦果）";
    /**
     * Boxed Double holding 0.0, set when the class loads.
     */
    public static final Double Integral_MONEY = 0.0;

    public static final int EDIT_REMARKS = 1;
}
