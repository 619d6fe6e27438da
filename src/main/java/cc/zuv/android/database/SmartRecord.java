/*
 * Maps plain Java objects to SQLite rows by reflection. fields() picks the persisted fields of a
 * class and its superclasses, and every other method builds on that list. table() creates a
 * class's table the first time this instance uses the class, then returns the writable database.
 * save() turns field values into ContentValues and writes the generated key back, findAllByWhere()
 * builds new objects from cursor rows, and update() runs a raw UPDATE. save, the three-argument
 * findAllByWhere and update synchronize on the instance, which guards m_tables.
 */
package cc.zuv.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps plain objects in SQLite: one table per class (named by its simple name), one column per
 * non-static field of a number, boolean or String type. A field "id" is the auto-increment key.
 */
public class SmartRecord {

    private static final Logger logger = LoggerFactory.getLogger(SmartRecord.class);

    /**
     * The helper has version 1 and empty onCreate/onUpgrade, so opening the file gives an empty
     * database; tables come only from table().
     */
    private final SQLiteOpenHelper m_helper;
    /**
     * Classes whose CREATE TABLE already ran in this instance. The statement uses IF NOT EXISTS,
     * so a table already in the file keeps its existing columns.
     */
    private final Set<Class<?>> m_tables = new HashSet<Class<?>>();

