/*
 * Takes one goal through its form screens: creating it from the home's add button with the
 * validation toasts, editing it, and viewing its details. Each step is checked in the backend's
 * goal record and in Index's static title list and weight total.
 */
package com.qt.qtmc.mbo;

import static com.qt.qtmc.mbo.Goals.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.common.PersonSelActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A goal is created from the add button (an empty title is refused), edited, and its details shown. */
@RunWith(AppTestRunner.class)
public class GoalFormTest {
	@Test
	public void createEditAndViewAGoal() throws Exception {
		reset();
		MboMain main = open("WANGQIANG");
		main.findViewById(R.id.mbo_addcause_bt).performClick();
		Addcause add = next(main, Addcause.class);
		// Submitting with an empty title is refused.
		add.findViewById(R.id.mbo_addcaise_submit).performClick();
		toast("请填写任务名称!");
		type(add, R.id.mbo_addcaise_title, "整理档案");
		add.findViewById(R.id.mbo_addcaise_name).performClick();
		// The name field opens the person picker for a result; the test hands back a name with
		// request code 1001.
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(PersonSelActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(add).receiveResult(pick, 1001, new Intent().putExtra("name", "李娜"));
		type(add, R.id.mbo_addcaise_resource, "档案柜");
		type(add, R.id.mbo_addcaise_weight, "40");
		add.findViewById(R.id.mbo_addcaise_unfinished).performClick();
		// A weight with a leading space is refused as non-numeric; only digits pass.
		type(add, R.id.mbo_addcaise_weight, " 40");
		add.findViewById(R.id.mbo_addcaise_submit).performClick();
		toast("权重只允许输入数字!");
		type(add, R.id.mbo_addcaise_weight, "40");
		add.findViewById(R.id.mbo_addcaise_submit).performClick();
		toast("上传成功!");
		JSONObject g = Backend.store().list("goals").get(0);
		assertEquals("整理档案 李娜 40 " + YEAR + "/" + MONTH, g.getString("QT_TITLE") + " " + g.getString("QT_USERNAME") + " "
				+ g.getInt("QT_WEIGHT") + " " + g.getString("QT_YEAR") + "/" + g.getString("QT_MONTH"));
		// Index.weight holds the month's weight total, 40 after this one goal.
		assertEquals(40, Index.weight);

		// The edit screen is built straight from the goal's id instead of through the module.
		MboEdit edit = Robolectric.buildActivity(MboEdit.class, new Intent().putExtra("id", g.getString("QT_ID"))).setup().get();
		loaded();
		assertEquals("档案柜", ((EditText) edit.findViewById(R.id.mbo_edit_resource)).getText().toString());
		type(edit, R.id.mbo_edit_title, "整理合同档案");
		type(edit, R.id.mbo_edit_weight, "60");
		edit.findViewById(R.id.mbo_edit_submit).performClick();
		toast("修改成功!");
		assertEquals("整理合同档案 60", g.getString("QT_TITLE") + " " + g.getInt("QT_WEIGHT"));
		// The edit also updates the first title in Index's list.
		assertEquals("整理合同档案", Index.this_al.get(0).get("QT_TITLE"));
		// The new weight replaces the old one in the total, 60 rather than 100.
		assertEquals(60, Index.weight);

		MboDetails details = Robolectric.buildActivity(MboDetails.class, new Intent().putExtra("id", g.getString("QT_ID"))).setup().get();
		loaded();
		assertEquals("整理合同档案", text(details, R.id.mbo_details_task_name));
		assertEquals("未完成", text(details, R.id.mbo_details_finish));
		assertEquals("李娜", text(details, R.id.mbo_details_initiator));
		// The details screen shows the new title, the unfinished state chosen at creation and the
		// picked name.
		assertTrue(details.findViewById(R.id.mbo_details_layout).isShown());
	}
}
