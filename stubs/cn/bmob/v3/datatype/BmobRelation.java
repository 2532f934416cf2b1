// Stand-in for Bmob's BmobRelation (cn.bmob.v3.datatype): objects to add to a relation field when the owner is saved
// or updated. Read back through BmobQuery.addWhereRelatedTo.
package cn.bmob.v3.datatype;

import cn.bmob.v3.BmobObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BmobRelation implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<BmobObject> added = new ArrayList<BmobObject>();

    public void add(BmobObject object) {
        added.add(object);
    }

    /** The objects to add (read by the server when the owner is written). */
    public List<BmobObject> getAdded() {
        return added;
    }
}
