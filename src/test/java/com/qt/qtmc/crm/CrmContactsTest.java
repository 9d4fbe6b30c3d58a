/*
 * Tests the contacts tab with groups. A contact is created and put in a new group with existing
 * contact 201. The group is selected, and one member is deselected so that SMS and mail go to the
 * new contact only. A long press then offers edit, which starts the contact form with the contact
 * and customer ids, and delete, which removes it on the server.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.emails.EmailSendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class CrmContactsTest {

	/** Job 5: contacts of a group, selected, sent an SMS or a mail, edited and deleted. */
	@Test
	public void groupContactsSelectSmsMailEditDelete() throws Exception {
		logIn();
		call("index/addcontact", "customid", "101", "name", "群发测试人", "tel", "13900000999", "stp", "qf@qunfa.cn");
		String id = call("index/contactall").getJSONArray("list").getJSONObject(0).getString("QT_ID");
		// Group members are stored as ids wrapped and separated by commas, here ",201,<new id>,".
		call("index/addgroup", "groupname", "群发组", "customid", ",201," + id + ",");
		CrmMain main = Robolectric.buildActivity(CrmMain.class).setup().get();
		((CrmShouYe) main.getLocalActivityManager().getCurrentActivity()).showtab1(null);
		CrmKeHu kehu = (CrmKeHu) main.getLocalActivityManager().getCurrentActivity();
		ListView list = kehu.findViewById(R.id.kehu_lianxiren);
		// The contact list fills after the tab opens, so the new contact's row is awaited before
		// any selection is made.
		until(() -> row(list, "QT_ID", id) >= 0);

		kehu.selGroup(null);
		ShadowAlertDialog groups = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		int group = java.util.Arrays.asList(groups.getItems()).indexOf("群发组");
		groups.clickOnItem(group);
		assertEquals("群发组", text(kehu, R.id.crm_group_sel_name));
		// The adapter count includes header and footer views, so both are subtracted to leave
		// exactly the two group members.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		kehu.findViewById(R.id.crm_group_all).performClick();
		int wang = row(list, "QT_ID", "201");
		// After select-all, tapping contact 201 leaves only the new contact selected, as the SMS
		// and mail assertions below expect.
		list.performItemClick(view(list, wang), wang, 0);
		kehu.sendMessage(null);
		Intent sms = shadowOf(kehu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS goes out as an ACTION_SENDTO intent whose data holds the selected number after
		// "smsto:".
		assertEquals("smsto:13900000999", sms.getDataString());
		kehu.sendMail(null);
		Intent mail = shadowOf(kehu).getNextStartedActivity();
		assertEquals(EmailSendActivity.class.getName(), mail.getComponent().getClassName());
		assertEquals("qf@qunfa.cn,", mail.getStringExtra("EMAIL.TO"));

		int at = row(list, "QT_ID", id);
		list.getOnItemLongClickListener().onItemLongClick(list, view(list, at), at, 0);
		// In the long-press dialog, share_getimg_new is the edit choice; the form is started after
		// a short delay, hence the wait for a started activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_getimg_new).performClick();
		until(() -> shadowOf(kehu).peekNextStartedActivity() != null);
		Intent edit = shadowOf(kehu).getNextStartedActivity();
		assertEquals(AddContactsActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getStringExtra("contactid"));
		assertEquals("101", edit.getStringExtra("id"));

		list.getOnItemLongClickListener().onItemLongClick(list, view(list, at), at, 0);
		// share_getimg_old is the delete choice; it opens a confirm dialog, and sys_exit_exit
		// confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_getimg_old).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sys_exit_exit).performClick();
		until(() -> row(list, "QT_ID", id) == -1);
		// After deletion the server reports "0" in qtRstBoot when the contact is looked up.
		assertEquals("0", call("index/viewcontact", "id", id).getString("qtRstBoot"));
	}
}
