package com.qt.qtmc.share;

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

import com.qt.qtmc.Session;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test helper of the share area: waits for the screens' threads, opens the screen started last, reads views. */
class Ui {
	static final String ZW = "7bc7b277e3436b88e2494da6194ce807", LINA = "6b393c586d0b50ee2d0971b712a2ab61",
			WQ = "6eab6c3c05a148af4121606d3af8a0ac";

	static void until(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
		}
		fail("timed out");
	}

	/** The screen that from started last, built from the Intent it started. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The adapter inside a list with header or footer views. */
	static ListAdapter rows(View list) {
		return ((HeaderViewListAdapter) ((ListView) list).getAdapter()).getWrappedAdapter();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A share posted by user (code, password MD5) through the app's Request. */
	static JSONObject share(String code, String md5, String text, String artitype, String to) throws Exception {
		return Session.post("http://sns.example/waps/Share/addshare", "usercode", code, "username", code,
				"password", md5, "shareContent", text, "artitype", artitype, "tousercode", to);
	}
}
