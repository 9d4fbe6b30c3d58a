/*
 * Stand-in for the afinal library (net.tsz.afinal), which no registry serves: a small working
 * replacement written from this app's callers. It stores a bean in the SQLite table that its @Table
 * names (else its class name), one column per field, creating the table when first needed. The
 * database file is opened as it is, whatever version another helper gave it.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Table;

public class FinalDb {
	private final SQLiteDatabase db;

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static FinalDb create(Context context, String dbName) {
		return new FinalDb(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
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
