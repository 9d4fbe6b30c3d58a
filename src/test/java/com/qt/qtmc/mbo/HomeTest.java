/*
 * Drives the MBO home as a goal owner who is also an approver. The first test checks the counts on
 * this month's tile, last month's tile and the to-do tiles, then the menu entries, the back button
 * and the drawer. The second test opens the help page from the menu and presses back twice: first
 * the drawer opens, then an exit dialog appears whose confirm finishes the page. MboMain's static
 * title, drawer and tab content are read directly, so the checks go through those shared fields.
 */
package com.qt.qtmc.mbo;

import static com.qt.qtmc.mbo.Goals.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** MBO home: this month's goals and weight, last month's, the to-dos; the menu, back and the help page. */
@RunWith(AppTestRunner.class)
public class HomeTest {
	@Test
	public void homeShowsMonthsAndToDosAndTheMenuOpensScreens() throws Exception {
		reset();
		goal("LINA", YEAR, MONTH, "接口文档", 30);
		goal("LINA", YEAR, MONTH, "单元测试", 20);
		// In January the previous month wraps to December of the year before, so the last-month
		// tile counts this goal whatever the run date.
		goal("LINA", MONTH == 1 ? YEAR - 1 : YEAR, MONTH == 1 ? 12 : MONTH - 1, "需求评审", 100);
		// Another user's goal is submitted with this user as approver, which gives the one pending
		// approval counted on the sp tile.
		call("WANGQIANG", "approve", "id", goal("WANGQIANG", YEAR, MONTH, "办公用品", 10), "spusername", "李娜");
		MboMain main = open("LINA");
		Index index = shown();
		assertEquals("首页", MboMain.title.getText().toString());
		// Weights 30 + 20 give the 50% shown, and the remaining 100 - 50 = 50 is the uncomplete
		// figure checked two lines below.
		assertEquals("50%", text(index, R.id.mbo_index_this_month_num));
		assertEquals(2, ((ListView) index.findViewById(R.id.mbo_index_this_month_list)).getCount());
		assertEquals("50", text(index, R.id.mbo_index_this_month_uncomplete_num));
		assertEquals("1", text(index, R.id.mbo_index_last_month_num));
		assertEquals("1", text(index, R.id.mbo_index_sp_num));
		// The scoring to-do stays hidden because nothing has started this month's evaluation here,
		// unlike the scoring tests.
		assertEquals(View.GONE, index.findViewById(R.id.mbo_index_df_layout).getVisibility());
		assertEquals("1", text(index, R.id.mbo_index_next_num));
		// an approver gets department scoring, not the company's entries
		until(() -> ((ListView) main.findViewById(R.id.mbo_menu_list)).getCount() == 5);

		// Back on the home opens the drawer instead of leaving.
		index.onBackPressed();
		until(() -> MboMain.mDrawer.getDrawerState() == MenuDrawer.STATE_OPEN);
		Vcause mine = menu(main, "目标管理");
		until(() -> MboMain.mDrawer.getDrawerState() == MenuDrawer.STATE_CLOSED);
		// The chosen screen's window becomes the first child of the tab content.
		assertEquals(mine.getWindow().getDecorView(), MboMain.tabcontent.getChildAt(0));
	}

	@Test
	public void helpPageShowsAndBackOpensTheMenuThenAsksToLeave() throws Exception {
		reset();
		MboMain main = open("WANGQIANG");
		Mhelp help = menu(main, "帮助");
		ViewGroup page = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) page.getChildAt(0)).getText().toString().startsWith("月度考核使用说明"));
		main.onBackPressed();
		until(() -> MboMain.mDrawer.getDrawerState() == MenuDrawer.STATE_OPEN);
		main.onBackPressed();
		View exit = ShadowDialog.getLatestDialog().findViewById(R.id.project_task_exit_yes);
		assertEquals("确定要退出月度考核吗?", text(exit.getRootView(), R.id.project_task_exit_content));
		exit.performClick();
		// A finishing activity is the only sign checked that the exit confirm worked.
		assertTrue(help.isFinishing()); // on a device its group, MboMain, finishes with it
	}
}
