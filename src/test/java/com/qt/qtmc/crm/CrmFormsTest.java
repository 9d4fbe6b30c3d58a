/*
 * Tests the add and edit forms for customers and contacts. Each form is opened from its CRM page
 * and submitted while incomplete to check the refusals. It is then completed and saved, and the
 * saved record is read back from the server. Each record is then reopened in edit mode with a
 * "type" of "edit" and its id. One field is changed, and the test checks that the untouched fields
 * survive the save.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.crm.common.CrmCustomerSel;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class CrmFormsTest {

	/** Job 9: a new customer (an empty name or a wrong e-mail is refused), then edited keeping its state. */
	@Test
	public void customerAddedAndEdited() throws Exception {
		logIn();
		CrmMain main = Robolectric.buildActivity(CrmMain.class).setup().get();
		main.switchtab(4, null);
		CrmKeHu kehu = (CrmKeHu) main.getLocalActivityManager().getCurrentActivity();
		kehu.newkehu(null);
		until(() -> shadowOf(kehu).peekNextStartedActivity() != null);
		AddCustomerActivity form = next(kehu, AddCustomerActivity.class);
		// Submitting an empty form moves focus to the name field instead of sending anything.
		form.yes(null);
		assertTrue(form.findViewById(R.id.custom_form_name).isFocused());
		type(form, R.id.custom_form_name, "新建客户甲");
		type(form, R.id.custom_form_tel, "021-5");
		type(form, R.id.custom_form_address, "南京");
		type(form, R.id.custom_form_phone, "13912345678");
		// An e-mail without a valid form is refused with a toast while every other required field
		// is filled, so the e-mail check is what stops the save.
		type(form, R.id.custom_form_stp, "不是邮箱");
		form.yes(null);
		assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
		type(form, R.id.custom_form_stp, "jia@xinjian.cn");
		Spinner state = form.findViewById(R.id.custom_form_state);
		// Spinner positions are looked up from the app's state and source lists, so these lists
		// must match each spinner's adapter order.
		state.setSelection(CrmTests.app.getCustom_states().indexOf("成交客户"));
		((Spinner) form.findViewById(R.id.custom_form_laiyuan)).setSelection(Arrays.asList(CrmTests.app.getCustom_source()).indexOf("展会"));
		form.yes(null);
		until(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The new customer is taken to be the first entry returned by cause.
		JSONObject added = call("index/cause").getJSONArray("result").getJSONObject(0);
		assertEquals("新建客户甲", added.getString("QT_CUSTOM"));
		assertEquals("成交客户", added.getString("QT_OF"));

		// An edit is requested with type "edit" and the customer id; the form then loads the
		// record itself.
		Intent edit = new Intent().putExtra("type", "edit").putExtra("id", added.getString("QT_ID"));
		AddCustomerActivity editing = Robolectric.buildActivity(AddCustomerActivity.class, edit).setup().get();
		// The fields are filled after the form opens, so the name is awaited before the state is
		// read.
		until(() -> text(editing, R.id.custom_form_name).equals("新建客户甲"));
		assertEquals("成交客户", ((Spinner) editing.findViewById(R.id.custom_form_state)).getSelectedItem());
		type(editing, R.id.custom_form_address, "苏州");
		editing.yes(null);
		until(editing::isFinishing);
		JSONObject saved = call("index/viewcuase", "id", added.getString("QT_ID")).getJSONArray("result").getJSONObject(0);
		assertEquals("苏州", saved.getString("QT_ADDRESS"));
		assertEquals("成交客户", saved.getString("QT_OF"));
		// The source was not touched during the edit, yet it must still be 展会 after the save.
		assertEquals("展会", saved.getString("QT_SOURCE"));
	}

	/** Job 9: a new contact is refused until its customer is picked, then saved under it and edited. */
	@Test
	public void contactWithPickedCustomerAddedAndEdited() throws Exception {
		logIn();
		call("index/addcustom", "customname", "联系人所属公司", "tel", "1", "address", "南京", "state", "1");
		String customer = call("index/cause").getJSONArray("result").getJSONObject(0).getString("QT_ID");
		// Tab 3 on the home screen starts the add-contact form instead of switching pages.
		CrmShouYe home = Robolectric.buildActivity(CrmShouYe.class).setup().get();
		home.showtab3(null);
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		AddContactsActivity form = next(home, AddContactsActivity.class);
		type(form, R.id.contacts_form_name, "孙七");
		type(form, R.id.contacts_form_phone, "13911112222");
		type(form, R.id.contacts_form_email, "sun@nanjing.cn");
		type(form, R.id.contacts_form_address, "南京");
		form.yes(null);
		// Even with every other field valid, the form is refused until a customer is picked.
		assertEquals("请选择所属客户信息", ShadowToast.getTextOfLatestToast());

		form.customersel(null);
		// The picker intent is peeked before next consumes it, so the same intent can be passed
		// back with the result.
		Intent pick = shadowOf(form).peekNextStartedActivity();
		CrmCustomerSel sel = next(form, CrmCustomerSel.class);
		ListView list = sel.findViewById(R.id.customer_sel_list);
		until(() -> row(list, "QT_ID", customer) >= 0);
		// A tap on the customer's row sets the picker's result intent, which is then delivered to
		// the form with RESULT_OK.
		list.performItemClick(null, row(list, "QT_ID", customer), 0);
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
		assertEquals("联系人所属公司", text(form, R.id.contacts_form_kehu));
		form.yes(null);
		until(form::isFinishing);
		// The contact list for the picked customer is expected to show the new contact first, with
		// the customer's name attached.
		JSONObject added = call("index/contact", "id", customer).getJSONArray("list").getJSONObject(0);
		assertEquals("孙七", added.getString("QT_CUSTOM"));
		assertEquals("联系人所属公司", added.getString("QT_CUSTOM_NAME"));

		// Editing a contact needs both the customer id and name plus the contact's own id under
		// "contactid".
		Intent edit = new Intent().putExtra("id", customer).putExtra("name", "联系人所属公司").putExtra("type", "edit")
				.putExtra("contactid", added.getString("QT_ID"));
		AddContactsActivity editing = Robolectric.buildActivity(AddContactsActivity.class, edit).setup().get();
		until(() -> text(editing, R.id.contacts_form_name).equals("孙七"));
		type(editing, R.id.contacts_form_job, "总经理");
		editing.yes(null);
		until(editing::isFinishing);
		JSONObject saved = call("index/viewcontact", "id", added.getString("QT_ID")).getJSONArray("result").getJSONObject(0);
		assertEquals("总经理", saved.getString("QT_JOB"));
		// The e-mail was not retyped during the edit, and it must not be saved back as empty.
		assertFalse(saved.getString("QT_STP").isEmpty());
	}
}
