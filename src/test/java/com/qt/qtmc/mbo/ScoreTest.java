/*
 * The owner scores an approved goal once the month has started. The home's scoring to-do opens
 * Tcore, and the first goal row is filled and saved, which stores the score and remark with
 * QT_ISTRUE at 0. Submitting then sets QT_ISTRUE to 2.
 */
package com.qt.qtmc.mbo;

import static com.qt.qtmc.mbo.Goals.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Once the month's evaluation runs, the owner scores an approved goal from the home's to-dos: save, then submit. */
@RunWith(AppTestRunner.class)
public class ScoreTest {
	@Test
	public void scoreMyGoalSaveThenSubmit() throws Exception {
		reset();
		String id = goal("LINA", YEAR, MONTH, "接口开发", 60);
		approved("LINA", id, "张伟", "ZHANGWEI");
		// Without the start, Tcore shows its not-started notice instead of the list.
		call("ZHANGWEI", "updatestart", "year", "" + YEAR, "month", "" + MONTH, "state", "0");
		open("LINA");
		Index index = shown();
		assertEquals("1", text(index, R.id.mbo_index_df_num));
		index.findViewById(R.id.mbo_index_df_layout).performClick();
		Tcore scoring = shown();
		loaded();
		ListView list = (ListView) scoring.findViewById(R.id.mbo_tcore_xlist);
		// Index 1 is the first goal row; row 0 is not a goal.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("接口开发 60", text(row, R.id.mbo_tcore_item_project_name) + " " + text(row, R.id.mbo_tcore_item_weight));
		((EditText) row.findViewById(R.id.mbo_tcore_item_scored)).setText("90");
		((EditText) row.findViewById(R.id.mbo_tcore_item_remark)).setText("按时完成");
		scoring.findViewById(R.id.mbo_tcore_save).performClick();
		toast("保存成功！");
		// After a save alone, QT_ISTRUE stays 0, which is what separates saving from submitting.
		assertEquals("90 按时完成 0", stored(id).getString("QT_CORE") + " " + stored(id).getString("QT_TEXT") + " "
				+ stored(id).getString("QT_ISTRUE"));
		scoring.findViewById(R.id.mbo_tcore_submit).performClick();
		toast("提交成功！");
		assertEquals("2", stored(id).getString("QT_ISTRUE"));
	}
}
