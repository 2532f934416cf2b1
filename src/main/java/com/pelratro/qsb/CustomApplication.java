/*
 * Acts as the app's process-wide hub. It keeps static state shared by every screen, such as the
 * chat database, location, order flags and cached lists, and lazily builds services such as media
 * players, the notification manager, the preference helper and a typeface. onCreate sets
 * mInstance, the database, a main-thread Handler, the image loaders, the crash agent and a bitmap
 * LRU cache, then init loads contacts if a user is logged in. Activities register in a map, so
 * exit can finish all of them before the process is killed.
 */
package com.pelratro.qsb;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import cn.bmob.im.BmobChat;
import cn.bmob.im.BmobUserManager;
import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.SaveListener;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.testin.agent.TestinAgent;
import com.pelratro.qsb.bean.Authentication;
import com.pelratro.qsb.bean.ErrorMessage;
import com.pelratro.qsb.bean.OrderType;
import com.pelratro.qsb.bean.RewardLimitation;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.CollectionUtils;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.SharePreferenceUtil;
import com.pelratro.qsb.tools.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 主application
 */
public class CustomApplication extends Application {

    /**
     * Assigned in onCreate. getInstance falls back to the no-argument constructor only when
     * onCreate has not run yet.
     */
    public static CustomApplication mInstance;
    public static BmobDB db;
    public static List<BmobChatUser> myFriend;
    public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
    public static final String FRAGMENT_INDEX = "com.nostra13.example.universalimageloader.FRAGMENT_INDEX";
    /**
     * Font index used to build the asset path: type 2 loads fonts/2.ttf.
     */
    private int type = 0;
    private Typeface typeface;
    public static BmobChatUser chat_fromUser;
    public static String chat_fromId = "";
    public static LocationManagerProxy mLocationManagerProxy;
    public static AMapLocation mlocation;
    public final String PREF_LONGTITUDE = "longtitude";
    private String longtitude = "";
    public final String PREF_LATITUDE = "latitude";
    private String latitude = "";
    /**
     * Starts as an empty map. init replaces it with the database contacts only when a user is
     * logged in.
     */
    private Map<String, BmobChatUser> contactList = new HashMap<String, BmobChatUser>();
    /**
     * Keyed by getLocalClassName, so registering a second instance of the same activity class
     * replaces the first, and only the later one is finished by clearActivity.
     */
    private Map<String, Activity> activityList = new HashMap<String, Activity>();
    public static List<SerializableMap> reveive_user_list = new ArrayList<SerializableMap>();
    public static BmobGeoPoint lastPoint = null;
    public static String lastAddress = "";
    public static boolean COMPLATE_ORDER_PUSH_ERROR = true;
    public static boolean COMPLATE_ORDER_SAVE_DETAIL_ERROR = true;
    public static boolean COMPLATE_ORDER_UPDATE_ORDER_ERROR = true;
    public static boolean CANCEL_ORDER_PUSH_ERROR = true;
    public static boolean CANCEL_ORDER_SAVE_DETAIL_ERROR = true;
    public static boolean CANCEL_ORDER_UPDATE_ORDER_ERROR = true;
    public static boolean MY_CANCEL_ORDER_SAVE_DETAIL_ERROR = true;
    public static boolean MY_CANCEL_ORDER_UPDATE_ORDER_ERROR = true;
    public static List<OrderType> order_type;
    public static List<String> pass_user_list = new LinkedList<String>();
    /**
     * Boxed so it can hold null, meaning no balance has been set.
     */
    public static Double balance = null;
    public int[] icon;
    public static final boolean DEVELOPER_MODE = false;

    public static Authentication authentication;
    public static RewardLimitation rewardLimitation;
    private List<User> userListInfo = new ArrayList<User>();
    private static List<Activity> mList = new LinkedList<Activity>();
    SharePreferenceUtil mSpUtil;
    private MediaPlayer mSuperListNotify_Start;
    private MediaPlayer mSuperListNotify_Stop;
    MediaPlayer mMediaPlayer;
    NotificationManager mNotificationManager;

    public static String FristFragment_PmdTitle;
    public static String ShowRichListActivity_PmdTitle;

    /**
     * Created in buildCache during onCreate and read through getBitmapCache. It is null before
     * onCreate has run.
     */
    private static volatile LruCache<String, Bitmap> sBitmapCache;
    /**
     * Floor of 8 MiB for the bitmap cache, applied whatever the memory class.
     */
    private static final int MIN_CACHE_SIZE = 8 * 1024 * 1024;
    /**
     * Set through setActivity. getSDCacheDir, getBmobDb and insertErrorMsg read it, and it may be
     * null.
     */
    private static BaseActivity sActivity;
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted through
     * runOnUiThread run there.
     */
    private static Handler sHandler;

