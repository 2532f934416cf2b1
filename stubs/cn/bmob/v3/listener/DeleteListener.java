// Stand-in for Bmob's DeleteListener (cn.bmob.v3.listener): the end of a delete.
package cn.bmob.v3.listener;

public abstract class DeleteListener {

    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);
}
