/*
 * After a goal is approved and the month is started, the company user sees one pending department
 * on the home. The test opens that department list and, from the menu, the center list, reading
 * every row of both through names.
 */
package com.qt.qtmc.mbo;

import static com.qt.qtmc.mbo.Goals.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The company sees the departments (from the home's to-dos) and centers (from the menu) whose scores are not adjusted yet. */
@RunWith(AppTestRunner.class)
public class UnfinishedUnitsTest {
	/**
	 * Joins each row's text with a trailing semicolon, heading row included; an empty list gives
	 * an empty string.
	 */
	static String names(ListView list) {
		String s = "";
		for (int i = 0; i < list.getCount(); i++) {
			s += text(list.getAdapter().getView(i, null, list), R.id.mbo_dcore_item2_text) + ";";
		}
		return s;
	}

	@Test
	public void departmentsAndCentersWithUnfinishedAdjustment() throws Exception {
		reset();
		approved("LINA", goal("LINA", YEAR, MONTH, "性能优化", 100), "王强", "WANGQIANG");
		call("ZHANGWEI", "updatestart", "year", "" + YEAR, "month", "" + MONTH, "state", "0");
		MboMain main = open("ZHANGWEI");
		Index index = shown();
		// One department is pending, because the approved goal's owner has not submitted scores.
		assertEquals("1", text(index, R.id.mbo_index_bumen_num));
		index.findViewById(R.id.mbo_index_bumen_layout).performClick();
		RcoreDept depts = shown();
		loaded();
		assertEquals("分数调整未完成的组织", MboMain.title.getText().toString());
		// The first row is the heading, so the expected string starts with it.
		assertEquals("分数调整未完成的组织;研发部;", names((ListView) depts.findViewById(R.id.mbo_rcore_dept_list)));
		RcoreCenter centers = menu(main, "分数调整");
		loaded();
		assertEquals("未提交考评分数的中心;示例科技有限公司;", names((ListView) centers.findViewById(R.id.mbo_rcore_center_list)));
	}
}
