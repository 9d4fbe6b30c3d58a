/*
 * Tests the login screen without a network. Robolectric's ConnectivityManager shadow reports no
 * active network, so pressing login shows a dialog. Its buttons open the wireless settings or
 * enter offline mode, and offline mode succeeds only once stored user data exists.
 */
package com.qt.qtmc.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.LoginActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.services.imApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class OfflineTest {

	@Test
	public void withoutNetworkTheDialogOffersSettingsOrEntryWithStoredData() throws Exception {
		LoginActivity login = Ui.login();
		// A null active network is how the app is made to see no connection.
		shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		LoginTest.type(login, "ZHANGWEI", "zw123456");
		login.findViewById(R.id.login_action).performClick();
		Dialog noNetwork = ShadowDialog.getLatestDialog();
		assertTrue(noNetwork.isShowing());

		noNetwork.findViewById(R.id.no_network_set).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());

		noNetwork.findViewById(R.id.no_network_offline).performClick();
		// The refusal arrives as a toast that may come after the click returns, so the test waits
		// for it before comparing the text.
		Ui.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有离线数据，不能使用离线模式", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		// Logging in first leaves stored data behind, so the same offline button now enters the
		// app with the session marked offline.
		imApp app = Session.logIn("ZHANGWEI", "zw123456");
		noNetwork.findViewById(R.id.no_network_offline).performClick();
		LoginTest.loggedIn(login);
		assertFalse(app.isOnline());
	}
}
