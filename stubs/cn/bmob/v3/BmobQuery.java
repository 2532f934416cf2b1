// Stand-in for Bmob's BmobQuery (cn.bmob.v3): conditions and options of a query that BmobServer runs on the table
// named by the listener's type argument (or the class given to count). There is no cache: every answer is the
// server's.
package cn.bmob.v3;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects conditions through the addWhere methods, or() and and(), and options through order,
 * setLimit, setSkip, include and addQueryKeys; findObjects, getObject and count pass the query to
 * BmobServer, which calls select on the stored rows. select keeps the rows that match every
 * condition, at least one query of each or() group and every and() query, then sorts them and cuts
 * them to skip and limit. Unlike Bmob's SDK, this stub keeps no cache, so the cache methods do
 * nothing or return fixed values.
 */
public class BmobQuery<T> {

    /**
     * Only CACHE_THEN_NETWORK exists in this stub, while Bmob's SDK also defines policies such as
     * IGNORE_CACHE, CACHE_ONLY and NETWORK_ONLY.
     */
    public enum CachePolicy {
        CACHE_THEN_NETWORK
    }

    private static final int EQUAL = 0;
    private static final int NOT_EQUAL = 1;
    private static final int IN = 2;
    private static final int NOT_IN = 3;
    private static final int CONTAINS = 4;
    private static final int LESS = 5;
    private static final int GREATER_OR_EQUAL = 6;
    private static final int WITHIN = 7;
    private static final int RELATED = 8;

    private static class Condition {
        final int op;
        final String key;
        final Object value;
        final double max;

        Condition(int op, String key, Object value, double max) {
            this.op = op;
            this.key = key;
            this.value = value;
            this.max = max;
        }
    }

    private final List<Condition> conditions = new ArrayList<Condition>();
    private final List<List<BmobQuery<T>>> ors = new ArrayList<List<BmobQuery<T>>>();
    private final List<BmobQuery<T>> ands = new ArrayList<BmobQuery<T>>();
    private String order;
    private int limit = 10;
    private int skip;
    private Set<String> include;
    private Set<String> keys;

