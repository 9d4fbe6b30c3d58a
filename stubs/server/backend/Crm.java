/*
 * Backend stand-in, CRM endpoints of the home page, customers, contacts, groups, tasks and visits.
 * Every call carries usercode and the password's MD5; a wrong pair is refused. Lists are the store's
 * (newest first), paged by start and page_size; the task actions follow each task's state and the
 * caller's part in it (actors accept and complete, the manager ends and restarts).
 */
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Crm {
	/** A CRM call made by the signed-in employee me. */
	interface Op {
		String answer(Map<String, String> p, Store s, JSONObject me) throws Exception;
	}

	static final String[] LOOKUPS = { "trade", "type", "attr", "state", "customnum", "source", "customgrade",
			"customsource", "visitstate" };
	static final String WAIT = "未接受", DOING = "进行中", DONE = "已完成", ENDED = "已结束";

	static void register(Map<String, Backend.Handler> r) {
		for (String k : LOOKUPS) {
			r.put("index/" + k, signed((p, s, me) -> ok().put("list", s.values.getJSONObject("dicts").get(k)).toString()));
		}
		r.put("index/count", signed(Crm::count));
		r.put("index/weekvisit", signed((p, s, me) -> listed("list", visited(s, me, true), p)));
		r.put("index/customyixiang", signed((p, s, me) -> listed("list", intended(s, me), p)));
		r.put("index/weektasks", signed((p, s, me) -> listed("list", tasks(s, me, s.list("crmtasks"), true), p)));
		r.put("index/planlist", signed((p, s, me) -> listed("list", tasks(s, me, s.list("plans"), false), p)));
		r.put("index/tasklist", signed(Crm::taskList));
		r.put("index/addtask", signed(Crm::addTask));
		r.put("index/receivetask", signed((p, s, me) -> act(p, s, me, "接受", DOING)));
		r.put("index/completetask", signed((p, s, me) -> act(p, s, me, "完成", DONE)));
		r.put("index/endtask", signed((p, s, me) -> act(p, s, me, "结束", ENDED)));
		r.put("index/restarttask", signed((p, s, me) -> act(p, s, me, "重启", DOING)));
		r.put("index/cause", signed((p, s, me) -> listed("result", s.list("customers"), p)));
		r.put("index/viewcuase", signed((p, s, me) -> view(s, "customers", p.get("id"), "客户不存在")));
		r.put("index/addcustom", signed(Crm::saveCustomer));
		r.put("index/updatecustom", signed(Crm::saveCustomer));
		r.put("index/delcustom", signed(Crm::delCustomer));
		r.put("index/contactall", signed((p, s, me) -> listed("list", s.list("contacts"), p)));
		r.put("index/contact", signed((p, s, me) -> listed("list", s.findAll("contacts", "QT_CUSTOM_ID", p.get("id")), p)));
		r.put("index/viewcontact", signed((p, s, me) -> view(s, "contacts", p.get("id"), "联系人不存在")));
		r.put("index/addcontact", signed(Crm::saveContact));
		r.put("index/updatecontact", signed(Crm::saveContact));
		r.put("index/delcontact", signed((p, s, me) -> delete(s, "contacts", p.get("id"), "联系人不存在")));
		r.put("index/grouplist", signed((p, s, me) -> listed("result", s.findAll("groups", "QT_USER_ID", code(me)), p)));
		r.put("index/addgroup", signed(Crm::saveGroup));
		r.put("index/updategroup", signed(Crm::saveGroup));
		r.put("index/listvisit", signed((p, s, me) -> listed("result", s.findAll("visits", "QT_CUSTOM_ID", p.get("customid")), p)));
		r.put("index/viewvisit", signed(Crm::viewVisit));
		r.put("index/addvisit", signed(Crm::saveVisit));
		r.put("index/updatevisit", signed(Crm::saveVisit));
		r.put("index/delvisit", signed((p, s, me) -> delete(s, "visits", p.get("id"), "拜访记录不存在")));
		r.put("index/uploadimage", signed(Crm::upload));
		r.put("index/record", signed((p, s, me) -> listed("list", s.findAll("records", "QT_CUSTOM_ID", p.get("id")), p)));
		r.put("index/addrecord", signed(Crm::addRecord));
	}

	/** Checks usercode and password (as the upload's query carries them too), then runs op on the store. */
	static Backend.Handler signed(Op op) {
		return (p, s) -> {
			JSONObject me = s.caller(p);
			if (me == null) {
				return fail("用户名或密码错误");
			}
			synchronized (s) {
				return op.answer(p, s, me);
			}
		};
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("qtRstBoot", "1");
	}

	static String fail(String msg) throws Exception {
		return new JSONObject().put("qtRstBoot", "0").put("qtRstMsg", msg).toString();
	}

	static String code(JSONObject e) {
		return e.optString("EmployeeCode");
	}

	static String name(Store s, String code) {
		JSONObject e = s.find("employees", "EmployeeCode", code);
		return e == null ? "" : e.optString("EmployeeName");
	}

	/** count and the rows from start, at most page_size of them (all when it is not given). */
	static String listed(String key, List<JSONObject> rows, Map<String, String> p) throws Exception {
		return listed(key, "count", rows, p);
	}

	/** The same with the count under countKey. */
	static String listed(String key, String countKey, List<JSONObject> rows, Map<String, String> p) throws Exception {
		int start = Store.num(p.get("start"), 0), size = Store.num(p.get("page_size"), rows.size());
		return ok().put(countKey, rows.size()).put(key, Store.page(rows, start, size)).toString();
	}

	static String view(Store s, String list, String id, String missing) throws Exception {
		JSONObject o = s.find(list, "QT_ID", id);
		return o == null ? fail(missing) : ok().put("result", new JSONArray().put(o)).toString();
	}

	static String delete(Store s, String list, String id, String missing) throws Exception {
		JSONObject o = s.find(list, "QT_ID", id);
		if (o == null) {
			return fail(missing);
		}
		s.list(list).remove(o);
		return ok().toString();
	}

	/** Puts each request param named in pairs (param, column) into the row, "" for one not sent. */
	static JSONObject fill(JSONObject row, Map<String, String> p, String... pairs) throws Exception {
		for (int i = 0; i < pairs.length; i += 2) {
			row.put(pairs[i + 1], p.get(pairs[i]));
		}
		return row;
	}

	// ---- home page: this week's visits, intention customers, counts

	static boolean thisWeek(String date) {
		LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
		try {
			LocalDate d = LocalDate.parse(date.substring(0, 10));
			return !d.isBefore(monday) && d.isBefore(monday.plusDays(7));
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The caller's customers with (or, visited false, without) a visit of theirs this week. */
	static List<JSONObject> visited(Store s, JSONObject me, boolean visited) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : s.findAll("customers", "QT_USER_ID", code(me))) {
			boolean seen = false;
			for (JSONObject v : s.findAll("visits", "QT_CUSTOM_ID", c.optString("QT_ID"))) {
				seen |= v.optString("QT_USER_ID").equals(code(me)) && thisWeek(v.optString("QT_DATE"));
			}
			if (seen == visited) {
				rows.add(c);
			}
		}
		return rows;
	}

	static List<JSONObject> intended(Store s, JSONObject me) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : s.findAll("customers", "QT_USER_ID", code(me))) {
			if (c.optString("QT_OF").equals("意向客户")) {
				rows.add(c);
			}
		}
		return rows;
	}

	static String count(Map<String, String> p, Store s, JSONObject me) throws Exception {
		return ok().put("result", new JSONObject().put("visitcount", visited(s, me, true).size())
				.put("yixiang", intended(s, me).size()).put("unvisitcount", visited(s, me, false).size())).toString();
	}

	// ---- tasks and marketing plans

	static boolean actor(JSONObject t, JSONObject me) {
		return ("," + t.optString("users") + ",").contains("," + code(me) + ",");
	}

	/** The action the caller may take on the task now, or "". */
	static String caozuo(JSONObject t, JSONObject me) {
		String state = t.optString("state");
		boolean manager = t.optString("manageid").equals(code(me));
		if (state.equals(WAIT) && actor(t, me)) {
			return "接受";
		} else if (state.equals(DOING) && actor(t, me)) {
			return "完成";
		} else if (state.equals(DONE) && manager) {
			return "结束";
		} else if (state.equals(ENDED) && manager) {
			return "重启";
		}
		return "";
	}

	/** Copies of the caller's tasks (this week's only, when week) with the action each offers them. */
	static List<JSONObject> tasks(Store s, JSONObject me, List<JSONObject> list, boolean week) throws Exception {
		String monday = LocalDate.now().with(DayOfWeek.MONDAY).toString();
		String next = LocalDate.now().with(DayOfWeek.MONDAY).plusDays(7).toString();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : list) {
			boolean mine = actor(t, me) || t.optString("manageid").equals(code(me));
			if (mine && (!week || t.optString("starttime").compareTo(next) < 0 && t.optString("endtime").compareTo(monday) >= 0)) {
				rows.add(new JSONObject(t.toString()).put("caozuo", caozuo(t, me)));
			}
		}
		return rows;
	}

	/** A customer's tasks (id given), else the caller's. */
	static String taskList(Map<String, String> p, Store s, JSONObject me) throws Exception {
		if (p.get("id").isEmpty()) {
			return listed("list", tasks(s, me, s.list("crmtasks"), false), p);
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : s.findAll("crmtasks", "customid", p.get("id"))) {
			rows.add(new JSONObject(t.toString()).put("caozuo", caozuo(t, me)));
		}
		return listed("list", rows, p);
	}

	static String addTask(Map<String, String> p, Store s, JSONObject me) throws Exception {
		JSONObject c = s.find("customers", "QT_ID", p.get("id"));
		if (c == null) {
			return fail("客户不存在");
		} else if (p.get("title").trim().isEmpty()) {
			return fail("请输入任务名称");
		} else if (name(s, p.get("manageid")).isEmpty()) {
			return fail("负责人不存在");
		}
		String users = p.get("actorId").isEmpty() ? p.get("manageid") : p.get("actorId");
		List<String> names = new ArrayList<String>();
		for (String a : users.split(",")) {
			names.add(name(s, a));
		}
		s.add("crmtasks", "QT_ID", fill(new JSONObject(), p, "title", "QT_TITLE", "description", "descript",
				"manageid", "manageid", "startTime", "starttime", "endTime", "endtime")
				.put("customid", c.getString("QT_ID")).put("custom", c.getString("QT_CUSTOM"))
				.put("managename", name(s, p.get("manageid"))).put("users", users)
				.put("username", String.join(",", names)).put("state", WAIT));
		return ok().toString();
	}

	/** Moves the task to state when the caller is offered that action on it now. */
	static String act(Map<String, String> p, Store s, JSONObject me, String action, String state) throws Exception {
		JSONObject t = s.find("crmtasks", "QT_ID", p.get("taskid"));
		if (t == null) {
			t = s.find("plans", "QT_ID", p.get("taskid"));
		}
		if (t == null) {
			return fail("任务不存在");
		} else if (!caozuo(t, me).equals(action)) {
			return fail("不能" + action + "该任务");
		}
		t.put("state", state);
		if (!p.get("starttime").isEmpty()) {
			fill(t, p, "starttime", "starttime", "endtime", "endtime");
		}
		return ok().toString();
	}

	// ---- customers, contacts and groups

	static String saveCustomer(Map<String, String> p, Store s, JSONObject me) throws Exception {
		JSONObject c = s.find("customers", "QT_ID", p.get("id"));
		if (!p.get("id").isEmpty() && c == null) {
			return fail("客户不存在");
		} else if (p.get("customname").trim().isEmpty()) {
			return fail("客户名称不能为空");
		}
		String state = "";
		JSONObject states = s.values.getJSONObject("dicts").getJSONObject("state");
		for (Iterator<String> it = states.keys(); it.hasNext();) {
			String label = it.next();
			if (states.getString(label).equals(p.get("state"))) {
				state = label;
			}
		}
		if (c == null) {
			c = s.add("customers", "QT_ID", new JSONObject().put("QT_USER_ID", code(me))
					.put("QT_USER", me.getString("EmployeeName")).put("QT_DATA", LocalDate.now().toString()));
		}
		fill(c.put("QT_OF", state), p, "customname", "QT_CUSTOM", "tel", "QT_TEL_T", "phone", "QT_TEL",
				"address", "QT_ADDRESS", "email", "QT_STP", "fax", "QT_FAX", "zip", "QT_ZIP", "website", "QT_WEBSITE",
				"contact", "QT_CONTACT", "content", "QT_CONTENT", "type", "QT_COMPAY_TYPE", "trade", "OT_COMPAY_TRADE",
				"attr", "QT_COMPAY_ATTR", "num", "QT_COMPAY_NUM", "source", "QT_SOURCE", "grade", "QT_GRADE");
		return ok().toString();
	}

	/** The customer goes with its contacts, tasks, visits and records. */
	static String delCustomer(Map<String, String> p, Store s, JSONObject me) throws Exception {
		String id = p.get("id");
		if (s.find("customers", "QT_ID", id) == null) {
			return fail("客户不存在");
		}
		s.list("customers").removeAll(s.findAll("customers", "QT_ID", id));
		s.list("contacts").removeAll(s.findAll("contacts", "QT_CUSTOM_ID", id));
		s.list("crmtasks").removeAll(s.findAll("crmtasks", "customid", id));
		s.list("visits").removeAll(s.findAll("visits", "QT_CUSTOM_ID", id));
		s.list("records").removeAll(s.findAll("records", "QT_CUSTOM_ID", id));
		return ok().toString();
	}

	static String saveContact(Map<String, String> p, Store s, JSONObject me) throws Exception {
		JSONObject o = s.find("contacts", "QT_ID", p.get("id"));
		JSONObject c = s.find("customers", "QT_ID", p.get("customid"));
		if (!p.get("id").isEmpty() && o == null) {
			return fail("联系人不存在");
		} else if (c == null) {
			return fail("请选择所属客户");
		} else if (p.get("name").trim().isEmpty()) {
			return fail("联系人姓名不能为空");
		}
		if (o == null) {
			o = s.add("contacts", "QT_ID", new JSONObject().put("QT_USER_ID", code(me))
					.put("QT_USER", me.getString("EmployeeName")));
		}
		fill(o.put("QT_CUSTOM_ID", c.getString("QT_ID")).put("QT_CUSTOM_NAME", c.getString("QT_CUSTOM")), p,
				"name", "QT_CUSTOM", "sex", "QT_SEX", "tel", "QT_TEL", "tel_q", "QT_TEL_Q", "stp", "QT_STP",
				"job", "QT_JOB", "address", "QT_ADDRESS", "fax", "QT_FAX", "hobby", "QT_HOBBY", "brithday", "QT_BRITHDAY",
				"source", "QT_SOURCE", "content", "QT_CONTENT");
		return ok().toString();
	}

	/** A group of the caller's: its name and the contact ids as ",3,7,". */
	static String saveGroup(Map<String, String> p, Store s, JSONObject me) throws Exception {
		JSONObject g = s.find("groups", "QT_ID", p.get("groupid"));
		if (!p.get("groupid").isEmpty() && (g == null || !g.optString("QT_USER_ID").equals(code(me)))) {
			return fail("分组不存在");
		} else if (p.get("groupname").trim().isEmpty()) {
			return fail("请输入分组名称");
		}
		if (g == null) {
			g = s.add("groups", "QT_ID", new JSONObject().put("QT_USER_ID", code(me)));
		}
		fill(g, p, "groupname", "QT_VIEW", "customid", "QT_CAUSE_MEM_ID");
		return ok().toString();
	}

	// ---- visits, their photos, and the older exchange records

	/** The edit form shows QT_CUSTOM as the visit's contact. */
	static String viewVisit(Map<String, String> p, Store s, JSONObject me) throws Exception {
		JSONObject v = s.find("visits", "QT_ID", p.get("id"));
		if (v == null) {
			return fail("拜访记录不存在");
		}
		JSONObject row = new JSONObject(v.toString()).put("QT_CUSTOM", v.optString("QT_CONTACT"));
		return ok().put("result", new JSONArray().put(row)).toString();
	}

	static String saveVisit(Map<String, String> p, Store s, JSONObject me) throws Exception {
		JSONObject v = s.find("visits", "QT_ID", p.get("id"));
		JSONObject c = s.find("customers", "QT_ID", p.get("customid"));
		if (!p.get("id").isEmpty() && v == null) {
			return fail("拜访记录不存在");
		} else if (c == null) {
			return fail("客户不存在");
		} else if (p.get("title").trim().isEmpty() || p.get("date").trim().isEmpty()) {
			return fail("请输入拜访主题和日期");
		}
		if (v == null) {
			v = s.add("visits", "QT_ID", new JSONObject().put("QT_USER_ID", code(me))
					.put("QT_USER", me.getString("EmployeeName")));
		}
		if (!p.get("image").isEmpty() || !v.has("QT_IMAGE")) {
			v.put("QT_IMAGE", p.get("image"));
		}
		fill(v.put("QT_CUSTOM_ID", c.getString("QT_ID")).put("QT_CUSTOM", c.getString("QT_CUSTOM")), p,
				"title", "QT_TITLE", "date", "QT_DATE", "type", "QT_TYPE", "contact", "QT_CONTACT", "tel", "QT_TEL",
				"address", "QT_ADDRESS", "content", "QT_AIM", "feedback", "QT_FEEDBACK", "summary", "QT_SUMMARY");
		return ok().toString();
	}

	/** The file part "uploadedfile" is kept by Backend in store.files; its name goes back as filename. */
	static String upload(Map<String, String> p, Store s, JSONObject me) throws Exception {
		String file = p.get("uploadedfile");
		JSONObject r = new JSONObject().put("reqResult", file.isEmpty() ? "0" : "1");
		return (file.isEmpty() ? r : r.put("filename", file)).toString();
	}

	static String addRecord(Map<String, String> p, Store s, JSONObject me) throws Exception {
		if (s.find("customers", "QT_ID", p.get("id")) == null) {
			return fail("客户不存在");
		} else if (p.get("content").trim().isEmpty()) {
			return fail("请输入沟通内容");
		}
		s.add("records", "QT_ID", new JSONObject().put("QT_CUSTOM_ID", p.get("id")).put("SCONTENT", p.get("content"))
				.put("FDATE", LocalDate.now().toString()).put("QT_USER", me.getString("EmployeeName")));
		return ok().toString();
	}
}
