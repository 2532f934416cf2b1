// Stand-in for Bmob's UpdateListener (cn.bmob.v3.listener): the end of an update, a batch update or a contact change.
package cn.bmob.v3.listener;

public abstract class UpdateListener {

    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);
}
