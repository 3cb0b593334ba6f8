// A small stand-in for the ActiveAndroid ORM (not served by any registry): opens the database that
// the Models live in and creates each Model's table from its @Column fields on first use.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {

    private static final String DATABASE_NAME = "activeandroid.db";

    private static SQLiteDatabase database;
    private static Set<Class<?>> createdTables = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    /**
     * Opens (creating it if needed) the database of the Models. Called once from the Application.
     */
    public static synchronized void initialize(Context context) {
        // The database name is fixed here, whereas ActiveAndroid itself takes it from the
        // AA_DB_NAME meta-data in the manifest.
        database = context.getApplicationContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        createdTables.clear();
    }

    /**
     * Rows of the type's table matching the clause, in the given order; null clause or order for all
     * rows in stored order.
     */
    public static synchronized <T extends Model> List<T> query(Class<T> type, String where, String[] args,
                                                               String orderBy) {
        List<T> rows = new ArrayList<T>();
        Cursor c = open(type).query(tableName(type), null, where, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                T row = type.getDeclaredConstructor().newInstance();
                row.id = c.getLong(c.getColumnIndex(Model.ID));
                for (Field field : columns(type)) {
                    read(c, field, row);
                }
                rows.add(row);
            }
        }
        catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        finally {
            c.close();
        }
        return rows;
    }

    static synchronized void save(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                put(values, field.getAnnotation(Column.class).name(), field.get(model));
            }
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        SQLiteDatabase db = open(model.getClass());
        if (model.id == null) {
            model.id = db.insert(tableName(model.getClass()), null, values);
        }
        else {
            db.update(tableName(model.getClass()), values, Model.ID + " = ?", new String[]{String.valueOf(model.id)});
        }
    }

    static synchronized void delete(Model model) {
        open(model.getClass()).delete(tableName(model.getClass()), Model.ID + " = ?",
                new String[]{String.valueOf(model.id)});
        model.id = null;
    }

    private static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /**
     * The @Column fields of the type and of its superclasses up to Model.
     */
    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * The database, with the type's table created if this is its first use.
     */
    private static SQLiteDatabase open(Class<?> type) {
        if (!createdTables.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                    .append(" (").append(Model.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ')
                        .append(sqlType(field.getType()));
            }
            database.execSQL(sql.append(")").toString());
            createdTables.add(type);
        }
        return database;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static void put(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        }
        else if (value instanceof String) {
            values.put(name, (String) value);
        }
        else if (value instanceof Double) {
            values.put(name, (Double) value);
        }
        else {
            values.put(name, ((Number) value).longValue());
        }
    }

    private static void read(Cursor c, Field field, Object row) throws IllegalAccessException {
        int index = c.getColumnIndex(field.getAnnotation(Column.class).name());
        if (c.isNull(index)) {
            return;
        }
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(row, c.getString(index));
        }
        else if (type == double.class || type == Double.class) {
            field.set(row, c.getDouble(index));
        }
        else if (type == long.class || type == Long.class) {
            field.set(row, c.getLong(index));
        }
        else {
            field.set(row, c.getInt(index));
        }
    }
}
