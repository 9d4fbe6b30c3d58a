package com.qt.qtmc.shell;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import backend.Backend;

import com.qt.qtmc.LoginActivity;
import com.qt.qtmc.MainTabActivity;
import com.qt.qtmc.R;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Test helper for the shell's screens: the main tabs and the login form as the app starts them (the rest is the shared Ui). */
class Ui extends com.qt.qtmc.Ui {

	/**
	 * MainTabActivity as LoginActivity starts it, with OraService bound as the system would bind it; only
	 * created, so nothing the app posts to the main looper has run yet.
	 */
	static MainTabActivity tabs() {
		bindOraService();
		return Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("username", "ZHANGWEI"))
				.create().get();
	}

	/** A view of the tab on show: the tab's own window sits in the container. */
	static View inTab(MainTabActivity tabs, int id) {
		return ((ViewGroup) tabs.findViewById(R.id.main_tab_container)).getChildAt(0).findViewById(id);
	}

	/** LoginActivity once its welcome layer has gone. */
	static LoginActivity login() throws Exception {
		Backend.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View welcome = login.findViewById(R.id.login_welcome);
		until(Duration.ofMillis(100), () -> welcome.getVisibility() == View.GONE);
		return login;
	}
}
