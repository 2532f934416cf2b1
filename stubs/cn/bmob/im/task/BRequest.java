// Stand-in for Bmob IM's BRequest (cn.bmob.im.task): the page size of the user search.
package cn.bmob.im.task;

public class BRequest {

    /** Users per page of BmobUserManager.queryUserByPage. */
    public static final int QUERY_LIMIT_COUNT = 20;
}
