/*
 * Drives the approver's pass through goals awaiting approval, checking the to-do count, the row
 * contents and the state each action writes to the goal store. Each goal needs a confirm dialog
 * before it is returned or approved; in between, the test checks that the first back press opens
 * the menu drawer and that declining the exit dialog keeps the screen.
 */
package com.qt.qtmc.mbo;

import static com.qt.qtmc.mbo.Goals.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The approver opens the goals awaiting approval from the home's to-dos, returns one and approves the other. */
@RunWith(AppTestRunner.class)
public class ApproveTest {
	@Test
	public void returnOneGoalAndApproveAnother() throws Exception {
		reset();
		// Two goals of weight 50 each for the same month.
		String plan = goal("LINA", YEAR, MONTH, "发布计划", 50), fix = goal("LINA", YEAR, MONTH, "缺陷修复", 50);
		for (String id : new String[] { plan, fix }) {
			call("LINA", "approve", "id", id, "spusername", "张伟", "content", "请审批", "endtime", "2015-12-31");
		}
		open("ZHANGWEI");
		Index index = shown();
		// The home's to-do count shows both goals submitted for approval.
		assertEquals("2", text(index, R.id.mbo_index_sp_num));
		index.findViewById(R.id.mbo_index_sp_layout).performClick();
		Dexamine approving = shown();
		assertEquals("工作目标审批", MboMain.title.getText().toString());
		loaded();
		ListView list = (ListView) approving.findViewById(R.id.mbo_dexamine_xlist);
		// Position 0 is the pull header; the goal created second is listed first.
		View row = list.getAdapter().getView(1, null, list); // after the pull header, newest first
		assertEquals("缺陷修复 李娜 等待审批", text(row, R.id.mbo_dexamine_item_title) + " "
				+ text(row, R.id.mbo_dexamine_item_name) + " " + text(row, R.id.mbo_dexamine_item_wait_pass));
		row.findViewById(R.id.mbo_dexamine_item_retreat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.project_task_exit_yes).performClick();
		toast("成功退回该目标!");
		// Returning a goal stores state 3.
		assertEquals(3, stored(fix).getInt("QT_STATE"));
		// After the return, row 1 is the other goal.
		row = list.getAdapter().getView(1, null, list);
		assertEquals("发布计划", text(row, R.id.mbo_dexamine_item_title));
		approving.onBackPressed();
		// The first back press opens the menu drawer instead of leaving.
		until(() -> MboMain.mDrawer.getDrawerState() == MenuDrawer.STATE_OPEN);
		approving.onBackPressed();
		// The second back press asks whether to exit; answering no keeps the screen for the
		// approval.
		ShadowDialog.getLatestDialog().findViewById(R.id.project_task_exit_no).performClick();
		row.findViewById(R.id.mbo_dexamine_item_wait_pass).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.project_task_exit_yes).performClick();
		toast("该目标已通过审批!");
		// Approving a goal stores state 2.
		assertEquals(2, stored(plan).getInt("QT_STATE"));
	}
}
