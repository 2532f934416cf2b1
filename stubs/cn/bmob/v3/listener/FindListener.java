// Stand-in for Bmob's FindListener (cn.bmob.v3.listener): the result of BmobQuery.findObjects; its type argument
// names the table that is queried.
package cn.bmob.v3.listener;

import java.util.List;

public abstract class FindListener<T> {

    public abstract void onSuccess(List<T> list);

    public abstract void onError(int code, String msg);
}
