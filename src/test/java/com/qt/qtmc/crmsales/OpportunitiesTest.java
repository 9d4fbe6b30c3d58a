/*
 * Exercises the opportunity screens against the backend store. The tests cover deletion from the
 * list with its confirmation text, and adding through the form with a picked contact, a product
 * quantity and a stage, followed by an edit. They also cover the detail page's products, stage
 * history and remarks. Two tests seed an opportunity by posting straight to the add endpoint with
 * the user code and a password value, so rows exist before any screen opens. The last test also
 * removes the record from the store to check the not-found toast on reopening.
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
import com.qt.qtmc.crm.CrmShangJi;
import com.qt.qtmc.crm.add.AddCrmShangJi;
import com.qt.qtmc.crm.common.CrmProductSel;
import com.qt.qtmc.crm.detail.DetailCrmShangJi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class OpportunitiesTest {
	/**
	 * Add-opportunity endpoint that the seeding posts reach directly, outside any screen.
	 */
	static final String CHANCE = "http://crm.example/waps/index/addchance";

	@Test
	public void listedOpportunityIsDeleted() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		// Type 1 must show as 新业务 in the list, and the seeded row is expected at position 1.
		Session.post(CHANCE, "usercode", "ZHANGWEI", "password", "7bf33fcb8f26e7e7297f612952098d66", "name", "南方科技扩容",
				"money", "9000", "stage", "方案报价", "type", "1", "edate", "1719705600");
		CrmShangJi screen = Robolectric.buildActivity(CrmShangJi.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.shangji_list);
		until(() -> rows(list) > 1);
		assertEquals("南方科技扩容", row(list, 1).get("QT_NAME"));
		assertEquals("方案报价", row(list, 1).get("QT_STAGE"));
		assertEquals("新业务", row(list, 1).get("QT_TYPE"));
		int before = rows(list);
		click(list, 1);
		screen.del(null);
		// The confirmation names the selected opportunity, so row 1 must be clicked before del().
		assertEquals("确定删除南方科技扩容吗？", text(dialog(), R.id.no_network_msg));
		press(R.id.sys_exit_exit);
		until(() -> rows(list) == before - 1);
		assertNull(Backend.store().find("chances", "QT_NAME", "南方科技扩容"));
	}

	@Test
	public void opportunityIsAddedWithContactProductsStageThenEdited() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		CrmShangJi screen = Robolectric.buildActivity(CrmShangJi.class).setup().get();
		screen.newshangji(null);
		until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		AddCrmShangJi form = next(screen, AddCrmShangJi.class);
		type(form, R.id.shangji_name, "西部物流仓储");
		type(form, R.id.shangji_jine, "30000");
		type(form, R.id.shangji_time, "2024-09-30");
		form.contectsel(null);
		Intent pick = shadowOf(form).getNextStartedActivity();
		// The picked contact's name becomes QT_CUSTOM_MEN and its kehuid becomes QT_CUSTOM_ID, as
		// the assertions after saving show.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("name", "周杰").putExtra("id", "61")
				.putExtra("kehu", "西部物流").putExtra("kehuid", "71"));
		form.productsel(null);
		CrmProductSel sel = next(form, CrmProductSel.class);
		ListView products = (ListView) sel.findViewById(R.id.product_sel_list);
		until(() -> rows(products) > 0);
		click(products, 0);
		// Clicking a product opens a quantity dialog; the 3 typed here is what later shows as
		// 办公套件(3).
		type(dialog(), R.id.sel_num_num, "3");
		press(R.id.yes);
		sel.yes(null);
		// Returns the selector's result to the form, which fills in the product field from it.
		back(form, sel);
		((Spinner) form.findViewById(R.id.shangji_yewujieduan)).setSelection(2);
		// The test waits for the product text, since the form fills it after the selection result
		// and not at once.
		until(() -> text(form, R.id.shangji_chanpin).equals("办公套件(3)"));
		form.yes(null);
		until(form::isFinishing);
		JSONObject added = Backend.store().find("chances", "QT_NAME", "西部物流仓储");
		assertEquals("方案报价", added.getString("QT_STAGE"));
		assertEquals("周杰", added.getString("QT_CUSTOM_MEN"));
		assertEquals("71", added.getString("QT_CUSTOM_ID"));
		assertEquals("2024-09-30", added.getString("QT_EDATE"));
		// Products are stored as a JSON string of id and quantity pairs; id 22 is the product
		// clicked at row 0.
		assertEquals("{\"pro\":[{\"num\":\"3\",\"id\":\"22\"}]}", added.getString("pro"));

		// The edit form is built directly with type edit and the saved id, not reached through the
		// list.
		AddCrmShangJi edit = Robolectric.buildActivity(AddCrmShangJi.class, new Intent(screen, AddCrmShangJi.class)
				.putExtra("type", "edit").putExtra("id", added.getString("QT_ID"))).setup().get();
		until(() -> text(edit, R.id.shangji_name).length() > 0);
		assertEquals("30000", text(edit, R.id.shangji_jine));
		assertEquals("办公套件(3)", text(edit, R.id.shangji_chanpin));
		type(edit, R.id.shangji_jine, "28000");
		edit.yes(null);
		until(edit::isFinishing);
		// The JSONObject fetched before the edit now holds the new amount, so the store changed
		// that same record; pro must come through the edit unchanged.
		assertEquals("28000", added.getString("QT_MONEY"));
		assertEquals("{\"pro\":[{\"num\":\"3\",\"id\":\"22\"}]}", added.getString("pro"));
	}

	@Test
	public void detailShowsProductsStageHistoryAndKeepsRemarks() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		// Type 0 must show as 现有业务; the money of 2400 is what the product row shows as its total.
		Session.post(CHANCE, "usercode", "ZHANGWEI", "password", "7bf33fcb8f26e7e7297f612952098d66", "name", "北方银行终端",
				"money", "2400", "stage", "商务谈判", "poss", "60", "type", "0", "edate", "1719705600",
				"pro", "{\"pro\":[{\"num\":\"2\",\"id\":\"22\"}]}");
		String id = Backend.store().find("chances", "QT_NAME", "北方银行终端").getString("QT_ID");
		DetailCrmShangJi detail = Robolectric.buildActivity(DetailCrmShangJi.class,
				new Intent().putExtra("id", id)).setup().get();
		until(() -> text(detail, R.id.shangji_item_name).length() > 0);
		assertEquals("现有业务", text(detail, R.id.shangji_item_shangjileixing));
		ListView products = (ListView) detail.findViewById(R.id.shangji_list0);
		assertEquals("办公套件", row(products, 0).get("name"));
		assertEquals("2400", row(products, 0).get("total"));

		detail.showtab3(null);
		ListView stages = (ListView) detail.findViewById(R.id.shangji_list2);
		// The stage history holds the single stage the opportunity was created with.
		until(() -> rows(stages) == 1);
		assertEquals("商务谈判", row(stages, 0).get("QT_STAGE"));

		detail.showtab2(null);
		ListView remarks = (ListView) detail.findViewById(R.id.shangji_list1);
		detail.addMark(null);
		type(dialog(), R.id.mark_title, "已报价");
		press(R.id.yes);
		until(() -> rows(remarks) == 1);
		assertEquals("已报价", row(remarks, 0).get("QT_TITLE"));
		// A long press opens the remark's menu: share_getimg_new edits the remark, and
		// share_getimg_old deletes it once sys_exit_exit confirms.
		longClick(remarks, 0);
		press(R.id.share_getimg_new);
		type(dialog(), R.id.mark_title, "已报价，待回复");
		press(R.id.yes);
		until(() -> row(remarks, 0).get("QT_TITLE").equals("已报价，待回复"));
		longClick(remarks, 0);
		press(R.id.share_getimg_old);
		press(R.id.sys_exit_exit);
		until(() -> rows(remarks) == 0);

		// Removing the record straight from the store makes the reopened detail find nothing.
		Backend.store().list("chances").remove(Backend.store().find("chances", "QT_ID", id)); // deleted meanwhile
		Robolectric.buildActivity(DetailCrmShangJi.class, detail.getIntent()).setup();
		until(() -> "商机不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
