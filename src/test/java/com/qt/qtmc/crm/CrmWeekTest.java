/*
 * Covers the home page's two customer lists, both shown in CrmShouYeRenwu: t1 opens this week's
 * visited customers and t2 opens the intention customers. The first test creates a customer with a
 * visit dated today through signed calls. It then checks that the customer appears only in the
 * week list and that tapping it starts the customer detail with its id and name. The second test
 * adds six such customers to check that the week list shows five at first and loads the sixth from
 * its footer row.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.crm.detail.DetailCrmCustomer;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CrmWeekTest {

	/** Job 2: this week's visited customers and the intention customers, each opening the customer. */
	@Test
	public void weekVisitsAndIntentionCustomersOpenTheCustomer() throws Exception {
		logIn();
		call("index/addcustom", "customname", "周访客户", "tel", "021-1", "address", "上海", "state", "1");
		String id = call("index/cause").getJSONArray("result").getJSONObject(0).getString("QT_ID");
		// The visit is dated today, so it always falls inside the current week whatever day the
		// test runs.
		call("index/addvisit", "customid", id, "title", "上门拜访", "date", LocalDate.now().toString(), "type", "已拜访");
		CrmShouYe home = Robolectric.buildActivity(CrmShouYe.class).setup().get();

		home.t1(null);
		CrmShouYeRenwu visits = next(home, CrmShouYeRenwu.class);
		assertEquals("本周拜访客户", text(visits, R.id.crm_daiban_title));
		ListView list = visits.findViewById(R.id.kehu_renwu);
		until(() -> row(list, "QT_ID", id) >= 0);
		// Id 101 must be missing here but present in the intention list below, which shows the two
		// lists are kept apart.
		assertEquals(-1, row(list, "QT_ID", "101"));
		list.performItemClick(null, row(list, "QT_ID", id), 0);
		Intent detail = shadowOf(visits).getNextStartedActivity();
		assertEquals(DetailCrmCustomer.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getStringExtra("customerid"));
		assertEquals("周访客户", detail.getStringExtra("customername"));

		home.t2(null);
		ListView intended = next(home, CrmShouYeRenwu.class).findViewById(R.id.kehu_renwu);
		until(() -> row(intended, "QT_ID", "101") >= 0);
		// The customer just created must not be listed among intention customers, and neither must
		// id 102.
		assertEquals(-1, row(intended, "QT_ID", id));
		assertEquals(-1, row(intended, "QT_ID", "102"));
	}

	@Test
	public void weekVisitsBeyondTheFirstPageLoadFromTheFooter() throws Exception {
		logIn();
		for (int i = 0; i < 6; i++) {
			call("index/addcustom", "customname", "周访客户" + i, "tel", "021-1", "address", "上海", "state", "1");
			String id = call("index/cause").getJSONArray("result").getJSONObject(0).getString("QT_ID");
			call("index/addvisit", "customid", id, "title", "上门拜访", "date", LocalDate.now().toString(), "type", "已拜访");
		}
		CrmShouYe home = Robolectric.buildActivity(CrmShouYe.class).setup().get();
		home.t1(null);
		ListView list = next(home, CrmShouYeRenwu.class).findViewById(R.id.kehu_renwu);
		// Five of the six visits make up the first page.
		until(() -> rows(list) == 5);
		// ListView.getCount counts footer views too, so getCount() - 1 is the footer's position
		// and clicking it asks for the next page.
		view(list, list.getCount() - 1).performClick(); // the footer
		until(() -> rows(list) == 6);
	}
}
