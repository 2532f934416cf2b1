// Stand-in for Bmob's BmobPointer (cn.bmob.v3.datatype): points at a saved object, the owner of a relation in a query.
package cn.bmob.v3.datatype;

import cn.bmob.v3.BmobObject;

public class BmobPointer {

    private final Class<?> type;
    private final String objectId;

    public BmobPointer(BmobObject object) {
        type = object.getClass();
        objectId = object.getObjectId();
    }

    /** The class of the object pointed at, which names its table (read by the query). */
    public Class<?> getType() {
        return type;
    }

    public String getObjectId() {
        return objectId;
    }
}
