/*
 * Seeds eleven shares from another user and one from the logged-in user, then checks the all and
 * mine lists of the share feed. The first page holds ten rows, newest first, with HTML special
 * characters escaped. Building a row must fire no data change, and the footer row loads the next
 * page. The mine tab must list only the user's own shares.
 */
package com.qt.qtmc.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Job 1: the share feed, all and mine, ten a page, the next page from the list's footer. */
@RunWith(AppTestRunner.class)
public class ShareFeedTest {
	@Test
	public void feedShowsAllAndMineAndLoadsTheNextPage() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		// The eleven shares are numbered 0 to 10, so together with the user's own there are
		// twelve, two more than a page holds.
		for (int i = 0; i < 11; i++) {
			Ui.share("WANGQIANG", Ui.WQ, "周报" + i, "1", "");
		}
		Ui.share("ZHANGWEI", Ui.ZW, "我的<分享>", "1", "");
		ShareList screen = Robolectric.buildActivity(ShareList.class).setup().get();
		final ListView all = (ListView) screen.findViewById(R.id.sharelist_all_list);
		final ListView my = (ListView) screen.findViewById(R.id.sharelist_my_list);
		final ListAdapter rows = Ui.adapter(all);
		// Twelve shares exist, but the first page must stop at ten.
		Ui.until(() -> rows.getCount() == 10 && Ui.adapter(my).getCount() > 0);
		Map<?, ?> first = (Map<?, ?>) rows.getItem(0);
		assertEquals("张伟", first.get("QT_NAME"));
		// The angle brackets come back as &lt; and &gt;, so the feed holds escaped text.
		assertEquals("我的&lt;分享&gt;", first.get("QT_ARTI_CONTENT"));
		// Newest first: the user's own share is row 0, and the share numbered 10, the last one
		// seeded, is row 1.
		assertEquals("周报10", ((Map<?, ?>) rows.getItem(1)).get("QT_ARTI_CONTENT"));
		// A one-element array lets the anonymous observer count changes from inside.
		int[] changes = { 0 };
		rows.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		all.getAdapter().getView(1, null, all);
		assertEquals(0, changes[0]); // building a row, as the list lays it out, changes no data
		// The last adapter position is the footer, and clicking it requests the next page.
		all.getAdapter().getView(all.getAdapter().getCount() - 1, null, all).performClick();
		Ui.until(() -> rows.getCount() > 10);
		// Page one holds the own share and numbers 10 down to 2, ten rows in all, so page two puts
		// number 1 at index 10 and number 0 at index 11.
		assertEquals("周报0", ((Map<?, ?>) rows.getItem(11)).get("QT_ARTI_CONTENT"));
		screen.findViewById(R.id.sharelist_my_rb).performClick();
		// Visibility 0 is View.VISIBLE.
		assertEquals(0, my.getVisibility());
		for (int i = 0; i < Ui.adapter(my).getCount(); i++) {
			assertEquals("张伟", ((Map<?, ?>) Ui.adapter(my).getItem(i)).get("QT_NAME"));
		}
		assertTrue(((Map<?, ?>) Ui.adapter(my).getItem(0)).get("QT_ARTI_CONTENT").equals("我的&lt;分享&gt;"));
	}
}
