/*
 * Checks the company news screen against the backend store. The list must leave out one seeded
 * post, and a repost row must show its type label and the reposted text, with no delete button. A
 * new post with comments switched off and the second visibility choice must head the list and be
 * stored with matching flags. Deleting that post from its row, after the confirm dialog, must
 * remove one row and the stored record.
 */
package com.qt.qtmc.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.company.Dyanmic;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: company news, read (with a repost), post with forward/comment/visibility choices, delete my own. */
@RunWith(AppTestRunner.class)
public class DyanmicTest {
	@Test
	public void newsShowsRepostsTakesAPostAndDeletesIt() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		Dyanmic news = Robolectric.buildActivity(Dyanmic.class,
				new Intent(RuntimeEnvironment.getApplication(), Dyanmic.class)).setup().get();
		ListView list = (ListView) news.findViewById(R.id.company_dyanmic_list);
		ListAdapter rows = Ui.adapter(list);
		Ui.until(() -> rows.getCount() > 0);
		// relay ends as the last row whose QT_RELAY is "1" and stays -1 if there is none, so the
		// seeded news must include a repost.
		int relay = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
			// Every row is checked, so the excluded post cannot turn up at any position.
			assertFalse(row.get("content").equals("年终内部总结会"));
			relay = row.get("QT_RELAY").equals("1") ? i : relay;
		}
		View repost = rows.getView(relay, null, list);
		assertEquals("转发", ((TextView) repost.findViewById(R.id.company_dynamic_type)).getText().toString());
		assertEquals("华信新仓库投入使用", ((TextView) repost.findViewById(R.id.company_dynamic_zfcontent)).getText().toString());
		// The repost row's delete button must be GONE, not merely INVISIBLE.
		assertEquals(View.GONE, repost.findViewById(R.id.company_dynamic_delete).getVisibility());

		((EditText) news.findViewById(R.id.company_dyanmic_content)).setText("新品发布会");
		((CheckBox) news.findViewById(R.id.company_dyanmic_pinglun_check)).setChecked(false);
		((Spinner) news.findViewById(R.id.company_dyanmic_spinner)).setSelection(1);
		// The text, the comment box and the spinner are all set before submit, because the post
		// takes its flags from them at that moment.
		news.findViewById(R.id.company_dyanmic_submit).performClick();
		Ui.until(() -> ((Map<?, ?>) rows.getItem(0)).get("content").equals("新品发布会"));
		// The new post is expected at index 0 of the store's trends list.
		JSONObject stored = Backend.store().list("trends").get(0);
		// Joining the three stored fields gives one assertion: spinner position 1 stores type "0",
		// the unchecked comment box stores pinglun "1", and zhuanfa stays "0".
		assertEquals("0|1|0", stored.getString("type") + "|" + stored.getString("pinglun") + "|" + stored.getString("zhuanfa"));

		int before = rows.getCount();
		// Row 0 is the user's own new post, so its delete button is available to click.
		rows.getView(0, null, list).findViewById(R.id.company_dynamic_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.project_task_exit_yes).performClick();
		// before is captured ahead of the delete, so the wait requires exactly one row fewer.
		Ui.until(() -> rows.getCount() == before - 1);
		// The stored record has to be gone from the store, not only from the list.
		assertFalse(Backend.store().list("trends").contains(stored));
	}
}
