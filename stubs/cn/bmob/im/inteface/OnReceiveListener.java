// Stand-in for Bmob IM's OnReceiveListener (cn.bmob.im.inteface): the chat message read from a push, or why there is
// none.
package cn.bmob.im.inteface;

import cn.bmob.im.bean.BmobMsg;

public interface OnReceiveListener {

    void onSuccess(BmobMsg message);

    void onFailure(int code, String msg);
}
