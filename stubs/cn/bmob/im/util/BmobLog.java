// Stand-in for Bmob IM's BmobLog (cn.bmob.im.util): the IM's debug log.
package cn.bmob.im.util;

import android.util.Log;

public class BmobLog {

    public static void i(String msg) {
        Log.i("BmobLog", msg);
    }
}
