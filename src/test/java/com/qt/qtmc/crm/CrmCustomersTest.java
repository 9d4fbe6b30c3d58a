/*
 * Tests the customers tab list with its state filter and its owner-scope filter. Three customers
 * are seeded, one of them posted under another user's login, so the scope filter has something to
 * hide. Both filters are applied and checked. A long press then starts the edit form or deletes
 * the customer on the server.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class CrmCustomersTest {

	/** Job 4: the customer list filtered by state and owner; a long press edits or deletes. */
	@Test
	public void browseByStateAndOwnerEditAndDelete() throws Exception {
		logIn();
		// Posting with another user's credentials gives that user ownership of the customer,
		// unlike call, which acts as the logged-in user.
		Session.post("http://crm.example/waps/index/addcustom", "usercode", "LINA", "password",
				"6b393c586d0b50ee2d0971b712a2ab61", "customname", "李娜的意向客户", "tel", "1", "address", "北京", "state", "2");
		call("index/addcustom", "customname", "张伟的潜在客户", "tel", "2", "address", "上海", "state", "1");
		call("index/addcustom", "customname", "张伟的意向客户", "tel", "3", "address", "上海", "state", "2");
		// The first cause entry is the logged-in user's newest customer, which is the last one
		// added above.
		String mine = call("index/cause").getJSONArray("result").getJSONObject(0).getString("QT_ID");
		CrmMain main = Robolectric.buildActivity(CrmMain.class).setup().get();
		((CrmShouYe) main.getLocalActivityManager().getCurrentActivity()).showtab2(null);
		CrmKeHu kehu = (CrmKeHu) main.getLocalActivityManager().getCurrentActivity();
		ListView list = kehu.findViewById(R.id.kehu_kehu);
		Spinner state = kehu.findViewById(R.id.kehu_zhuangtai);
		// The state spinner fills asynchronously, and five entries are expected before a state is
		// chosen.
		until(() -> row(list, "QT_ID", mine) >= 0 && state.getCount() == 5);

		// The spinner position is found by the label's index in kh_type, so the adapter order must
		// match that array.
		state.setSelection(Arrays.asList(kehu.kh_type).indexOf("意向客户"));
		kehu.search(null);
		assertTrue(row(list, "QT_CUSTOM", "李娜的意向客户") > 0);
		assertEquals(-1, row(list, "QT_CUSTOM", "张伟的潜在客户"));
		kehu.findViewById(R.id.kehu_fanwei).performClick();
		// Scope item 1 limits the list to the user's own customers and shows 我的客户 as the scope
		// label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		kehu.search(null);
		assertEquals("我的客户", text(kehu, R.id.kehu_fanwei));
		assertEquals(-1, row(list, "QT_CUSTOM", "李娜的意向客户"));
		// The row position is read after filtering, and the long presses below reuse it.
		int at = row(list, "QT_ID", mine);

		list.getOnItemLongClickListener().onItemLongClick(list, view(list, at), at, 0);
		// share_getimg_new starts the customer form in "edit" mode with the customer id.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_getimg_new).performClick();
		until(() -> shadowOf(kehu).peekNextStartedActivity() != null);
		Intent edit = shadowOf(kehu).getNextStartedActivity();
		assertEquals(AddCustomerActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("edit", edit.getStringExtra("type"));
		assertEquals(mine, edit.getStringExtra("id"));

		list.getOnItemLongClickListener().onItemLongClick(list, view(list, at), at, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.share_getimg_old).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sys_exit_exit).performClick();
		until(() -> row(list, "QT_ID", mine) == -1);
		// Once deleted, looking the customer up returns "0" in qtRstBoot.
		assertEquals("0", call("index/viewcuase", "id", mine).getString("qtRstBoot"));
	}
}
