// Stand-in for Bmob's Bmob class (cn.bmob.v3): the server time and the upload of several files. Needs no initialize
// call.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.UploadBatchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Bmob {

    /** The server time in seconds since 1970. */
    public static void getServerTime(Context context, GetServerTimeListener listener) {
        BmobServer.reply(listener, null, System.currentTimeMillis() / 1000L);
    }

    /** Stores each file; on success the files and their URLs, in the order of the paths. */
    public static void uploadBatch(Context context, String[] filePaths, UploadBatchListener listener) {
        List<BmobFile> files = new ArrayList<BmobFile>();
        List<String> urls = new ArrayList<String>();
        try {
            for (String path : filePaths) {
                File file = new File(path);
                String url = BmobServer.storeFile(context, file);
                files.add(new BmobFile(file, url));
                urls.add(url);
            }
            BmobServer.reply(listener, null, new Object[] {files, urls});
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }
}
