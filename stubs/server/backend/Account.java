/*
 * Backend stand-in, account endpoints: version check, login, organization sync, the identity code
 * sent "by SMS" (kept here for sentCode), the password reset after it, and the password change.
 */
package backend;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Account {
	private static final Map<String, String> SENT = new HashMap<String, String>();
	private static final Set<String> CHECKED = new HashSet<String>();

	static void register(Map<String, Backend.Handler> r) {
		r.put("versionnumber", Account::version);
		r.put("index/login", Account::login);
		r.put("organization", Account::organization);
		r.put("editpwd/index", Account::sendCode);
		r.put("editpwd/check", Account::checkCode);
		r.put("editpwd/editpwd", Account::resetPwd);
		r.put("index/editpwd", Account::changePwd);
	}

	/** The identity code last sent for this user name or phone, or null. */
	public static synchronized String sentCode(String username) {
		return SENT.get(username);
	}

	static String version(Map<String, String> p, Store s) throws Exception {
		return new JSONObject().put("qtRstBoot", "ok").put("qtVersionNumber", s.values.get("version")).toString();
	}

	/** By login code or phone number, as the reset takes it; the answer is the same for both. */
	static String login(Map<String, String> p, Store s) throws Exception {
		JSONObject e = person(s, p.get("username"));
		JSONObject r = new JSONObject();
		if (e == null || !e.getString("pwd").equals(p.get("password"))) {
			return r.put("reqResult", "0").put("errorReason", e == null ? "用户不存在" : "密码错误").toString();
		}
		// this stand-in keeps no mail yet; unread tasks and projects are those waiting for this user to accept
		return r.put("reqResult", "1").put("code", e.getString("EmployeeCode")).put("id", e.getString("EmployeeId"))
				.put("name", e.getString("EmployeeName")).put("unemailcount", "0")
				.put("untask", Attention.unaccepted(s, "tasks", e.getString("EmployeeCode")))
				.put("unProcount", Attention.unaccepted(s, "projects", e.getString("EmployeeCode"))).toString();
	}

	/** Units and employees added since the client's cursors (their largest ids), with the new cursors. */
	static String organization(Map<String, String> p, Store s) throws Exception {
		JSONObject r = new JSONObject();
		if (s.user(p.get("userCode"), p.get("password")) == null) {
			return r.put("qtRstBoot", "error").put("qtRstMsg", "用户名或密码错误").toString();
		}
		sync(r.put("qtRstBoot", "ok"), s.list("units"), "Cell", p.get("triggerCellId"));
		sync(r, s.list("employees"), "Employee", p.get("triggerEmployeeId"));
		return r.toString();
	}

	private static void sync(JSONObject r, List<JSONObject> rows, String kind, String cursor) throws Exception {
		int start = Store.num(cursor, 0), last = start;
		JSONArray a = new JSONArray();
		for (JSONObject o : rows) {
			int id = o.getInt(kind + "Id");
			if (id > start) {
				JSONObject row = new JSONObject(o.toString());
				row.remove("pwd");
				a.put(row.put(kind + "Type", "1"));
				last = Math.max(last, id);
			}
		}
		r.put("trigger" + kind, a).put(kind.toLowerCase() + "Start", String.valueOf(last));
	}

	/** By login code or phone number. */
	private static JSONObject person(Store s, String u) {
		JSONObject e = s.find("employees", "EmployeeCode", u);
		return e != null ? e : s.find("employees", "EmployeeTel", u);
	}

	private static String answer(boolean ok, String msg) throws Exception {
		return new JSONObject().put("reqResult", ok ? "1" : "0").put("msg", msg).toString();
	}

	static synchronized String sendCode(Map<String, String> p, Store s) throws Exception {
		JSONObject e = person(s, p.get("username"));
		if (e == null) {
			return answer(false, "用户不存在");
		}
		SENT.put(p.get("username"), String.format("%06d", new Random().nextInt(1000000)));
		return answer(true, "验证码已发送至" + e.getString("EmployeeTel"));
	}

	static synchronized String checkCode(Map<String, String> p, Store s) throws Exception {
		if (!p.get("yanzheng").equals(SENT.get(p.get("username")))) {
			return answer(false, "验证码错误");
		}
		CHECKED.add(p.get("username"));
		SENT.remove(p.get("username"));
		return answer(true, "验证成功");
	}

	/** The new password comes in plain and is kept as its MD5. */
	static synchronized String resetPwd(Map<String, String> p, Store s) throws Exception {
		JSONObject e = person(s, p.get("username"));
		if (e == null || !CHECKED.remove(p.get("username"))) {
			return answer(false, "请先输入短信验证码");
		}
		e.put("pwd", md5(p.get("pwd")));
		return answer(true, "密码已修改");
	}

	static String changePwd(Map<String, String> p, Store s) throws Exception {
		JSONObject e = s.caller(p);
		if (e == null) {
			return new JSONObject().put("reqResult", "0").put("qtRstMsg", "原密码错误").toString();
		}
		e.put("pwd", p.get("pwd"));
		return new JSONObject().put("reqResult", "1").toString();
	}

	/** As the app makes it: each char taken as one byte, lower-case hex. */
	static String md5(String s) throws Exception {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) s.charAt(i);
		}
		StringBuilder hex = new StringBuilder();
		for (byte d : MessageDigest.getInstance("MD5").digest(b)) {
			hex.append(String.format("%02x", d & 0xff));
		}
		return hex.toString();
	}
}
