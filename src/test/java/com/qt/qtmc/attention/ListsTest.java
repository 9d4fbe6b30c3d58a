package com.qt.qtmc.attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.myattention.MyAttention;
import com.qt.qtmc.myattention.MyProject;
import com.qt.qtmc.myattention.MyProjectContent;
import com.qt.qtmc.myattention.MyTaskContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Tabs 1 and 2 of the main screen: the followed feed, and my projects and tasks. */
@RunWith(AppTestRunner.class)
public class ListsTest {
	static String opened(Activity a, ListView l, int row, Class<?> screen) {
		l.performItemClick(null, row + l.getHeaderViewsCount(), 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i.getStringExtra("id");
	}

	@Test
	public void followedFeedPagesRefreshesIsCachedAndOpensAnItem() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		for (int i = 0; i < 6; i++) {
			Session.post(TaskTest.WAPS + "addtasks", "usercode", "ZHANGWEI", "title", "关注" + i, "managercode", "LINA");
		}
		int total = Session.post(TaskTest.WAPS + "Care", "usercode", "ZHANGWEI").getInt("total");
		MyAttention a = Robolectric.buildActivity(MyAttention.class).setup().get();
		ListView list = a.findViewById(R.id.myattention_list);
		Ui.until(() -> Ui.rows(list) == 5);
		assertEquals("关注5", Ui.row(list, 0, "QT_TITLE"));
		assertEquals("发布了任务", Ui.row(list, 0, "QT_CONTENT"));
		a.onLoadMore();
		Ui.until(() -> Ui.rows(list) == Math.min(total, 10));
		Session.post(TaskTest.WAPS + "addtasks", "usercode", "ZHANGWEI", "title", "新关注", "managercode", "LINA");
		a.onRefresh();
		Ui.until(() -> "新关注".equals(Ui.row(list, 0, "QT_TITLE")));
		assertEquals(Math.min(total + 1, 10), Ui.rows(list));
		assertEquals(Ui.row(list, 0, "QT_ID"), opened(a, list, 0, MyTaskContent.class));
		ListView cached = Robolectric.buildActivity(MyAttention.class).setup().get().findViewById(R.id.myattention_list);
		assertEquals(Ui.rows(list), Ui.rows(cached));
		assertEquals("新关注", Ui.row(cached, 0, "QT_TITLE"));
	}

	@Test
	public void myProjectsAndTasksListBothAndOpenThem() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		MyProject a = Robolectric.buildActivity(MyProject.class).setup().get();
		ListView projects = a.findViewById(R.id.myproject_list), tasks = a.findViewById(R.id.mytask_list);
		Ui.until(() -> Ui.rows(projects) == 2);
		assertEquals("办公室搬迁", Ui.row(projects, 0, "QT_TITLE"));
		assertEquals("客户管理系统", Ui.row(projects, 1, "QT_TITLE"));
		assertEquals("11", opened(a, projects, 1, MyProjectContent.class));
		assertFalse(Ui.shown(a, R.id.mytask_list));
		Ui.click(a, R.id.mytask_button);
		Ui.until(() -> Ui.rows(tasks) > 0);
		assertTrue(Ui.shown(a, R.id.mytask_list) && !Ui.shown(a, R.id.myproject_list));
		assertEquals(Ui.row(tasks, 0, "QT_ID"), opened(a, tasks, 0, MyTaskContent.class));
		MyProject again = Robolectric.buildActivity(MyProject.class).setup().get();
		assertEquals(2, Ui.rows(again.findViewById(R.id.myproject_list)));
	}
}