    public static final int SDK = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        BmobChat.DEBUG_MODE = true;
        // Assigned before any other setup so that getInstance called during the steps below
        // returns this object.
        mInstance = this;
        // 初始化数据库
        db = BmobDB.create(this);
        // A Handler built with no argument binds to the current thread's looper, here the main
        // one.
        sHandler = new Handler();
        // 初始化图片加载器

        ImageLoaderUtil.init(this);
        TestinAgent.init(this);
        TestinAgent.setLocalDebug(true);
        // Sizes the bitmap cache from the device memory class before the image loader is
        // configured.
        buildCache();
        initImageLoader(getApplicationContext());

        // Runs last because it reads contacts from the db created a few lines above.
        init();
    }

    /**
     * Eagerly creates the notify and load players and the notification manager. Their getters
     * rebuild them later if they are null.
     */
    private void init() {
        mMediaPlayer = MediaPlayer.create(this, R.raw.notify);
        mSuperListNotify_Stop = MediaPlayer.create(this, R.raw.load);
        mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // 已登录时加载联系人列表
        if (BmobUserManager.getInstance(getApplicationContext()).getCurrentUser() != null) {
            contactList = CollectionUtils.list2map(db.getContactList());
        }
    }

    public static BaseActivity getActivity() {
        return sActivity;
    }

    public static synchronized void setActivity(BaseActivity activity) {
        sActivity = activity;
    }

    /**
     * The loader serves newer requests first (LIFO), keeps one decoded size per image in memory,
     * and names disc cache files by MD5.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    public CustomApplication() {
        super();
    }

    /**
     * Synchronized, so two threads racing here before onCreate cannot each create an instance.
     */
    public static synchronized CustomApplication getInstance() {
        if (mInstance == null) {
            mInstance = new CustomApplication();
        }
        return mInstance;
    }

    /**
     * Clears the cached face and reloads it at once, so a missing font file fails at this call
     * rather than at first use.
     */
    public void setTypeface(int type) {
        typeface = null;
        this.type = type;
        this.getTypeface();
    }

    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getApplicationContext()
                    .getAssets(), "fonts/" + type + ".ttf");
        }
        return typeface;
    }

    /**
     * Falls back to building the database from the current activity when db is null.
     */
    public static BmobDB getBmobDb() {
        if (db == null) {
            db = BmobDB.create(getActivity());
        }
        return db;
    }

    /**
     * Bound to the user id current at the first call. Later calls return the same helper even if
     * the logged-in user changes.
     */
    public synchronized SharePreferenceUtil getSpUtil() {
        if (mSpUtil == null) {
            String currentId = BmobUserManager.getInstance(
                    getApplicationContext()).getCurrentUserObjectId();
            mSpUtil = new SharePreferenceUtil(this, currentId);
        }
        return mSpUtil;
    }

    public NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * MediaPlayer.create returns null when it fails, so a null here is retried on the next call.
     */
    public synchronized MediaPlayer getMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.notify);
        }
        return mMediaPlayer;
    }

    public synchronized MediaPlayer getSuperListMediaPlayerStop() {
        if (mSuperListNotify_Stop == null) {
            mSuperListNotify_Stop = MediaPlayer.create(this, R.raw.load);
        }
        return mSuperListNotify_Stop;
    }

    /**
     * 获取当前登陆用户的经度
     * @return
     */
    public String getLongtitude() {
        // Reads the saved value and, if it is empty and a lastPoint exists, derives and saves it.
        // Example: no saved value and a lastPoint longitude of 116.4 gives and stores "116.4".
        // With neither, the result is "".
        longtitude = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_LONGTITUDE, "");
        if (StringUtils.isEmpty(longtitude) && lastPoint != null) {
            longtitude = lastPoint.getLongitude() + "";
            setLongtitude(longtitude);
        }
        return longtitude;
    }

    /**
     * 设置当前用户的经度
     */
    public void setLongtitude(String lon) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, and the field changes only if the write succeeded.
        if (editor.putString(PREF_LONGTITUDE, lon).commit()) {
            this.longtitude = lon;
        }
    }

    /**
     * 获取当前登陆用户的纬度
     * @return
     */
    public String getLatitude() {
        // Same fallback as getLongtitude, using the lastPoint latitude and the latitude key.
        latitude = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_LATITUDE, "");
        if (StringUtils.isEmpty(latitude) && lastPoint != null) {
            latitude = lastPoint.getLatitude() + "";
            setLatitude(latitude);
        }
        return latitude;
    }

    /**
     * 设置当前用户的纬度
     */
    public void setLatitude(String lat) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        if (editor.putString(PREF_LATITUDE, lat).commit()) {
            this.latitude = lat;
        }
    }

    public Map<String, BmobChatUser> getContactList() {
        // Returns the live map, so changes made by callers affect the stored contacts.
        return contactList;
    }

    public void setContactList(Map<String, BmobChatUser> contactList) {
        // Empties the old map before replacing it, so holders of the old reference see it cleared.
        // Passing the same map that getContactList returned therefore leaves it empty.
        if (this.contactList != null) {
            this.contactList.clear();
        }
        this.contactList = contactList;
    }

    public void logout() {
        BmobUserManager.getInstance(getApplicationContext()).logout();
        // exit ends the process, so nothing after logout runs in this process.
        exit(getApplicationContext());
    }

    /**
     * 清除所有Activity
     */
    public void clearActivity() {
        // Finishes each registered activity, then empties the map.
        Iterator<Map.Entry<String, Activity>> iter = activityList.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Activity> entry = iter.next();
            Activity activity = entry.getValue();
            activity.finish();
        }
        activityList.clear();
    }

    /**
     * add Activity
     *
     * @param activity
     */
    public void addActivity(Activity activity) {
        activityList.put(activity.getLocalClassName(), activity);
    }

    /**
     * 清理指定的Activity
     *
     * @param activity
     */
    public void removeActivity(Activity activity) {
        if (activityList.containsKey(activity.getLocalClassName())) {
            activityList.remove(activity.getLocalClassName());
        }
    }

    /**
     * 获取表情的资源ID
     */
    public int[] getIcons() {
        if (icon == null) {
            // Ten drawable ids, chosen by array index; for example, index 2 gives icon_11.
            icon = new int[]{R.drawable.icon_1, R.drawable.icon_2,
                    R.drawable.icon_11, R.drawable.icon_4, R.drawable.icon_5,
                    R.drawable.icon_6, R.drawable.icon_7, R.drawable.icon_8,
                    R.drawable.icon_9, R.drawable.icon_10};
        }
        return icon;
    }

    /**
     * 退出app use system method
     */
    public void exit(Context context) {
        // The poll service is stopped first. Clearing activities sits in try so that
        // System.exit(0) in finally still runs if finishing throws.
        BmobChat.getInstance(context).stopPollService();
        try {
            clearActivity();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    public static String getSDCacheDir() {
        // Returns the external cache path without a trailing slash. The relative data/data
        // fallback ends in "/", so callers appending names must allow for both forms.
        File file = getInstance().getExternalCacheDir();
        if (file == null || file.getAbsolutePath() == null) {
            // Falls back to the relative path "data/data/<package>/".
            if (sActivity == null) {
                return "data/data/" + getInstance().getPackageName() + "/";
            } else {
                String pkgName = sActivity.getPackageName();
                return "data/data/" + pkgName + "/";
            }
        } else {
            return file.getAbsolutePath();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks the runtime to collect garbage when the system reports low memory.
        System.gc();
    }

    public static void runOnUiThread(Runnable runnable) {
        // Needs onCreate to have created sHandler; before that sHandler is null.
        sHandler.post(runnable);
    }

    public static void runOnUiThread(Runnable runnable, long delayMillis) {
        sHandler.postDelayed(runnable, delayMillis);
    }

    private void buildCache() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = activityManager.getMemoryClass();

        // Memory class is in megabytes. At 64 the size is 64 MiB / 5 = 13,421,772 bytes. At 32 it
        // is 6,710,886, which the max raises to 8,388,608.
        int cacheSize = 1024 * 1024 * memClass / 5;
        cacheSize = Math.max(MIN_CACHE_SIZE, cacheSize);

        sBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measures entries in bytes, matching the byte-based limit. A 100x100 ARGB_8888
                // bitmap counts 400 * 100 = 40,000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public static LruCache<String, Bitmap> getBitmapCache() {
        return sBitmapCache;
    }

    public List<User> getUserInfo() {
        return userListInfo;
    }

    public void setUserInfo(User user) {
        // Appends rather than replaces, so the same user can appear more than once.
        userListInfo.add(user);
    }

    public static void initVip(User user, ImageView iv) {
        // Null or "0" clears the background, "1" shows vip1_x and "2" shows super_vip_x. Any other
        // value leaves the background unchanged.
        String lever = user.getUser_level();
        if (lever != null) {
            switch (lever) {
                case BmobConstants.NO_VIP_LEVEL:
                    iv.setBackgroundResource(0);
                    break;
                case BmobConstants.VIP1_LEVEL:
                    iv.setBackgroundResource(R.drawable.vip1_x);
                    break;
                case BmobConstants.VIP2_LEVEL:
                    iv.setBackgroundResource(R.drawable.super_vip_x);
                    break;
            }
        } else {
            iv.setBackgroundResource(0);
        }
    }

    /**
     * 把服务器返回的错误存进ErrorMessage表，位置记为当前页面
     */
    public void insertErrorMsg(int code, String msg) {
        BaseActivity activity = getActivity();
        // Uses the current activity's simple class name as the location, or "" if none is set.
        new ErrorMessage(msg, code, activity == null ? "" : activity.getClass().getSimpleName())
                .save(this, new SaveListener() {
                    // Both callbacks are empty, so the outcome of the save is neither reported nor
                    // retried.
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                    }
                });
    }
}
