/*
 * Tests the colleague directory: a search from the main tab's title box, a colleague card opened
 * from a name, and picking people from the organisation tree. press finds a row's button by its
 * label, clicks it and returns the intent the application recorded, so one row can be checked for
 * call, text, mail, chat and task actions in turn. open and person drive the tree by clicking a
 * unit, then waiting until the list is enabled again and its first row is a person rather than a
 * unit.
 */
package com.qt.qtmc.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.MainTabActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.SearchActivity;
import com.qt.qtmc.Session;
import com.qt.qtmc.chat.ChatActivity;
import com.qt.qtmc.common.ManyPersonSelActivity;
import com.qt.qtmc.common.NameTextView;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.emails.EmailSendActivity;
import com.qt.qtmc.myattention.SubmitSimpleTask;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class DirectoryTest {
	Application app = RuntimeEnvironment.getApplication();

	/** Presses the button with this word in the row, and returns what it started. */
	Intent press(View row, String word) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches on the view's text content, and the first match is the one
		// clicked.
		row.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// The intent comes from the application's shadow, which records starts made by any
		// activity.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void searchFromTheMeTabByNameOrPinyinAndActOnAResult() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		MainTabActivity tabs = Ui.tabs();
		EditText box = (EditText) Ui.inTab(tabs, R.id.main_title_search);
		box.setText("李");
		// The keyboard's search action starts the search screen with the typed text as its
		// condition extra.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals("李", start.getStringExtra("condition"));
		// The search screen is built from that same intent, so it starts with the condition
		// already applied.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, start).setup().get();
		ListView list = search.findViewById(R.id.person_search_list);
		// The single-character name search matches exactly one colleague.
		assertEquals(1, list.getCount());

		((EditText) search.findViewById(R.id.person_search_condition)).setText("lina");
		search.findViewById(R.id.person_search_submit).performClick();
		// The wait is on laid-out children, because the row below is read as a view.
		Ui.until(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		// Each row carries a section header, tagged "section", that shows an initial letter.
		assertEquals("L", ((TextView) row.findViewWithTag("section")).getText().toString());
		// The call and text buttons carry the colleague's phone number as tel: and smsto: URIs.
		assertEquals("tel:13800000002", press(row, "电话").getDataString());
		assertEquals("smsto:13800000002", press(row, "短信").getDataString());
		assertEquals("lina@corp-mail.example", press(row, "邮件").getStringExtra("EMAIL.TO"));
		// The chat intent carries both the peer's code and the current user's code.
		Intent chat = press(row, "聊天");
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("LINA", chat.getStringExtra("towho"));
		assertEquals("ZHANGWEI", chat.getStringExtra("usercode"));
		Intent task = press(row, "任务");
		assertEquals(SubmitSimpleTask.class.getName(), task.getComponent().getClassName());
		assertEquals("李娜", task.getStringExtra("name"));
	}

	@Test
	public void aNameOpensTheColleaguesCard() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		// The search screen, started with an empty condition, serves as the host activity for the
		// NameTextView.
		Activity screen = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("condition", "")).setup().get();
		NameTextView name = new NameTextView(screen);
		name.setText("王强");
		name.performClick();
		// getRootView climbs from a view known to be in the card to the whole dialog content.
		View card = ShadowDialog.getLatestDialog().findViewById(R.id.person_info_act).getRootView();
		assertEquals("部门:行政部", ((TextView) card.findViewById(R.id.person_info_dept)).getText().toString());
		assertEquals("电话:13800000003", ((TextView) card.findViewById(R.id.person_info_tel)).getText().toString());
		// The mail button is found by its tag and opens the in-app mail composer addressed to the
		// colleague.
		card.findViewWithTag("mail").performClick();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(EmailSendActivity.class.getName(), mail.getComponent().getClassName());
		assertEquals("wangqiang@corp-mail.example", mail.getStringExtra("EMAIL.TO"));

		name.setText("无此人");
		name.performClick();
		// An unknown name must bring up a newer dialog with no card view; if no dialog appeared,
		// the latest would still be the card and this check would fail.
		assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.person_info_act));
	}

	/** Opens the unit at position, then waits for its people. */
	static void open(ListView list, int position) throws Exception {
		shadowOf(list).performItemClick(position);
		// Requiring the list to be enabled, non-empty and to have a person first keeps the wait
		// from passing on the previous unit's rows.
		Ui.until(() -> list.isEnabled() && list.getCount() > 0 && "0".equals(person(list)));
	}

	static String person(ListView list) {
		Cursor row = (Cursor) list.getItemAtPosition(0);
		// isdept is read from the cursor row behind position 0, and "0" marks a person.
		return row.getString(row.getColumnIndex("isdept"));
	}

	@Test
	public void pickOneAndSeveralColleaguesFromTheOrganizationTree() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		PersonSelActivity one = Robolectric.buildActivity(PersonSelActivity.class).setup().get();
		ListView units = one.findViewById(R.id.main_list);
		// Unit 1 holds the colleague picked next.
		open(units, 1);
		shadowOf(units).performItemClick(0);
		// 1001 is the single-pick result code, and resu comes back as "0000".
		assertEquals(1001, shadowOf(one).getResultCode());
		Intent picked = shadowOf(one).getResultIntent();
		assertEquals("LINA", picked.getStringExtra("id"));
		assertEquals("李娜", picked.getStringExtra("name"));
		assertEquals("0000", picked.getStringExtra("resu"));

		ManyPersonSelActivity many = Robolectric.buildActivity(ManyPersonSelActivity.class,
				new Intent().putExtra("ids", "ZHANGWEI").putExtra("names", "张伟")).setup().get();
		ListView list = many.findViewById(R.id.main_list);
		open(list, 1);
		shadowOf(list).performItemClick(0);
		// Position 0 is clicked twice, and the result below must still hold that colleague only
		// once, after the preselected user.
		shadowOf(list).performItemClick(0);
		// getPerson is called directly with a null view to confirm the choice.
		many.getPerson(null);
		assertEquals(1002, shadowOf(many).getResultCode());
		// Ids and names come back comma-joined in choice order, with the preselected user first.
		assertEquals("ZHANGWEI,LINA", shadowOf(many).getResultIntent().getStringExtra("ids"));
		assertEquals("张伟,李娜", shadowOf(many).getResultIntent().getStringExtra("names"));
	}
}
