/*
 * Exercises the More tab as a logged-in user, opened through the open helper that the other More
 * tests reuse. Each test clicks a row and checks what follows: the intent started, a dialog's
 * text, stored preferences, a record in the backend store, or a toast. Server answers come from
 * the backend store, and app lookups come from Robolectric's shadow package manager.
 */
package com.qt.qtmc.more;

import static com.qt.qtmc.Ui.text;
import static com.qt.qtmc.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.crm.CrmMain;
import com.qt.qtmc.emails.EmailBoxsActivity;
import com.qt.qtmc.mbo.MboMain;
import com.qt.qtmc.share.ShareList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The More tab: its apps, the update settings, about, feedback, the invitation and the profile. */
@RunWith(AppTestRunner.class)
public class MoreTest {

	/**
	 * Marks external storage mounted, logs in and builds More through its full lifecycle. Each
	 * call yields a new activity over the same stored preferences, which is how
	 * updateSettingsAreKept reopens the screen.
	 */
	static More open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the sdcard, where Apps keeps the choice
		Session.logIn("ZHANGWEI", "zw123456");
		return Robolectric.buildActivity(More.class, new Intent(RuntimeEnvironment.getApplication(), More.class))
				.setup().get();
	}

	/**
	 * Pops the next recorded intent, so each call consumes one; with nothing started, Robolectric
	 * returns null.
	 */
	static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void appsOpenTheirScreensAndTheShowcaseOffersItsDownload() throws Exception {
		More more = open();
		// The two arrays are paired by index: each row must start the screen at the same position.
		int[] rows = { R.id.more_app1, R.id.more_app2, R.id.more_app3, R.id.more_app_crm };
		Class<?>[] screens = { EmailBoxsActivity.class, ShareList.class, MboMain.class, CrmMain.class };
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), started(more).getComponent().getClassName());
		}
		ListView list = (ListView) more.findViewById(R.id.more_applist);
		assertEquals(2, list.getCount()); // by default the mailbox and the showcase
		// Row 0 of the list starts the mail screen, like the first fixed row.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(EmailBoxsActivity.class.getName(), started(more).getComponent().getClassName());

		// checkActivities(true) makes Robolectric throw when no activity resolves the intent, so
		// More treats the showcase as missing and offers a download.
		shadowOf(more.getApplication()).checkActivities(true); // the showcase app is not installed
		more.findViewById(R.id.more_app_www).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("没有安装产品展示程序，是否下载安装?", text(offer, R.id.no_network_msg));
		// Turned off again so the download's view intent is recorded even though no browser
		// resolves it.
		shadowOf(more.getApplication()).checkActivities(false); // the browser
		offer.findViewById(R.id.sys_exit_exit).performClick();
		Intent download = started(more);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The download address carries the user code and the company code as query parameters.
		assertEquals("http://ysxt.platform.example/waps/GetDemo/getdemo?userCode=ZHANGWEI&companyCode=CORP",
				download.getDataString());

		// Once the showcase activity is registered with a view filter, resolution succeeds, so the
		// list's second row now starts it directly.
		ComponentName web = new ComponentName("com.kingtcpzs.webchanpin", "com.kingtcpzs.webchanpin.WebActivity");
		shadowOf(more.getPackageManager()).addActivityIfNotPresent(web);
		shadowOf(more.getPackageManager()).addIntentFilterForActivity(web, new IntentFilter(Intent.ACTION_VIEW));
		shadowOf(more.getApplication()).checkActivities(true);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(web, started(more).getComponent());
	}

	@Test
	public void withNoAppChosenTheHintShows() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An empty choice is written before More opens, so the list comes up with no rows.
		Apps.setSelectedApps("");
		More more = open();
		assertEquals(0, ((ListView) more.findViewById(R.id.more_applist)).getCount());
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_noapp).getVisibility());
	}

	@Test
	public void updateSettingsAreKept() throws Exception {
		More more = open();
		more.findViewById(R.id.more_update_set).performClick();
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_set_ly).getVisibility());
		CheckBox auto = (CheckBox) more.findViewById(R.id.more_check_01);
		// Defaults: auto update is checked and the second radio option is selected.
		assertTrue(auto.isChecked());
		assertTrue(((RadioButton) more.findViewById(R.id.more_rb2)).isChecked());
		more.findViewById(R.id.more_rb1).performClick();
		auto.performClick();
		// Unchecking auto update hides the radio group.
		assertEquals(View.GONE, more.findViewById(R.id.more_rg).getVisibility());
		SharedPreferences update = more.getSharedPreferences("update", Activity.MODE_PRIVATE);
		// The defaults passed to the getters are the opposite of the expected values, so a missing
		// key fails the check.
		assertFalse(update.getBoolean("isupdate", true));
		assertTrue(update.getBoolean("iswifi", false));

		// A fresh More reads the same preferences and restores both controls and the hidden group.
		More again = open();
		assertFalse(((CheckBox) again.findViewById(R.id.more_check_01)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.more_rb1)).isChecked());
		assertEquals(View.GONE, again.findViewById(R.id.more_rg).getVisibility());
	}

	@Test
	public void aboutShowsItsTextAndBothImages() throws Exception {
		More more = open();
		more.findViewById(R.id.more_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("关于青藤", text(about, R.id.mydialog_customdialog_title));
		Spanned s = (Spanned) ((TextView) about.findViewById(R.id.mydialog_customdialog_text)).getText();
		assertTrue(s.toString().contains("青藤企业社交平台为中国移动倾力打造"));
		// The about text holds exactly two image spans; their drawable widths, 48 then 96, tell
		// which image is which.
		ImageSpan[] images = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(2, images.length);
		assertEquals(48, images[0].getDrawable().getBounds().width()); // email_center_logo
		assertEquals(96, images[1].getDrawable().getBounds().width()); // more_about
		about.findViewById(R.id.mydialog_errordialog_btn).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void feedbackReachesTheServerAndAnEmptyOneIsRefused() throws Exception {
		More more = open();
		more.findViewById(R.id.more_suggest).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		View send = form.findViewById(R.id.mydialog_errordialog_btn);
		((EditText) form.findViewById(R.id.mydialog_customdialog_content)).setText("  ");
		send.performClick();
		assertEquals("意见反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());
		((EditText) form.findViewById(R.id.mydialog_customdialog_content)).setText("希望增加日程提醒");
		send.performClick();
		// Sending is asynchronous, so the test waits for the success toast before reading the
		// store.
		until(() -> "提交成功，感谢您提出宝贵意见！".equals(ShadowToast.getTextOfLatestToast()));
		// The first opinions record in the backend store holds what was sent.
		JSONObject sent = Backend.store().list("opinions").get(0);
		assertEquals("ZHANGWEI", sent.getString("userCode"));
		assertEquals("希望增加日程提醒", sent.getString("content"));
	}

	@Test
	public void feedbackRefusedByTheServerShowsWhy() throws Exception {
		More more = open();
		((com.qt.qtmc.services.imApp) more.getApplication()).setPassword("stale");
		more.findViewById(R.id.more_suggest).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.mydialog_customdialog_content)).setText("意见");
		form.findViewById(R.id.mydialog_errordialog_btn).performClick();
		until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void inviteAFriendBySmsWithTheDownloadLink() throws Exception {
		More more = open();
		more.findViewById(R.id.more_sharetofriend).performClick();
		Intent sms = started(more);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// smsto: carries no number, so the recipient is left open; the body carries the download
		// link.
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("http://htd.platform.example/apk/app.apk"));
	}

	@Test
	public void myProfileFromTheStoredOrganization() throws Exception {
		More more = open();
		// The display name comes from the stored organization for the logged-in user code.
		assertEquals("张伟", ((TextView) more.findViewById(R.id.more_username)).getText().toString());
		more.findViewById(R.id.more_data).performClick();
		MoreData data = Robolectric.buildActivity(MoreData.class, started(more)).setup().get();
		// Expected values and view ids are paired by index.
		String[] shown = { "张伟", "13800000001", "zhangwei@corp-mail.example", "销售部", "销售经理" };
		int[] ids = { R.id.more_data_tvname, R.id.more_data_edtel, R.id.more_data_email, R.id.more_data_depart,
				R.id.more_data_position };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], ((TextView) data.findViewById(ids[i])).getText().toString());
		}
		// Gender is a spinner, so its selected item is checked instead of a text view.
		assertEquals("男", ((Spinner) data.findViewById(R.id.more_data_spxingbie)).getSelectedItem());
	}
}
