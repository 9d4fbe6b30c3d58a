/*
 * The company user opens the start screen from the home's evaluation tile and presses its single
 * button twice. Each press is awaited through the status text, then checked against the first
 * mbomonths record, whose state moves to 1 and then to 2.
 */
package com.qt.qtmc.mbo;

import static com.qt.qtmc.mbo.Goals.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The company starts this month's evaluation from the home's to-dos, then closes it with the same button. */
@RunWith(AppTestRunner.class)
public class StartTest {
	@Test
	public void startThenCloseTheMonthsEvaluation() throws Exception {
		reset();
		open("ZHANGWEI");
		Index index = shown();
		assertEquals("1", text(index, R.id.mbo_index_kp_num));
		index.findViewById(R.id.mbo_index_kp_layout).performClick();
		MboStart start = shown();
		View page = start.getWindow().getDecorView();
		// The status text arrives asynchronously, so the test polls with until rather than
		// asserting once.
		until(() -> text(page, R.id.mbo_start_text).equals("本月考评未启动"));
		assertEquals(MONTH + " 启动考评", text(page, R.id.mbo_start_tmonth) + " " + text(page, R.id.mbo_start_btn));
		start.findViewById(R.id.mbo_start_btn).performClick();
		until(() -> text(page, R.id.mbo_start_text).equals("本月考评已启动"));
		// The first mbomonths record is read as the month's record.
		assertEquals("1", Backend.store().list("mbomonths").get(0).optString("state"));
		start.findViewById(R.id.mbo_start_btn).performClick();
		until(() -> text(page, R.id.mbo_start_text).equals("本月考评已关闭"));
		assertEquals("2", Backend.store().list("mbomonths").get(0).optString("state"));
	}
}
