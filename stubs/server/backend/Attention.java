/*
 * Backend stand-in, my attention: projects and tasks (lists, details, dynamics and progress, the six
 * state changes, members), task creation with an optional voice memo, and the project story wall.
 * Rows: projects and tasks {QT_ID, QT_TITLE, QT_DESCRIPTION, manager, creator, members[], followers[],
 * start, end, state; a task also project ("0" = standalone), purview, voice}; journal {kind, target, user,
 * content, at, style dongtai|schedule}; stories {pid, user, content, file, at}. Codes are login codes.
 * States: 0 not accepted, 1 accepted, 2 handed over, 3 postponed, 4 completed, 5 ended, 6 restarted.
 * Only the manager acts, and only with the actions his item's state allows (jindu 1-6 as the state code
 * each one leads to): accept or hand over a new one, hand over, postpone, complete or end one under way,
 * restart a finished one. Followers are listed with the item, its creator among them; they see it in Care.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Attention {
	static final String[] STATES = { "未接受", "已接受", "已转交", "已延时", "已完成", "已结束", "已重启" };
	static final String[] DONE = { "", "接受了", "转交了", "延时了", "完成了", "结束了", "重启了" };
	/** The project screen labels only these states, under its own codes. */
	static final int[] PROJECT_STATUS = { -1, -1, 2, 3, 8, 9, -1 };

	static void register(Map<String, Backend.Handler> r) {
		r.put("index/care", (p, s) -> list(p, s, "followers", "userCount"));
		r.put("index/listproject", (p, s) -> list(p, s, "projects", "QT_USER_COUNT"));
		// CRM's task list (registered before this) has the same path; it pages with page_size, this one with Page_size
		Backend.Handler crm = r.get("index/tasklist");
		r.put("index/tasklist", (p, s) -> crm != null && p.get("Page_size").isEmpty() ? crm.answer(p, s)
				: list(p, s, "tasks", "QT_USER_COUNT"));
		r.put("index/detailtask", (p, s) -> detail(p, s, "tasks", p.get("Task_id")));
		r.put("index/detailproject", (p, s) -> detail(p, s, "projects", p.get("pid")));
		r.put("index/sdttask", (p, s) -> journal(p, s, "tasks", p.get("Task_id")));
		r.put("index/sdtpro", (p, s) -> journal(p, s, "projects", p.get("pid")));
		r.put("index/schedulesendtask", (p, s) -> progress(p, s, "tasks", p.get("Task_id"), p.get("Task_content")));
		r.put("index/schedulesend", (p, s) -> progress(p, s, "projects", p.get("projectId"), p.get("scheduleContent")));
		String[] actions = { "accept", "referred", "delaytime", "complete", "end", "reset" };
		for (int i = 0; i < actions.length; i++) {
			final int to = i + 1;
			r.put("index/" + actions[i], (p, s) -> act(p, s, "tasks", p.get("tid"), to));
			r.put("index/pro" + actions[i], (p, s) -> act(p, s, "projects", p.get("pid"), to));
		}
		r.put("index/prouser", (p, s) -> users(s, s.find("projects", "QT_ID", p.get("pid"))));
		r.put("index/taskuer", (p, s) -> users(s, s.find("tasks", "QT_ID", p.get("tid"))));
		r.put("index/taskpro", Attention::taskpro);
		r.put("index/addtasks", Attention::addtask);
		r.put("index/uploadfile", Attention::upload);
		r.put("index/addyuyintasks", Attention::voiceTask);
		r.put("index/liststory", Attention::stories);
		r.put("index/addstory", Attention::addstory);
	}

	/** Tasks waiting for this user to accept them (login's untask), or projects (unProcount). */
	static int unaccepted(Store s, String kind, String code) {
		int n = 0;
		for (JSONObject o : s.list(kind)) {
			n += code.equals(o.optString("manager")) && o.optInt("state") % 2 == 0 && o.optInt("state") < 4 ? 1 : 0;
		}
		return n;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String name(Store s, String code) {
		JSONObject e = s.find("employees", "EmployeeCode", code);
		return e == null ? code : e.optString("EmployeeName");
	}

	static boolean has(JSONObject o, String key, String code) {
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; i < a.length(); i++) {
			if (code.equals(a.optString(i))) {
				return true;
			}
		}
		return false;
	}

	static boolean member(JSONObject o, String code) {
		return code.equals(o.optString("manager")) || has(o, "members", code);
	}

	static boolean related(JSONObject o, String code) {
		return member(o, code) || code.equals(o.optString("creator")) || has(o, "followers", code);
	}

	static int people(JSONObject o) {
		return o.optJSONArray("members").length() + (has(o, "members", o.optString("manager")) ? 0 : 1);
	}

	static String kind(String list) {
		return list.equals("tasks") ? "task" : "project";
	}

	static List<JSONObject> entries(Store s, String list, String id, String style) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject j : s.list("journal")) {
			if (j.optString("kind").equals(kind(list)) && j.optString("target").equals(id)
					&& (style.equals("dongtai") || style.equals(j.optString("style")))) {
				l.add(j);
			}
		}
		return l;
	}

	static JSONObject entry(Store s, JSONObject j) throws Exception {
		return new JSONObject().put("QT_NAME", name(s, j.getString("user"))).put("QT_CONTENT", j.getString("content"))
				.put("QT_PUBLISH_TIME", j.getString("at"));
	}

	/** The actions the manager may take: the states they lead to; none for anyone else. */
	static List<Integer> next(JSONObject o, String code) {
		int st = o.optInt("state");
		return !code.equals(o.optString("manager")) ? Arrays.<Integer>asList()
				: st == 4 || st == 5 ? Arrays.asList(6) : st == 0 || st == 2 ? Arrays.asList(1, 2) : Arrays.asList(2, 3, 4, 5);
	}

	/** The action buttons (jindu) the detail shows; null when there are none. */
	static Object jindu(JSONObject o, String code) throws Exception {
		JSONArray a = new JSONArray();
		for (int j : next(o, code)) {
			a.put(new JSONObject().put("jindu", j));
		}
		return a.length() == 0 ? JSONObject.NULL : a;
	}

	/** Followed items (projects and tasks together), or the projects or tasks the user takes part in; newest first. */
	static String list(Map<String, String> p, Store s, String which, String countKey) throws Exception {
		String me = p.get("usercode");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String list : which.equals("followers") ? new String[] { "projects", "tasks" } : new String[] { which }) {
			for (JSONObject o : s.list(list)) {
				if (which.equals("followers") ? has(o, "followers", me) : member(o, me) || me.equals(o.optString("creator"))) {
					rows.add(new JSONObject().put("QT_TYPE", kind(list)).put("o", o));
				}
			}
		}
		rows.sort((a, b) -> Integer.compare(b.optJSONObject("o").optInt("QT_ID"), a.optJSONObject("o").optInt("QT_ID")));
		int start = Store.num(p.get("start"), 0), size = Store.num(p.get("Page_size"), 5);
		JSONArray data = new JSONArray();
		for (int i = start; i < rows.size() && i < start + size; i++) {
			JSONObject o = rows.get(i).getJSONObject("o");
			String list = rows.get(i).getString("QT_TYPE").equals("task") ? "tasks" : "projects";
			JSONArray last = new JSONArray();
			List<JSONObject> all = entries(s, list, o.getString("QT_ID"), "dongtai");
			if (!all.isEmpty()) {
				last.put(entry(s, all.get(0)));
			}
			data.put(new JSONObject().put("QT_TYPE", kind(list)).put("QT_ID", o.getString("QT_ID"))
					.put("QT_TITLE", o.getString("QT_TITLE")).put("QT_NAME2", name(s, o.getString("creator")))
					.put("zhouqi", o.getString("start") + "--" + o.getString("end")).put(countKey, people(o))
					.put("QT_STATUS_STR", STATES[o.getInt("state")]).put("schedule", last));
		}
		return new JSONObject().put("total", rows.size()).put("data", data).toString();
	}

	static String fail(String why) throws Exception {
		return new JSONObject().put("reqResult", 0).put("errorReason", why).toString();
	}

	/** The item only for those it concerns when its purview is 2 (members only). */
	static JSONObject visible(String list, String id, Map<String, String> p, Store s) {
		JSONObject o = s.find(list, "QT_ID", id);
		return o == null || "2".equals(o.optString("purview")) && !related(o, p.get("usercode")) ? null : o;
	}

	static String detail(Map<String, String> p, Store s, String list, String id) throws Exception {
		JSONObject o = visible(list, id, p, s);
		if (o == null) {
			return fail(list.equals("tasks") ? "该任务不存在或您无权查看" : "该项目不存在或您无权查看");
		}
		JSONArray status = new JSONArray();
		int st = list.equals("tasks") ? o.getInt("state") : PROJECT_STATUS[o.getInt("state")];
		if (st >= 0) {
			status.put(new JSONObject().put("statuss", st));
		}
		JSONObject head = new JSONObject().put("status", status).put("jindu", jindu(o, p.get("usercode")))
				.put("QT_TITLE", o.getString("QT_TITLE")).put("QT_DESCRIPTION", o.optString("QT_DESCRIPTION"))
				.put("QT_NAME", name(s, o.getString("creator"))).put("zhouqi", o.getString("start") + "--" + o.getString("end"));
		if (!o.optString("voice").isEmpty()) {
			head.put("QT_UPFILE", new JSONArray().put(new JSONObject().put("QT_PATH1", url(o.getString("voice")))));
		}
		return new JSONObject().put("reqResult", 1).put(list.equals("tasks") ? "managerArr" : "proarr", head)
				.put("dongtaiCount", entries(s, list, id, "dongtai").size()).put("userCount", people(o)).toString();
	}

	static String url(String file) {
		return "http://service.example/files/" + file;
	}

	/** One page (Page_size rows from the offset page) of an item's dynamics, progress, or a project's tasks. */
	static String journal(Map<String, String> p, Store s, String list, String id) throws Exception {
		String style = p.get("style");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if (style.equals("task")) {
			for (JSONObject t : s.findAll("tasks", "project", id)) {
				rows.add(new JSONObject().put("QT_TITLE", t.getString("QT_TITLE"))
						.put("QT_STATUS_STR", STATES[t.getInt("state")]).put("QT_NAME1", name(s, t.getString("manager")))
						.put("QT_START_TIME", t.getString("start")).put("QT_END_TIME", t.getString("end"))
						.put("QT_DESCRIPTION", t.optString("QT_DESCRIPTION"))
						.put("QT_SCHEDULE_COUNT", entries(s, "tasks", t.getString("QT_ID"), "schedule").size())
						.put("QT_USER_COUNT", people(t)));
			}
		} else {
			for (JSONObject j : entries(s, list, id, style)) {
				rows.add(entry(s, j));
			}
		}
		int page = Store.num(p.get("page"), 0), size = Math.max(1, Store.num(p.get("Page_size"), 10));
		return new JSONObject().put("count", rows.size()).put("page_count", (rows.size() + size - 1) / size)
				.put("list", Store.page(rows, page, size)).toString();
	}

	static JSONObject log(Store s, String list, JSONObject o, String user, String content, String style) throws Exception {
		return s.add("journal", "id", new JSONObject().put("kind", kind(list)).put("target", o.getString("QT_ID"))
				.put("user", user).put("content", content).put("at", now()).put("style", style));
	}

	/** Progress from a member; anyone else gets result "nouser". */
	static String progress(Map<String, String> p, Store s, String list, String id, String content) throws Exception {
		JSONObject o = s.find(list, "QT_ID", id);
		if (o == null || content.trim().isEmpty()) {
			return fail(o == null ? "该" + (list.equals("tasks") ? "任务" : "项目") + "不存在" : "请填写进展内容");
		}
		if (!member(o, p.get("usercode"))) {
			return new JSONObject().put("reqResult", 0).put("result", "nouser").toString();
		}
		return new JSONObject().put("reqResult", 1)
				.put("result", entry(s, log(s, list, o, p.get("usercode"), content, "schedule"))).toString();
	}

	/**
	 * A state change by the manager, if the item's state allows it; a task answers result true or false too.
	 * Handing over makes the picked colleague (zjuserid, an EmployeeId) manager; the old one stays a member.
	 */
	static String act(Map<String, String> p, Store s, String list, String id, int to) throws Exception {
		JSONObject o = s.find(list, "QT_ID", id);
		String me = p.get("usercode");
		boolean ok = o != null && next(o, me).contains(to);
		String what = DONE[to] + (list.equals("tasks") ? "任务" : "项目");
		if (ok && to == 2) {
			JSONObject e = s.find("employees", "EmployeeId", p.get("zjuserid"));
			ok = e != null && !e.getString("EmployeeCode").equals(me);
			if (ok) {
				if (!has(o, "members", me)) {
					o.getJSONArray("members").put(me);
				}
				o.put("manager", e.getString("EmployeeCode"));
				what += ", 转交给" + e.getString("EmployeeName");
			}
		}
		if (ok && to == 3) {
			ok = p.get("endtime").compareTo(o.getString("end")) > 0;
			o.put("end", ok ? p.get("endtime") : o.getString("end"));
			what += ", 截止到" + p.get("endtime");
		}
		if (!ok) {
			return new JSONObject(fail("操作失败")).put("result", false).toString();
		}
		o.put("state", to);
		log(s, list, o, me, what, "dongtai");
		return new JSONObject().put("reqResult", 1).put("result", true).toString();
	}

	static String users(Store s, JSONObject o) throws Exception {
		JSONObject r = new JSONObject();
		if (o == null) {
			return r.toString();
		}
		r.put("manager", new JSONObject().put("QT_NAME", name(s, o.getString("manager"))));
		for (String[] k : new String[][] { { "members", "chengyuan" }, { "followers", "guanzhu" } }) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < o.getJSONArray(k[0]).length(); i++) {
				a.put(new JSONObject().put("QT_NAME", name(s, o.getJSONArray(k[0]).getString(i))));
			}
			r.put(k[1], a);
		}
		return r.toString();
	}

	static String taskpro(Map<String, String> p, Store s) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject o : s.list("projects")) {
			if (member(o, p.get("usercode"))) {
				a.put(new JSONObject().put("QT_ID", o.getString("QT_ID")).put("QT_TITLE", o.getString("QT_TITLE")));
			}
		}
		return a.toString();
	}

	static JSONObject task(Store s, String me, String title, String manager, String actors) throws Exception {
		List<String> members = new ArrayList<String>();
		for (String c : actors.split(",")) {
			if (s.find("employees", "EmployeeCode", c) != null && !members.contains(c)) {
				members.add(c);
			}
		}
		return new JSONObject().put("QT_TITLE", title).put("manager", manager).put("creator", me)
				.put("members", new JSONArray(members))
				.put("followers", new JSONArray().put(me)).put("state", 0).put("project", "0").put("purview", "1")
				.put("start", now().substring(0, 16)).put("end", now().substring(0, 16));
	}

	static String addtask(Map<String, String> p, Store s) throws Exception {
		String project = p.get("projectId").isEmpty() ? "0" : p.get("projectId");
		if (p.get("title").trim().isEmpty()) {
			return fail("请输入任务名称");
		}
		if (s.find("employees", "EmployeeCode", p.get("managercode")) == null) {
			return fail("请选择负责人");
		}
		if (!project.equals("0") && s.find("projects", "QT_ID", project) == null) {
			return fail("项目不存在");
		}
		JSONObject t = task(s, p.get("usercode"), p.get("title"), p.get("managercode"), p.get("Actorcode"))
				.put("QT_DESCRIPTION", p.get("description")).put("project", project)
				.put("purview", p.get("purview").equals("2") ? "2" : "1");
		t.put("start", p.get("startTime").isEmpty() ? t.get("start") : p.get("startTime"));
		t.put("end", p.get("endTime").isEmpty() ? t.get("end") : p.get("endTime"));
		log(s, "tasks", s.add("tasks", "QT_ID", t), p.get("usercode"), "发布了任务", "dongtai");
		return new JSONObject().put("reqResult", 1).toString();
	}

	/** The voice memo: Backend has kept the posted part "uploadedfile" in store.files under this name. */
	static String upload(Map<String, String> p, Store s) throws Exception {
		String f = p.get("uploadedfile");
		return f.isEmpty() ? fail("没有文件") : new JSONObject().put("reqResult", 1).put("filename", f).toString();
	}

	static String voiceTask(Map<String, String> p, Store s) throws Exception {
		if (!s.files.containsKey(p.get("uploads")) || s.find("employees", "EmployeeCode", p.get("managercode")) == null) {
			return new JSONObject().put("reqResult", 0).toString();
		}
		JSONObject t = task(s, p.get("usercode"), "语音任务", p.get("managercode"), p.get("managercode"))
				.put("voice", p.get("uploads")).put("purview", "2");
		log(s, "tasks", s.add("tasks", "QT_ID", t), p.get("usercode"), "发布了语音任务", "dongtai");
		return new JSONObject().put("reqResult", 1).toString();
	}

	static String stories(Map<String, String> p, Store s) throws Exception {
		if (visible("projects", p.get("pid"), p, s) == null) {
			return fail("该项目不存在");
		}
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject o : s.findAll("stories", "pid", p.get("pid"))) {
			JSONObject row = new JSONObject().put("QT_NAME", name(s, o.getString("user")))
					.put("QT_CREATE_AT", o.getString("at")).put("QT_CONTENT", o.getString("content"));
			if (o.has("file")) {
				String u = url(o.getString("file"));
				row.put("QT_FILE", new JSONArray().put(new JSONObject().put("QT_PATH1", u).put("QT_PATH2", u)));
			}
			all.add(row);
		}
		int page = Store.num(p.get("page"), 0), size = Math.max(1, Store.num(p.get("Page_size"), 5));
		return new JSONObject().put("reqResult", 1).put("total", all.size())
				.put("page_count", (all.size() + size - 1) / size).put("list", Store.page(all, page, size)).toString();
	}

	static String addstory(Map<String, String> p, Store s) throws Exception {
		if (visible("projects", p.get("pid"), p, s) == null || p.get("content").trim().isEmpty()) {
			return fail("请输入故事内容");
		}
		JSONObject o = new JSONObject().put("pid", p.get("pid")).put("user", p.get("usercode"))
				.put("content", p.get("content")).put("at", now());
		if (!p.get("uploads").isEmpty()) {
			if (!s.files.containsKey(p.get("uploads"))) {
				return fail("图片不存在");
			}
			o.put("file", p.get("uploads"));
		}
		s.add("stories", "id", o);
		return new JSONObject().put("reqResult", 1).toString();
	}
}
