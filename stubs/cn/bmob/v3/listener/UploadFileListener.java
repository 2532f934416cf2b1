// Stand-in for Bmob's UploadFileListener (cn.bmob.v3.listener): the progress and end of one file upload.
package cn.bmob.v3.listener;

public abstract class UploadFileListener {

    public abstract void onSuccess();

    public abstract void onProgress(Integer percent);

    public abstract void onFailure(int code, String msg);
}