    public BmobQuery() {
    }

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        return where(EQUAL, key, value, 0);
    }

    /** Also matches rows without that field. */
    public BmobQuery<T> addWhereNotEqualTo(String key, Object value) {
        return where(NOT_EQUAL, key, value, 0);
    }

    public BmobQuery<T> addWhereContainedIn(String key, Collection<?> values) {
        return where(IN, key, values, 0);
    }

    /** Also matches rows without that field. */
    public BmobQuery<T> addWhereNotContainedIn(String key, Collection<?> values) {
        return where(NOT_IN, key, values, 0);
    }

    /** The field's text (a pointer's objectId) holds that text. */
    public BmobQuery<T> addWhereContains(String key, String value) {
        return where(CONTAINS, key, value, 0);
    }

    public BmobQuery<T> addWhereLessThan(String key, Object value) {
        return where(LESS, key, value, 0);
    }

    public BmobQuery<T> addWhereGreaterThanOrEqualTo(String key, Object value) {
        return where(GREATER_OR_EQUAL, key, value, 0);
    }

    /**
     * The point field lies within that central angle of the point; with no order() the nearest come first. A null
     * point (no fix yet) leaves the query unbounded.
     */
    public BmobQuery<T> addWhereWithinRadians(String key, BmobGeoPoint point, double maxRadians) {
        return where(WITHIN, key, point, maxRadians);
    }

    /** As addWhereWithinRadians, the distance in kilometres along the earth's surface (radius 6371 km). */
    public BmobQuery<T> addWhereWithinKilometers(String key, BmobGeoPoint point, double maxKilometers) {
        return where(WITHIN, key, point, maxKilometers / 6371.0);
    }

    /** The rows in the relation field key of the pointed object. */
    public BmobQuery<T> addWhereRelatedTo(String key, BmobPointer owner) {
        return where(RELATED, key, owner, 0);
    }

    /** One of these queries' conditions must hold, besides this query's own. */
    public BmobQuery<T> or(List<BmobQuery<T>> queries) {
        ors.add(new ArrayList<BmobQuery<T>>(queries));
        return this;
    }

    public BmobQuery<T> and(List<BmobQuery<T>> queries) {
        ands.addAll(queries);
        return this;
    }

    /** Comma-separated fields, "-" for descending; missing values lowest; ties by insertion (see comparator). */
    public BmobQuery<T> order(String order) {
        this.order = order;
        return this;
    }

    public BmobQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public BmobQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    /** Comma-separated pointer fields to fill with their objects. */
    public BmobQuery<T> include(String keys) {
        include = split(keys);
        return this;
    }

    /** Comma-separated fields to return; the others stay unset. */
    public BmobQuery<T> addQueryKeys(String keys) {
        this.keys = split(keys);
        return this;
    }

    /**
     * The policy is ignored in this stub, unlike Bmob's SDK, which answers from its local cache as
     * the policy says; here every find asks BmobServer.
     */
    public void setCachePolicy(CachePolicy policy) {
    }

    /**
     * The age is ignored in this stub, since nothing is cached to expire, whereas Bmob's SDK drops
     * cached results older than it.
     */
    public void setMaxCacheAge(long maxAge) {
    }

    /**
     * Always false in this stub, while Bmob's SDK reports whether a cached answer exists for this
     * query.
     */
    public boolean hasCachedResult(Context context, Class<?> type) {
        return false;
    }

    /**
     * Does nothing in this stub; Bmob's SDK deletes its cached query results.
     */
    public static void clearAllCachedResults(Context context) {
    }

    @SuppressWarnings("unchecked")
    public void findObjects(Context context, FindListener<T> listener) {
        BmobServer.bind(context);
        try {
            Class<T> type = (Class<T>) BmobRows.typeOf(listener, FindListener.class);
            BmobServer.reply(listener, null, BmobServer.find(type, this));
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    /** The object with that id, with this query's include; an unknown id fails with 101. */
    @SuppressWarnings("unchecked")
    public void getObject(Context context, String objectId, GetListener<T> listener) {
        BmobServer.bind(context);
        try {
            BmobQuery<T> query = new BmobQuery<T>();
            query.include = include;
            query.keys = keys;
            query.addWhereEqualTo("objectId", objectId);
            List<T> found = BmobServer.find((Class<T>) BmobRows.typeOf(listener, GetListener.class), query);
            if (found.isEmpty()) {
                throw new BmobServer.Failure(BmobServer.NOT_FOUND, "object not found for the objectId " + objectId);
            }
            BmobServer.reply(listener, null, found.get(0));
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    /** The number of matching rows, skip and limit aside. */
    public void count(Context context, Class<T> type, CountListener listener) {
        BmobServer.bind(context);
        BmobServer.reply(listener, null, BmobServer.count(type, this));
    }

    Set<String> includes() {
        return include;
    }

    Set<String> keys() {
        return keys;
    }

    /** The matching rows; unless all, ordered and cut to skip and limit. */
    List<JsonObject> select(Collection<JsonObject> rows, boolean all) {
        List<JsonObject> selected = new ArrayList<JsonObject>();
        for (JsonObject row : rows) {
            if (matches(row)) {
                selected.add(row);
            }
        }
        if (all) {
            return selected;
        }
        Map<JsonObject, Integer> positions = new IdentityHashMap<JsonObject, Integer>();
        for (JsonObject row : selected) {
            positions.put(row, positions.size());
        }
        Comparator<JsonObject> comparator = comparator(positions);
        if (comparator != null) {
            Collections.sort(selected, comparator);
        }
        int from = Math.min(skip, selected.size());
        return new ArrayList<JsonObject>(selected.subList(from, Math.min(from + limit, selected.size())));
    }

    private boolean matches(JsonObject row) {
        for (Condition condition : conditions) {
            if (!test(condition, row)) {
                return false;
            }
        }
        for (List<BmobQuery<T>> group : ors) {
            boolean any = false;
            for (BmobQuery<T> query : group) {
                any |= query.matches(row);
            }
            if (!any) {
                return false;
            }
        }
        for (BmobQuery<T> query : ands) {
            if (!query.matches(row)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Condition condition, JsonObject row) {
        JsonElement stored = row.get(condition.key);
        Object value = BmobRows.plain(stored);
        switch (condition.op) {
            case EQUAL:
                return equal(value, condition.value);
            case NOT_EQUAL:
                return !equal(value, condition.value);
            case IN:
                return in(value, (Collection<?>) condition.value);
            case NOT_IN:
                return !in(value, (Collection<?>) condition.value);
            case CONTAINS:
                return value != null && value.toString().contains(String.valueOf(condition.value));
            case LESS:
            case GREATER_OR_EQUAL:
                Object bound = BmobRows.plain(condition.value);
                if (!BmobRows.comparable(value, bound)) {
                    return false;
                }
                int sign = BmobRows.compare(value, bound);
                return condition.op == LESS ? sign < 0 : sign >= 0;
            case WITHIN:
                if (condition.value == null) {
                    return true;
                }
                return isPoint(stored) && BmobRows.radians(stored, (BmobGeoPoint) condition.value) <= condition.max;
            default:
                BmobPointer owner = (BmobPointer) condition.value;
                return BmobServer.related(BmobRows.table(owner.getType()), owner.getObjectId(), condition.key)
                        .contains(row.get("objectId").getAsString());
        }
    }

    private static boolean equal(Object value, Object wanted) {
        return value != null && value.equals(BmobRows.plain(wanted));
    }

    private static boolean in(Object value, Collection<?> values) {
        for (Object wanted : values) {
            if (equal(value, wanted)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPoint(JsonElement stored) {
        return stored != null && stored.isJsonObject() && stored.getAsJsonObject().has("latitude");
    }

    /**
     * Orders by the order() fields; rows equal in all of them by insertion, which counts as the finer time of the
     * second-wide createdAt: the later row last, or first when the first field is descending (so "-createdAt" puts
     * the latest row first). Without order(), a point condition orders by distance.
     */
    private Comparator<JsonObject> comparator(final Map<JsonObject, Integer> positions) {
        if (order != null) {
            final List<String> fields = new ArrayList<String>(split(order));
            return new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    for (String field : fields) {
                        boolean descending = field.startsWith("-");
                        String key = descending ? field.substring(1) : field;
                        int sign = BmobRows.compare(BmobRows.plain(a.get(key)), BmobRows.plain(b.get(key)));
                        if (sign != 0) {
                            return descending ? -sign : sign;
                        }
                    }
                    int sign = positions.get(a).compareTo(positions.get(b));
                    return fields.get(0).startsWith("-") ? -sign : sign;
                }
            };
        }
        for (final Condition condition : conditions) {
            if (condition.op == WITHIN && condition.value != null) {
                return new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        BmobGeoPoint point = (BmobGeoPoint) condition.value;
                        return Double.compare(BmobRows.radians(a.get(condition.key), point),
                                BmobRows.radians(b.get(condition.key), point));
                    }
                };
            }
        }
        return null;
    }

    private BmobQuery<T> where(int op, String key, Object value, double max) {
        conditions.add(new Condition(op, key, value, max));
        return this;
    }

    private static Set<String> split(String keys) {
        Set<String> set = new LinkedHashSet<String>();
        for (String key : keys.split(",")) {
            if (key.trim().length() > 0) {
                set.add(key.trim());
            }
        }
        return set;
    }
}
