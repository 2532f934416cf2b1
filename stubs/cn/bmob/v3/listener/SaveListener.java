// Stand-in for Bmob's SaveListener (cn.bmob.v3.listener): the end of a save, a batch insert, a sign-up or a log-in.
package cn.bmob.v3.listener;

public abstract class SaveListener {

    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);
}
