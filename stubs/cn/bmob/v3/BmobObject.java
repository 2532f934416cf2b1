// Stand-in for Bmob's BmobObject (cn.bmob.v3): a row of the table named after its class, written to and read from the
// in-process BmobServer. objectId, createdAt and updatedAt are the server's; every other declared field is a column.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BmobObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private String objectId;
    private String createdAt;
    private String updatedAt;
    /** Amounts that the next update adds to the stored values, by column. */
    private transient Map<String, Integer> increments;

    public BmobObject() {
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** "yyyy-MM-dd HH:mm:ss", local time. */
    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /** Inserts this object; on success getObjectId() returns its new id. */
    public void save(Context context, SaveListener listener) {
        BmobServer.bind(context);
        BmobServer.insert(this);
        BmobServer.reply(listener, null, null);
    }

    public void update(Context context) {
        update(context, objectId, null);
    }

    public void update(Context context, UpdateListener listener) {
        update(context, objectId, listener);
    }

    /** Writes this object's non-null fields (primitives always) and the queued increments to the row with that id. */
    public void update(Context context, String objectId, UpdateListener listener) {
        BmobServer.bind(context);
        try {
            BmobServer.update(this, objectId);
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    public void delete(Context context) {
        delete(context, null);
    }

    public void delete(Context context, DeleteListener listener) {
        BmobServer.bind(context);
        try {
            BmobServer.delete(this);
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    /** Queues a +1 of that column for the next update; this object's own field is left as it is. */
    public void increment(String key) {
        if (increments == null) {
            increments = new LinkedHashMap<String, Integer>();
        }
        Integer amount = increments.get(key);
        increments.put(key, amount == null ? 1 : amount + 1);
    }

    /** Inserts each object into its own table. */
    public void insertBatch(Context context, List<BmobObject> objects, SaveListener listener) {
        BmobServer.bind(context);
        BmobServer.insertAll(objects);
        BmobServer.reply(listener, null, null);
    }

    /** Updates each object by its own objectId; all or none. */
    public void updateBatch(Context context, List<BmobObject> objects, UpdateListener listener) {
        BmobServer.bind(context);
        try {
            BmobServer.updateAll(objects);
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    void stamp(String createdAt, String updatedAt) {
        if (createdAt != null) {
            this.createdAt = createdAt;
        }
        this.updatedAt = updatedAt;
    }

    /** Takes the queued increments, leaving none. */
    Map<String, Integer> takeIncrements() {
        Map<String, Integer> taken = increments;
        increments = null;
        return taken;
    }
}
