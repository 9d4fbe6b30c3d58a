/*
 * Logs in, opens the main tabs and switches to More, which lists two apps by default. The
 * selection screen, opened for a result, moves one app out and two in, and back writes the choice
 * to a file on external storage. Delivering a result to the tab then makes More rebuild its list
 * from that file.
 */
package com.qt.qtmc.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.MainTabActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.Ui;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Choosing the apps More lists: MoreApp keeps the choice in /sdcard/qtmc/apps.txt and More's list follows. */
@RunWith(AppTestRunner.class)
public class AppChoiceTest {

	/** Taps row i of a list and confirms in the dialog that asks. */
	static void choose(ListView list, int i) {
		// The row view is passed with both position and id set to i. The dialog that follows must
		// be confirmed for the move to happen.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.sys_exit_exit).performClick();
	}

	@Test
	public void theChosenAppsAreKeptAndListed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the sdcard
		Session.logIn("ZHANGWEI", "zw123456");
		Ui.bindOraService();
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		GridView bar = (GridView) tabs.findViewById(R.id.main_tab_bottom);
		// Position 3 of the bottom bar is the More tab.
		bar.performItemClick(null, 3, 3);
		View more = ((ViewGroup) tabs.findViewById(R.id.main_tab_container)).getChildAt(0); // the tab's window
		ListView listed = (ListView) more.findViewById(R.id.more_applist);
		assertEquals(2, listed.getCount());

		more.findViewById(R.id.more_app).performClick();
		IntentForResult asked = shadowOf(tabs).getNextStartedActivityForResult();
		MoreApp choice = Robolectric.buildActivity(MoreApp.class, asked.intent).setup().get();
		ListView used = (ListView) choice.findViewById(R.id.more_app_yeslist);
		ListView unused = (ListView) choice.findViewById(R.id.more_app_nolist);
		choose(used, 0); // 我的邮箱 out
		// Each move shifts the remaining rows, so index 0 of the unused list is a different app
		// each time.
		choose(unused, 0); // 分享 in
		choose(unused, 0); // 企业动态 in
		choice.onBackPressed();
		File kept = new File(Environment.getExternalStorageDirectory(), "qtmc/apps.txt");
		// The file holds the names joined with trailing commas: the kept app first, then the two
		// added, in the order they were chosen.
		assertEquals("产品展示,分享,企业动态,", new String(Files.readAllBytes(kept.toPath())));

		// A canceled result with no data still makes More reload, growing the list from 2 to 3.
		shadowOf(tabs).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertEquals(3, listed.getCount());
		// Each row's tag is a map; its title entry names the third row's app.
		assertEquals("企业动态", ((java.util.Map<?, ?>) listed.getAdapter().getView(2, null, listed).getTag()).get("title"));
	}
}
