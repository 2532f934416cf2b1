// Stand-in for Bmob IM's BmobNotifyManager (cn.bmob.im): posts the IM's notifications with Android's
// NotificationManager.
package cn.bmob.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.bmob.v3.BmobServer;

public class BmobNotifyManager {

    private static final int NOTIFY_ID = 1;
    private static BmobNotifyManager instance;

    public static synchronized BmobNotifyManager getInstance(Context context) {
        BmobServer.bind(context);
        if (instance == null) {
            instance = new BmobNotifyManager();
        }
        return instance;
    }

    public void showNotify(boolean sound, boolean vibrate, int icon, String ticker, String title, String text,
            Class<?> target) {
        showNotifyWithExtras(sound, vibrate, icon, ticker, title, text, new Intent(BmobServer.context(), target));
    }

    /** A notification that opens the intent's activity when touched. */
    public void showNotifyWithExtras(boolean sound, boolean vibrate, int icon, String ticker, String title,
            String text, Intent intent) {
        Context context = BmobServer.context();
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, notification);
    }
}
