/*
 * Host launcher for the README's start command; not part of the test run (surefire picks up *Test
 * classes only). Robolectric is the app's host, and this does the host's part and nothing more: it
 * starts the stand-ins, launches the app from the activity its manifest names as launcher (SplashActivity)
 * as a device's launcher does, lets the app's
 * own flow run in real time, starting each activity the app asks for as the system would, then prints
 * the activity on show and saves its screenshot (Robolectric's NATIVE graphics draw real pixels).
 * It runs the app for 10 seconds and writes target/screenshot.png.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backend.Backend;
import backend.Mail;
import backend.Prosody;

import com.qt.qtmc.AppTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class Start {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Device.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The device: one run of the app in Robolectric's sandbox. */
	@RunWith(AppTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Device {
		@Test
		public void run() throws Exception {
			String png = "target/screenshot.png";
			Backend.start();
			Mail.start();
			Prosody.start();

			Context app = RuntimeEnvironment.getApplication();
			Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			ActivityController<? extends Activity> shown = start(next);
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
				next = shadowOf(shown.get()).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					shown.pause().stop();
					if (shown.get().isFinishing()) {
						shown.destroy();
					}
					shown = start(next);
				}
			}

			System.out.println("Activity shown: " + shown.get().getClass().getName());
			View screen = shown.get().getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + png);
		}

		static ActivityController<? extends Activity> start(Intent intent) throws Exception {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup();
		}
	}
}
