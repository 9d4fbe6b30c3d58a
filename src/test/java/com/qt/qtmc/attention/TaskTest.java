/*
 * Tests the task detail screen, MyTaskContent, against the service at WAPS. It relies on small
 * static helpers that SubmitTaskTest also uses. newest reads a user's first listed task, and
 * newTask creates a task by a direct request and returns that task's id through newest. open
 * starts the screen and waits until it either shows its layout or refuses with a toast. evolve
 * opens the progress panel and waits until its loading bar hides. The tests build tasks this way,
 * then check detail fields, the dynamics and progress lists, voice playback, the state views after
 * each action, and refusal for non-members and hidden tasks.
 */
package com.qt.qtmc.attention;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.myattention.MyTaskContent;
import com.qt.qtmc.myattention.Query;
import com.qt.qtmc.services.imApp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The task screen: details, dynamics, progress, voice memo, and the six state changes. */
@RunWith(AppTestRunner.class)
public class TaskTest {
	static final String WAPS = "http://service.example/waps/index/";

	/**
	 * Asks for five tasks and returns the first row of "data". Callers treat that row as the task
	 * the user most recently created or received.
	 */
	static JSONObject newest(String code) throws Exception {
		return Session.post(WAPS + "TaskList", "usercode", code, "Page_size", "5").getJSONArray("data").getJSONObject(0);
	}

	/** A new task from creator to manager (purview "2": only those it concerns see it); its id. */
	static String newTask(String creator, String manager, String purview) throws Exception {
		// The response is ignored, and the id is read back from the creator's list, so this holds
		// only while the new task comes first there.
		Session.post(WAPS + "addtasks", "usercode", creator, "title", "任务", "managercode", manager, "purview", purview);
		return newest(creator).getString("QT_ID");
	}

	static MyTaskContent open(String id) throws Exception {
		MyTaskContent a = Robolectric.buildActivity(MyTaskContent.class, new Intent().putExtra("id", id)).setup().get();
		// A refused task never shows the layout, so the toast is what ends the wait in that case.
		Ui.until(() -> Ui.shown(a, R.id.mytaskcontent_layout) || ShadowToast.getLatestToast() != null);
		return a;
	}

	static void evolve(MyTaskContent a) throws Exception {
		Ui.click(a, R.id.mytask_evolve_button);
		// The evolve bar stays visible while the progress list loads, and its hiding marks the
		// panel as ready.
		Ui.until(() -> !Ui.shown(a, R.id.mytask_evolve_bar));
	}

	@Test
	public void detailShowsDynamicsTakesProgressAndPlaysTheVoiceMemo() throws Exception {
		imApp app = Session.logIn("ZHANGWEI", "zw123456");
		File amr = new File(app.getCacheDir(), "memo.amr");
		// Only the header bytes make this look like AMR data. The same bytes are compared again
		// after download.
		byte[] voice = "#!AMR\n voice of the memo".getBytes("UTF-8");
		Files.write(amr.toPath(), voice);
		Query q = new Query(app);
		// Query.Upload returns JSON whose "filename" is the server-side name that the voice task
		// then refers to.
		String file = new JSONObject(q.Upload(app, "index/uploadfile?", amr.getPath())).getString("filename");
		assertEquals(1, new JSONObject(q.addyuyintask(app, "ZHANGWEI", file)).getInt("reqResult"));
		MyTaskContent a = open(newest("ZHANGWEI").getString("QT_ID"));
		assertEquals("语音任务", Ui.text(a, R.id.taskname2));
		assertEquals("张伟", Ui.text(a, R.id.taskinitiator2));
		// A new task shows state 0 and offers the accept action.
		assertTrue(Ui.shown(a, R.id.taskstate0) && Ui.shown(a, R.id.taskstate_accept));
		ListView dynamics = a.findViewById(R.id.mytask_dynamic_list);
		Ui.until(() -> Ui.rows(dynamics) == 1);
		assertEquals("发布了语音任务", Ui.row(dynamics, 0, "QT_CONTENT"));

		evolve(a);
		((EditText) a.findViewById(R.id.edit_task_evolve_content)).setText("录好了");
		Ui.click(a, R.id.submit_task_evolve_content);
		ListView progress = a.findViewById(R.id.mytask_evolve_list);
		Ui.until(() -> Ui.rows(progress) == 1);
		assertEquals("录好了", Ui.row(progress, 0, "QT_CONTENT"));
		// The counter reads 2 after the progress post: the publish dynamic plus the new progress.
		assertEquals("2", Ui.text(a, R.id.mytask_dongtai2));

		AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
		// ShadowMediaPlayer needs media info for every data source it is given. This provider
		// answers any source with a 1000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player.set(shadow));
		Ui.click(a, R.id.task_yuyin);
		String url = "http://service.example/files/" + file;
		// The screen plays the memo from the service's files/ path plus the uploaded name.
		assertEquals(DataSource.toDataSource(url), player.get().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
		// The same URL must serve back exactly the bytes that were uploaded.
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(voice, in.readAllBytes());
		}
	}

