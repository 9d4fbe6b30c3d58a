/*
 * Drives the two task-creation screens under Robolectric and checks each result against the server
 * through Session.post and TaskTest.newest. The full-form tests open the form for project "11" and
 * wait for its project spinner to load. They then feed the manager and hidden-actor pickers'
 * answers back through the activity shadow, using request codes 1001 and 1002, before publishing.
 * The quick-task test first sends a text task to a preselected colleague. It then records a voice
 * memo by pressing and releasing the memo view, writing the file the activity expects between the
 * two touches. Every test logs in through Session first.
 */
package com.qt.qtmc.attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.myattention.SubmitSimpleTask;
import com.qt.qtmc.myattention.SubmitTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Creating tasks: the full form (from project 11's screen) and the quick task with a voice memo. */
@RunWith(AppTestRunner.class)
public class SubmitTaskTest {
	@Test
	public void formRefusesAnEmptyTitleThenPublishesIntoTheProject() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		// The project id travels as the "id" extra, and setup() takes the activity through create,
		// start and resume, so the project list load is already under way.
		SubmitTask a = Robolectric.buildActivity(SubmitTask.class, new Intent().putExtra("id", "11")).setup().get();
		Spinner project = a.findViewById(R.id.submit_task_spinner);
		// The spinner gets its adapter only once the project list has come back, so the test polls
		// instead of reading it at once.
		Ui.until(() -> project.getAdapter() != null);
		// Spinner items are row maps, and the preselected one must be the project named by the
		// intent.
		assertEquals("客户管理系统", ((Map<?, ?>) project.getSelectedItem()).get("QT_TITLE"));
		// The top task id is recorded now, so that later the test can tell a newly published task
		// from one that was already first.
		String before = TaskTest.newest("ZHANGWEI").getString("QT_ID");
		// With an empty title the form must refuse with a toast.
		Ui.click(a, R.id.submit_task_button);
		assertEquals("请输入任务名称!", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.submit_task_title)).setText("部署服务器");
		Ui.click(a, R.id.submit_task_managerid);
		// The manager picker's answer comes back with request code 1001 as an "id" and "name"
		// pair.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 1001,
				new Intent().putExtra("id", "LINA").putExtra("name", "李娜"));
		Ui.click(a, R.id.submit_task_hiddenactorid);
		// Hidden actors come back under code 1002 as comma-joined "ids" and "names". The manager
		// is also among them.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 1002,
				new Intent().putExtra("ids", "LINA,WANGQIANG").putExtra("names", "李娜,王强"));
		((Spinner) a.findViewById(R.id.submit_task_purview_spinner)).setSelection(1);
		Ui.click(a, R.id.submit_task_button);
		// Publishing is asynchronous, so the wait ends on the success toast rather than on the
		// click.
		Ui.until(() -> "发布成功!".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful publish the form clears its title, ready for the next task.
		assertEquals("", Ui.text(a, R.id.submit_task_title));
		JSONObject task = TaskTest.newest("ZHANGWEI");
		assertTrue(!task.getString("QT_ID").equals(before) && task.getString("QT_TITLE").equals("部署服务器"));
		// Two members are expected, even though three people were picked counting the repeat.
		assertEquals(2, task.getInt("QT_USER_COUNT"));
		// The task must also reach the other hidden actor's own task list.
		assertEquals("部署服务器", TaskTest.newest("WANGQIANG").getString("QT_TITLE"));
		// The project's task list, queried by pid and style "task", must show the new task first.
		assertEquals("部署服务器", Session.post(TaskTest.WAPS + "sdtpro", "pid", "11", "style", "task")
				.getJSONArray("list").getJSONObject(0).getString("QT_TITLE"));
	}

	@Test
	public void managerPickedAfterTheHiddenActorsLeavesThoseActorsOnTheTask() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		SubmitTask a = Robolectric.buildActivity(SubmitTask.class, new Intent().putExtra("id", "11")).setup().get();
		Ui.until(() -> ((Spinner) a.findViewById(R.id.submit_task_spinner)).getAdapter() != null);
		((EditText) a.findViewById(R.id.submit_task_title)).setText("写周报");
		Ui.click(a, R.id.submit_task_hiddenactorid);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 1002,
				new Intent().putExtra("ids", "LINA,WANGQIANG").putExtra("names", "李娜,王强"));
		Ui.click(a, R.id.submit_task_managerid);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 1001,
				new Intent().putExtra("id", "TIYAN").putExtra("name", "体验用户"));
		assertEquals("李娜,王强", Ui.text(a, R.id.submit_task_hiddenactorid));
		Ui.click(a, R.id.submit_task_button);
		Ui.until(() -> "发布成功!".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray members = Session.post(TaskTest.WAPS + "taskuer", "tid", TaskTest.newest("ZHANGWEI").getString("QT_ID"))
				.getJSONArray("chengyuan");
		// The member list holds exactly the two hidden actors, as name-only objects, and leaves
		// out the manager chosen afterwards.
		assertEquals("[{\"QT_NAME\":\"李娜\"},{\"QT_NAME\":\"王强\"}]", members.toString());
	}

	@Test
	public void quickTaskToAColleagueWithARecordedVoiceMemo() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		// The colleague's "untask" count from the portal login is the baseline. Publishing one
		// text task and one voice task should raise it by 2.
		int untask = Session.post("http://portal.example/waps/index/login", "username", "LINA", "password",
				"6b393c586d0b50ee2d0971b712a2ab61").getInt("untask");
		// The "id" and "name" extras preselect the manager, so the quick form only needs a title.
		SubmitSimpleTask a = Robolectric.buildActivity(SubmitSimpleTask.class,
				new Intent().putExtra("id", "LINA").putExtra("name", "李娜")).setup().get();
		assertEquals("李娜", Ui.text(a, R.id.submit_simple_task_managerid));
		Ui.click(a, R.id.submit_simple_task_button);
		assertEquals("请输入任务的名称!", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.submit_simple_task_title)).setText("周报");
		Ui.click(a, R.id.submit_simple_task_button);
		Ui.until(() -> "发布成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("周报", TaskTest.newest("LINA").getString("QT_TITLE"));

		// External storage is reported as mounted before the press that starts recording.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The press makes the activity choose the memo's file name, which is read back from its
		// "filepath" field.
		touch(a, MotionEvent.ACTION_DOWN);
		File dir = ReflectionHelpers.getStaticField(SubmitSimpleTask.class, "PHOTO_DIR");
		File memo = new File(dir, (String) ReflectionHelpers.getField(a, "filepath"));
		dir.mkdirs();
		Files.write(memo.toPath(), new byte[2150]); // what the microphone recorded
		touch(a, MotionEvent.ACTION_UP);
		// The memo view shows the file size in kilobytes with one decimal: 2150 / 1024 = 2.0996
		// shows as "2.1kb".
		assertEquals("2.1kb", Ui.text(a, R.id.submit_simple_task_yuyintask));
		// Confirming the dialog sends the voice task, and the activity finishes once the upload
		// and publish are done.
		Ui.yes();
		Ui.until(() -> a.isFinishing());
		assertEquals("语音任务发布成功!", ShadowToast.getTextOfLatestToast());
		JSONObject task = TaskTest.newest("LINA");
		assertEquals("语音任务", task.getString("QT_TITLE"));
		JSONObject detail = Session.post(TaskTest.WAPS + "detailtask", "usercode", "LINA", "Task_id", task.getString("QT_ID"));
		// The stored path ends with "_" and the local file name, so the server keeps the name
		// behind a prefix of its own.
		assertTrue(detail.getJSONObject("managerArr").getJSONArray("QT_UPFILE").getJSONObject(0).getString("QT_PATH1")
				.endsWith("_" + memo.getName()));
		assertEquals(untask + 2, Session.post("http://portal.example/waps/index/login", "username", "LINA", "password",
				"6b393c586d0b50ee2d0971b712a2ab61").getInt("untask"));
	}

	/**
	 * Sends a single touch event of the given action to the memo view, with both down and event
	 * time set to now, at (1,1) and with no meta state.
	 */
	static void touch(SubmitSimpleTask a, int action) {
		a.findViewById(R.id.submit_simple_task_yuyintask)
				.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}
}
