// Not an SDK class: how BmobServer turns objects into rows and back, and compares row values in queries. A row holds
// an object's declared fields (superclass fields too, static and transient ones left out) by field name; an object
// field is kept as a pointer to its row, a relation field as the members of the relation.
package cn.bmob.v3;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobRelation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class BmobRows {

    static final Gson GSON = new Gson();
    /** The fields that the server sets; a write never takes them from the object. */
    static final Set<String> SERVER_KEYS = new HashSet<String>(Arrays.asList("objectId", "createdAt", "updatedAt"));
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<Class<?>, List<Field>>();

    private BmobRows() {
    }

    /** The table of a class: _User for users, else the class's simple name. */
    static String table(Class<?> type) {
        return BmobUser.class.isAssignableFrom(type) ? "_User" : type.getSimpleName();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The class named by the type argument of the listener's superclass raw, e.g. Order for FindListener<Order>. */
    static Class<?> typeOf(Object listener, Class<?> raw) throws BmobServer.Failure {
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == raw) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (argument instanceof ParameterizedType) {
                    argument = ((ParameterizedType) argument).getRawType();
                }
                if (argument instanceof Class) {
                    return (Class<?>) argument;
                }
            }
        }
        throw new BmobServer.Failure(BmobServer.OTHER, "no table for " + listener.getClass().getName());
    }

    static synchronized List<Field> fields(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            Set<String> names = new HashSet<String>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                            && names.add(field.getName())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            FIELDS.put(type, fields);
        }
        return fields;
    }

    /** The columns to write from an object: its non-null fields but the server's, objects as pointers, no relations. */
    static JsonObject values(BmobObject object) {
        JsonObject values = new JsonObject();
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value == null || value instanceof BmobRelation || SERVER_KEYS.contains(field.getName())) {
                continue;
            }
            if (value instanceof BmobObject) {
                String id = ((BmobObject) value).getObjectId();
                if (id != null) {
                    values.add(field.getName(), pointer(table(value.getClass()), id));
                }
            } else {
                values.add(field.getName(), GSON.toJsonTree(value, field.getGenericType()));
            }
        }
        return values;
    }

    static JsonObject pointer(String table, String id) {
        JsonObject pointer = new JsonObject();
        pointer.addProperty("__type", "Pointer");
        pointer.addProperty("className", table);
        pointer.addProperty("objectId", id);
        return pointer;
    }

    /** The objectId a pointer value points at, null for any other value. */
    static String pointerId(JsonElement value) {
        if (value != null && value.isJsonObject() && value.getAsJsonObject().has("__type")) {
            return value.getAsJsonObject().get("objectId").getAsString();
        }
        return null;
    }

    /**
     * A fresh object of that class from a row, without the password. Pointer fields named in include are filled from
     * their rows (one level); other pointers come as objects holding only their objectId. With keys, only those
     * fields and the server's are set.
     */
    static <T> T object(JsonObject row, Class<T> type, Set<String> include, Set<String> keys) {
        T object = GSON.fromJson("{}", type);
        for (Field field : fields(type)) {
            String name = field.getName();
            JsonElement value = row.get(name);
            if (value == null || value.isJsonNull() || name.equals("password") || field.getType() == BmobRelation.class
                    || keys != null && !keys.contains(name) && !SERVER_KEYS.contains(name)) {
                continue;
            }
            String id = pointerId(value);
            if (id == null) {
                set(field, object, GSON.fromJson(value, field.getGenericType()));
            } else if (BmobObject.class.isAssignableFrom(field.getType())) {
                JsonObject target = include != null && include.contains(name)
                        ? BmobServer.row(value.getAsJsonObject().get("className").getAsString(), id) : null;
                if (target != null) {
                    set(field, object, object(target, field.getType(), null, null));
                } else {
                    BmobObject bare = (BmobObject) GSON.fromJson("{}", field.getType());
                    bare.setObjectId(id);
                    set(field, object, bare);
                }
            }
        }
        return object;
    }

    /** A row value as a plain value to compare: a pointer as its objectId, a number as a Double. */
    static Object plain(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonObject()) {
            String id = pointerId(value);
            return id != null ? id : value;
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return primitive.getAsDouble();
            }
            return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
        }
        return value;
    }

    /** A query value as a plain value to compare: an object as its objectId, a date as the server writes it. */
    static Object plain(Object value) {
        if (value instanceof BmobObject) {
            return ((BmobObject) value).getObjectId();
        }
        if (value instanceof BmobDate) {
            return ((BmobDate) value).getDate();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    /** Whether two plain values are of one kind and can be ordered. */
    static boolean comparable(Object a, Object b) {
        return a != null && b != null && a.getClass() == b.getClass() && a instanceof Comparable;
    }

    /** Orders plain values: missing values lowest, then by kind, then by value. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (!comparable(a, b)) {
            return a.getClass().getName().compareTo(b.getClass().getName());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    /** The central angle in radians between a stored point and a query point. */
    static double radians(JsonElement stored, BmobGeoPoint point) {
        BmobGeoPoint other = GSON.fromJson(stored, BmobGeoPoint.class);
        double lat1 = Math.toRadians(point.getLatitude());
        double lat2 = Math.toRadians(other.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.getLongitude() - point.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
