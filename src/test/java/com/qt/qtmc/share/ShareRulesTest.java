/*
 * Checks server rules directly through Session.post, with no screen. A private share must reach
 * only its author and the named user, replies and posts with blank content or a missing image must
 * be refused, and a wrong password must be rejected. For company news, a post must record its
 * author as owner and another user must not be able to delete it. Empty posts and a second follow
 * of the same company must be refused, and a user without rights must not be able to drop a
 * follow.
 */
package com.qt.qtmc.share;

import static org.junit.Assert.assertEquals;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules of the share wall and company news stand-ins that the screens rest on. */
@RunWith(AppTestRunner.class)
public class ShareRulesTest {
	/**
	 * Base URLs to which each call appends its action name.
	 */
	static final String SHARE = "http://share-service.example/waps/Share/", TRENDS = "http://sns.example/waps/Trends/";

	/**
	 * Joins reqResult with errorReason, or an empty string when there is none, so one string such
	 * as "0" plus a reason shows both the failure flag and the cause.
	 */
	static String flag(JSONObject reply) throws Exception {
		return reply.getString("reqResult") + reply.optString("errorReason");
	}

	@Test
	public void privateShareReachesOnlyItsAuthorAndTheNamed() throws Exception {
		Ui.share("ZHANGWEI", Ui.ZW, "只给李娜", "5", "LINA");
		String id = Backend.store().list("shares").get(0).getString("QT_ARTI_ID");
		// Each row is a usercode, the password hash and whether the share should be visible to
		// that user: "1" means yes, "0" means no.
		for (String[] u : new String[][] { { "ZHANGWEI", Ui.ZW, "1" }, { "LINA", Ui.LINA, "1" }, { "WANGQIANG", Ui.WQ, "0" } }) {
			JSONObject feed = Session.post(SHARE + "listshare", "usercode", u[0], "password", u[1], "start", "0", "end", "1");
			// With start 0 and end 1 the feed returns its newest share, which must be this one
			// only for users allowed to see it.
			assertEquals(u[0], u[2].equals("1"), feed.getJSONArray("messageData").getJSONObject(0).getString("QT_ARTI_ID").equals(id));
			// The reqResult of viewshare must equal the expected flag itself.
			assertEquals(u[0], u[2], Session.post(SHARE + "viewshare", "usercode", u[0], "password", u[1], "shareId", id)
					.getString("reqResult"));
		}
		// To a user outside the share, the private share reads as not existing.
		assertEquals("0该分享不存在", flag(Session.post(SHARE + "addreplay", "usercode", "WANGQIANG", "password", Ui.WQ,
				"shareId", id, "Content", "看不到")));
		// A single space counts as empty reply content.
		assertEquals("0回复内容不能为空", flag(Session.post(SHARE + "addreplay", "usercode", "LINA", "password", Ui.LINA,
				"shareId", id, "Content", " ")));
		assertEquals("0分享内容不能为空", flag(Ui.share("LINA", Ui.LINA, " ", "1", "")));
		// An image name the store does not hold is refused.
		assertEquals("0图片不存在", flag(Session.post(SHARE + "addshare", "usercode", "LINA", "password", Ui.LINA,
				"shareContent", "图", "image", "none.jpg")));
		// Another user's password hash fails this user's login check.
		assertEquals("0用户名或密码错误", flag(Session.post(SHARE + "listshare", "usercode", "LINA", "password", Ui.ZW)));
	}

	@Test
	public void companyNewsKeepsOwnershipAndFollows() throws Exception {
		JSONObject mine = Session.post(TRENDS + "addtrends", "usercode", "LINA", "password", Ui.LINA, "content", "招聘",
				"type", "1", "pinglun", "0", "zhuanfa", "0").getJSONObject("arr");
		// The author of a new post is recorded with QT_ADMINTYPE "1".
		assertEquals("1", mine.getString("QT_ADMINTYPE"));
		// A delete by a user who is not the author gets the no-permission reason.
		assertEquals("0对不起您没有权限", flag(Session.post(TRENDS + "deltrends", "usercode", "ZHANGWEI", "password", Ui.ZW,
				"noteid", mine.getString("QT_TRENDS_ID"))));
		assertEquals("0动态内容不能为空", flag(Session.post(TRENDS + "addtrends", "usercode", "LINA", "password", Ui.LINA,
				"content", "")));
		// The seeded account already follows this company, so a second follow is refused.
		assertEquals("0已经收听该公司", flag(Session.post(TRENDS + "comchangestate", "usercode", "ZHANGWEI", "password", Ui.ZW,
				"companycode", "HUAXIN")));
		assertEquals("0对不起您没有权限", flag(Session.post(TRENDS + "delcomattention", "usercode", "LINA", "password",
				Ui.LINA, "companycode", "HUAXIN")));
		// A user with no followed companies gets the empty-result reason from carecompany.
		assertEquals("0搜索结果为空", flag(Session.post(TRENDS + "carecompany", "usercode", "LINA", "password", Ui.LINA)));
	}
}
