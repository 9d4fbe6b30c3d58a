package com.qt.qtmc.crmsales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test helper for the CRM sales screens: waits for their threads, reads list rows, presses dialog buttons. */
class Ui {
	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Rows the list holds, header and footer rows left out. */
	static int rows(ListView l) {
		ListAdapter a = l.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	/** The row at a list position, header rows counted as the screens count them. */
	@SuppressWarnings("unchecked")
	static Map<String, String> row(ListView l, int pos) {
		return (Map<String, String>) l.getAdapter().getItem(pos);
	}

	static void longClick(ListView l, int pos) {
		l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(pos, null, l), pos, pos);
	}

	static void click(ListView l, int pos) {
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
	}

	/** The dialog shown last. */
	static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Presses the button with that id in the dialog shown last. */
	static void press(int id) {
		dialog().findViewById(id).performClick();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void type(View root, int id, String s) {
		((TextView) root.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void type(Activity a, int id, String s) {
		type(a.getWindow().getDecorView(), id, s);
	}

	/** Opens the screen the activity started last, with the Intent it built. */
	static <T extends Activity> T started(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Hands what a finished screen set back to the screen that started it. */
	static void back(Activity from, Activity to) {
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}
}
