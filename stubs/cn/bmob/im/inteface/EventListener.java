// Stand-in for Bmob IM's EventListener (cn.bmob.im.inteface): what the app's push receiver tells the screens that
// listen.
package cn.bmob.im.inteface;

import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.bean.BmobMsg;

public interface EventListener {

    void onMessage(BmobMsg message);

    void onReaded(String conversionId, String msgTime);

    void onNetChange(boolean isNetConnected);

    void onAddUser(BmobInvitation invitation);

    void onOffline();
}
