/*
 * Tests the CRM home page and the full lists it opens. The first test adds a task dated today,
 * then checks the summary counts against the server and the first plan shown. It accepts the task
 * from its card on the home page, completes it in the full task list, and checks that the
 * marketing plan list offers accept. The second test logs in as a user with no tasks, sees the
 * empty message, adds a task, and refreshes by calling the list's pull listener.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.myattention.xlistview.XListView;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class CrmHomeTest {

	/** Job 1: counts, this week's tasks and the marketing plans; accept on the home page, complete in the full list. */
	@Test
	public void homeShowsCountsTasksAndPlansAndActsOnTasks() throws Exception {
		logIn();
		// Using today's date keeps the task inside the current week, so it appears in the home
		// page's list.
		String today = LocalDate.now().toString();
		call("index/addtask", "id", "101", "title", "本周回访", "manageid", "ZHANGWEI", "startTime", today + " 09:00",
				"endTime", today + " 18:00");
		CrmMain main = Robolectric.buildActivity(CrmMain.class).setup().get();
		CrmShouYe home = (CrmShouYe) main.getLocalActivityManager().getCurrentActivity();
		LinearLayout tasks = home.findViewById(R.id.crm_shouye_daiban_list);
		LinearLayout plans = home.findViewById(R.id.crm_shouye_yingixiao_list);
		// Both home lists fill after the page opens, so the test waits until each has at least one
		// child.
		until(() -> tasks.getChildCount() > 0 && plans.getChildCount() > 0);
		JSONObject count = call("index/count").getJSONObject("result");
		// The three counters are compared with the server's count result, not with fixed numbers,
		// so seeded data can change.
		assertEquals(count.getString("visitcount"), text(home, R.id.shouye_num01));
		assertEquals(count.getString("yixiang"), text(home, R.id.shouye_num02));
		assertEquals(count.getString("unvisitcount"), text(home, R.id.shouye_num03));
		assertEquals("春季展会推广", text(plans.getChildAt(0), R.id.renwu_name));

		View task = tasks.getChildAt(0);
		assertEquals("本周回访", text(task, R.id.renwu_name));
		// Tapping a task row opens a card; for a task not yet taken, its action reads 接受.
		task.performClick();
		Dialog card = ShadowDialog.getLatestDialog();
		assertEquals("接受", text(card, R.id.renwu_caozuo));
		card.findViewById(R.id.renwu_caozuo).performClick();
		// Accepting reloads the list, and the first row's status must then read 进行中.
		until(() -> tasks.getChildCount() > 0 && "进行中".equals(text(tasks.getChildAt(0), R.id.renwu_item_zhuangtai)));

		home.toDaiban(null);
		CrmDaiban all = next(home, CrmDaiban.class);
		ListView list = all.findViewById(R.id.kehu_renwu);
		until(() -> row(list, "QT_TITLE", "本周回访") >= 0);
		View done = view(list, row(list, "QT_TITLE", "本周回访")).findViewById(R.id.renwu_caozuo);
		// Once accepted, the full list offers 完成 on the row instead of 接受.
		assertEquals("完成", ((android.widget.TextView) done).getText());
		done.performClick();
		// The row is looked up again by title on each check, since the reload can reorder the
		// list.
		until(() -> "已完成".equals(row(list, row(list, "QT_TITLE", "本周回访")).get("state")));

		home.toYingxiao(null);
		ListView planList = next(home, CrmDaibanYingxiao.class).findViewById(R.id.kehu_renwu);
		until(() -> row(planList, "QT_TITLE", "春季展会推广") >= 0);
		assertTrue(row(planList, "caozuo", "接受") >= 0);
	}

	/** A task given after the full task list came up empty shows when the list is pulled to refresh. */
	@Test
	public void refreshOfEmptyTaskListShowsNewTask() throws Exception {
		// This user is logged in directly and has no tasks, so the full list starts empty.
		app = Session.logIn("WANGQIANG", "wq123456");
		CrmMain main = Robolectric.buildActivity(CrmMain.class).setup().get();
		CrmShouYe home = (CrmShouYe) main.getLocalActivityManager().getCurrentActivity();
		home.toDaiban(null);
		CrmDaiban all = next(home, CrmDaiban.class);
		ListView list = all.findViewById(R.id.kehu_renwu);
		until(() -> "列表为空".equals(text(all, R.id.empty_renwu)));
		String today = LocalDate.now().toString();
		call("index/addtask", "id", "101", "title", "新到回访", "manageid", "WANGQIANG", "startTime", today + " 09:00",
				"endTime", today + " 18:00");
		// The pull-to-refresh listener is read from a private field and called directly, in place
		// of a drag gesture.
		ReflectionHelpers.<XListView.IXListViewListener>getField(list, "mListViewListener").onRefresh();
		until(() -> row(list, "QT_TITLE", "新到回访") >= 0);
	}
}
