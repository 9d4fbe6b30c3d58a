/*
 * Tests assigning a CRM task from the add-task form for customer 101. Submitting with only a title
 * is refused until a manager is chosen. The manager is picked through the single-person picker,
 * fed a row read from the local employee table. Actors come from a multi-person pick result built
 * by hand. After the form closes with RESULT_OK, the server's task list is read back to check
 * title, manager, actors and the offered action.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.crm.add.AddCrmTask;
import com.qt.qtmc.db.DBHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class CrmAssignTaskTest {

	/** Job 12: a task for a customer, its manager and actors picked from the colleagues. */
	@Test
	public void taskAssignedToColleagues() throws Exception {
		logIn();
		AddCrmTask form = Robolectric.buildActivity(AddCrmTask.class, new Intent().putExtra("customerid", "101"))
				.setup().get();
		((EditText) form.findViewById(R.id.submit_task_title)).setText("设备安装");
		// With a title but no manager the form shows a toast and stays open, so the manager check
		// runs before anything is sent.
		form.findViewById(R.id.submit_task_button).performClick();
		assertEquals("请选择负责人!", ShadowToast.getTextOfLatestToast());

		// Clicking the manager field starts the picker, and that started intent is reused below as
		// the key for the returned result.
		form.findViewById(R.id.submit_task_managerid).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		// The picker is built without setup, so no screen is driven; getPerson is fed a cursor row
		// directly, standing in for a tap on a list entry.
		PersonSelActivity picker = Robolectric.buildActivity(PersonSelActivity.class, pick).get();
		Cursor lina = new DBHelper(app).getReadableDatabase().rawQuery("select * from cell_emp where id=?",
				new String[] { "LINA" });
		lina.moveToFirst();
		picker.getPerson(lina);
		// The picker's own result code and intent are handed back to the form, the same way the
		// framework would on return.
		shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		form.findViewById(R.id.submit_task_hiddenactorid).performClick();
		Intent many = shadowOf(form).getNextStartedActivity();
		// Actors come back as parallel comma-separated id and name strings, here two entries each,
		// with result code 1002 passed instead of RESULT_OK.
		shadowOf(form).receiveResult(many, 1002, new Intent().putExtra("ids", "ZHANGWEI,LINA").putExtra("names", "张伟,李娜"));
		// The multi-pick must not overwrite the manager field chosen through the single picker.
		assertEquals("李娜", text(form, R.id.submit_task_managerid));

		form.findViewById(R.id.submit_task_button).performClick();
		until(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The assertions expect the new task first in customer 101's list, with the actor ids
		// stored exactly as the comma string returned by the picker.
		JSONObject task = call("index/tasklist", "id", "101").getJSONArray("list").getJSONObject(0);
		assertEquals("设备安装", task.getString("QT_TITLE"));
		assertEquals("李娜", task.getString("managename"));
		assertEquals("ZHANGWEI,LINA", task.getString("users"));
		assertEquals("接受", task.getString("caozuo"));
	}
}
