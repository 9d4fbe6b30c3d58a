package com.qt.qtmc.mbo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import backend.Backend;

import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.mbo.XExpandableListView.MonthAdapter;
import com.qt.qtmc.mbo.XExpandableListView.YearAdapter;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MBO test helper: a clean goal store, calls to it as any seeded user, the module opened as one (the rest is the shared Ui). */
class Goals extends com.qt.qtmc.Ui {
	static final int YEAR = Calendar.getInstance().get(Calendar.YEAR), MONTH = Calendar.getInstance().get(Calendar.MONTH) + 1;

	static void reset() {
		Backend.start();
		for (String list : new String[] { "goals", "mboscores", "mbomonths" }) {
			Backend.store().list(list).clear();
		}
	}

	/** index/<action> as the app sends it, signed as user (a seeded login code). */
	static JSONObject call(String user, String action, String... kv) throws Exception {
		String[] all = new String[kv.length + 6];
		System.arraycopy(new String[] { "usercode", user, "username", user, "password", Session.md5(pwd(user)) }, 0, all, 0, 6);
		System.arraycopy(kv, 0, all, 6, kv.length);
		return Session.post("http://goals.example/waps/index/" + action, all);
	}

	static String pwd(String user) {
		return user.equals("ZHANGWEI") ? "zw123456" : user.equals("LINA") ? "ln123456" : "wq123456";
	}

	static String goal(String user, int year, int month, String title, int weight) throws Exception {
		return call(user, "addobj", "year", "" + year, "month", "" + month, "title", title, "pusername", "张伟", "resouse", "电脑",
				"weight", "" + weight, "status", "0").getString("result");
	}

	/** owner submits the goal to approver (a name), who approves it. */
	static void approved(String owner, String id, String approverName, String approver) throws Exception {
		call(owner, "approve", "id", id, "spusername", approverName, "content", "请审批", "endtime", "2015-12-31");
		call(approver, "Qapprove", "id", id, "state", "2");
	}

	static JSONObject stored(String id) {
		return Backend.store().find("goals", "QT_ID", id);
	}

	/** The module as More starts it for user, once its home has loaded. */
	static MboMain open(String user) throws Exception {
		Session.logIn(user, pwd(user));
		MboMain main = Robolectric.buildActivity(MboMain.class).setup().get();
		loaded();
		return main;
	}

	/** Waits for the shown screen's request: its wait dialog comes and goes. */
	static void loaded() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The screen shown in MboMain now. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T shown() {
		return (T) MboMain.localActivityManager.getCurrentActivity();
	}

	/** Picks the menu entry with this title (listed once the user's role is known); the screen it shows. */
	static <T extends Activity> T menu(MboMain main, String title) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.mbo_menu_list);
		int[] at = { -1 };
		until(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				at[0] = ((Object[]) list.getItemAtPosition(i))[0].equals(title) ? i : at[0];
			}
			return at[0] >= 0;
		});
		list.performItemClick(null, at[0], at[0]);
		assertEquals(title, MboMain.title.getText().toString());
		return shown();
	}

	static void toast(String text) throws Exception {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The goal row titled so in the year and month groups of Vcause's or Lcore's list, as the screen binds it. */
	static View row(Activity screen, int list, int year, int month, String title) {
		ExpandableListView years = (ExpandableListView) screen.findViewById(list);
		YearAdapter adapter = (YearAdapter) years.getExpandableListAdapter();
		for (int y = 0; y < adapter.getGroupCount(); y++) {
			for (int m = 0; adapter.getGroup(y).equals(year + "年度工作目标") && m < adapter.getChildrenCount(y); m++) {
				ExpandableListView months = (ExpandableListView) adapter.getChildView(y, m, false, null, years);
				MonthAdapter rows = (MonthAdapter) months.getExpandableListAdapter();
				for (int r = 0; rows.getGroup(0).equals(month + "月份工作目标") && r < rows.getChildrenCount(0); r++) {
					View row = rows.getChildView(0, r, false, null, months);
					if (((Map<?, ?>) rows.getChild(0, r)).containsValue(title)) {
						return row;
					}
				}
			}
		}
		throw new AssertionError(title + " not listed");
	}
}
