/*
 * Walks the contract list screen through filtering, adding, editing and deleting against the
 * backend store. The state spinner and the contract-number field narrow the list through search().
 * A new contract is added with a picked contact and must head the list as a draft; a row's menu
 * then opens it for editing and, finally, deletes it. Because the screen fills its rows on a
 * worker thread behind a wait dialog, some waits check that the dialog has closed before trusting
 * the rows.
 */
package com.qt.qtmc.crmsales;

import static com.qt.qtmc.crmsales.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.crm.CrmHeTong;
import com.qt.qtmc.crm.add.AddCrmHeTong;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ContractsTest {

	@Test
	public void contractsAreFilteredAddedEditedAndDeleted() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		CrmHeTong screen = Robolectric.buildActivity(CrmHeTong.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.hetong_list);
		until(() -> rows(list) >= 2);
		((Spinner) screen.findViewById(R.id.hetong_state_sp)).setSelection(4);
		screen.search(null);
		until(() -> rows(list) == 1);
		assertEquals("年度维护合同", row(list, 0).get("QT_NAME"));
		assertEquals("已生效", row(list, 0).get("QT_STATE"));
		((Spinner) screen.findViewById(R.id.hetong_state_sp)).setSelection(0);
		type(screen, R.id.crm_hetong_num, "HT-2024-002");
		screen.search(null);
		until(() -> row(list, 0).get("QT_NAME").equals("服务器采购合同"));
		assertEquals(1, rows(list));

		screen.newhetong(null);
		AddCrmHeTong form = next(screen, AddCrmHeTong.class);
		type(form, R.id.crm_hetong_name, "打印机租赁合同");
		type(form, R.id.crm_hetong_num, "HT-2024-009");
		form.contectsel(null);
		// Hands back the contact picker's result directly; the kehuid extra becomes the contract's
		// customer id, as the saved QT_CUSTOM_ID shows later.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("name", "周杰").putExtra("id", "61").putExtra("kehu", "西部物流").putExtra("kehuid", "71"));
		form.yes(null);
		until(form::isFinishing);
		// Clearing the number field lists every contract again, so the new one can be found at the
		// top.
		type(screen, R.id.crm_hetong_num, "");
		screen.search(null);
		// the screen fills its rows on its worker thread: they are read once the wait dialog has gone
		until(() -> !ShadowDialog.getLatestDialog().isShowing() && row(list, 0).get("QT_NAME").equals("打印机租赁合同"));
		assertEquals("草稿", row(list, 0).get("QT_STATE"));
		assertEquals("周杰", row(list, 0).get("QT_CUSSIGER"));

		Dialog last = ShadowDialog.getLatestDialog();
		click(list, rows(list) - 1);
		// Tapping the last row must not show a new dialog; assertSame proves that the latest
		// dialog is still the earlier one.
		assertSame(last, ShadowDialog.getLatestDialog());
		click(list, 0);
		// In the row dialog, share_getimg_new starts the edit form.
		press(R.id.share_getimg_new);
		AddCrmHeTong edit = next(screen, AddCrmHeTong.class);
		until(() -> text(edit, R.id.crm_hetong_name).length() > 0);
		// The customer name that came with the picked contact is loaded back into the edit form.
		assertEquals("西部物流", text(edit, R.id.shangji_kehu));
		type(edit, R.id.crm_hetong_num, "HT-2024-010");
		edit.yes(null);
		until(edit::isFinishing);
		JSONObject saved = Backend.store().find("pacts", "QT_NAME", "打印机租赁合同");
		assertEquals("HT-2024-010", saved.getString("QT_NUM"));
		assertEquals("71", saved.getString("QT_CUSTOM_ID"));

		click(list, 0);
		// share_getimg_old is the delete choice, which sys_exit_exit then confirms.
		press(R.id.share_getimg_old);
		press(R.id.sys_exit_exit);
		until(() -> !ShadowDialog.getLatestDialog().isShowing() && !row(list, 0).get("QT_NAME").equals("打印机租赁合同"));
		assertNull(Backend.store().find("pacts", "QT_NAME", "打印机租赁合同"));
	}
}