	@Test
	public void eachActionChangesTheStateTheDetailShows() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		// Purview "1" with the user as both creator and manager, so every state action is open to
		// them.
		MyTaskContent a = open(newTask("ZHANGWEI", "ZHANGWEI", "1"));
		Ui.click(a, R.id.taskstate_accept);
		Ui.yes();
		Ui.until(() -> Ui.shown(a, R.id.taskstate1));
		assertFalse(Ui.shown(a, R.id.taskstate_accept));
		Ui.click(a, R.id.taskstate_delaytime);
		DatePicker date = ShadowDialog.getLatestDialog().findViewById(R.id.date_picker);
		// Sets the new deadline to 31 January of next year, so it lies in the future whatever
		// today is.
		date.updateDate(date.getYear() + 1, 0, 31);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_datetime_sure).performClick();
		Ui.until(() -> Ui.shown(a, R.id.taskstate3));
		// The period text ends with "--", the new date and a space, so the check matches the end
		// date only.
		assertTrue(Ui.text(a, R.id.taskcycle2).contains("--" + date.getYear() + "-01-31 "));
		// Each pair is an action button and the state view it must bring up: complete gives 4,
		// reset gives 6 and end gives 5. They run in this order on the same task.
		int[][] steps = { { R.id.taskstate_complete, R.id.taskstate4 }, { R.id.taskstate_reset, R.id.taskstate6 },
				{ R.id.taskstate_end, R.id.taskstate5 } };
		for (int[] s : steps) {
			Ui.click(a, s[0]);
			Ui.yes();
			Ui.until(() -> Ui.shown(a, s[1]));
		}
		// An ended task still offers reset but no longer offers complete.
		assertTrue(Ui.shown(a, R.id.taskstate_reset) && !Ui.shown(a, R.id.taskstate_complete));

		MyTaskContent b = open(newTask("ZHANGWEI", "ZHANGWEI", "1"));
		Ui.click(b, R.id.taskstate_referred);
		Intent pick = shadowOf(b).getNextStartedActivity();
		// This picker answers with a "userid" extra, not the "id" the task form's picker uses.
		shadowOf(b).receiveResult(pick, 1001, new Intent().putExtra("userid", "2").putExtra("name", "李娜"));
		Ui.until(() -> Ui.shown(b, R.id.taskstate2));
		// Once referred, the task shows state 2 and the no-action view in place of the accept
		// button.
		assertTrue(Ui.shown(b, R.id.taskstate_null));
		assertFalse(Ui.shown(b, R.id.taskstate_accept));
	}

	@Test
	public void onlyMembersPostProgressAndHiddenTasksStayHidden() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		// Task 21 is one the user is not a member of, so the screen shows the no-action view.
		MyTaskContent a = open("21");
		assertTrue(Ui.shown(a, R.id.taskstate_null));
		evolve(a);
		((EditText) a.findViewById(R.id.edit_task_evolve_content)).setText("我不是成员");
		Ui.click(a, R.id.submit_task_evolve_content);
		Ui.until(() -> "对不起，只有任务成员才能发布进展!".equals(ShadowToast.getTextOfLatestToast()));
		// The refused progress must not appear in the list.
		assertEquals(0, Ui.rows(a.findViewById(R.id.mytask_evolve_list)));

		// Purview "2", made between two other users, so the logged-in user is not concerned by it.
		String hidden = newTask("WANGQIANG", "LINA", "2");
		MyTaskContent b = open(hidden);
		assertEquals("该任务不存在或您无权查看", ShadowToast.getTextOfLatestToast());
		assertFalse(Ui.shown(b, R.id.mytaskcontent_layout));
	}
}
