/*
 * Stand-in for the afinal library (net.tsz.afinal), which no registry serves: a small working
 * replacement written from this app's callers. It stores a bean in the SQLite table that its @Table
 * names (else its class name), one column per field, creating the table when first needed, and reads
 * such beans back. The database file is opened as it is, whatever version another helper gave it.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Table;

public class FinalDb {
	private static final Map<String, FinalDb> daoMap = new HashMap<String, FinalDb>();
	private final SQLiteDatabase db;

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	/** One instance, and one open database, per database file. */
	public static synchronized FinalDb create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getPath();
		FinalDb dao = daoMap.get(path);
		if (dao == null) {
			dao = new FinalDb(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			daoMap.put(path, dao);
		}
		return dao;
	}

	public void save(Object entity) {
		Class<?> c = entity.getClass();
		checkTable(c);
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(c)) {
				if (f.getName().equals("id")) {
					continue;
				}
				Object v = f.get(entity);
				if (v instanceof Number) {
					values.put(f.getName(), ((Number) v).longValue());
				} else {
					values.put(f.getName(), v == null ? null : v.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		long id = db.insert(tableName(c), null, values);
		try {
			Field idField = c.getDeclaredField("id");
			idField.setAccessible(true);
			if (idField.getType() == int.class || idField.getType() == Integer.class) {
				idField.set(entity, (int) id);
			}
		} catch (Exception e) {
			// the entity has no id field to fill
		}
	}

	/** The rows that match the where clause (values as ? arguments), in the order they were saved. */
	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String... whereArgs) {
		checkTable(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(tableName(clazz), null, strWhere, whereArgs, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				T entity = clazz.newInstance();
				for (Field f : columns(clazz)) {
					int i = cursor.getColumnIndex(f.getName());
					f.set(entity, f.getType() == int.class ? (Object) cursor.getInt(i) : cursor.getString(i));
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	static String tableName(Class<?> c) {
		Table t = c.getAnnotation(Table.class);
		return t != null ? t.name() : c.getName().replace('.', '_');
	}

	static List<Field> columns(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private void checkTable(Class<?> c) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(c)
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : columns(c)) {
			if (!f.getName().equals("id")) {
				boolean number = f.getType().isPrimitive() || Number.class.isAssignableFrom(f.getType());
				sql.append(',').append(f.getName()).append(number ? " INTEGER" : " TEXT");
			}
		}
		db.execSQL(sql.append(')').toString());
	}
}
