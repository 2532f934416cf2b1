// Stand-in for the share SDK's share panel (lib.xyj.qsb.social.share). The social platforms can't be reached here:
// the panel lists the registered platforms, and a pick hands the card to Android's own share sheet.
package lib.xyj.qsb.social.share.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lib.xyj.qsb.social.share.core.BMShareListener;
import lib.xyj.qsb.social.share.core.ErrorInfo;
import lib.xyj.qsb.social.share.core.data.BMPlatform;
import lib.xyj.qsb.social.share.core.data.ShareData;

public class BMShare {

    private final Activity activity;
    private final Map<BMPlatform, BMShareListener> listeners = new LinkedHashMap<BMPlatform, BMShareListener>();
    private ShareData shareData;

    public BMShare(Activity activity) {
        this.activity = activity;
    }

    public void setShareData(ShareData shareData) {
        this.shareData = shareData;
    }

    public void addListener(BMPlatform platform, BMShareListener listener) {
        listeners.put(platform, listener);
    }

    public void show() {
        final List<BMPlatform> platforms = new ArrayList<BMPlatform>(listeners.keySet());
        String[] labels = new String[platforms.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = platforms.get(i).getLabel();
        }
        new AlertDialog.Builder(activity).setTitle("分享到").setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                share(listeners.get(platforms.get(which)));
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!listeners.isEmpty()) {
                    listeners.values().iterator().next().onCancel();
                }
            }
        }).show();
    }

    private void share(BMShareListener listener) {
        listener.onPreShare();
        if (shareData == null) {
            listener.onError(new ErrorInfo("没有分享内容"));
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, shareData.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, shareData.getText() + " " + shareData.getTarget_url());
        try {
            activity.startActivity(Intent.createChooser(send, shareData.getTitle()));
            listener.onSuccess();
        } catch (ActivityNotFoundException e) {
            listener.onError(new ErrorInfo(e.getMessage()));
        }
    }
}
