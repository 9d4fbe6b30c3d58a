/*
 * Walks a goal owner through the goal list. Submitting a goal for approval first fails with no
 * approver chosen. It then succeeds once a colleague is picked through a result-returning
 * activity, which moves the stored state from 0 to 1 and records the approver code and end date.
 * Editing launches MboEdit with the goal id. Deleting removes the stored goal, but only after the
 * confirm.
 */
package com.qt.qtmc.mbo;

import static com.qt.qtmc.mbo.Goals.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** My goals (opened afresh after the history) by year and month (this month's among them): submit one for approval to a picked colleague, open one to edit, delete one. */
@RunWith(AppTestRunner.class)
public class MyGoalsTest {
	@Test
	public void submitEditAndDeleteFromMyGoals() throws Exception {
		reset();
		String report = goal("ZHANGWEI", YEAR, MONTH, "季度总结", 40), visits = goal("ZHANGWEI", YEAR, MONTH, "客户回访", 30);
		MboMain main = open("ZHANGWEI");
		// Visits each screen and waits for its load, so the goal list read next is a fresh
		// instance opened after the history.
		for (String title : new String[] { "目标管理", "查看考核" }) {
			menu(main, title);
			loaded();
		}
		Vcause mine = menu(main, "目标管理");
		loaded();
		View row = row(mine, R.id.mbo_vcause_list, YEAR, MONTH, "季度总结");
		assertEquals("未审批 40", text(row, R.id.mbo_vcause_item_check) + " " + text(row, R.id.mbo_vcause_item_weight));
		row.findViewById(R.id.mbo_vcause_item_submit).performClick();
		Dialog approve = ShadowDialog.getLatestDialog();
		approve.findViewById(R.id.mbo_vcause_approve_submit).performClick();
		toast("审批人不存在");
		// The refused submit must leave the stored state at 0.
		assertEquals(0, stored(report).getInt("QT_STATE"));
		approve.findViewById(R.id.mbo_vcause_approve_name).performClick();
		Intent pick = shadowOf(mine).getNextStartedActivityForResult().intent;
		// The picked colleague is fed back as the picker's result under request code 1001, with
		// the display name and user code as extras.
		shadowOf(mine).receiveResult(pick, 1001, new Intent().putExtra("name", "李娜").putExtra("id", "LINA"));
		((EditText) approve.findViewById(R.id.mbo_vcause_approve_content)).setText("请审批");
		((EditText) approve.findViewById(R.id.mbo_vcause_approve_date)).setText("2015-06-30");
		approve.findViewById(R.id.mbo_vcause_approve_submit).performClick();
		toast("提交成功!");
		// State, approver code and end date are joined so that one assertion checks all three
		// stored fields.
		assertEquals("1 LINA 2015-06-30", stored(report).getInt("QT_STATE") + " " + stored(report).getString("QT_SPCODE")
				+ " " + stored(report).getString("QT_EDATE"));

		// The second goal's row is looked up by its title.
		row = row(mine, R.id.mbo_vcause_list, YEAR, MONTH, "客户回访");
		row.findViewById(R.id.mbo_vcause_item_edit).performClick();
		Intent edit = shadowOf(mine).getNextStartedActivity();
		assertEquals(MboEdit.class.getName() + " " + visits, edit.getComponent().getClassName() + " " + edit.getStringExtra("id"));
		// Delete only asks at first; the confirm button removes the goal, after which stored
		// returns null.
		row.findViewById(R.id.mbo_vcause_item_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.project_task_exit_yes).performClick();
		toast("删除成功!");
		assertNull(stored(visits));
	}
}
