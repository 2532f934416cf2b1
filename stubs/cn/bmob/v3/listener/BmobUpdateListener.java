// Stand-in for Bmob's BmobUpdateListener (cn.bmob.v3.listener): the answer of the update agent: status 0 and the
// newer version when one is listed, else 1.
package cn.bmob.v3.listener;

import cn.bmob.v3.update.UpdateResponse;

public abstract class BmobUpdateListener {

    public abstract void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
