// Stand-in for Bmob's AppVersion (cn.bmob.v3.update): a row of the AppVersion table, the newest version on offer.
package cn.bmob.v3.update;

import cn.bmob.v3.BmobObject;

public class AppVersion extends BmobObject {

    private static final long serialVersionUID = 1L;
    private String version;

    public String getVersion() {
        return version;
    }
}
