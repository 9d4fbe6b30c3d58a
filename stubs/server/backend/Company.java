/*
 * Backend stand-in, company news: the trends of the caller's company (the root unit) and of the
 * companies it follows, newest first; posting and deleting one's own; the directory of other
 * companies ("companies") to search, follow and unfollow ("follows"). A trend of type 0 is seen only
 * inside its own company; a repost names its original in "relay".
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Company {

	static void register(Map<String, Backend.Handler> r) {
		r.put("trends/listtrends", Company::list);
		r.put("trends/addtrends", Company::add);
		r.put("trends/deltrends", Company::delete);
		r.put("trends/carecompany", Company::followed);
		r.put("trends/searchcompany", Company::search);
		r.put("trends/comchangestate", Company::follow);
		r.put("trends/delcomattention", Company::unfollow);
	}

	static JSONObject own(Store s) {
		return s.find("units", "CellIsDept", "2");
	}

	static JSONObject follow(Store s, String user, String company) {
		for (JSONObject f : s.list("follows")) {
			if (f.optString("user").equals(user) && f.optString("company").equals(company)) {
				return f;
			}
		}
		return null;
	}

	/** A stored trend as the feed shows it to user. */
	static JSONObject row(Store s, JSONObject o, String user) throws Exception {
		JSONObject src = o.optString("relay").isEmpty() ? null : s.find("trends", "QT_TRENDS_ID", o.getString("relay"));
		int reposts = s.findAll("trends", "relay", o.getString("QT_TRENDS_ID")).size();
		return new JSONObject(o.toString()).put("QT_ADMINTYPE", o.getString("creator").equals(user) ? "1" : "0")
				.put("QT_RELAY", o.optString("relay").isEmpty() ? "0" : "1")
				.put("zfcontent", src == null ? "null" : src.getString("QT_TRENDS_CONTENT"))
				.put("zfname", src == null ? "" : src.getString("QT_TRENDS_COM_NAME"))
				.put("zfdate", src == null ? "" : src.getString("QT_TRENDS_DATE"))
				.put("zfnum", String.valueOf(reposts)).put("pinglunnum", "0");
	}

	static String list(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		if (me == null) {
			return Share.fail("用户名或密码错误");
		}
		String code = me.getString("EmployeeCode"), mine = own(s).getString("CellCode");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : s.list("trends")) {
			String company = t.getString("company");
			if (company.equals(mine) || t.getString("type").equals("1") && follow(s, code, company) != null) {
				rows.add(row(s, t, code));
			}
		}
		return Share.ok().put("data", Share.page(rows, p.get("start"), p.get("page_size"))).toString();
	}

	/** pinglun and zhuanfa: "0" allows comments and reposts. */
	static String add(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		if (me == null) {
			return Share.fail("用户名或密码错误");
		} else if (p.get("content").trim().isEmpty()) {
			return Share.fail("动态内容不能为空");
		}
		JSONObject t = s.add("trends", "QT_TRENDS_ID", new JSONObject().put("company", own(s).getString("CellCode"))
				.put("QT_TRENDS_COM_NAME", own(s).getString("CellName")).put("QT_TRENDS_CONTENT", p.get("content").trim())
				.put("QT_TRENDS_DATE", Share.now()).put("creator", me.getString("EmployeeCode"))
				.put("type", p.get("type")).put("pinglun", p.get("pinglun")).put("zhuanfa", p.get("zhuanfa")));
		return Share.ok().put("arr", row(s, t, me.getString("EmployeeCode"))).toString();
	}

	static String delete(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p), t = s.find("trends", "QT_TRENDS_ID", p.get("noteid"));
		if (me == null || t == null) {
			return Share.fail("该动态不存在");
		} else if (!t.getString("creator").equals(me.getString("EmployeeCode"))) {
			return Share.fail("对不起您没有权限");
		}
		s.list("trends").remove(t);
		return Share.ok().toString();
	}

	/** The companies the caller follows, or "搜索结果为空". */
	static String followed(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		JSONArray a = new JSONArray();
		for (JSONObject c : s.list("companies")) {
			if (me != null && follow(s, me.getString("EmployeeCode"), c.getString("QT_CODE")) != null) {
				a.put(new JSONObject().put("QT_CODE", c.getString("QT_CODE")).put("QT_NAME", c.getString("QT_NAME")));
			}
		}
		return a.length() == 0 ? Share.fail("搜索结果为空") : Share.ok().put("data", a).toString();
	}

	static String search(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		JSONArray a = new JSONArray();
		for (JSONObject c : s.list("companies")) {
			if (me != null && c.getString("QT_NAME").contains(p.get("keyword"))) {
				boolean on = follow(s, me.getString("EmployeeCode"), c.getString("QT_CODE")) != null;
				a.put(new JSONObject(c.toString()).put("QT_ATTE_STATE", on ? "已收听" : "立即收听"));
			}
		}
		return a.length() == 0 ? Share.fail("搜索结果为空") : Share.ok().put("data", a).toString();
	}

	static String follow(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		String company = p.get("companycode");
		if (me == null || s.find("companies", "QT_CODE", company) == null) {
			return Share.fail("该公司不存在");
		} else if (follow(s, me.getString("EmployeeCode"), company) != null) {
			return Share.fail("已经收听该公司");
		}
		s.add("follows", "id", new JSONObject().put("user", me.getString("EmployeeCode")).put("company", company));
		return Share.ok().toString();
	}

	static String unfollow(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		JSONObject f = me == null ? null : follow(s, me.getString("EmployeeCode"), p.get("companycode"));
		if (f == null) {
			return Share.fail("对不起您没有权限");
		}
		s.list("follows").remove(f);
		return Share.ok().toString();
	}
}
