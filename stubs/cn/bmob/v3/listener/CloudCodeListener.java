// Stand-in for Bmob's CloudCodeListener (cn.bmob.v3.listener): the result of a cloud function.
package cn.bmob.v3.listener;

public abstract class CloudCodeListener {

    public abstract void onSuccess(Object result);

    public abstract void onFailure(int code, String msg);
}
