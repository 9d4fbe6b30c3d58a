/*
 * Drives the CRM home page's keyword search end to end against the backend. A customer is first
 * created through a signed call, and its id is taken from the first entry of the cause list on the
 * assumption that the new customer heads it. The keyword then opens the customer search screen,
 * where both the list and that screen's own search box are checked, and a tapped hit must start
 * the customer detail with that id. The same keyword box then feeds the contact search, which must
 * find exactly one contact and open its detail.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.crm.common.CrmContactSerch;
import com.qt.qtmc.crm.common.CrmCustomerSerch;
import com.qt.qtmc.crm.detail.DetailCrmContact;
import com.qt.qtmc.crm.detail.DetailCrmCustomer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CrmSearchTest {

	/** Job 3: the home page's keyword finds customers and contacts, and a hit opens its details. */
	@Test
	public void keywordFindsCustomersAndContacts() throws Exception {
		logIn();
		call("index/addcustom", "customname", "检索测试公司", "tel", "021-2", "address", "上海", "state", "1");
		String id = call("index/cause").getJSONArray("result").getJSONObject(0).getString("QT_ID");
		CrmShouYe home = Robolectric.buildActivity(CrmShouYe.class).setup().get();
		EditText keyword = home.findViewById(R.id.shouye_search_text);

		keyword.setText("检索");
		home.searchcustomer(null);
		CrmCustomerSerch customers = next(home, CrmCustomerSerch.class);
		ListView list = customers.findViewById(R.id.customer_sel_list);
		// The list fills after the screen has loaded, so the test waits for the new customer's row
		// instead of reading it at once.
		until(() -> row(list, "QT_ID", id) >= 0);
		// Id 102 must stay out of the keyword's results, so the list is really filtered and not
		// just every customer.
		assertEquals(-1, row(list, "QT_ID", "102"));
		((EditText) customers.findViewById(R.id.contect_sel_search)).setText("没有这家");
		customers.search(null);
		// A term that matches nothing must drop the hit, which shows that search() reloads the
		// list from the box rather than keeping the earlier rows.
		assertEquals(-1, row(list, "QT_ID", id));
		((EditText) customers.findViewById(R.id.contect_sel_search)).setText("测试");
		customers.search(null);
		// The position comes from row(), so the click lands on the new customer wherever the list
		// placed it.
		list.performItemClick(null, row(list, "QT_ID", id), 0);
		Intent detail = shadowOf(customers).getNextStartedActivity();
		assertEquals(DetailCrmCustomer.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getStringExtra("customerid"));

		keyword.setText("王建");
		home.searchcontect(null);
		CrmContactSerch contacts = next(home, CrmContactSerch.class);
		ListView found = contacts.findViewById(R.id.contect_sel_list);
		until(() -> row(found, "QT_ID", "201") >= 0);
		// Exactly one row: the keyword must match only that contact.
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		Intent contact = shadowOf(contacts).getNextStartedActivity();
		assertEquals(DetailCrmContact.class.getName(), contact.getComponent().getClassName());
		assertEquals("201", contact.getStringExtra("id"));
	}
}
