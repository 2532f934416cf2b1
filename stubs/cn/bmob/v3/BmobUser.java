// Stand-in for Bmob's BmobUser (cn.bmob.v3): a row of the _User table. The password is written but never read back.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.SaveListener;

public class BmobUser extends BmobObject {

    private static final long serialVersionUID = 1L;
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Saves this user unless the username is taken (code 202), then makes it the current user. */
    public void signUp(Context context, SaveListener listener) {
        BmobServer.bind(context);
        try {
            BmobServer.signUp(this);
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    String password() {
        return password;
    }
}
