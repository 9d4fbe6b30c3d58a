package com.qt.qtmc.share;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qt.qtmc.Session;

import org.json.JSONObject;

/** Test helper of the share area: the seeded users' password MD5s, list adapters, shares posted (the rest is the shared Ui). */
class Ui extends com.qt.qtmc.Ui {
	static final String ZW = "7bc7b277e3436b88e2494da6194ce807", LINA = "6b393c586d0b50ee2d0971b712a2ab61",
			WQ = "6eab6c3c05a148af4121606d3af8a0ac";

	/** The adapter inside a list with header or footer views. */
	static ListAdapter adapter(View list) {
		return ((HeaderViewListAdapter) ((ListView) list).getAdapter()).getWrappedAdapter();
	}

	/** A share posted by user (code, password MD5) through the app's Request. */
	static JSONObject share(String code, String md5, String text, String artitype, String to) throws Exception {
		return Session.post("http://sns.example/waps/Share/addshare", "usercode", code, "username", code,
				"password", md5, "shareContent", text, "artitype", artitype, "tousercode", to);
	}
}
