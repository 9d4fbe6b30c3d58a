/*
 * Approves and scores a goal in a started month, then checks that it appears in the scoring
 * history under its year and month with its score, text and owner name. The test also checks that
 * the row's details button launches MboDetails carrying the goal's id.
 */
package com.qt.qtmc.mbo;

import static com.qt.qtmc.mbo.Goals.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Scored goals (this month's among them) are listed by year and month, and open their details. */
@RunWith(AppTestRunner.class)
public class HistoryTest {
	@Test
	public void scoredGoalListedUnderItsMonth() throws Exception {
		reset();
		String id = goal("ZHANGWEI", YEAR, MONTH, "年度预算", 100);
		approved("ZHANGWEI", id, "李娜", "LINA");
		// The month's evaluation is started through the backend before the score is saved, as in
		// the other scoring tests.
		call("ZHANGWEI", "updatestart", "year", "" + YEAR, "month", "" + MONTH, "state", "0");
		call("ZHANGWEI", "plsavecore", "id", id, "core", "88", "text", "已完成");
		Lcore history = menu(open("ZHANGWEI"), "查看考核");
		// Waits for the history data before rows are looked up.
		loaded();
		View row = row(history, R.id.mbo_lcore_list, YEAR, MONTH, "年度预算");
		assertEquals("88 已完成 张伟", text(row, R.id.mbo_lcore_item_score1) + " " + text(row, R.id.mbo_lcore_item_text) + " "
				+ text(row, R.id.mbo_lcore_item_name));
		row.findViewById(R.id.mbo_lcore_item_details).performClick();
		// Under Robolectric the click only records the started intent, so the next started
		// activity is read back and its class and id are compared in one assertion.
		Intent details = shadowOf(history).getNextStartedActivity();
		assertEquals(MboDetails.class.getName() + " " + id, details.getComponent().getClassName() + " " + details.getStringExtra("id"));
	}
}
