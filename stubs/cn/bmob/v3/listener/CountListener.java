// Stand-in for Bmob's CountListener (cn.bmob.v3.listener): the result of BmobQuery.count.
package cn.bmob.v3.listener;

public abstract class CountListener {

    public abstract void onSuccess(int count);

    public abstract void onFailure(int code, String msg);
}
