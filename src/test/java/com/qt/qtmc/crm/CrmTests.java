package com.qt.qtmc.crm;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.qt.qtmc.Session;
import com.qt.qtmc.services.imApp;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/** CRM test helper: the signed-in user's calls to the stand-in, a row found by its value (the rest is the shared Ui). */
class CrmTests extends com.qt.qtmc.Ui {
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
}
