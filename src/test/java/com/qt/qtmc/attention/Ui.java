package com.qt.qtmc.attention;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qt.qtmc.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/** Test helper for the my-attention screens: wait for their threads, press their views, read them. */
class Ui {
	/** Runs the main looper until the condition holds (the screens' threads post their replies to it). */
	static void until(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses "确定" in the confirmation dialog (project_task_exit). */
	static void yes() {
		ShadowDialog.getLatestDialog().findViewById(R.id.project_task_exit_yes).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The list's data rows (header and footer views left out). */
	static int rows(ListView l) {
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	@SuppressWarnings("unchecked")
	static String row(ListView l, int i, String key) {
		return ((Map<String, String>) l.getItemAtPosition(i + l.getHeaderViewsCount())).get(key);
	}
}
