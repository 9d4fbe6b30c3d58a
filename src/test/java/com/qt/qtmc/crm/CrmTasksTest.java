/*
 * Checks the customers' tasks tab. A task added through a signed call must appear there as not
 * accepted, and its action button must accept it, turning its state to in progress with a finish
 * action. The new-task entry must then start SubmitTask. The tab is reached through CrmMain's tab
 * switch, and the embedded screen is read back from the local activity manager.
 */
package com.qt.qtmc.crm;

import static com.qt.qtmc.crm.CrmTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.myattention.SubmitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CrmTasksTest {

	/** Job 7: the customers' tasks page lists the user's tasks, acts on one, and opens a new task. */
	@Test
	public void listActOnAndCreateTasks() throws Exception {
		logIn();
		call("index/addtask", "id", "101", "title", "客户任务", "manageid", "ZHANGWEI", "startTime", "2026-05-01 09:00",
				"endTime", "2026-05-02 18:00");
		String id = call("index/tasklist").getJSONArray("list").getJSONObject(0).getString("QT_ID");
		CrmMain main = Robolectric.buildActivity(CrmMain.class).setup().get();
		// Tab index 4 is expected to host CrmKeHu, so the cast on the next line fails if the tab
		// order changes.
		main.switchtab(4, null);
		CrmKeHu kehu = (CrmKeHu) main.getLocalActivityManager().getCurrentActivity();
		kehu.showtab3(null);
		ListView list = kehu.findViewById(R.id.kehu_renwu);
		until(() -> row(list, "QT_ID", id) >= 0);
		assertEquals("未接受", row(list, row(list, "QT_ID", id)).get("state"));

		// The action button is looked up inside that row's own view, so the click goes to this
		// task and not to another row.
		View accept = view(list, row(list, "QT_ID", id)).findViewById(R.id.renwu_caozuo);
		assertEquals("接受", text(accept, R.id.renwu_caozuo));
		accept.performClick();
		// The row is found again on every check because positions can change between reads while
		// the list refreshes.
		until(() -> row(list, "QT_ID", id) >= 0 && "进行中".equals(row(list, row(list, "QT_ID", id)).get("state")));
		assertEquals("完成", row(list, row(list, "QT_ID", id)).get("caozuo"));

		kehu.newtask(null);
		assertEquals(SubmitTask.class.getName(), shadowOf(kehu).getNextStartedActivity().getComponent().getClassName());
	}
}
