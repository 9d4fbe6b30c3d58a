/*
 * Tests the share detail screen and its full-size image view. The first test seeds a share with a
 * served image and one reply through the backend, then opens it from the feed. It checks the text,
 * the reply count, the image, saving to the gallery, and that a new reply lands at the top of the
 * reply list. The other two tests use the image view alone: a download that breaks off must leave
 * no cached file, and a gallery refusal must show the failure toast and keep the screen open.
 */
package com.qt.qtmc.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 3: open a share from the feed, view and save its image, read its replies and reply. */
@RunWith(AppTestRunner.class)
public class ShareContentTest {
	@Test
	public void shareShowsItsImageSavesItAndTakesAReply() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		// Mounted external storage is set up front so that the later save can reach the gallery.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Serves an 800 by 600 PNG under this name for the share to reference.
		Ui.servePng("t3.png", 800, 600);
		// Another user posts the share with artitype 1, not the private 5, so the logged-in user
		// sees it in the all feed.
		Session.post("http://sns.example/waps/Share/addshare", "usercode", "WANGQIANG", "password", Ui.WQ,
				"shareContent", "新仓库照片", "artitype", "1", "image", "t3.png");
		// The newest share sits at index 0 of the store, which is the one just posted.
		String id = Backend.store().list("shares").get(0).getString("QT_ARTI_ID");
		Session.post("http://sns.example/waps/Share/addreplay", "usercode", "LINA", "password", Ui.LINA, "shareId", id,
				"Content", "很宽敞");

		ShareList feed = Robolectric.buildActivity(ShareList.class).setup().get();
		ListView all = (ListView) feed.findViewById(R.id.sharelist_all_list);
		Ui.until(() -> Ui.adapter(all).getCount() > 0);
		// Position 1 is the first share after the list's header view.
		all.performItemClick(null, 1, 0);
		ShareContent share = Ui.next(feed, ShareContent.class);
		ImageView img = (ImageView) share.findViewById(R.id.share_content_img_01);
		// Waits until a decoded bitmap is in the view, and its width must be 600 rather than the
		// 800 the image was served with.
		Ui.until(() -> ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 600);
		assertEquals("新仓库照片", Ui.text(share, R.id.share_content_text));
		// The reply seeded above makes the count 1.
		assertEquals("1", Ui.text(share, R.id.share_content_replynum));

		img.performClick();
		ShareImageShow show = Ui.next(share, ShareImageShow.class);
		// One child in the image layout means the full image has been added.
		Ui.until(() -> ((LinearLayout) show.findViewById(R.id.share_image_ly)).getChildCount() == 1);
		show.findViewById(R.id.share_image_save).performClick();
		assertEquals("图片已保存到系统相册！", ShadowToast.getTextOfLatestToast());
		// Saving must leave at least one row in the MediaStore external images table.
		assertTrue(show.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)
				.getCount() > 0);

		share.findViewById(R.id.share_content_reply).performClick();
		ShareReplyList replies = Ui.next(share, ShareReplyList.class);
		ListAdapter rows = Ui.adapter(replies.findViewById(R.id.share_reply_list));
		Ui.until(() -> rows.getCount() == 1);
		assertEquals("李娜", ((Map<?, ?>) rows.getItem(0)).get("QT_NAME"));
		// The send button of the reply list opens a dialog holding the text field and the button.
		replies.findViewById(R.id.share_reply_send).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.share_reply_text)).setText("下周去参观");
		ShadowDialog.getLatestDialog().findViewById(R.id.share_reply_btn).performClick();
		Ui.until(() -> rows.getCount() == 2);
		// A new reply goes to index 0, ahead of the seeded one, and carries the poster's display
		// name.
		assertEquals("下周去参观", ((Map<?, ?>) rows.getItem(0)).get("QT_ARTI_CONTENT"));
		assertEquals("张伟", ((Map<?, ?>) rows.getItem(0)).get("QT_NAME"));
	}

	@Test
	public void anImageWhoseDownloadBreaksOffIsNotKeptHalf() throws Exception {
		// Ui.brokenImage supplies a URL for half.png whose download breaks off; the latch passed
		// to it starts at zero.
		Intent view = new Intent().putExtra("url", Ui.brokenImage("half.png", new CountDownLatch(0)));
		ShareImageShow show = Robolectric.buildActivity(ShareImageShow.class, view).setup().get();
		// Even after the failed download the layout gets its one child, so the wait still ends.
		Ui.until(() -> ((LinearLayout) show.findViewById(R.id.share_image_ly)).getChildCount() == 1);
		assertFalse(new File(show.getCacheDir(), "half.png").exists()); // so the next visit downloads it again
	}

	@Test
	public void anImageTheGalleryRefusesIsNotShownAsSaved() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Ui.servePng("full.png", 80, 60);
		Intent view = new Intent().putExtra("url", "http://sns.example/files/full.png");
		ShareImageShow show = Robolectric.buildActivity(ShareImageShow.class, view).setup().get();
		Ui.until(() -> ((LinearLayout) show.findViewById(R.id.share_image_ly)).getChildCount() == 1);
		// The refusal is set only after the image is shown, so it hits the save and not the load.
		Ui.galleryRefuses();
		show.findViewById(R.id.share_image_save).performClick();
		assertEquals("图片保存失败！", ShadowToast.getTextOfLatestToast());
		// A failed save leaves the screen open.
		assertFalse(show.isFinishing());
	}
}
