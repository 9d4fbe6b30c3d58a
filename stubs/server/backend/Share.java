/*
 * Backend stand-in, share wall: shares (posted by the app) and logs ("say", seeded) in the list
 * "shares", their replies in "replies", and the image upload, kept in store.files and served by the
 * plain GET under /files/<name>. A private share (artitype 5) is seen only by its author and the
 * colleagues it names in tousercode.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Share {

	static void register(Map<String, Backend.Handler> r) {
		r.put("share/listshare", Share::list);
		r.put("share/addshare", Share::add);
		r.put("share/uploadimage", Share::upload);
		r.put("share/viewshare", (p, s) -> view(p, s, "shareId"));
		r.put("share/viewsay", (p, s) -> view(p, s, "sayId"));
		r.put("share/listrepaly", (p, s) -> replies(p, s, "shareId", "messageData"));
		r.put("share/listsayrepaly", (p, s) -> replies(p, s, "sayId", "result"));
		r.put("share/addreplay", (p, s) -> reply(p, s, "shareId"));
		r.put("share/addsayreplay", (p, s) -> reply(p, s, "sayId"));
	}

	static String fail(String reason) throws Exception {
		return new JSONObject().put("reqResult", "0").put("errorReason", reason).put("qtRstMsg", reason).toString();
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("reqResult", "1");
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** The rows from start, at most size of them (10 when it is not sent). */
	static JSONArray page(List<JSONObject> rows, String start, String size) {
		return Store.page(rows, Store.num(start, 0), Store.num(size, 10));
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static boolean sees(JSONObject share, String code) {
		return !share.optString("artitype").equals("5") || share.optString("QT_USERCODE").equals(code)
				|| ("," + share.optString("tousercode") + ",").contains("," + code + ",");
	}

	/** type "1": the caller's own shares; otherwise all it may see. Newest first, paged by start and end (the page size). */
	static String list(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		if (me == null) {
			return fail("用户名或密码错误");
		}
		String code = me.getString("EmployeeCode");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : s.list("shares")) {
			if (p.get("type").equals("1") ? o.getString("QT_USERCODE").equals(code) : sees(o, code)) {
				rows.add(o);
			}
		}
		return ok().put("count", rows.size()).put("messageData", page(rows, p.get("start"), p.get("end"))).toString();
	}

	static String add(Map<String, String> p, Store s) throws Exception {
		JSONObject me = s.caller(p);
		String text = p.get("shareContent").trim(), image = p.get("image");
		if (me == null) {
			return fail("用户名或密码错误");
		} else if (text.isEmpty()) {
			return fail("分享内容不能为空");
		} else if (!image.isEmpty() && !s.files.containsKey(image)) {
			return fail("图片不存在");
		}
		JSONObject row = new JSONObject().put("QT_TYPE", "share").put("QT_USERCODE", me.getString("EmployeeCode"))
				.put("QT_NAME", me.getString("EmployeeName")).put("QT_ARTI_CONTENT", html(text))
				.put("artitype", p.get("artitype")).put("tousercode", p.get("tousercode"))
				.put("QT_ARTI_PUSHTIME", now()).put("hasimage", image.isEmpty() ? "0" : "1");
		if (!image.isEmpty()) {
			row.put("QT_PATH20", "http://sns.example/files/" + image).put("QT_FILE_LOCATION0", image);
		}
		s.add("shares", "QT_ARTI_ID", row);
		return ok().toString();
	}

	/** Backend has kept the posted file; the query's filename names its part. */
	static String upload(Map<String, String> p, Store s) throws Exception {
		String name = p.get(p.get("filename"));
		if (s.caller(p) == null) {
			return fail("用户名或密码错误");
		} else if (name.isEmpty()) {
			return fail("没有收到图片");
		}
		return ok().put("filename", name).toString();
	}

	/** The share or log the caller may see under the id param, or null. */
	static JSONObject target(Map<String, String> p, Store s, String idKey) throws Exception {
		JSONObject me = s.caller(p), o = s.find("shares", "QT_ARTI_ID", p.get(idKey));
		return me == null || o == null || !sees(o, me.optString("EmployeeCode")) ? null : o;
	}

	static String view(Map<String, String> p, Store s, String idKey) throws Exception {
		JSONObject o = target(p, s, idKey);
		if (o == null) {
			return fail("该分享不存在");
		}
		int n = s.findAll("replies", "QT_SHARE_ID", o.getString("QT_ARTI_ID")).size();
		return (idKey.equals("sayId") ? ok().put("result", new JSONObject().put("QT_ARTI_COUNT", n))
				: ok().put("shareReplyNum", n)).toString();
	}

	static String replies(Map<String, String> p, Store s, String idKey, String rowsKey) throws Exception {
		JSONObject o = target(p, s, idKey);
		if (o == null) {
			return fail("该分享不存在");
		}
		List<JSONObject> l = s.findAll("replies", "QT_SHARE_ID", o.getString("QT_ARTI_ID"));
		return ok().put("count", l.size()).put(rowsKey, page(l, p.get("start"), p.get("end"))).toString();
	}

	/** A reply to a log carries QT_REVI_ keys, to a share QT_ARTI_ ones, as their lists read them. */
	static String reply(Map<String, String> p, Store s, String idKey) throws Exception {
		JSONObject o = target(p, s, idKey);
		String text = p.get("Content").trim(), k = o != null && o.getString("QT_TYPE").equals("say") ? "QT_REVI_" : "QT_ARTI_";
		if (o == null) {
			return fail("该分享不存在");
		} else if (text.isEmpty()) {
			return fail("回复内容不能为空");
		}
		s.add("replies", "QT_REPLY_ID", new JSONObject().put("QT_SHARE_ID", o.getString("QT_ARTI_ID"))
				.put("QT_NAME", s.caller(p).getString("EmployeeName")).put(k + "CONTENT", html(text)).put(k + "PUSHTIME", now()));
		return ok().toString();
	}
}
