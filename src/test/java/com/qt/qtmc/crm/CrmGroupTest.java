/*
 * Tests creating and editing a contact group from the contacts page. The add-group intent carries
 * the contact ids in list order, so the ids' positions pick rows in the group form. After the
 * group is saved, its comma-wrapped member ids are checked through the server. The group is then
 * selected, reopened with its two members shown as removable tags, renamed, and left with one
 * member.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class CrmGroupTest {

	/** Job 6: a contact group created from the contacts page, then renamed and one member taken out. */
	@Test
	public void createThenEditGroup() throws Exception {
		logIn();
		CrmMain main = Robolectric.buildActivity(CrmMain.class).setup().get();
		// The "contact" argument opens the contacts page directly, and contact 202 is awaited so
		// the group form's list has known entries.
		main.switchtab(4, "contact");
		CrmKeHu kehu = (CrmKeHu) main.getLocalActivityManager().getCurrentActivity();
		until(() -> row(kehu.findViewById(R.id.kehu_lianxiren), "QT_ID", "202") >= 0);

		kehu.addGroup(null);
		Intent add = shadowOf(kehu).getNextStartedActivity();
		// The "ids" array lists the contacts in the same order as the form's rows, so an id's
		// index is the row position to click.
		List<String> ids = Arrays.asList(add.getStringArrayExtra("ids"));
		CrmGroupAdd form = Robolectric.buildActivity(CrmGroupAdd.class, add).setup().get();
		((EditText) form.findViewById(R.id.crm_add_group_name)).setText("华东联系人");
		ListView names = form.findViewById(R.id.crm_add_group_list);
		names.performItemClick(null, ids.indexOf("201"), 0);
		names.performItemClick(null, ids.indexOf("202"), 0);
		form.yes(null);
		until(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The result is delivered to the contacts page by hand, so that it reloads its groups.
		shadowOf(kehu).receiveResult(add, Activity.RESULT_OK, null);
		until(() -> group("华东联系人") != null);
		// Members are stored as ids in click order, each wrapped by commas: ",201,202,".
		assertEquals(",201,202,", group("华东联系人").getString("QT_CAUSE_MEM_ID"));

		// The group dialog is reopened on every retry, because each time it lists only the groups
		// loaded so far.
		until(() -> {
			kehu.selGroup(null);
			return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("华东联系人");
		});
		ShadowAlertDialog groups = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		groups.clickOnItem(Arrays.asList(groups.getItems()).indexOf("华东联系人"));
		// After a group is selected, updateGroup starts the same form titled 编辑分组, with the
		// group's members.
		kehu.updateGroup(null);
		Intent edit = shadowOf(kehu).getNextStartedActivity();
		assertEquals("编辑分组", edit.getStringExtra("title"));
		form = Robolectric.buildActivity(CrmGroupAdd.class, edit).setup().get();
		LinearLayout chosen = form.findViewById(R.id.crm_add_group_sel);
		assertEquals(2, chosen.getChildCount());
		// Each chosen member is a view tagged with its id, and clicking it removes that member.
		chosen.findViewWithTag("202").performClick();
		((EditText) form.findViewById(R.id.crm_add_group_name)).setText("采购联系人");
		form.yes(null);
		until(form::isFinishing);
		// A rename keeps the same group, so the old name no longer matches the first group.
		assertTrue(group("华东联系人") == null);
		assertEquals(",201,", group("采购联系人").getString("QT_CAUSE_MEM_ID"));
	}

	/**
	 * Returns the first group from grouplist only when its QT_VIEW equals the name; an empty list
	 * or a different first group gives null. Checked exceptions are rethrown unchecked so the
	 * method can be used inside until lambdas.
	 */
	static JSONObject group(String name) {
		try {
			JSONObject g = call("index/grouplist").getJSONArray("result").optJSONObject(0);
			return g != null && g.getString("QT_VIEW").equals(name) ? g : null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
