// Stand-in for Bmob's BmobFile (cn.bmob.v3.datatype): uploading copies the file into the app's storage, and its URL
// is that copy's file:// URL.
package cn.bmob.v3.datatype;

import android.content.Context;

import cn.bmob.v3.BmobServer;
import cn.bmob.v3.listener.UploadFileListener;

import java.io.File;

public class BmobFile {

    private final transient File file;
    private String url;

    public BmobFile(File file) {
        this.file = file;
    }

    /** A file already stored at url (made by Bmob.uploadBatch). */
    public BmobFile(File file, String url) {
        this.file = file;
        this.url = url;
    }

    public void uploadblock(Context context, UploadFileListener listener) {
        try {
            url = BmobServer.storeFile(context, file);
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    /** The file:// URL of the stored copy, null before the upload. */
    public String getFileUrl(Context context) {
        return url;
    }
}
