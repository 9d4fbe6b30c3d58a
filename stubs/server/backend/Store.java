/*
 * The backend stand-in's data, in memory. Each top-level array of seed.json becomes a named list of
 * JSON objects (newest first); every other top-level entry (version, dicts) stays in values.
 * files holds what plain GETs outside /waps/ download, by the last path segment.
 */
package backend;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
	public final JSONObject values = new JSONObject();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, List<JSONObject>> lists = new HashMap<String, List<JSONObject>>();
	private int lastId = 1000;

	Store(String seed) throws Exception {
		JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), "UTF-8"));
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String name = it.next();
			JSONArray a = json.optJSONArray(name);
			if (a == null) {
				values.put(name, json.get(name));
			} else {
				for (int i = 0; i < a.length(); i++) {
					list(name).add(a.getJSONObject(i));
				}
			}
		}
	}

	/** The named list, newest first; an unknown name gives a new empty list. */
	public synchronized List<JSONObject> list(String name) {
		List<JSONObject> l = lists.get(name);
		if (l == null) {
			l = new ArrayList<JSONObject>();
			lists.put(name, l);
		}
		return l;
	}

	/** Puts a new id under idKey and the row at the front of the list. */
	public synchronized JSONObject add(String name, String idKey, JSONObject row) throws Exception {
		row.put(idKey, String.valueOf(++lastId));
		list(name).add(0, row);
		return row;
	}

	/** The first row of the list whose key holds value, or null. */
	public synchronized JSONObject find(String name, String key, String value) {
		for (JSONObject o : list(name)) {
			if (o.optString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** Every row of the list whose key holds value, newest first. */
	public synchronized List<JSONObject> findAll(String name, String key, String value) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : list(name)) {
			if (o.optString(key).equals(value)) {
				rows.add(o);
			}
		}
		return rows;
	}

	/** The employee with that login code, when password (its MD5, as the app sends it) is theirs; else null. */
	public JSONObject user(String code, String password) throws Exception {
		JSONObject e = find("employees", "EmployeeCode", code);
		return e != null && e.getString("pwd").equals(password) ? e : null;
	}

	/** Who is calling: the user named by the request's usercode and password, or null. */
	public JSONObject caller(Map<String, String> p) throws Exception {
		return user(p.get("usercode"), p.get("password"));
	}

	/** A number param's value, or empty when it is not sent. */
	public static int num(String v, int empty) {
		return v.isEmpty() ? empty : Integer.parseInt(v);
	}

	/** The rows from start, at most size of them. */
	public static JSONArray page(List<JSONObject> rows, int start, int size) {
		JSONArray a = new JSONArray();
		for (int i = start; i < rows.size() && i < start + size; i++) {
			a.put(rows.get(i));
		}
		return a;
	}
}
