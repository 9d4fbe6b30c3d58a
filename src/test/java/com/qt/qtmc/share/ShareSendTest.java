/*
 * Drives the share compose screen opened from the feed. Sending with no text is refused by a
 * toast. The test then adds text, answers the colleague picker's result, switches visibility to
 * private and attaches a gallery image by feeding back an inserted MediaStore URI. A send must
 * close the screen and store the share as private to the chosen colleague, with its file uploaded.
 * Once the feed gets its result, the post must head the list with the @ name appended and an image
 * flag set.
 */
package com.qt.qtmc.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 2: post a share from the feed, @ a colleague, privately, with a photo from the gallery; it then heads the feed. */
@RunWith(AppTestRunner.class)
public class ShareSendTest {
	@Test
	public void postWithColleagueAndPhotoHeadsTheFeedAndAnEmptyPostIsRefused() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShareList feed = Robolectric.buildActivity(ShareList.class).setup().get();
		feed.findViewById(R.id.sharelist_send).performClick();
		// The intent is only peeked, not taken, so Ui.next can still open the screen and the test
		// can later answer this same request.
		Intent sendIntent = shadowOf(feed).peekNextStartedActivityForResult().intent;
		ShareSend send = Ui.next(feed, ShareSend.class);
		send.findViewById(R.id.share_send_btn_send).performClick();
		// The empty check fails before any request, so the toast is already there without waiting.
		assertEquals("请输入分享内容", ShadowToast.getTextOfLatestToast());

		((EditText) send.findViewById(R.id.share_send_content)).setText("新品上线");
		send.findViewById(R.id.share_send_btn_one).performClick();
		Intent pick = shadowOf(send).getNextStartedActivity();
		// Request code 1001 matches the result code that the single-person picker sets, and the
		// extras match what it returns.
		shadowOf(send).receiveResult(pick, 1001, new Intent().putExtra("id", "LINA").putExtra("name", "李娜"));
		send.findViewById(R.id.share_send_btn_gongkai).performClick();
		// Item 1 of the visibility menu is the private choice, as the button label then shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("私密@", Ui.text(send, R.id.share_send_btn_gongkai));

		send.findViewById(R.id.share_send_img).performClick();
		// The old-photo option must launch an ACTION_GET_CONTENT pick.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_getimg_old).performClick();
		Intent gallery = shadowOf(send).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// insertImage puts a real 800 by 600 bitmap into the media store and returns its URI
		// string, which the screen then reads as the picked image.
		Uri picked = Uri.parse(MediaStore.Images.Media.insertImage(send.getContentResolver(),
				Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), "p", ""));
		shadowOf(send).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		send.findViewById(R.id.share_send_btn_send).performClick();
		// Sending is asynchronous, and the screen finishing marks that it is done.
		Ui.until(() -> send.isFinishing());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		JSONObject row = Backend.store().list("shares").get(0);
		// A private share to a named colleague is stored as artitype "5" together with the
		// colleague's code.
		assertEquals("5", row.getString("artitype"));
		assertEquals("LINA", row.getString("tousercode"));
		// The uploaded file, looked up by QT_FILE_LOCATION0 in the store's file map, must not be
		// empty.
		assertTrue(Backend.store().files.get(row.getString("QT_FILE_LOCATION0")).length > 0);
		// Even RESULT_CANCELED with no data is expected to make the feed reload, since the wait
		// below looks for the new post.
		shadowOf(feed).receiveResult(sendIntent, Activity.RESULT_CANCELED, null);
		ListAdapter rows = Ui.adapter(feed.findViewById(R.id.sharelist_all_list));
		// The feed shows the @ name joined onto the text in brackets.
		Ui.until(() -> ((Map<?, ?>) rows.getItem(0)).get("QT_ARTI_CONTENT").equals("新品上线[@李娜]"));
		assertEquals("1", ((Map<?, ?>) rows.getItem(0)).get("hasimage"));
	}
}
