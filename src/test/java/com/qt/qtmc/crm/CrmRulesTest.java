/*
 * Tests rules that cut across the CRM screens. The side menu opens pages and is closed by the
 * first back press; a second back press leaves the CRM. The contact form checks the mobile number
 * first and the e-mail second before sending anything. The scope filter's "other colleague" choice
 * shows only that colleague's customers. The server's refusal of an already accepted task is shown
 * as a toast, and an unknown customer gets an error dialog.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.crm.detail.DetailCrmCustomer;
import com.qt.qtmc.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class CrmRulesTest {

	/** The side menu: a row opens its page and closes the menu; back closes the menu, then leaves the CRM. */
	@Test
	public void menuSwitchesPagesAndBackClosesItThenLeaves() throws Exception {
		logIn();
		CrmMain main = Robolectric.buildActivity(CrmMain.class).setup().get();
		View drawer = main.findViewById(R.id.drawer);
		main.menu(null);
		assertEquals(View.VISIBLE, drawer.getVisibility());
		ListView menu = main.findViewById(R.id.crm_menu_list);
		// Menu position 3 opens the contacts page with its tab2 showing, and the drawer closes.
		menu.performItemClick(null, 3, 0);
		CrmKeHu contacts = (CrmKeHu) main.getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.tab2).getVisibility());
		assertEquals(View.GONE, drawer.getVisibility());
		main.menu(null);
		// Back while the menu is open only closes the menu; the main activity stays.
		contacts.onBackPressed();
		assertEquals(View.GONE, drawer.getVisibility());
		assertFalse(main.isFinishing());
		contacts.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** A mobile number and an e-mail address are checked before anything is sent. */
	@Test
	public void contactFormRefusesWrongMobileAndEmail() throws Exception {
		// A single contact source is set so the form's source spinner is not empty.
		logIn().setContact_source(new String[] { "展会" });
		AddContactsActivity form = Robolectric.buildActivity(AddContactsActivity.class,
				new Intent().putExtra("id", "101").putExtra("name", "华东机械制造有限公司").putExtra("type", "new")).setup().get();
		((EditText) form.findViewById(R.id.contacts_form_name)).setText("吴十");
		((EditText) form.findViewById(R.id.contacts_form_phone)).setText("021-12345678");
		((EditText) form.findViewById(R.id.contacts_form_email)).setText("wu@");
		((EditText) form.findViewById(R.id.contacts_form_address)).setText("上海");
		form.yes(null);
		// A landline number is refused as a mobile number, and this check runs before the e-mail
		// check.
		assertEquals("请输入正确的手机地址", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.contacts_form_phone)).setText("13912340000");
		form.yes(null);
		// With a valid mobile, the incomplete address "wu@" is refused next, and the form stays
		// open.
		assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	/** Customers of a colleague picked with "选择其他"; the server's refusals are shown. */
	@Test
	public void otherOwnerFilterAndRefusalsShown() throws Exception {
		logIn();
		Session.post("http://crm.example/waps/index/addcustom", "usercode", "LINA", "password",
				"6b393c586d0b50ee2d0971b712a2ab61", "customname", "李娜的客户", "tel", "1", "address", "北京", "state", "1");
		CrmMain main = Robolectric.buildActivity(CrmMain.class).setup().get();
		main.switchtab(4, null);
		CrmKeHu kehu = (CrmKeHu) main.getLocalActivityManager().getCurrentActivity();
		ListView list = kehu.findViewById(R.id.kehu_kehu);
		until(() -> row(list, "QT_CUSTOM", "李娜的客户") > 0);
		kehu.findViewById(R.id.kehu_fanwei).performClick();
		// Scope item 2 is the "other colleague" choice; it starts the person picker instead of
		// filtering at once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent pick = shadowOf(kehu).getNextStartedActivity();
		PersonSelActivity picker = Robolectric.buildActivity(PersonSelActivity.class, pick).get();
		Cursor lina = new DBHelper(app).getReadableDatabase().rawQuery("select * from cell_emp where id=?", new String[] { "LINA" });
		lina.moveToFirst();
		picker.getPerson(lina);
		// The picker result is delivered with result code 1001, not RESULT_OK.
		shadowOf(kehu).receiveResult(pick, 1001, shadowOf(picker).getResultIntent());
		kehu.search(null);
		assertEquals("李娜", text(kehu, R.id.kehu_fanwei));
		// After the search, every listed owner is the picked colleague, so no row of the logged-in
		// user remains.
		assertTrue(row(list, "QT_USER", "李娜") > 0);
		assertEquals(-1, row(list, "QT_USER", "张伟"));

		call("index/addtask", "id", "101", "title", "已被接受", "manageid", "ZHANGWEI", "startTime", "2026-08-01 09:00",
				"endTime", "2026-08-02 09:00");
		String task = call("index/tasklist").getJSONArray("list").getJSONObject(0).getString("QT_ID");
		kehu.showtab3(null);
		ListView tasks = kehu.findViewById(R.id.kehu_renwu);
		until(() -> row(tasks, "QT_ID", task) >= 0);
		View accept = view(tasks, row(tasks, "QT_ID", task)).findViewById(R.id.renwu_caozuo);
		// The task is accepted on the server first, so the app's own accept reaches a task already
		// taken and gets the failure toast.
		call("index/receivetask", "taskid", task);
		accept.performClick();
		until(() -> "操作失败!不能接受该任务".equals(ShadowToast.getTextOfLatestToast()));

		DetailCrmCustomer gone = Robolectric.buildActivity(DetailCrmCustomer.class,
				new Intent().putExtra("customerid", "9999").putExtra("customername", "不存在")).setup().get();
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_errordialog_text) != null);
		assertEquals("客户不存在", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.mydialog_errordialog_text));
		// The error dialog does not close the detail screen.
		assertFalse(gone.isFinishing());
	}
}
