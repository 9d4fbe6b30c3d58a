package com.qt.qtmc.attention;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.qt.qtmc.R;

import org.robolectric.shadows.ShadowDialog;

/** Test helper for the my-attention screens: press their views, read their lists (the rest is the shared Ui). */
class Ui extends com.qt.qtmc.Ui {
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses "确定" in the confirmation dialog (project_task_exit). */
	static void yes() {
		ShadowDialog.getLatestDialog().findViewById(R.id.project_task_exit_yes).performClick();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The value under key of the list's data row i (header rows left out). */
	static String row(ListView l, int i, String key) {
		return row(l, i + l.getHeaderViewsCount()).get(key);
	}
}
