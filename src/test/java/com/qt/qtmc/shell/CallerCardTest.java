/*
 * Tests the caller card that appears as a window during phone calls. The helper call sets the
 * shadow telephony state, sends the broadcast the system would send, drains the main looper so the
 * receivers run, and returns the views currently added to the window manager. An unknown number
 * shows nothing, and a ringing call from a stored CRM contact shows one button with the contact's
 * name and number. An incoming call and an outgoing call each remove the card once the state
 * returns to idle.
 */
package com.qt.qtmc.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Button;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.db.DBHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(AppTestRunner.class)
public class CallerCardTest {
	Application app = RuntimeEnvironment.getApplication();

	/** The phone: sets the call state and broadcasts it as the system does; returns the windows on screen. */
	List<android.view.View> call(int state, Intent broadcast) {
		// The state is set before the broadcast, so a receiver that reads TelephonyManager sees
		// the new state.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
		app.sendBroadcast(broadcast);
		// sendBroadcast only queues the delivery; idling the main looper runs the receivers before
		// the windows are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The window manager's shadow lists the views added to it, so a card shows up here as one
		// entry.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	Intent ringing(String number) {
		// incoming_number is the extra that phone-state broadcasts carry; the idle broadcasts pass
		// null.
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", number);
	}

	@Test
	public void aKnownContactsCallShowsTheCallerCardUntilTheCallEnds() {
		// a CRM contact as the contact screens keep it
		new DBHelper(app).getWritableDatabase().execSQL("insert into contect(QT_ID,QT_CUSTOM,QT_JOB,QT_CUSTOM_NAME,QT_TEL) values(?,?,?,?,?)",
				new String[] { "9", "赵敏", "采购经理", "示例客户", "13900000001" });
		// A number that differs from the stored contact only in its last digit must not match.
		assertEquals(0, call(TelephonyManager.CALL_STATE_RINGING, ringing("13900000002")).size());

		List<android.view.View> shown = call(TelephonyManager.CALL_STATE_RINGING, ringing("13900000001"));
		// The card is a Button whose text joins a fixed prefix, the contact name and the number.
		assertEquals("云桥:赵敏13900000001", ((Button) shown.get(0)).getText().toString());
		assertEquals(0, call(TelephonyManager.CALL_STATE_IDLE, ringing(null)).size());

		Intent out = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13900000001");
		// An outgoing call to the same contact shows the card once the state is off-hook.
		assertEquals(1, call(TelephonyManager.CALL_STATE_OFFHOOK, out).size());
		assertEquals(0, call(TelephonyManager.CALL_STATE_IDLE, ringing(null)).size());
	}
}
