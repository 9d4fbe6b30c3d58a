/*
 * Follows the app from the splash screen to the login form. The splash loads a bundled HTML page,
 * opens login after 3000 ms of main-looper time and finishes. The login screen first shows a
 * welcome view that must be gone within a further 100 ms, leaving the username and password fields
 * on screen.
 */
package com.qt.qtmc.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.LoginActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class LaunchTest {

	@Test
	public void splashPageThenLoginForm() throws Exception {
		Backend.start();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		WebView page = splash.findViewById(R.id.wv_welcome);
		assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
		// A first byte above zero shows that the asset exists and is not empty.
		assertTrue(splash.getAssets().open("index.html").read() > 0);
		// Advancing 2900 ms must start nothing yet; the next 100 ms, 3000 in all, must start
		// login, which pins the delay between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		LoginActivity login = Ui.next(splash, LoginActivity.class);
		// The splash must finish itself, so going back does not return to it.
		assertTrue(splash.isFinishing());
		View welcome = login.findViewById(R.id.login_welcome);
		assertTrue(welcome.isShown());
		// The welcome view has to hide within 100 ms of the login screen showing.
		Ui.until(Duration.ofMillis(100), () -> welcome.getVisibility() == View.GONE);
		assertTrue(login.findViewById(R.id.login_username).isShown());
		assertTrue(login.findViewById(R.id.login_password).isShown());
	}
}
