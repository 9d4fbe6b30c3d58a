package com.qt.qtmc.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qt.qtmc.Session;
import com.qt.qtmc.services.imApp;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** CRM test helper: the signed-in user's calls to the stand-in, waiting on the screens' threads, the next screen. */
class CrmTests {
	static imApp app;

	static imApp logIn() throws Exception {
		return app = Session.logIn("ZHANGWEI", "zw123456");
	}

	/** A CRM call as the screens make it, signed as the logged-in user. */
	static JSONObject call(String path, String... kv) throws Exception {
		String[] all = Arrays.copyOf(new String[] { "usercode", app.getUserCode(), "password", app.getPassword() }, 4 + kv.length);
		System.arraycopy(kv, 0, all, 4, kv.length);
		return Session.post("http://crm.example/waps/" + path, all);
	}

	/** Runs the main looper until c holds (background requests post back to it). */
	static void until(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(c.getAsBoolean());
	}

	/** The screen that from started last, created with its Intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Position of the first row whose map holds value under key, or -1. */
	static int row(ListView list, String key, String value) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof Map && value.equals(((Map<?, ?>) a.getItem(i)).get(key))) {
				return i;
			}
		}
		return -1;
	}

	/** The row map at position. */
	@SuppressWarnings("unchecked")
	static Map<String, String> item(ListView list, int position) {
		return (Map<String, String>) list.getAdapter().getItem(position);
	}

	/** The row view at position, as the list makes it. */
	static View view(ListView list, int position) {
		return list.getAdapter().getView(position, null, (ViewGroup) list);
	}
}
