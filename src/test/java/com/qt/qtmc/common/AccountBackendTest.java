package com.qt.qtmc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import backend.Account;
import backend.Backend;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.qt.qtmc.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account calls through the app's own Request (key from the packaged apk) against the backend stand-in. */
@RunWith(AppTestRunner.class)
public class AccountBackendTest {
	static final String ZW_MD5 = "7bc7b277e3436b88e2494da6194ce807"; // zw123456
	Application app;

	@Before
	public void setUp() {
		Backend.start();
		app = RuntimeEnvironment.getApplication();
	}

	JSONObject post(String url, String... kv) throws Exception {
		Request r = Request.init(app, url);
		for (int i = 0; i < kv.length; i += 2) {
			r.addParams(kv[i], kv[i + 1]);
		}
		String raw = r.post();
		assertTrue(raw, raw.matches("[!-~]+"));
		return new JSONObject(raw);
	}

	@Test
	public void seededUserLogsInAndWrongPasswordIsRefused() throws Exception {
		JSONObject ok = post("http://portal.example/waps/index/login", "username", "ZHANGWEI", "password", ZW_MD5);
		assertEquals("1", ok.getString("reqResult"));
		assertEquals("ZHANGWEI", ok.getString("code"));
		assertEquals("张伟", ok.getString("name"));
		assertEquals("1", ok.getString("id"));
		JSONObject bad = post("http://portal.example/waps/index/login", "username", "ZHANGWEI", "password", "x");
		assertEquals("0", bad.getString("reqResult"));
		assertEquals("密码错误", bad.getString("errorReason"));
		assertEquals("1", post("http://portal.example/waps/versionNumber").getString("qtVersionNumber"));
	}

	@Test
	public void organizationSendsTheTreeOnceThenOnlyWhatIsNew() throws Exception {
		JSONObject org = post("http://portal.example/waps/organization", "userCode", "ZHANGWEI",
				"triggerCellId", "0", "triggerEmployeeId", "0", "userName", "ZHANGWEI", "password", ZW_MD5);
		JSONArray cells = org.getJSONArray("triggerCell");
		Set<String> units = new HashSet<String>();
		String root = null;
		for (int i = 0; i < cells.length(); i++) {
			units.add(cells.getJSONObject(i).getString("CellCode"));
			if (cells.getJSONObject(i).getString("CellIsDept").equals("2")) {
				root = cells.getJSONObject(i).getString("CellCode");
			}
		}
		assertEquals("CORP", root);
		JSONArray people = org.getJSONArray("triggerEmployee");
		assertEquals(4, people.length());
		JSONObject zw = people.getJSONObject(0);
		assertEquals("ZHANGWEI", zw.getString("EmployeeCode"));
		assertTrue(units.contains(zw.getString("EmployeeFromDept")));
		assertTrue(zw.isNull("pwd"));
		JSONObject again = post("http://portal.example/waps/organization", "userCode", "ZHANGWEI",
				"triggerCellId", org.getString("cellStart"), "triggerEmployeeId", org.getString("employeeStart"),
				"userName", "ZHANGWEI", "password", ZW_MD5);
		assertEquals(0, again.getJSONArray("triggerCell").length() + again.getJSONArray("triggerEmployee").length());
		assertEquals("error", post("http://portal.example/waps/organization", "userCode", "ZHANGWEI",
				"password", "x").getString("qtRstBoot"));
	}

	@Test
	public void forgottenPasswordIsResetOnlyWithTheSentCode() throws Exception {
		String api = "http://api.example/waps/";
		assertEquals("0", post(api + "Editpwd/editpwd", "username", "13800000003", "pwd", "new12345").getString("reqResult"));
		assertEquals("1", post(api + "Editpwd/index", "username", "13800000003").getString("reqResult"));
		String code = Account.sentCode("13800000003");
		assertEquals("0", post(api + "Editpwd/check", "yanzheng", "x" + code, "username", "13800000003").getString("reqResult"));
		assertEquals("1", post(api + "Editpwd/check", "yanzheng", code, "username", "13800000003").getString("reqResult"));
		assertNull(Account.sentCode("13800000003"));
		assertEquals("1", post(api + "Editpwd/editpwd", "username", "13800000003", "pwd", "new12345").getString("reqResult"));
		String newMd5 = "359400ca83e25de99ddbe008ed4b0273";
		assertEquals("1", post("http://portal.example/waps/index/login", "username", "WANGQIANG", "password", newMd5).getString("reqResult"));
		JSONObject wrongOld = post("http://im-server.example/waps/index/editpwd", "usercode", "WANGQIANG", "password", "x", "pwd", "y");
		assertEquals("原密码错误", wrongOld.getString("qtRstMsg"));
		assertEquals("1", post("http://im-server.example/waps/index/editpwd", "usercode", "WANGQIANG", "password", newMd5,
				"pwd", "6eab6c3c05a148af4121606d3af8a0ac").getString("reqResult"));
	}
}