    public SmartRecord(Context context, String dbName) {
        m_helper = new SQLiteOpenHelper(context, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Inserts the entity and stores the generated id back in its "id" field; returns that row id,
     * or -1 when the insert failed.
     */
    public synchronized long save(Object entity) {
        Class<?> clazz = entity.getClass();
        SQLiteDatabase db = table(clazz);
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(clazz)) {
                Object v = f.get(entity);
                // An id of null or 0 is left out, so SQLite assigns the key through AUTOINCREMENT;
                // a nonzero id is inserted as given. The Number cast holds because isId admits
                // only int and long types.
                if (isId(f) && (v == null || ((Number) v).longValue() == 0)) {
                    continue;
                }
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    // Booleans are stored as 1 or 0 in INTEGER columns. findAllByWhere reads them
                    // back with getLong, and setValue maps any nonzero value to true.
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Number) {
                    if (isReal(f.getType())) {
                        values.put(f.getName(), ((Number) v).doubleValue());
                    } else {
                        values.put(f.getName(), ((Number) v).longValue());
                    }
                } else {
                    // Only String fields reach this branch, because fields() admits just numbers,
                    // booleans and String.
                    values.put(f.getName(), v.toString());
                }
            }
            // insert returns -1 when the row could not be written. Otherwise, for example, a rowid
            // of 5 is stored into an int or long id field through setValue.
            long rowid = db.insert(clazz.getSimpleName(), null, values);
            Field idf = idField(clazz);
            if (rowid != -1 && idf != null) {
                setValue(idf, entity, rowid);
            }
            return rowid;
        } catch (IllegalAccessException e) {
            logger.error("save " + clazz.getName(), e);
            // A reflection failure is logged and reported as -1, the same value as a failed
            // insert.
            return -1;
        }
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        return findAllByWhere(clazz, where, null);
    }

    public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy) {
        List<T> list = new ArrayList<T>();
        // Passing null columns selects all columns. where is used as the selection with no
        // arguments, and a null where returns every row.
        Cursor cursor = table(clazz).query(clazz.getSimpleName(), null, where, null, null, null, orderBy);
        try {
            List<Field> fields = fields(clazz);
            while (cursor.moveToNext()) {
                // Each row needs a no-argument constructor. Any exception ends the loop and is
                // logged, and the objects already built are still returned.
                T item = clazz.getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    int col = cursor.getColumnIndex(f.getName());
                    // A field with no matching column, or whose value is NULL, keeps the value the
                    // constructor gave it.
                    if (col < 0 || cursor.isNull(col)) {
                        continue;
                    }
                    // The getter is chosen by the field's Java type, not the column type: String
                    // uses getString, float or double uses getDouble, and everything else,
                    // booleans included, uses getLong.
                    if (f.getType() == String.class) {
                        setValue(f, item, cursor.getString(col));
                    } else if (isReal(f.getType())) {
                        setValue(f, item, cursor.getDouble(col));
                    } else {
                        setValue(f, item, cursor.getLong(col));
                    }
                }
                list.add(item);
            }
        } catch (Exception e) {
            logger.error("findAllByWhere " + clazz.getName(), e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Runs "UPDATE table SET set WHERE where".
     */
    public synchronized void update(Class<?> clazz, String set, String where) {
        // set and where are put into the SQL text as given; a null or empty where updates every
        // row.
        table(clazz).execSQL("UPDATE " + clazz.getSimpleName() + " SET " + set
                + (where == null || where.length() == 0 ? "" : " WHERE " + where));
    }

    /**
     * Runs before every read or write. Columns are typed like this: the id gets INTEGER PRIMARY
     * KEY AUTOINCREMENT, String gets TEXT, float and double get REAL, everything else gets
     * INTEGER. For example, class Note {long id; String title; boolean done;} gives Note (id
     * INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, done INTEGER).
     */
    private SQLiteDatabase table(Class<?> clazz) {
        SQLiteDatabase db = m_helper.getWritableDatabase();
        if (!m_tables.contains(clazz)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(clazz.getSimpleName()).append(" (");
            List<Field> fields = fields(clazz);
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                sql.append(i > 0 ? ", " : "").append(f.getName()).append(isId(f) ? " INTEGER PRIMARY KEY AUTOINCREMENT"
                        : f.getType() == String.class ? " TEXT" : isReal(f.getType()) ? " REAL" : " INTEGER");
            }
            db.execSQL(sql.append(")").toString());
            m_tables.add(clazz);
        }
        return db;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        // Walks from the class up to, but not including, Object, so a subclass's fields are listed
        // before its superclass's.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                int mod = f.getModifiers();
                // Kept: non-static, non-transient, non-synthetic fields of a primitive type other
                // than char, String, Boolean, or a java.lang Number type such as Integer or
                // Double. The synthetic check drops fields such as an inner class's outer-instance
                // reference. The java.lang prefix excludes types such as java.math.BigDecimal.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || !(t.isPrimitive() && t != char.class || t == String.class || t == Boolean.class
                        || t.getName().startsWith("java.lang.") && Number.class.isAssignableFrom(t))) {
                    continue;
                }
                // setAccessible lets save and findAllByWhere read and write private fields.
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    /**
     * Returns the first id field, or null when there is none; save then leaves the object
     * unchanged.
     */
    private static Field idField(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (isId(f)) {
                return f;
            }
        }
        return null;
    }

    private static boolean isId(Field f) {
        Class<?> t = f.getType();
        // Only a field named "id" of type int, long, Integer or Long is the key; an "id" of any
        // other type is an ordinary column.
        return "id".equals(f.getName()) && (t == int.class || t == long.class || t == Integer.class || t == Long.class);
    }

    private static boolean isReal(Class<?> t) {
        return t == float.class || t == double.class || t == Float.class || t == Double.class;
    }

    /**
     * Sets a String as is, or a number converted to the field's type.
     */
    private static void setValue(Field f, Object target, Object value) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (value instanceof String) {
            f.set(target, value);
            return;
        }
        // Any value that is not a String must be a Number. It is narrowed with the Number methods,
        // so 300 stored into a byte field becomes 44. Field types not listed below are left unset.
        Number n = (Number) value;
        if (t == int.class || t == Integer.class) {
            f.set(target, n.intValue());
        } else if (t == long.class || t == Long.class) {
            f.set(target, n.longValue());
        } else if (t == short.class || t == Short.class) {
            f.set(target, n.shortValue());
        } else if (t == byte.class || t == Byte.class) {
            f.set(target, n.byteValue());
        } else if (t == float.class || t == Float.class) {
            f.set(target, n.floatValue());
        } else if (t == double.class || t == Double.class) {
            f.set(target, n.doubleValue());
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(target, n.longValue() != 0);
        }
    }
}
