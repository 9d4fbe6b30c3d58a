/*
 * Drives the company search screen end to end, starting from the news screen, and checks the
 * followed-companies list against the backend store. A keyword with no match must raise the
 * empty-result toast. A matching keyword lists one company whose row button follows it after a
 * confirm dialog, which grows the followed list. Unfollowing from the followed list then shrinks
 * it back and removes the follow record from the store.
 */
package com.qt.qtmc.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.company.Dyanmic;
import com.qt.qtmc.company.Search;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: from company news, the followed companies, a search, follow and unfollow. */
@RunWith(AppTestRunner.class)
public class CompanySearchTest {
	@Test
	public void searchFollowsAndUnfollowsACompany() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		Dyanmic news = Robolectric.buildActivity(Dyanmic.class,
				new Intent(RuntimeEnvironment.getApplication(), Dyanmic.class)).setup().get();
		// The click is what opens the search screen that Ui.next picks up, so it has to come
		// first.
		news.findViewById(R.id.company_dyanmic_search).performClick();
		Search search = Ui.next(news, Search.class);
		ListView followed = (ListView) search.findViewById(R.id.company_search_list1);
		ListAdapter mine = followed.getAdapter();
		// The followed list fills asynchronously, so the test waits until the seeded account shows
		// exactly one followed company before reading row 0.
		Ui.until(() -> mine.getCount() == 1);
		assertEquals("华信贸易有限公司", ((Map<?, ?>) mine.getItem(0)).get("name"));

		EditText keyword = (EditText) search.findViewById(R.id.person_search_condition);
		keyword.setText("银行");
		search.findViewById(R.id.person_search_submit).performClick();
		// A keyword with no match adds no rows, so the only sign to wait on is the text of the
		// latest toast.
		Ui.until(() -> "搜索结果为空".equals(ShadowToast.getTextOfLatestToast()));
		keyword.setText("物流");
		search.findViewById(R.id.person_search_submit).performClick();
		ListView found = (ListView) search.findViewById(R.id.company_search_list2);
		Ui.until(() -> found.getAdapter().getCount() == 1);
		// Building row 0 from the adapter gives the button bound to the found company; before any
		// click its label must be the not-yet-followed text.
		Button follow = (Button) found.getAdapter().getView(0, null, found).findViewById(R.id.company_search_item2_bt);
		assertEquals("立即收听", follow.getText().toString());
		follow.performClick();
		// The follow only goes ahead after the confirm dialog's yes button is pressed.
		ShadowDialog.getLatestDialog().findViewById(R.id.project_task_exit_yes).performClick();
		// A successful follow adds the company to the followed list, taking the count from 1 to 2,
		// and flips the search row's QT_ATTE_STATE to the followed label.
		Ui.until(() -> mine.getCount() == 2);
		assertEquals("已收听", ((Map<?, ?>) found.getAdapter().getItem(0)).get("QT_ATTE_STATE"));

		// Row 1 of the followed list is the company just followed; its button unfollows it, again
		// behind a confirm dialog.
		mine.getView(1, null, followed).findViewById(R.id.company_search_item1_bt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.project_task_exit_yes).performClick();
		Ui.until(() -> mine.getCount() == 1);
		// The store itself must no longer hold a follow record for that company code, not just the
		// list.
		assertNull(Backend.store().find("follows", "company", "DONGFANG"));
	}
}
