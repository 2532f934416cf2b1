// Stand-in for Bmob's BmobUpdateAgent (cn.bmob.v3.update): compares the app's versionName with the AppVersion table and
// tells the listener: status 0 with the newer version, else 1. A newer version is also shown to the user in a
// notification that names its number; nothing is downloaded. There is no network kind here, so the Wi-Fi setting
// changes nothing.
package cn.bmob.v3.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.BmobUpdateListener;
import cn.bmob.v3.listener.FindListener;

import java.util.List;

public class BmobUpdateAgent {

    /** The update notification's tag, apart from the app's own notification ids. */
    private static final String NOTIFY_TAG = "bmob_update";
    private static BmobUpdateListener listener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateListener(BmobUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        check(context);
    }

    public static void silentUpdate(Context context) {
        check(context);
    }

    private static void check(Context context) {
        final String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        new BmobQuery<AppVersion>().findObjects(context, new FindListener<AppVersion>() {
            @Override
            public void onSuccess(List<AppVersion> versions) {
                String newest = installed;
                for (AppVersion version : versions) {
                    if (compare(version.getVersion(), newest) > 0) {
                        newest = version.getVersion();
                    }
                }
                boolean newer = !newest.equals(installed);
                if (newer) {
                    Notification notification = new Notification.Builder(context)
                            .setSmallIcon(android.R.drawable.ic_dialog_info)
                            .setContentTitle("发现新版本")
                            .setContentText("最新版本 " + newest + "，当前版本 " + installed)
                            .setAutoCancel(true)
                            .build();
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(NOTIFY_TAG, 0, notification);
                }
                if (listener != null) {
                    listener.onUpdateReturned(newer ? 0 : 1, newer ? new UpdateResponse(newest) : null);
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }

    /** Compares dotted versions part by part, numbers as numbers, e.g. 1.10 above 1.9. */
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            String partA = i < partsA.length ? partsA[i] : "0";
            String partB = i < partsB.length ? partsB[i] : "0";
            int sign = partA.matches("\\d+") && partB.matches("\\d+")
                    ? Long.compare(Long.parseLong(partA), Long.parseLong(partB)) : partA.compareTo(partB);
            if (sign != 0) {
                return sign;
            }
        }
        return 0;
    }
}
