package com.qt.qtmc.crmsales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

/** Test helper for the CRM sales screens: presses list rows and dialog buttons (the rest is the shared Ui). */
class Ui extends com.qt.qtmc.Ui {
	static void longClick(ListView l, int pos) {
		l.getOnItemLongClickListener().onItemLongClick(l, view(l, pos), pos, pos);
	}

	static void click(ListView l, int pos) {
		l.performItemClick(view(l, pos), pos, pos);
	}

	/** The dialog shown last. */
	static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Presses the button with that id in the dialog shown last. */
	static void press(int id) {
		dialog().findViewById(id).performClick();
	}

	/** Hands what a finished screen set back to the screen that started it. */
	static void back(Activity from, Activity to) {
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}
}
