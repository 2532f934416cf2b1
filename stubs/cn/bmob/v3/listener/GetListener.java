// Stand-in for Bmob's GetListener (cn.bmob.v3.listener): the result of BmobQuery.getObject; its type argument names
// the table that is read.
package cn.bmob.v3.listener;

public abstract class GetListener<T> {

    public abstract void onSuccess(T object);

    public abstract void onFailure(int code, String msg);
}
