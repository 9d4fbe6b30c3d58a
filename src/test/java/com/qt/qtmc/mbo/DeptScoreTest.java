/*
 * Covers one month score through two levels: the department approver adjusts a subordinate's
 * self-score, saves and submits it, then the company submits it. The setup approves a goal, opens
 * month scoring and enters the self-score before any screen opens, and the asserts read the score
 * record kept in the backend store.
 */
package com.qt.qtmc.mbo;

import static com.qt.qtmc.Ui.until;
import static com.qt.qtmc.mbo.Goals.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The approver adjusts a subordinate's month score (save, then submit); the company then submits it. */
@RunWith(AppTestRunner.class)
public class DeptScoreTest {
	@Test
	public void departmentSavesAndSubmitsThenCompanySubmits() throws Exception {
		reset();
		String id = goal("LINA", YEAR, MONTH, "系统重构", 100);
		// The goal must be approved by the user who will score it for the department.
		approved("LINA", id, "王强", "WANGQIANG");
		// Opens scoring for the current month, so that the self-score can be stored.
		call("ZHANGWEI", "updatestart", "year", "" + YEAR, "month", "" + MONTH, "state", "0");
		call("LINA", "plsavecore", "id", id, "core", "80", "text", "完成");
		Dcore dept = menu(open("WANGQIANG"), "部门考评");
		loaded();
		ListView list = (ListView) dept.findViewById(R.id.mbo_dcore_xlist);
		View row = list.getAdapter().getView(1, null, list);
		// Row 1, after the pull header, shows the name, the department and the self-score of 80.
		assertEquals("李娜 研发部 80", text(row, R.id.mbo_dcore_item_name) + " " + text(row, R.id.mbo_dcore_item_location) + " "
				+ text(row, R.id.mbo_dcore_item_score));
		((EditText) row.findViewById(R.id.mbo_dcore_item_score2)).setText("85");
		((EditText) row.findViewById(R.id.mbo_dcore_item_text2)).setText("表现良好,继续保持");
		dept.findViewById(R.id.mbo_dcore_save).performClick();
		toast("保存成功！");
		JSONObject score = Backend.store().list("mboscores").get(0);
		// Saving stores the adjusted score and text while dept stays "0"; submitting turns it to
		// "1".
		assertEquals("85 表现良好,继续保持 0", score.getString("QT_RSCORE") + " " + score.getString("QT_RTEXT") + " " + score.getString("dept"));
		dept.findViewById(R.id.mbo_dcore_submit).performClick();
		toast("提交成功！");
		assertEquals("1", score.getString("dept"));

		MboMain main = open("ZHANGWEI");
		Ccore company = menu(main, "公司考评");
		loaded();
		list = (ListView) company.findViewById(R.id.mbo_ccore_xlist);
		assertEquals("85", text(list.getAdapter().getView(1, null, list), R.id.mbo_ccore_item_score1));
		// The company's submit shows the same toast text as the department's, so the latest toast
		// is cleared first; otherwise the wait would pass at once.
		ShadowToast.reset();
		company.findViewById(R.id.mbo_ccore_submit).performClick();
		loaded();
		toast("提交成功！");
		// After the company submits, QT_ISTRUE is "2" and the adjusted score of 85 is kept.
		assertEquals("2", score.getString("QT_ISTRUE"));
		assertEquals("85", score.getString("QT_RSCORE"));
		assertEquals("表现良好，继续保持", score.getString("QT_RTEXT")); // not cut at its comma
		// Pulled, then opened afresh: no row is left to submit, so 提交 hides (the quota header shows).
		company.onRefresh();
		View quota = company.findViewById(R.id.mbo_ccore_layout);
		// The quota header becomes visible once the refreshed list has loaded.
		until(() -> quota.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, company.findViewById(R.id.mbo_ccore_submit).getVisibility());
		company = menu(main, "公司考评");
		loaded();
		assertEquals(View.GONE, company.findViewById(R.id.mbo_ccore_submit).getVisibility());
	}
}
