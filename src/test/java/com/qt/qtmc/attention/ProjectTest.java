package com.qt.qtmc.attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.common.NameTextView;
import com.qt.qtmc.myattention.MyProjectContent;
import com.qt.qtmc.myattention.MyProjectUser;
import com.qt.qtmc.myattention.SubmitTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The project screen (seeded projects 11 and 12, both managed by ZHANGWEI) and the members screen. */
@RunWith(AppTestRunner.class)
public class ProjectTest {
	static MyProjectContent open(String id) throws Exception {
		MyProjectContent a = Robolectric.buildActivity(MyProjectContent.class, new Intent().putExtra("id", id)).setup().get();
		Ui.until(() -> Ui.shown(a, R.id.project_state_jindu));
		return a;
	}

	static List<String> names(View v) {
		List<String> l = new ArrayList<String>();
		if (v instanceof NameTextView) {
			l.add(((NameTextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			l.addAll(names(((ViewGroup) v).getChildAt(i)));
		}
		return l;
	}

	@Test
	public void detailShowsItsTasksAndTakesProgress() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		MyProjectContent a = open("11");
		assertEquals("客户管理系统", Ui.text(a, R.id.projectname2));
		assertEquals("李娜", Ui.text(a, R.id.projectInitiator2));
		assertTrue(Ui.shown(a, R.id.projectstate_complete) && !Ui.shown(a, R.id.projectstate_accept));
		Ui.click(a, R.id.myproject_task_button);
		ListView tasks = a.findViewById(R.id.myproject_task_list);
		Ui.until(() -> Ui.rows(tasks) > 0);
		assertEquals("需求调研", Ui.row(tasks, Ui.rows(tasks) - 1, "QT_TITLE"));
		assertEquals("李娜", Ui.row(tasks, Ui.rows(tasks) - 1, "QT_NAME1"));
		Ui.click(a, R.id.myproject_task_add);
		assertEquals(SubmitTask.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		Ui.click(a, R.id.myproject_evolve_button);
		Ui.until(() -> !Ui.shown(a, R.id.myproject_evolve_bar));
		((EditText) a.findViewById(R.id.edit_project_evolve_content)).setText("上线测试完成");
		Ui.click(a, R.id.submit_project_evolve_content);
		ListView progress = a.findViewById(R.id.myproject_evolve_list);
		Ui.until(() -> Ui.rows(progress) > 0 && "上线测试完成".equals(Ui.row(progress, 0, "QT_CONTENT")));
		assertEquals("张伟", Ui.row(progress, 0, "QT_NAME"));
		assertEquals("上线测试完成", Ui.row(a.findViewById(R.id.myproject_dynamic_list), 0, "QT_CONTENT"));
	}

	@Test
	public void eachActionChangesTheStateTheDetailShows() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		MyProjectContent a = open("12");
		assertTrue(Ui.shown(a, R.id.projectstate_accept) && Ui.shown(a, R.id.projectstate_referred));
		Ui.click(a, R.id.projectstate_accept);
		Ui.yes();
		Ui.until(() -> Ui.shown(a, R.id.projectstate_delaytime));
		Ui.click(a, R.id.projectstate_delaytime);
		DatePicker date = ShadowDialog.getLatestDialog().findViewById(R.id.date_picker);
		date.updateDate(date.getYear() + 1, 5, 30);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_datetime_sure).performClick();
		Ui.until(() -> Ui.shown(a, R.id.projectstate3));
		int[][] steps = { { R.id.projectstate_complete, R.id.projectstate8 }, { R.id.projectstate_reset, R.id.projectstate_end },
				{ R.id.projectstate_end, R.id.projectstate9 }, { R.id.projectstate_reset, R.id.projectstate_referred } };
		for (int[] s : steps) {
			Ui.click(a, s[0]);
			Ui.yes();
			Ui.until(() -> Ui.shown(a, s[1]));
		}
		assertFalse(Ui.shown(a, R.id.projectstate9));
		Ui.click(a, R.id.projectstate_referred);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 1001,
				new Intent().putExtra("userid", "3").putExtra("name", "王强"));
		Ui.until(() -> Ui.shown(a, R.id.projectstate2));
		assertTrue(Ui.shown(a, R.id.projectstate_null));
	}

	@Test
	public void membersShowOwnerParticipantsAndFollowers() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		MyProjectUser p = Robolectric.buildActivity(MyProjectUser.class, new Intent().putExtra("pid", "11")).setup().get();
		Ui.until(() -> !Ui.shown(p, R.id.myproject_user_loading));
		assertEquals(List.of("张伟"), names(p.findViewById(R.id.myproject_user_fz)));
		assertEquals(List.of("张伟", "李娜"), names(p.findViewById(R.id.myproject_user_cy)));
		assertEquals(List.of("张伟"), names(p.findViewById(R.id.myproject_user_gz)));
		MyProjectUser t = Robolectric.buildActivity(MyProjectUser.class, new Intent().putExtra("tid", "21")).setup().get();
		Ui.until(() -> !Ui.shown(t, R.id.myproject_user_loading));
		assertEquals(List.of("李娜"), names(t.findViewById(R.id.myproject_user_fz)));
		assertEquals(List.of("张伟"), names(t.findViewById(R.id.myproject_user_gz)));
	}
}
