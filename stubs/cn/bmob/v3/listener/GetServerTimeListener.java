// Stand-in for Bmob's GetServerTimeListener (cn.bmob.v3.listener): the server time, in seconds since 1970.
package cn.bmob.v3.listener;

public abstract class GetServerTimeListener {

    public abstract void onSuccess(long time);

    public abstract void onFailure(int code, String msg);
}
