/*
 * Backend stand-in, mail binding: whether a user has bound a company mailbox (email), and binding one by
 * its account code (email/reg). The mailboxes themselves live on the mail server (Mail, seed "mailboxes");
 * the company's mail domain is seed "maildomain", and without it the company has no mail service.
 */
package backend;

import java.util.Map;

import org.json.JSONObject;

public class Email {

	static void register(Map<String, Backend.Handler> r) {
		r.put("email", Email::check);
		r.put("email/reg", Email::reg);
	}

	/** e=false with the bound address; e=true with UNOPEN when there is no mail service, else a prompt. */
	static String check(Map<String, String> p, Store s) throws Exception {
		if (!s.values.has("maildomain")) {
			return answer(true, "UNOPEN");
		}
		JSONObject bound = s.find("mailaccounts", "usercode", p.get("usercode"));
		return bound == null ? answer(true, "请绑定企业邮箱账号") : answer(false, bound.getString("mail"));
	}

	/** Binds code@maildomain to the user if that mailbox exists and no one else has bound it. */
	static synchronized String reg(Map<String, String> p, Store s) throws Exception {
		String user = p.get("usercode");
		if (!s.values.has("maildomain") || s.find("employees", "EmployeeCode", user) == null) {
			return answer(true, "用户不存在");
		}
		String mail = p.get("code") + "@" + s.values.getString("maildomain");
		if (!s.values.getJSONObject("mailboxes").has(mail)) {
			return answer(true, "邮箱账号不存在");
		}
		JSONObject taken = s.find("mailaccounts", "mail", mail);
		if (taken != null && !taken.getString("usercode").equals(user)) {
			return answer(true, "邮箱账号已被注册");
		}
		JSONObject mine = s.find("mailaccounts", "usercode", user);
		if (mine == null) {
			s.add("mailaccounts", "id", new JSONObject().put("usercode", user).put("mail", mail));
		} else {
			mine.put("mail", mail);
		}
		return answer(false, "邮箱绑定成功");
	}

	private static String answer(boolean e, String msg) throws Exception {
		return new JSONObject().put("e", e).put("msg", msg).toString();
	}
}
