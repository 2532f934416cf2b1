// Stand-in for Bmob's AsyncCustomEndpoints (cn.bmob.v3): calls the server's cloud functions updatePwd and updateLevel.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.CloudCodeListener;

import org.json.JSONObject;

public class AsyncCustomEndpoints {

    public void callEndpoint(Context context, String name, JSONObject params, CloudCodeListener listener) {
        BmobServer.bind(context);
        try {
            BmobServer.reply(listener, null, BmobServer.call(name, params));
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }
}
