/*
 * Tests the contact detail screen. A contact is created on the server for customer 101. Its id is
 * taken from the first row of the full contact list and passed as the "id" extra, the same extra a
 * list row passes. The test then checks each field the screen fills from the server.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.crm.detail.DetailCrmContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CrmContactDetailTest {

	/** Job 10: a contact's details, opened with the id its list row passes. */
	@Test
	public void contactDetailsShow() throws Exception {
		logIn();
		// The sex code "1" goes in here, and the screen is expected to show it as 女 below; the
		// other values should come back unchanged.
		call("index/addcontact", "customid", "101", "name", "周八", "sex", "1", "tel", "13900000888", "tel_q", "021-8",
				"stp", "zhou@huadong.com.cn", "job", "工程师", "brithday", "1990-01-02", "source", "展会");
		// The test relies on the newest contact being first in the contactall list.
		String id = call("index/contactall").getJSONArray("list").getJSONObject(0).getString("QT_ID");
		DetailCrmContact detail = Robolectric.buildActivity(DetailCrmContact.class, new Intent().putExtra("id", id))
				.setup().get();
		View v = detail.getWindow().getDecorView();
		// The name is awaited before any other field is read, so the remaining assertions only run
		// once the details have been filled in.
		until(() -> text(v, R.id.contact_item_name).equals("周八"));
		assertEquals("女", text(v, R.id.contact_item_sex));
		assertEquals("13900000888", text(v, R.id.contact_item_tel));
		assertEquals("021-8", text(v, R.id.contact_item_phone));
		// The customer and owner fields are filled from customer 101's record, not from values
		// sent with the contact.
		assertEquals("华东机械制造有限公司", text(v, R.id.contact_item_customer));
		assertEquals("张伟", text(v, R.id.contact_item_fuzeren));
		assertEquals("工程师", text(v, R.id.contact_item_zhiwei));
		assertEquals("1990-01-02", text(v, R.id.contact_item_brithday));
	}
}
