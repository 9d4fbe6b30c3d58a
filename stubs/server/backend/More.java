/*
 * Backend stand-in, the More tab: feedback ("opinion") from a logged-in user, kept newest first in the
 * list "opinions".
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class More {

	static void register(Map<String, Backend.Handler> r) {
		r.put("opinion", More::opinion);
	}

	static String opinion(Map<String, String> p, Store s) throws Exception {
		JSONObject r = new JSONObject();
		if (s.user(p.get("userCode"), p.get("password")) == null) {
			return r.put("qtRstBoot", "error").put("qtRstMsg", "用户名或密码错误").toString();
		}
		if (p.get("content").trim().isEmpty()) {
			return r.put("qtRstBoot", "error").put("qtRstMsg", "意见反馈内容不能为空").toString();
		}
		s.add("opinions", "id", new JSONObject().put("userCode", p.get("userCode")).put("userName", p.get("userName"))
				.put("content", p.get("content")).put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		return r.put("qtRstBoot", "ok").put("qtRstMsg", "提交成功").toString();
	}
}
