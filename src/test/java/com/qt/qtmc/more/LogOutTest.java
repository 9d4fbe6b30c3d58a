/*
 * Starts the local XMPP server, opens More as a logged-in user, saves a remembered login and
 * update settings, and logs the connection in. Calling the logout handler directly must empty the
 * user preferences, disconnect and clear the static connection, remove the stored organization
 * root and finish More. It must also start LoginActivity. The login screen is then built from that
 * intent to check that the welcome page closes, the form is empty and no dialog shows.
 */
package com.qt.qtmc.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import backend.Prosody;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.LoginActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.services.XmppConnManager;

import java.time.Duration;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Log out: the saved login and the organization data are cleared, XMPP disconnects, the login form shows. */
@RunWith(AppTestRunner.class)
public class LogOutTest {
	@Test
	public void logOutClearsTheLoginDisconnectsAndShowsTheForm() throws Exception {
		Prosody.start();
		More more = MoreTest.open();
		more.getSharedPreferences("user", Activity.MODE_PRIVATE).edit().putBoolean("issave", true)
				.putString("username", "ZHANGWEI").putString("password", "zw123456").commit();
		more.getSharedPreferences("update", Activity.MODE_PRIVATE).edit().putBoolean("isupdate", false).commit();
		XMPPConnection xmpp = XmppConnManager.getInstance().getConnection();
		// Logging in first means the isConnected check afterwards reflects the logout, not a
		// connection that was never made.
		xmpp.login("ZHANGWEI", "7bc7b277e3436b88e2494da6194ce807");

		more.unload(null); // the layout button's onClick
		// getAll being empty shows that every user key went, not just the password.
		assertTrue(more.getSharedPreferences("user", Activity.MODE_PRIVATE).getAll().isEmpty());
		assertFalse(xmpp.isConnected());
		assertNull(XmppConnManager.xmppConnection);
		assertNull(new DBHelper(more).getRoot());
		assertTrue(more.isFinishing());
		Intent next = shadowOf(more).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// Advances the main looper clock by five seconds so the delayed welcome page can close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the welcome page closes
		assertEquals(android.view.View.GONE, login.findViewById(R.id.login_welcome).getVisibility());
		// With the saved login gone, the username field starts empty.
		assertEquals("", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
