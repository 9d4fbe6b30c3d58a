/*
 * Tests MainTabActivity under Robolectric. Each test logs in through Session.logIn, then builds
 * the tab host, mostly with Ui.tabs, which binds OraService and only creates the activity. It then
 * checks either the view of the tab on show, through Ui.inTab, or the intent the host asks to
 * start. The tests cover the home tab's header and unread counts, switching tabs from the bottom
 * grid, the exit dialog from the menu, tearing down the embedded tab, forwarding to the screen a
 * notification left, and the loading state when organization data is missing.
 */
package com.qt.qtmc.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.LoginActivity;
import com.qt.qtmc.MainTabActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.chat.ChatActivity;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.myattention.MyTaskContent;
import com.qt.qtmc.services.imApp;
import com.qt.qtmc.unreads.UnreadsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class MainTabTest {

	@Test
	public void afterLoginTheMeTabShowsEachTabSwitchesAndTheMenuExits() throws Exception {
		// The unread count is written into the "user" preferences before the activity is created,
		// and the same value comes back below as the main_num_all text "2".
		Session.logIn("ZHANGWEI", "zw123456").getSharedPreferences("user", 0).edit().putInt("UnReadMsgCount", 2).commit();
		MainTabActivity tabs = Ui.tabs();
		assertEquals("张伟", ((TextView) Ui.inTab(tabs, R.id.main_title_bar)).getText().toString());
		assertEquals("2", ((TextView) Ui.inTab(tabs, R.id.main_num_all)).getText().toString());
		assertEquals(View.GONE, Ui.inTab(tabs, R.id.unread_list_mail).getVisibility());
		Ui.inTab(tabs, R.id.unread_list_im).performClick();
		// getNextStartedActivity only returns the intent the click asked for; Robolectric does not
		// launch UnreadsList, so the test reads the intent's component and extras.
		Intent unread = shadowOf(tabs).getNextStartedActivity();
		assertEquals(UnreadsList.class.getName(), unread.getComponent().getClassName());
		// The extra is compared as the string "4", so an int extra would read back as null here.
		assertEquals("4", unread.getStringExtra("type"));

		GridView grid = tabs.findViewById(R.id.main_tab_bottom);
		// The clicked view is null and the position and id are both the grid index, so 1 selects
		// the second tab; the test proves the switch by finding a view only that tab has.
		grid.performItemClick(null, 1, 1);
		assertNotNull(Ui.inTab(tabs, R.id.myattention_list));
		grid.performItemClick(null, 2, 2);
		assertNotNull(Ui.inTab(tabs, R.id.myproject_button));
		grid.performItemClick(null, 0, 0);
		assertNotNull(Ui.inTab(tabs, R.id.main_title_search));

		// Menu item 0 opens the exit dialog, and getLatestDialog returns the one most recently
		// shown.
		shadowOf(tabs).clickMenuItem(0);
		Dialog exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.sys_exit_cancel).performClick();
		// Cancel must close the dialog without calling finish, so the host is not finishing yet.
		assertFalse(tabs.isFinishing());
		shadowOf(tabs).clickMenuItem(0);
		// exit still refers to the dialog fetched after the first menu click, so this clicks the
		// exit button on that instance.
		exit.findViewById(R.id.sys_exit_exit).performClick();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void theTabOnShowIsDestroyedWithTheTabs() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		Ui.bindOraService();
		// setup() runs create, start and resume, unlike Ui.tabs, which only creates the activity.
		ActivityController<MainTabActivity> host = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("username", "ZHANGWEI")).setup();
		// The title bar's context is the embedded tab's own Activity, not the host, so this
		// captures the child that must be torn down with the host.
		Activity me = (Activity) Ui.inTab(host.get(), R.id.main_title_bar).getContext();
		host.pause().stop().destroy();
		assertTrue(me.isDestroyed());
	}

	@Test
	public void aNotifiedTaskOpensOverTabsStartedWithoutExtras() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456").setWhere("task"); // as a task notification leaves it
		Ui.bindOraService();
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent()).create().get(); // the offline login's intent
		// create() alone is enough here: the host starts MyTaskContent while it is being created.
		assertEquals(MyTaskContent.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNotifiedChatOpensOnlyFromTheNotification() throws Exception {
		imApp app = Session.logIn("ZHANGWEI", "zw123456");
		app.setWhere("chat"); // as a chat notification leaves it
		MainTabActivity fromIcon = Ui.tabs();
		// Ui.tabs passes only a username extra, so with "chat" left as the destination but no chat
		// partner in the intent, nothing is started.
		assertNull(shadowOf(fromIcon).getNextStartedActivity());
		MainTabActivity fromNotification = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("towho", "lina").putExtra("towhoname", "李娜")).create().get();
		// With the towho and towhoname extras present, creation starts ChatActivity and carries
		// towho forward into it.
		Intent chat = shadowOf(fromNotification).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("lina", chat.getStringExtra("towho"));
	}

	@Test
	public void withoutOrganizationDataTheLoadingScreenShowsUntilItArrives() throws Exception {
		imApp app = Session.logIn("ZHANGWEI", "zw123456");
		LoginActivity.getUnit(app, "ZHANGWEI"); // the cursors of an earlier sync, as a login saves them
		// Deleting the units and persons while the saved cursors remain leaves the app with no
		// organization data to show.
		new DBHelper(app).delUnitsAndPersons();
		MainTabActivity tabs = Ui.tabs();
		GridView grid = tabs.findViewById(R.id.main_tab_bottom);
		assertFalse(grid.isEnabled());
		// The container already holds a view, but not the home title bar, so inTab finds nothing
		// and returns null rather than failing on an empty container.
		assertNull(Ui.inTab(tabs, R.id.main_title_bar));
		// Ui.until waits for the home tab to replace the loading view once the data arrives.
		Ui.until(() -> Ui.inTab(tabs, R.id.main_title_bar) != null);
		assertTrue(grid.isEnabled());
		// A root unit in the database shows that the sync refilled the local tables.
		assertTrue(new DBHelper(app).getRoot() != null);
	}
}
