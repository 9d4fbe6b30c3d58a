/*
 * Pins down the rules the goal screens enforce. The add form rejects a non-numeric weight, a
 * monthly total over 100 and a missing completion field, and stores nothing in each case. Scoring
 * shows a not-started notice until the month starts. After the start, the approver's department
 * view lists members without submitted scores and hides its submit button. Empty goal and history
 * lists show their placeholders.
 */
package com.qt.qtmc.mbo;

import static com.qt.qtmc.mbo.Goals.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The rules the goal screens rest on: the form's checks, scoring before it may start, empty lists. */
@RunWith(AppTestRunner.class)
public class MboRulesTest {
	@Test
	public void goalFormRefusesBadWeightsAndMissingState() throws Exception {
		reset();
		goal("WANGQIANG", YEAR, MONTH, "库存盘点", 70);
		MboMain main = open("WANGQIANG");
		main.findViewById(R.id.mbo_addcause_bt).performClick();
		Addcause add = next(main, Addcause.class);
		((EditText) add.findViewById(R.id.mbo_addcaise_title)).setText("采购");
		((EditText) add.findViewById(R.id.mbo_addcaise_name)).setText("王强");
		((EditText) add.findViewById(R.id.mbo_addcaise_resource)).setText("预算");
		EditText weight = (EditText) add.findViewById(R.id.mbo_addcaise_weight);
		// Each case holds the input weight, the expected toast and the weight text left
		// afterwards. With 70 already stored, 40 makes 110 and is refused, while 30 makes 100 and
		// passes. That case stops only at the missing completion field, and only it keeps the
		// typed weight.
		String[][] cases = { { "3x", "权重只允许输入数字!", "" }, { "40", "本月权重不得超过100%", "" }, { "30", "请填写完成情况!", "30" } };
		for (String[] c : cases) {
			weight.setText(c[0]);
			add.findViewById(R.id.mbo_addcaise_submit).performClick();
			toast(c[1]);
			assertEquals(c[2], weight.getText().toString());
		}
		// Only the seeded goal is in the store, so none of the three submits saved anything.
		assertEquals(1, Backend.store().list("goals").size());
	}

	@Test
	public void scoringWaitsForTheStartAndForTheOwnersScores() throws Exception {
		reset();
		approved("LINA", goal("LINA", YEAR, MONTH, "代码评审", 100), "王强", "WANGQIANG");
		open("LINA");
		// Tcore is built straight from an intent, with the shown activity as context, rather than
		// through the menu.
		Tcore scoring = Robolectric.buildActivity(Tcore.class, new Intent(shown(), Tcore.class)).setup().get();
		loaded();
		// Before the start, the not-started notice shows and the list is hidden.
		assertEquals(View.VISIBLE, scoring.findViewById(R.id.mbo_tcore_unstart).getVisibility());
		assertEquals(View.GONE, scoring.findViewById(R.id.mbo_tcore_xlist).getVisibility());

		call("ZHANGWEI", "updatestart", "year", "" + YEAR, "month", "" + MONTH, "state", "0");
		Dcore dept = menu(open("WANGQIANG"), "部门考评");
		loaded();
		ListView list = (ListView) dept.findViewById(R.id.mbo_dcore_xlist);
		// Row 1 holds the heading text and row 2 the owner's name; row 0 is not read.
		assertEquals("未提交考评分数 李娜", text(list.getAdapter().getView(1, null, list), R.id.mbo_dcore_item2_text) + " "
				+ text(list.getAdapter().getView(2, null, list), R.id.mbo_dcore_item2_text));
		// Submit stays hidden while a member's scores are still missing.
		assertEquals(View.GONE, dept.findViewById(R.id.mbo_dcore_submit).getVisibility());
	}

	@Test
	public void emptyGoalListsShowTheirPlaceholder() throws Exception {
		reset();
		MboMain main = open("LINA");
		Vcause mine = menu(main, "目标管理");
		loaded();
		assertEquals(View.VISIBLE, mine.findViewById(R.id.mbo_vcause_null).getVisibility());
		Lcore history = menu(main, "查看考核");
		loaded();
		assertEquals(View.VISIBLE, history.findViewById(R.id.mbo_lcore_null).getVisibility());
	}
}
