package com.qt.qtmc.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.DownloadService;
import com.qt.qtmc.LoginActivity;
import com.qt.qtmc.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class UpdateTest {
	/**
	 * The application gives the tests its NotificationManager and its queue of started activities,
	 * which the service uses.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@After
	public void oldVersion() throws Exception {
		Backend.store().values.put("version", 1);
	}

	Notification download(Intent start) throws Exception {
		// create() then startCommand with flags 0 and start id 1 runs one download; waiting for
		// stopSelf marks its end, whether it succeeded or failed.
		DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
		Ui.until(() -> shadowOf(service).isStoppedBySelf());
		// The first notification in the list is the one whose final title and text the tests
		// check.
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
	}

	@Test
	public void newerServerVersionOffersTheUpdateAndOkDownloadsAndInstallsTheApk() throws Exception {
		Backend.start();
		// A server version of 2 is what makes the check show the offer dialog that the test waits
		// for.
		Backend.store().values.put("version", 2);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Ui.until(() -> ShadowDialog.getLatestDialog() != null);
		Dialog offer = ShadowDialog.getLatestDialog();
		offer.findViewById(R.id.update_check_ok).performClick();
		// OK starts a service, not an activity, and the intent carries app_name as titleId for the
		// notification's title.
		Intent start = shadowOf(login).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		assertEquals(R.string.app_name, start.getIntExtra("titleId", 0));

		Notification done = download(start);
		assertEquals("QTMC", done.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("下载完成", done.extras.getString(Notification.EXTRA_TEXT));
		// The install request is started on the application context, so it is read from the
		// application's shadow rather than the login activity's.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The data URI's path is a file the service wrote, and its bytes must equal the APK the
		// backend serves.
		assertArrayEquals(Backend.store().files.get("client.apk"),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void aFailedDownloadSaysSoAndInstallsNothing() throws Exception {
		Backend.start();
		// Without client.apk in the backend store the download fails; the finally block puts it
		// back so later tests still find it.
		byte[] apk = Backend.store().files.remove("client.apk");
		try {
			Notification failed = download(new Intent(app, DownloadService.class).putExtra("titleId", R.string.app_name));
			assertEquals("下载失败", failed.extras.getString(Notification.EXTRA_TEXT));
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			Backend.store().files.put("client.apk", apk);
		}
	}
}
