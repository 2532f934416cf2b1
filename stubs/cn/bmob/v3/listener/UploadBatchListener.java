// Stand-in for Bmob's UploadBatchListener (cn.bmob.v3.listener): the progress and end of uploading several files.
package cn.bmob.v3.listener;

import cn.bmob.v3.datatype.BmobFile;

import java.util.List;

public abstract class UploadBatchListener {

    public abstract void onSuccess(List<BmobFile> files, List<String> urls);

    public abstract void onProgress(int curIndex, int curPercent, int total, int totalPercent);

    public abstract void onError(int code, String msg);
}
