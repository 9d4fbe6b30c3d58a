package com.qt.qtmc.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import backend.Backend;

import com.qt.qtmc.LoginActivity;
import com.qt.qtmc.MainTabActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.services.OraService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper for the shell's screens: waits on the app's threads and starts what the app asked for. */
class Ui {

	/** Runs the main looper (its clock too) until done holds; the app's own threads answer meanwhile. */
	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** The activity that from started last, started as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * MainTabActivity as LoginActivity starts it, with OraService bound as the system would bind it; only
	 * created, so nothing the app posts to the main looper has run yet.
	 */
	static MainTabActivity tabs() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OraService.class),
				Robolectric.buildService(OraService.class).create().get().onBind(null));
		return Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("username", "ZHANGWEI"))
				.create().get();
	}

	/** A view of the tab on show: the tab's own window sits in the container. */
	static View inTab(MainTabActivity tabs, int id) {
		return ((ViewGroup) tabs.findViewById(R.id.main_tab_container)).getChildAt(0).findViewById(id);
	}

	/** LoginActivity once its welcome layer has gone. */
	static LoginActivity login() throws InterruptedException {
		Backend.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View welcome = login.findViewById(R.id.login_welcome);
		until(() -> welcome.getVisibility() == View.GONE);
		return login;
	}
}
