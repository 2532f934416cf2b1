// Stand-in for Bmob's PushListener (cn.bmob.v3.listener): the end of sending a push message.
package cn.bmob.v3.listener;

public abstract class PushListener {

    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);
}
