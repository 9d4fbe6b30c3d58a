/*
 * Tests the customer detail screen across its three tabs. A customer is created on the server,
 * then a contact, a task and a visit are added under it. The info fields are checked first.
 * Tapping the contact opens a card whose phone control starts a call. The task and visit tabs are
 * then checked, and the visit is deleted by long press, which leaves the server's visit count for
 * the customer at 0.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.crm.detail.DetailCrmCustomer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class CrmCustomerDetailTest {

	/** Job 8: a customer's info, contacts (whose card calls), tasks and visits (one deleted). */
	@Test
	public void customerInfoContactsTasksVisits() throws Exception {
		logIn();
		call("index/addcustom", "customname", "全景客户", "tel", "021-3", "address", "杭州", "state", "3", "fax", "021-4");
		// The new customer is taken to be the first entry of the cause list.
		String id = call("index/cause").getJSONArray("result").getJSONObject(0).getString("QT_ID");
		call("index/addcontact", "customid", id, "name", "赵六", "tel", "13900000666");
		call("index/addtask", "id", id, "title", "签约准备", "manageid", "ZHANGWEI", "startTime", "2026-06-01 09:00",
				"endTime", "2026-06-02 09:00");
		call("index/addvisit", "customid", id, "title", "签约拜访", "date", "2026-06-03", "contact", "赵六");
		Intent intent = new Intent().putExtra("customerid", id).putExtra("customername", "全景客户");
		DetailCrmCustomer detail = Robolectric.buildActivity(DetailCrmCustomer.class, intent).setup().get();
		View screen = detail.getWindow().getDecorView();
		ListView contacts = detail.findViewById(R.id.crm_customer_list_contacts);
		// The contact list and the info fields fill separately, so the wait covers both before any
		// field is asserted.
		until(() -> row(contacts, "QT_CUSTOM", "赵六") >= 0 && text(screen, R.id.customer_item_address).length() > 0);
		assertEquals("全景客户", text(screen, R.id.customer_item_name));
		// State "3", sent when the customer was added, is shown as the label 成交客户 with a "状态："
		// prefix.
		assertEquals("状态：成交客户", text(screen, R.id.customer_item_flag));
		assertEquals("021-3", text(screen, R.id.customer_item_tel));
		assertEquals("021-4", text(screen, R.id.customer_item_cz));

		// A null view is enough here because the click handler works from the position alone.
		contacts.performItemClick(null, row(contacts, "QT_CUSTOM", "赵六"), 0);
		Dialog card = ShadowDialog.getLatestDialog();
		// The card's call control is found by its "phone" tag, and the call uses the contact's
		// mobile number.
		card.getWindow().getDecorView().findViewWithTag("phone").performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000666", call.getDataString());

		// Each tab loads its own list on demand, so every list is awaited after its tab is shown.
		detail.showtab2(null);
		ListView tasks = detail.findViewById(R.id.crm_customer_list_renwu);
		until(() -> row(tasks, "QT_TITLE", "签约准备") >= 0);
		detail.showtab3(null);
		ListView visits = detail.findViewById(R.id.crm_customer_list_exchange);
		until(() -> row(visits, "QT_TITLE", "签约拜访") >= 0);
		int at = row(visits, "QT_TITLE", "签约拜访");
		// The visit's QT_USER is the logged-in user who added it through call, not a value passed
		// in the request.
		assertEquals("张伟", row(visits, at).get("QT_USER"));
		visits.getOnItemLongClickListener().onItemLongClick(visits, view(visits, at), at, 0);
		// share_getimg_old is delete, and sys_exit_exit then confirms it in the second dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_getimg_old).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sys_exit_exit).performClick();
		until(() -> row(visits, "QT_TITLE", "签约拜访") == -1);
		assertEquals(0, call("index/listvisit", "customid", id).getInt("count"));
	}
}
