/*
 * Backend stand-in, CRM sales endpoints: leads (clur), opportunities (chance) with their remarks and
 * stage history, products with their events (unactivity) and feedback (capro), contracts (pact), and the
 * lookups their forms use (seed.json dicts). Every call must carry a known usercode and its password;
 * new rows keep their author's name in QT_USER. Lists are newest first, paged by start and page_size.
 */
package backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrmSales {
	/** Request param to stored key, pairwise. */
	static final String[] LEAD = { "company", "QT_COMPANY", "name", "QT_NAME", "post", "QT_POST", "email", "QT_EMAIL",
			"tel", "QT_TEL", "fax", "QT_FAX", "phone", "QT_PHONE", "source", "QT_SOURCE", "status", "QT_STATUS",
			"industry", "QT_INDUSTRY", "num", "QT_EMPLOYEE", "rating", "QT_RATING", "address", "QT_ADRESS",
			"city", "QT_CITY", "province", "QT_PROVINCES", "zip", "QT_ZIP", "content", "QT_CONENT" };
	static final String[] CHANCE = { "name", "QT_NAME", "money", "QT_MONEY", "custom_men", "QT_CUSTOM_MEN",
			"custom_men_id", "QT_CUSTOM_MEN_ID", "custom", "QT_CUSTOM", "customid", "QT_CUSTOM_ID", "next", "QT_NEXT",
			"source", "QT_SOURCE", "stage", "QT_STAGE", "poss", "QT_POSS", "mblb", "QT_MBLB", "content", "QT_CONTENT",
			"pro", "pro" };
	static final String[] PRODUCT = { "name", "QT_PRODUCT", "pnum", "QT_PNUM", "type", "QT_TYPE", "model", "QT_MODEL",
			"price", "QT_PRICE", "prime", "QT_PRIME", "tota", "QT_TOTA", "address", "QT_ADDRESS" };
	static final String[] EVENT = { "title", "QT_ACTIVITY", "type", "QT_TYPE", "tel", "QT_TEL", "email", "QT_EMAIL",
			"custom", "QT_CUSTOM_NAME", "customid", "QT_CUSTOM_ID", "customname", "QT_CUSTOM_MEM",
			"customnameid", "QT_CUSTOM_MEM_ID", "address", "QT_ADRESS", "content", "QT_CONENT" };
	static final String[] PACT = { "name", "QT_NAME", "num", "QT_NUM", "custom", "QT_CUSTOM", "customid", "QT_CUSTOM_ID",
			"cussiger", "QT_CUSSIGER", "cussigerid", "QT_CUSSIGER_ID" };

	static void register(Map<String, Backend.Handler> r) {
		for (String dict : new String[] { "clurselect", "chancestate", "protype", "selectactivity" }) {
			put(r, "index/" + dict, (p, s) -> Crm.ok().put("list", s.values.getJSONObject("dicts").get(dict)).toString());
		}
		put(r, "index/listclur", (p, s) -> Crm.listed("list", s.list("leads"), p));
		put(r, "index/viewclur", (p, s) -> view(s, "leads", p.get("id"), true));
		put(r, "index/addclur", CrmSales::addLead);
		put(r, "index/delclur", (p, s) -> delete(s, "leads", p.get("id")));
		put(r, "index/chance", (p, s) -> Crm.listed("result", s.list("chances"), p));
		put(r, "index/viewchance", CrmSales::viewChance);
		put(r, "index/addchance", (p, s) -> saveChance(p, s, null));
		put(r, "index/editchance", (p, s) -> saveChance(p, s, p.get("id")));
		put(r, "index/delchance", (p, s) -> delete(s, "chances", p.get("id")));
		put(r, "index/chanceremark", (p, s) -> Crm.listed("list", "total", s.findAll("remarks", "QT_FID", p.get("id")), p));
		put(r, "index/addchanceremark", CrmSales::addRemark);
		put(r, "index/editchanceremark", CrmSales::editRemark);
		put(r, "index/delremark", (p, s) -> delete(s, "remarks", p.get("id")));
		put(r, "index/chanceactive", (p, s) -> Crm.listed("list", "total", s.findAll("stages", "QT_FID", p.get("id")), p));
		put(r, "index/product", (p, s) -> Crm.listed("result", s.list("products"), p));
		put(r, "index/viewproduct", (p, s) -> view(s, "products", p.get("id"), false));
		put(r, "index/addproduct", (p, s) -> saveProduct(p, s, null));
		put(r, "index/editproduct", (p, s) -> saveProduct(p, s, p.get("id")));
		put(r, "index/delproduct", (p, s) -> delete(s, "products", p.get("id")));
		put(r, "index/unactivity", (p, s) -> Crm.listed("list", "total", s.findAll("events", "QT_PID", p.get("id")), p));
		put(r, "index/viewactivity", (p, s) -> view(s, "events", p.get("id"), false));
		put(r, "index/addunactivity", (p, s) -> saveEvent(p, s, false));
		put(r, "index/editunactivity", (p, s) -> saveEvent(p, s, true));
		put(r, "index/delunactivity", (p, s) -> delete(s, "events", p.get("id")));
		put(r, "index/capro", (p, s) -> Crm.listed("list", "total", s.findAll("feedback", "QT_PID", p.get("id")), p));
		put(r, "index/pactlist", CrmSales::pacts);
		put(r, "index/addpact", (p, s) -> savePact(p, s, null));
		put(r, "index/editpact", (p, s) -> savePact(p, s, p.get("id")));
		put(r, "index/delpact", CrmSales::delPact);
	}

	/** Registers h behind the check of usercode and password. */
	static void put(Map<String, Backend.Handler> r, String path, Backend.Handler h) {
		r.put(path, (p, s) -> s.caller(p) == null ? Crm.fail("用户名或密码错误") : h.answer(p, s));
	}

	static String view(Store s, String name, String id, boolean asArray) throws Exception {
		JSONObject o = s.find(name, "QT_ID", id);
		if (o == null) {
			return Crm.fail("该记录不存在");
		}
		return Crm.ok().put("result", asArray ? new JSONArray().put(o) : o).toString();
	}

	/** id is one id or several joined by ",". */
	static synchronized String delete(Store s, String name, String id) throws Exception {
		for (String one : id.split(",")) {
			s.list(name).remove(s.find(name, "QT_ID", one));
		}
		return Crm.ok().toString();
	}

	/** The row to edit, or a new row by the calling user; null when the id is unknown. */
	static JSONObject target(Map<String, String> p, Store s, String name, String id) throws Exception {
		if (id != null) {
			return s.find(name, "QT_ID", id);
		}
		return new JSONObject().put("QT_USER", s.caller(p).getString("EmployeeName"));
	}

	static String now(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/** Unix seconds as the forms show dates. */
	static String day(String seconds) {
		return seconds.isEmpty() ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(seconds) * 1000));
	}

	static String addLead(Map<String, String> p, Store s) throws Exception {
		if (p.get("company").trim().isEmpty()) {
			return Crm.fail("请输入公司名称");
		}
		JSONObject row = Crm.fill(target(p, s, "leads", null), p, LEAD).put("QT_DATE", now("yyyy-MM-dd"));
		s.add("leads", "QT_ID", row);
		return Crm.ok().toString();
	}

	/** Each save also logs the amount, stage and chance at that moment (the stage history). */
	static synchronized String saveChance(Map<String, String> p, Store s, String id) throws Exception {
		JSONObject row = target(p, s, "chances", id);
		if (row == null) {
			return Crm.fail("商机不存在");
		}
		if (p.get("name").trim().isEmpty()) {
			return Crm.fail("请输入商机名称");
		}
		Crm.fill(row, p, CHANCE).put("QT_TYPE", p.get("type").equals("0") ? "现有业务" : "新业务")
				.put("QT_EDATE", day(p.get("edate")));
		if (id == null) {
			s.add("chances", "QT_ID", row);
		}
		JSONObject stage = new JSONObject().put("QT_FID", row.getString("QT_ID")).put("QT_UPDATE", now("yyyy-MM-dd HH:mm"));
		for (String k : new String[] { "QT_MONEY", "QT_STAGE", "QT_POSS", "QT_EDATE" }) {
			stage.put(k, row.getString(k));
		}
		s.add("stages", "QT_ID", stage);
		return Crm.ok().toString();
	}

	/** The chance with its products ({"pro":[{num,id}]} as sent) priced from the product list. */
	static String viewChance(Map<String, String> p, Store s) throws Exception {
		JSONObject o = s.find("chances", "QT_ID", p.get("id"));
		if (o == null) {
			return Crm.fail("商机不存在");
		}
		JSONObject r = new JSONObject(o.toString());
		JSONArray pro = new JSONArray();
		JSONArray sent = o.optString("pro").isEmpty() ? new JSONArray() : new JSONObject(o.getString("pro")).getJSONArray("pro");
		for (int i = 0; i < sent.length(); i++) {
			JSONObject item = sent.getJSONObject(i);
			JSONObject prod = s.find("products", "QT_ID", item.getString("id"));
			if (prod != null) {
				pro.put(new JSONObject().put("id", item.getString("id")).put("name", prod.getString("QT_PRODUCT"))
						.put("prod", prod.getString("QT_PNUM")).put("price", prod.getString("QT_PRICE"))
						.put("count", item.getString("num")).put("total", times(prod.getString("QT_PRICE"), item.getString("num"))));
			}
		}
		return Crm.ok().put("result", r.put("QT_PRO", pro)).toString();
	}

	static String times(String a, String b) {
		try {
			return new BigDecimal(a).multiply(new BigDecimal(b)).toPlainString();
		} catch (NumberFormatException e) {
			return "";
		}
	}

	static String addRemark(Map<String, String> p, Store s) throws Exception {
		if (s.find("chances", "QT_ID", p.get("id")) == null || p.get("title").trim().isEmpty()) {
			return Crm.fail(p.get("title").trim().isEmpty() ? "请输入备注标题" : "商机不存在");
		}
		JSONObject row = target(p, s, "remarks", null).put("QT_FID", p.get("id")).put("QT_FNAME", p.get("fname"))
				.put("QT_TITLE", p.get("title")).put("QT_CONENT", p.get("content")).put("QT_DATA", now("yyyy-MM-dd HH:mm"));
		s.add("remarks", "QT_ID", row);
		return Crm.ok().toString();
	}

	static String editRemark(Map<String, String> p, Store s) throws Exception {
		JSONObject row = s.find("remarks", "QT_ID", p.get("id"));
		if (row == null || p.get("title").trim().isEmpty()) {
			return Crm.fail(row == null ? "备注不存在" : "请输入备注标题");
		}
		row.put("QT_TITLE", p.get("title")).put("QT_CONENT", p.get("content"));
		return Crm.ok().toString();
	}

	static String saveProduct(Map<String, String> p, Store s, String id) throws Exception {
		JSONObject row = target(p, s, "products", id);
		if (row == null || p.get("name").trim().isEmpty()) {
			return Crm.fail(row == null ? "产品不存在" : "请输入产品名称");
		}
		Crm.fill(row, p, PRODUCT);
		if (id == null) {
			s.add("products", "QT_ID", row.put("QT_ADDTIME", now("yyyy-MM-dd HH:mm")));
		}
		return Crm.ok().toString();
	}

	/**
	 * New under product id, or an edit of event id. state is a 1-based index into the selectactivity
	 * sources; post lists the reminders ("1" mail, "2" SMS) as the form reads them back.
	 */
	static String saveEvent(Map<String, String> p, Store s, boolean edit) throws Exception {
		JSONObject row = edit ? s.find("events", "QT_ID", p.get("id")) : s.find("products", "QT_ID", p.get("id"));
		if (row == null || p.get("title").trim().isEmpty()) {
			return Crm.fail(row == null ? "该记录不存在" : "请输入主题");
		}
		JSONArray states = s.values.getJSONObject("dicts").getJSONObject("selectactivity").getJSONArray("sources");
		int state = Store.num(p.get("state"), 0);
		if (state < 1 || state > states.length()) {
			return Crm.fail("请选择状态");
		}
		if (!edit) {
			row = s.add("events", "QT_ID", new JSONObject().put("QT_PID", row.getString("QT_ID")));
		}
		Crm.fill(row, p, EVENT).put("QT_COUSE", states.getString(state - 1)).put("QT_KDATE", day(p.get("kdate")))
				.put("QT_EDATE", day(p.get("endate"))).put("QT_POST", p.get("post").replace("1", "邮件").replace("2", "短息"));
		return Crm.ok().toString();
	}

	/** Filtered by customname (contract or customer name), num and state code; QT_OF "2" marks the caller's own. */
	static String pacts(Map<String, String> p, Store s) throws Exception {
		JSONObject states = s.values.getJSONObject("dicts").getJSONObject("pactstate");
		String me = p.get("usercode");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : s.list("pacts")) {
			if ((o.getString("QT_NAME").contains(p.get("customname")) || o.getString("QT_CUSTOM").contains(p.get("customname")))
					&& o.getString("QT_NUM").contains(p.get("num")) && (p.get("state").isEmpty() || o.getString("state").equals(p.get("state")))) {
				rows.add(new JSONObject(o.toString()).put("QT_STATE", states.getString(o.getString("state")))
						.put("QT_OF", o.getString("author").equals(me) ? "2" : "1"));
			}
		}
		return Crm.listed("list", rows, p);
	}

	/** A new contract is a draft of the caller's; only its author may change it. */
	static String savePact(Map<String, String> p, Store s, String id) throws Exception {
		JSONObject row = id == null ? new JSONObject().put("state", "0").put("author", p.get("usercode")) : s.find("pacts", "QT_ID", id);
		if (row == null || !row.getString("author").equals(p.get("usercode"))) {
			return Crm.fail("无权修改该合同");
		}
		if (p.get("name").trim().isEmpty()) {
			return Crm.fail("请输入合同名称");
		}
		Crm.fill(row, p, PACT);
		if (id == null) {
			s.add("pacts", "QT_ID", row);
		}
		return Crm.ok().toString();
	}

	/** Answers with reqResult, as the list reads it. */
	static String delPact(Map<String, String> p, Store s) throws Exception {
		JSONObject row = s.find("pacts", "QT_ID", p.get("id"));
		if (row == null || !row.getString("author").equals(p.get("usercode"))) {
			return new JSONObject().put("reqResult", "0").put("qtRstMsg", "无权删除该合同").toString();
		}
		s.list("pacts").remove(row);
		return new JSONObject().put("reqResult", "1").toString();
	}
}
