/*
 * Tests the product screens against the backend store. The first test adds a product through the
 * form, sees it as the list's second row and opens its detail from the row's crm_ly view. It then
 * edits the price and deletes the product through the long-press menu. The second test works on
 * product 22's detail: it adds an event with a picked contact, edits its subject, deletes it, and
 * then checks the single entry on the feedback tab.
 */
package com.qt.qtmc.crmsales;

import static com.qt.qtmc.crmsales.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.crm.CrmChanPin;
import com.qt.qtmc.crm.add.AddCrmChanPin;
import com.qt.qtmc.crm.add.AddCrmChanPinUnactivity;
import com.qt.qtmc.crm.detail.DetailCrmProduct;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class ProductsTest {

	@Test
	public void productIsAddedOpenedEditedAndDeleted() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		CrmChanPin screen = Robolectric.buildActivity(CrmChanPin.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.chanpin_list);
		until(() -> rows(list) > 0);
		int before = rows(list);
		screen.newchanpin(null);
		until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		AddCrmChanPin form = next(screen, AddCrmChanPin.class);
		// Started without extras, the form shows the new-product title.
		assertEquals("新建产品", text(form, R.id.chanpin_title));
		type(form, R.id.chanpin_form_name, "打印机");
		type(form, R.id.chanpin_form_bianhao, "P-003");
		type(form, R.id.chanpin_form_danjia, "1800");
		((Spinner) form.findViewById(R.id.chanpin_form_leixing)).setSelection(0);
		form.yes(null);
		until(form::isFinishing);
		// Hands the form's result back to the list screen before waiting for the extra row.
		back(screen, form);
		until(() -> rows(list) == before + 1);
		assertEquals("打印机", row(list, 1).get("QT_PRODUCT"));
		assertEquals("硬件", row(list, 1).get("QT_TYPE"));

		list.getAdapter().getView(1, null, list).findViewById(R.id.crm_ly).performClick();
		DetailCrmProduct detail = next(screen, DetailCrmProduct.class);
		until(() -> text(detail, R.id.chanpin_item_name).equals("打印机"));
		assertEquals("P-003", text(detail, R.id.chanpin_item_bianhao));

		// In the long-press menu, share_getimg_new opens the edit form for the product at row 1.
		longClick(list, 1);
		press(R.id.share_getimg_new);
		AddCrmChanPin edit = next(screen, AddCrmChanPin.class);
		until(() -> text(edit, R.id.chanpin_form_name).equals("打印机"));
		type(edit, R.id.chanpin_form_danjia, "1650");
		edit.yes(null);
		until(edit::isFinishing);
		// The price change is checked in the store through the product number, which the edit left
		// untouched.
		assertEquals("1650", Backend.store().find("products", "QT_PNUM", "P-003").getString("QT_PRICE"));

		longClick(list, 1);
		press(R.id.share_getimg_old);
		press(R.id.sys_exit_exit);
		until(() -> rows(list) == before);
		assertNull(Backend.store().find("products", "QT_PNUM", "P-003"));
	}

	@Test
	public void productEventsAreAddedEditedDeletedAndFeedbackListed() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		// Product 22 is opened straight from an intent that carries only its id.
		DetailCrmProduct detail = Robolectric.buildActivity(DetailCrmProduct.class, new Intent().putExtra("id", "22")).setup().get();
		ListView events = (ListView) detail.findViewById(R.id.chanpin_list1);
		detail.addunactivity(null);
		until(() -> shadowOf(detail).peekNextStartedActivity() != null);
		AddCrmChanPinUnactivity form = next(detail, AddCrmChanPinUnactivity.class);
		type(form, R.id.unactivity_form_zhuti, "上门安装");
		type(form, R.id.unactivity_form_starttime, "2024-05-06");
		type(form, R.id.unactivity_form_endtime, "2024-05-07");
		type(form, R.id.unactivity_form_youjian, "chenming@east-trade.example");
		form.contectsel(null);
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("name", "陈明").putExtra("id", "61").putExtra("kehu", "东方贸易有限公司").putExtra("kehuid", "71"));
		((Spinner) form.findViewById(R.id.unactivity_form_zhuangtai)).setSelection(1);
		until(() -> true);
		form.yes(null);
		until(form::isFinishing);
		// Returns the form's result to the detail page so that its event list can show the new
		// entry.
		back(detail, form);
		until(() -> rows(events) == 1);
		assertEquals("上门安装", row(events, 0).get("QT_ACTIVITY"));
		assertEquals("邮件", row(events, 0).get("QT_COUSE"));
		assertEquals("陈明", row(events, 0).get("QT_CUSTOM_MEM"));

		longClick(events, 0);
		press(R.id.share_getimg_new);
		AddCrmChanPinUnactivity edit = next(detail, AddCrmChanPinUnactivity.class);
		until(() -> text(edit, R.id.unactivity_form_zhuti).length() > 0);
		assertEquals("2024-05-06", text(edit, R.id.unactivity_form_starttime));
		type(edit, R.id.unactivity_form_zhuti, "上门安装调试");
		edit.yes(null);
		until(edit::isFinishing);
		back(detail, edit);
		until(() -> row(events, 0).get("QT_ACTIVITY").equals("上门安装调试"));
		// Changing only the subject must keep the picked contact's id 61 on the event record.
		assertEquals("61", Backend.store().find("events", "QT_PID", "22").getString("QT_CUSTOM_MEM_ID")); // the contact kept

		longClick(events, 0);
		press(R.id.share_getimg_old);
		press(R.id.sys_exit_exit);
		until(() -> rows(events) == 0);
		JSONObject left = Backend.store().find("events", "QT_PID", "22");
		// Deleting the only event leaves no event under product 22 in the store.
		assertNull(left);

		detail.showtab2(null);
		ListView feedback = (ListView) detail.findViewById(R.id.chanpin_list2);
		// The feedback tab lists the one entry already present for product 22.
		until(() -> rows(feedback) == 1);
		assertEquals("安装说明不清楚", row(feedback, 0).get("QT_SUBJECT"));
	}
}
