// Stand-in for Bmob IM's BmobChat (cn.bmob.im): the IM's start and its poll service, which delivers the current
// user's waiting push messages every so many seconds.
package cn.bmob.im;

import android.content.Context;

import cn.bmob.v3.BmobServer;

public class BmobChat {

    public static boolean DEBUG_MODE;
    private static BmobChat instance;

    public static synchronized BmobChat getInstance(Context context) {
        BmobServer.bind(context);
        if (instance == null) {
            instance = new BmobChat();
        }
        return instance;
    }

    /** The in-process server needs no app id. */
    public void init(String appId) {
    }

    public void startPollService(int seconds) {
        BmobServer.startPoll(seconds);
    }

    public void stopPollService() {
        BmobServer.stopPoll();
    }
}
