/*
 * Static helper that turns a JSON array of objects into a list of string maps, one map per object.
 */
package com.qt.qtmc.crm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CRM列表数据的转换
 */
public class CrmActivity {

	/** 每个JSONObject转成一个Map，所有键的值都取字符串 */
	public static List<Map<String, String>> json2list(JSONArray array) {
		// If an element is not an object, the JSONException ends the loop and the rows converted
		// so far are returned, never null. Example: [{"a":1},{"b":"x"}] gives [{a="1"},{b="x"}],
		// because getString turns the number into text.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				Iterator<?> keys = obj.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					map.put(key, obj.getString(key));
				}
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
