/*
 * Tests the leads screen. A new lead must be refused without a company name, then saved and shown
 * as the second row with the user's display name. It is then opened in its detail and deleted,
 * after which reopening the same detail intent must show a not-found toast. The second test sets a
 * wrong password on the session, so the list shows the server's refusal message in its empty view.
 */
package com.qt.qtmc.crmsales;

import static com.qt.qtmc.crmsales.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.crm.CrmXianSuo;
import com.qt.qtmc.crm.add.AddCrmXianSuo;
import com.qt.qtmc.crm.detail.DetailCrmXianSuo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LeadsTest {

	@Test
	public void addedLeadHeadsTheListOpensAndIsDeleted() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		CrmXianSuo leads = Robolectric.buildActivity(CrmXianSuo.class).setup().get();
		ListView list = (ListView) leads.findViewById(R.id.xiansuo_list);
		until(() -> rows(list) > 0);
		int before = rows(list);

		leads.newxiansuo(null);
		until(() -> shadowOf(leads).peekNextStartedActivity() != null);
		AddCrmXianSuo form = next(leads, AddCrmXianSuo.class);
		type(form, R.id.xs_add_lxr, "周杰");
		form.yes(null);
		// The company name is required: yes() only shows a toast, and the form stays open.
		assertEquals("请输入公司名称", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		type(form, R.id.xs_add_gs, "西部物流");
		type(form, R.id.xs_add_ms, "想要报价");
		form.yes(null);
		until(form::isFinishing);
		// Passes the form's result back to the list screen, which the wait on the row count relies
		// on.
		back(leads, form);
		until(() -> rows(list) == before + 1);
		// The new lead is read at position 1, not 0, and its user column must show the display
		// name instead of the login code.
		assertEquals("西部物流", row(list, 1).get("QT_COMPANY"));
		assertEquals("张伟", row(list, 1).get("QT_USER"));

		// The open-detail click sits on the row's crm_ly view, so the test clicks that view inside
		// a freshly built row.
		list.getAdapter().getView(1, null, list).findViewById(R.id.crm_ly).performClick();
		DetailCrmXianSuo detail = next(leads, DetailCrmXianSuo.class);
		until(() -> text(detail, R.id.xs_gs).length() > 0);
		assertEquals("周杰", text(detail, R.id.xs_xm));
		assertEquals("想要报价", text(detail, R.id.xs_ms));

		click(list, 1);
		leads.del(null);
		press(R.id.sys_exit_exit);
		until(() -> rows(list) == before);
		assertNull(Backend.store().find("leads", "QT_COMPANY", "西部物流"));
		// The detail's own intent is reused after the deletion, so the detail screen must report
		// that the record is gone.
		Robolectric.buildActivity(DetailCrmXianSuo.class, detail.getIntent()).setup(); // the deleted lead opened again
		until(() -> "该记录不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listShowsWhyTheServerRefused() throws Exception {
		// Replacing the session password makes the server refuse the list call.
		Session.logIn("ZHANGWEI", "zw123456").setPassword("0");
		CrmXianSuo leads = Robolectric.buildActivity(CrmXianSuo.class).setup().get();
		until(() -> text(leads, R.id.empty).equals("用户名或密码错误"));
	}
}
