package com.qt.qtmc;

import android.content.ContentValues;

import backend.Backend;

import com.qt.qtmc.common.Request;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.services.imApp;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: logs a seeded user in through the backend stand-in as LoginActivity does (the imApp fields,
 * prefs "user" and the organization tree in DBHelper), for tests of screens that come after the login.
 */
public class Session {

	public static imApp logIn(String code, String password) throws Exception {
		Backend.start();
		imApp app = (imApp) RuntimeEnvironment.getApplication();
		String md5 = md5(password);
		JSONObject login = post("http://portal.example/waps/index/login", "username", code, "password", md5);
		app.setUserCode(login.getString("code"));
		app.setUserid(login.getString("id"));
		app.setName(login.getString("name"));
		app.setUserName(code);
		app.setPassword(md5);
		app.setPwd_nomd5(password);
		JSONObject org = post("http://portal.example/waps/organization", "userCode", code, "triggerCellId", "0",
				"triggerEmployeeId", "0", "userName", code, "password", md5);
		List<ContentValues> rows = new ArrayList<ContentValues>();
		JSONArray cells = org.getJSONArray("triggerCell");
		for (int i = 0; i < cells.length(); i++) {
			JSONObject c = cells.getJSONObject(i);
			rows.add(values("type", c.getString("CellType"), "userid", c.getString("CellId"), "id", c.getString("CellCode"),
					"name", c.getString("CellName"), "pid", c.getString("CellPcode"), "isdept", c.getString("CellIsDept"),
					"selorder", c.getString("CellXuhao")));
		}
		JSONArray people = org.getJSONArray("triggerEmployee");
		for (int i = 0; i < people.length(); i++) {
			JSONObject e = people.getJSONObject(i);
			rows.add(values("type", e.getString("EmployeeType"), "userid", e.getString("EmployeeId"),
					"id", e.getString("EmployeeCode"), "name", e.getString("EmployeeName"), "username", e.getString("EmployeeAcct"),
					"position", e.getString("EmployeeDutyName"), "phone", e.getString("EmployeeTel"), "sex", e.getString("EmployeeSex"),
					"pid", e.getString("EmployeeFromDept"), "mail", e.getString("EmployeeEmail"),
					"selorder", e.getString("EmployeeXuHao"), "isdept", "0"));
		}
		new DBHelper(app).addUnits(rows);
		return app;
	}

	/** The password as the app sends it: its MD5, in hex. */
	public static String md5(String password) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))));
	}

	/** One call through the app's own Request, as the screens make it. */
	public static JSONObject post(String url, String... kv) throws Exception {
		Backend.start();
		Request r = Request.init(RuntimeEnvironment.getApplication(), url);
		for (int i = 0; i < kv.length; i += 2) {
			r.addParams(kv[i], kv[i + 1]);
		}
		return new JSONObject(r.post());
	}

	static ContentValues values(String... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			cv.put(kv[i], kv[i + 1]);
		}
		return cv;
	}
}
