/*
 * Backend stand-in, monthly goals (MBO), as mbo/Query.java calls it. A goal is created by its owner
 * (state 0), submitted to an approver picked by name (1), approved (2) or returned (3); once the
 * month's evaluation is started (mbomonths, the most recently started month is the one scored) the
 * owner scores the approved goals (plcore saves, plsavecore submits: Tcore calls them so), the
 * approver adjusts each subordinate's total (deptplsave saves, deptsave submits) and the company,
 * the users in seed mboadmins, confirms it (Callsave). Scores of a person and month are kept in
 * mboscores.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mbo {

	static void register(Map<String, Backend.Handler> r) {
		r.put("index/daiban", Mbo::daiban);
		r.put("index/addobj", (p, s) -> save(p, s, null));
		r.put("index/updateobj", (p, s) -> save(p, s, p.get("id")));
		r.put("index/detailobj", Mbo::detail);
		r.put("index/listobj", (p, s) -> list(p, s, false));
		r.put("index/lcore", (p, s) -> list(p, s, true));
		r.put("index/approve", Mbo::approve);
		r.put("index/delobj", Mbo::delete);
		r.put("index/listdexamine", Mbo::toApprove);
		r.put("index/qapprove", Mbo::decide);
		r.put("index/tcore", Mbo::tcore);
		r.put("index/plcore", (p, s) -> score(p, s, false));
		r.put("index/plsavecore", (p, s) -> score(p, s, true));
		r.put("index/dcore", Mbo::dcore);
		r.put("index/deptplsave", (p, s) -> adjust(p, s, "&^&", false));
		r.put("index/deptsave", (p, s) -> adjust(p, s, "&^&", true));
		r.put("index/ccore", Mbo::ccore);
		r.put("index/callsave", (p, s) -> adjust(p, s, ",", true));
		r.put("index/bystart", (p, s) -> ok().put("result", month(s, p.get("year"), p.get("month")).getString("state")).toString());
		r.put("index/updatestart", Mbo::start);
		r.put("index/dcorecenter", (p, s) -> units(p, s, "2"));
		r.put("index/dcoredept", (p, s) -> units(p, s, "1"));
		r.put("index/role", (p, s) -> ok().put("result", role(s, s.caller(p))).toString());
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("qtRstBoot", "1").put("qtRstMsg", "操作成功");
	}

	static String fail(String msg) throws Exception {
		return new JSONObject().put("qtRstBoot", "0").put("qtRstMsg", msg).toString();
	}

	static String unitName(Store s, JSONObject e) {
		JSONObject u = s.find("units", "CellCode", e.optString("EmployeeFromDept"));
		return u == null ? "" : u.optString("CellName");
	}

	static int role(Store s, JSONObject me) {
		if (me == null) {
			return 0;
		}
		if (s.find("mboadmins", "EmployeeCode", me.optString("EmployeeCode")) != null) {
			return 2;
		}
		return s.find("goals", "QT_SPCODE", me.optString("EmployeeCode")) != null ? 1 : 0;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** The month's evaluation row (state "0" not started, "1" started, "2" closed), made on first use. */
	static JSONObject month(Store s, String year, String month) throws Exception {
		for (JSONObject m : s.list("mbomonths")) {
			if (m.getString("year").equals(year) && m.getString("month").equals(month)) {
				return m;
			}
		}
		JSONObject m = new JSONObject().put("year", year).put("month", month).put("state", "0");
		s.list("mbomonths").add(m);
		return m;
	}

	/** The month being scored: the one started last, or null. */
	static JSONObject scored(Store s) {
		for (JSONObject m : s.list("mbomonths")) {
			if (m.optString("state").equals("1")) {
				return m;
			}
		}
		return null;
	}

	static boolean in(JSONObject g, JSONObject m) {
		return g.optString("QT_YEAR").equals(m.optString("year")) && g.optString("QT_MONTH").equals(m.optString("month"));
	}

	static JSONObject month(Calendar c) throws Exception {
		return new JSONObject().put("year", "" + c.get(Calendar.YEAR)).put("month", "" + (c.get(Calendar.MONTH) + 1));
	}

	/** Goals of the owner in the month; approved only, if so asked. */
	static List<JSONObject> goals(Store s, String owner, JSONObject m, boolean approved) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject g : s.list("goals")) {
			if ((owner == null || g.optString("QT_USER_CODE").equals(owner)) && (m == null || in(g, m))
					&& (!approved || g.optInt("QT_STATE") == 2)) {
				l.add(g);
			}
		}
		return l;
	}

	static JSONArray pick(List<JSONObject> rows, String... keys) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject g : rows) {
			JSONObject o = new JSONObject();
			for (String k : keys) {
				o.put(k, g.get(k));
			}
			a.put(o);
		}
		return a;
	}

	static String daiban(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		if (me == null) {
			return fail("用户名或密码错误");
		}
		String code = me.getString("EmployeeCode");
		Calendar c = Calendar.getInstance();
		JSONObject thisMonth = month(c);
		c.add(Calendar.MONTH, -1);
		List<JSONObject> data = goals(s, code, thisMonth, false);
		JSONObject r = ok().put("data", data.isEmpty() ? JSONObject.NULL
				: pick(data, "QT_ID", "QT_TITLE", "QT_COM_CRITERIA", "QT_WEIGHT", "QT_STATE"));
		r.put("datas", pick(goals(s, code, month(c), false), "QT_ID", "QT_TITLE"));
		int shenpi = 0, dafen = 0;
		for (JSONObject g : s.list("goals")) {
			if (g.optString("QT_SPCODE").equals(code) && g.optInt("QT_STATE") == 1) {
				shenpi++;
			}
		}
		JSONObject m = scored(s);
		if (m != null) {
			for (JSONObject g : goals(s, code, m, true)) {
				if (!g.optString("QT_ISTRUE").equals("2")) {
					dafen++;
				}
			}
		}
		boolean admin = role(s, me) == 2;
		String state = month(s, thisMonth.getString("year"), thisMonth.getString("month")).getString("state");
		return r.put("daiban", new JSONObject().put("countshenpi", shenpi).put("countdafen", dafen)
				.put("cause", admin ? unfinished(s, "1").size() : 0).put("start", admin && state.equals("0") ? 1 : 0)).toString();
	}

	/** New goal (id null) or the owner's changes to one; the month's weights may not pass 100. */
	static String save(Map<String, String> p, Store s, String id) throws Exception {
		JSONObject me = s.caller(p);
		JSONObject g = id == null ? new JSONObject() : s.find("goals", "QT_ID", id);
		if (me == null || g == null || id != null && !g.getString("QT_USER_CODE").equals(me.getString("EmployeeCode"))) {
			return fail("没有权限");
		}
		int weight;
		try {
			weight = Integer.parseInt(p.get("weight"));
		} catch (NumberFormatException e) {
			return fail("权重只允许输入数字!");
		}
		if (p.get("title").trim().isEmpty()) {
			return fail("请填写任务名称!");
		}
		JSONObject m = new JSONObject().put("year", p.get("year")).put("month", p.get("month"));
		for (JSONObject o : goals(s, me.getString("EmployeeCode"), m, false)) {
			weight += o == g ? 0 : o.getInt("QT_WEIGHT");
		}
		if (weight > 100) {
			return fail("本月权重不得超过100%");
		}
		g.put("QT_YEAR", p.get("year")).put("QT_MONTH", p.get("month")).put("QT_TITLE", p.get("title"))
				.put("QT_USERNAME", p.get("pusername")).put("QT_COM_CRITERIA", p.get("criteria")).put("QT_STEP", p.get("step"))
				.put("QT_RESOUSE", p.get("resouse")).put("QT_WEIGHT", Integer.parseInt(p.get("weight")))
				.put("QT_STATUS", p.get("status")).put("QT_COM_DESCRIPTION", p.get("des"))
				.put("QT_UPDATETIME", now()).put("QT_UPDATE_PEO", me.getString("EmployeeName"));
		if (id != null) {
			// a returned goal, once changed, can be submitted again
			return ok().put("result", g.put("QT_STATE", g.getInt("QT_STATE") == 3 ? 0 : g.getInt("QT_STATE")).getString("QT_ID")).toString();
		}
		g.put("QT_USER_CODE", me.getString("EmployeeCode")).put("QT_USER_NAME", me.getString("EmployeeName"))
				.put("QT_STATE", 0).put("QT_CORE", "0").put("QT_TEXT", "").put("QT_ISTRUE", "0").put("QT_PUSHTIME", now());
		return ok().put("result", Integer.parseInt(s.add("goals", "QT_ID", g).getString("QT_ID"))).toString();
	}

	static String detail(Map<String, String> p, Store s) throws Exception {
		JSONObject g = s.find("goals", "QT_ID", p.get("id"));
		return s.caller(p) == null || g == null ? fail("目标不存在") : ok().put("result", g).toString();
	}

	/** My goals (or those I am responsible for), or my scored ones for Lcore; newest first. */
	static String list(Map<String, String> p, Store s, boolean scored) throws Exception {
		JSONObject me = s.caller(p);
		if (me == null) {
			return fail("用户名或密码错误");
		}
		JSONArray a = new JSONArray();
		int size = Store.num(p.get("Page_size"), 100);
		for (JSONObject g : s.list("goals")) {
			boolean mine = g.getString("QT_USER_CODE").equals(me.getString("EmployeeCode"));
			if (a.length() < size && (scored ? mine && g.getString("QT_ISTRUE").equals("2")
					: mine || g.getString("QT_USERNAME").equals(me.getString("EmployeeName")))) {
				a.put(new JSONObject(g.toString()).put("QT_NAME", unitName(s, s.find("employees", "EmployeeCode", g.getString("QT_USER_CODE")))));
			}
		}
		return a.length() == 0 ? fail("没有数据") : ok().put("result", a).toString();
	}

	static String approve(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		JSONObject g = s.find("goals", "QT_ID", p.get("id"));
		JSONObject to = s.find("employees", "EmployeeName", p.get("spusername"));
		if (me == null || g == null || !g.getString("QT_USER_CODE").equals(me.getString("EmployeeCode"))) {
			return fail("没有权限");
		}
		if (to == null) {
			return fail("审批人不存在");
		}
		g.put("QT_STATE", 1).put("QT_SPCODE", to.getString("EmployeeCode")).put("QT_BW", p.get("content"))
				.put("QT_PDATE", now()).put("QT_EDATE", p.get("endtime"));
		return ok().toString();
	}

	static String delete(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		JSONObject g = s.find("goals", "QT_ID", p.get("id"));
		if (me == null || g == null || !g.getString("QT_USER_CODE").equals(me.getString("EmployeeCode"))
				|| !g.getString("QT_CORE").equals("0")) {
			return fail("不能删除该目标");
		}
		s.list("goals").remove(g);
		return ok().toString();
	}

	/** Goals submitted to me: QT_STATUS "0" waiting, "2" approved. */
	static String toApprove(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		if (me == null) {
			return fail("用户名或密码错误");
		}
		JSONArray a = new JSONArray();
		for (JSONObject g : s.list("goals")) {
			int state = g.getInt("QT_STATE");
			if (g.optString("QT_SPCODE").equals(me.getString("EmployeeCode")) && (state == 1 || state == 2)) {
				a.put(new JSONObject().put("QT_MID", g.get("QT_ID")).put("QT_STATUS", state == 1 ? "0" : "2")
						.put("QT_TITLE", g.get("QT_TITLE")).put("QT_UNAME", g.get("QT_USER_NAME"))
						.put("QT_PDATE", g.get("QT_PDATE")).put("QT_EDATE", g.get("QT_EDATE")).put("QT_BW", g.get("QT_BW")));
			}
		}
		return ok().put("result", a).toString();
	}

	/** state "2" approves, "3" returns a goal submitted to me. */
	static String decide(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		JSONObject g = s.find("goals", "QT_ID", p.get("id"));
		if (me == null || g == null || !g.optString("QT_SPCODE").equals(me.getString("EmployeeCode"))
				|| !(p.get("state").equals("2") || p.get("state").equals("3"))) {
			return fail("没有权限");
		}
		if (g.getInt("QT_STATE") == 0 || p.get("state").equals("2") && g.getInt("QT_STATE") != 1) {
			return fail("该目标不在审批中");
		}
		g.put("QT_STATE", Integer.parseInt(p.get("state")));
		return ok().toString();
	}

	/** My approved goals of the month being scored. */
	static String tcore(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		JSONObject m = scored(s);
		if (me == null || m == null) {
			return fail(me == null ? "用户名或密码错误" : "当月考评未启动");
		}
		JSONArray a = new JSONArray();
		for (JSONObject g : goals(s, me.getString("EmployeeCode"), m, true)) {
			a.put(new JSONObject(g.toString()).put("QT_CENTER_NAME", unitName(s, me)));
		}
		return ok().put("result", a).toString();
	}

	/** Whether the i-th of the scores sent is a whole number from 0 to 100. */
	static boolean valid(String[] cores, int i) {
		return i < cores.length && cores[i].matches("\\d+") && Integer.parseInt(cores[i]) <= 100;
	}

	/** Scores of my own goals, each 0 to 100; submit locks them. */
	static String score(Map<String, String> p, Store s, boolean submit) throws Exception {
		JSONObject me = s.caller(p);
		String[] ids = p.get("id").split(","), cores = p.get("core").split(","), texts = p.get("text").split("&\\^&", -1);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < ids.length; i++) {
			JSONObject g = s.find("goals", "QT_ID", ids[i]);
			if (me == null || g == null || !g.getString("QT_USER_CODE").equals(me.getString("EmployeeCode"))
					|| g.getInt("QT_STATE") != 2 || g.getString("QT_ISTRUE").equals("2")) {
				return fail("该目标不能评分");
			}
			if (!valid(cores, i)) {
				return fail("评分须为0到100的整数");
			}
			rows.add(g);
		}
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).put("QT_CORE", cores[i]).put("QT_TEXT", i < texts.length ? texts[i] : "").put("QT_ISTRUE", submit ? "2" : "0");
		}
		return ok().toString();
	}

	/** The score row of a person in the month: their weighted self-score, then the adjusted one. */
	static JSONObject scoreRow(Store s, JSONObject e, JSONObject m) throws Exception {
		String code = e.getString("EmployeeCode");
		for (JSONObject o : s.list("mboscores")) {
			if (o.getString("code").equals(code) && in(o, m)) {
				return o;
			}
		}
		int total = 0;
		for (JSONObject g : goals(s, code, m, true)) {
			total += g.getInt("QT_WEIGHT") * Integer.parseInt(g.getString("QT_CORE"));
		}
		JSONObject o = new JSONObject().put("code", code).put("QT_YEAR", m.getString("year")).put("QT_MONTH", m.getString("month"))
				.put("QT_USER_NAME", e.getString("EmployeeName")).put("QT_CENTER_NAME", unitName(s, e))
				.put("QT_NAME", unitName(s, e)).put("QT_SCORE", "" + Math.round(total / 100.0)).put("QT_RSCORE", "" + Math.round(total / 100.0))
				.put("QT_RTEXT", "").put("dept", "0").put("QT_ISTRUE", "0");
		return s.add("mboscores", "QT_ID", o);
	}

	/** People whose goals of the month I approved. */
	static Map<String, JSONObject> subordinates(Store s, JSONObject me, JSONObject m) {
		Map<String, JSONObject> l = new LinkedHashMap<String, JSONObject>();
		for (JSONObject g : goals(s, null, m, true)) {
			if (g.optString("QT_SPCODE").equals(me.optString("EmployeeCode"))) {
				l.put(g.optString("QT_USER_CODE"), s.find("employees", "EmployeeCode", g.optString("QT_USER_CODE")));
			}
		}
		return l;
	}

	static void counts(JSONObject r, List<JSONObject> rows, String up, String down) throws Exception {
		int high = 0, low = 0;
		for (JSONObject o : rows) {
			int score = Integer.parseInt(o.getString("QT_RSCORE"));
			high += score >= 90 ? 1 : 0;
			low += score < 60 ? 1 : 0;
			o.put("QT_MULTIPLE", String.format("%.2f", score / 100.0)).put("shishu", String.format("%.2f", score / 100.0));
		}
		// at most a fifth of the people may score 90 or more, and a tenth is expected below 60
		r.put("renshu", new JSONObject().put(up, (rows.size() + 4) / 5).put(down, (rows.size() + 9) / 10))
				.put("sjgao", high).put("sjdi", low);
	}

	/** Department scoring: status 1 lists who has not submitted their own scores, 2 means nobody to score. */
	static String dcore(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		JSONObject m = scored(s);
		if (me == null || m == null) {
			return fail(me == null ? "用户名或密码错误" : "当月考评未启动");
		}
		Map<String, JSONObject> people = subordinates(s, me, m);
		JSONArray waiting = new JSONArray();
		for (JSONObject e : people.values()) {
			for (JSONObject g : goals(s, e.getString("EmployeeCode"), m, true)) {
				if (!g.getString("QT_ISTRUE").equals("2")) {
					waiting.put(new JSONObject().put("QT_NAME", e.getString("EmployeeName")));
					break;
				}
			}
		}
		if (people.isEmpty() || waiting.length() > 0) {
			return ok().put("status", people.isEmpty() ? 2 : 1).put("result", waiting).toString();
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		boolean submitted = true;
		for (JSONObject e : people.values()) {
			JSONObject o = scoreRow(s, e, m).put("head", me.getString("EmployeeCode"));
			submitted &= o.getString("dept").equals("1");
			rows.add(o);
		}
		JSONObject r = ok().put("status", 0).put("submit", submitted ? "1" : "0");
		counts(r, rows, "QT_SJUPNUM", "QT_SJDOWNNUM");
		return r.put("result", new JSONArray(rows.toString())).toString();
	}

	/** The company's view: every person whose department scoring is submitted. */
	static String ccore(Map<String, String> p, Store s) throws Exception {
		JSONObject m = scored(s);
		if (role(s, s.caller(p)) != 2 || m == null) {
			return fail(m == null ? "当月考评未启动" : "没有权限");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		boolean submitted = true;
		for (JSONObject o : s.list("mboscores")) {
			if (in(o, m) && o.getString("dept").equals("1")) {
				submitted &= o.getString("QT_ISTRUE").equals("2");
				rows.add(o);
			}
		}
		JSONObject r = ok().put("submit", submitted && !rows.isEmpty() ? "1" : "0");
		counts(r, rows, "QT_UPNUM", "QT_DOWNNUM");
		return r.put("result", new JSONArray(rows.toString())).toString();
	}

	/** Adjusted scores and remarks by score row: the department head's (deptplsave, deptsave) or the company's (Callsave). */
	static String adjust(Map<String, String> p, Store s, String sep, boolean submit) throws Exception {
		JSONObject me = s.caller(p);
		boolean company = sep.equals(",");
		String[] ids = p.get("id").split(","), cores = p.get("core").split(","), texts = p.get("text").split(sep.equals(",") ? "," : "&\\^&", -1);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < ids.length; i++) {
			JSONObject o = s.find("mboscores", "QT_ID", ids[i]);
			if (me == null || o == null || (company ? role(s, me) != 2 || o.getString("QT_ISTRUE").equals("2")
					: !o.optString("head").equals(me.getString("EmployeeCode")) || o.getString("dept").equals("1"))) {
				return fail("没有权限");
			}
			if (!valid(cores, i)) {
				return fail("评分须为0到100的整数");
			}
			rows.add(o);
		}
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).put("QT_RSCORE", cores[i]).put("QT_RTEXT", i < texts.length ? texts[i] : "");
			if (submit) {
				rows.get(i).put(company ? "QT_ISTRUE" : "dept", company ? "2" : "1");
			}
		}
		return ok().toString();
	}

	static String start(Map<String, String> p, Store s) throws Exception {
		if (role(s, s.caller(p)) != 2) {
			return fail("没有权限");
		}
		JSONObject m = month(s, p.get("year"), p.get("month"));
		// "2" closes; "0" (from not started) and "1" (from closed) start it, and it becomes the month scored
		m.put("state", p.get("state").equals("2") ? "2" : "1");
		s.list("mbomonths").remove(m);
		s.list("mbomonths").add(0, m);
		return ok().toString();
	}

	/** Units (isdept "1" departments, "2" the centers above them) with people whose department scoring is not submitted. */
	static List<String> unfinished(Store s, String isdept) throws Exception {
		List<String> names = new ArrayList<String>();
		JSONObject m = scored(s);
		for (JSONObject g : m == null ? new ArrayList<JSONObject>() : goals(s, null, m, true)) {
			JSONObject e = s.find("employees", "EmployeeCode", g.getString("QT_USER_CODE"));
			JSONObject row = null;
			for (JSONObject o : s.list("mboscores")) {
				row = o.getString("code").equals(e.getString("EmployeeCode")) && in(o, m) ? o : row;
			}
			if (row == null || !row.getString("dept").equals("1")) {
				JSONObject u = s.find("units", "CellCode", e.getString("EmployeeFromDept"));
				while (u != null && !u.getString("CellIsDept").equals(isdept)) {
					u = s.find("units", "CellCode", u.getString("CellPcode"));
				}
				if (u != null && !names.contains(u.getString("CellName"))) {
					names.add(u.getString("CellName"));
				}
			}
		}
		return names;
	}

	static String units(Map<String, String> p, Store s, String isdept) throws Exception {
		if (role(s, s.caller(p)) != 2) {
			return fail("没有权限");
		}
		JSONArray a = new JSONArray();
		for (String n : unfinished(s, isdept)) {
			a.put(new JSONObject().put("QT_NAME", n));
		}
		return ok().put("result", a).toString();
	}
}
