package com.qt.qtmc.attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.myattention.SelectImage;
import com.qt.qtmc.myattention.ShowImage2;
import com.qt.qtmc.myattention.StoryWall;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Project 11's story wall: read, post text, post a photo from the gallery, view and save it. */
@RunWith(AppTestRunner.class)
public class StoryWallTest {
	static void post(StoryWall w, String text) {
		((EditText) w.findViewById(R.id.story_wall_content)).setText(text);
		Ui.click(w, R.id.story_wall_submit);
	}

	@Test
	public void postsTextAndAGalleryPhotoThenShowsAndSavesIt() throws Exception {
		Session.logIn("ZHANGWEI", "zw123456");
		StoryWall w = Robolectric.buildActivity(StoryWall.class, new Intent().putExtra("id", "11")).setup().get();
		ListView list = w.findViewById(R.id.story_wall_list);
		Ui.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		int before = Ui.rows(list);
		post(w, "项目启动了");
		Ui.until(() -> Ui.rows(list) == before + 1);
		assertEquals("项目启动了", Ui.row(list, 0, "QT_CONTENT"));

		Ui.click(w, R.id.story_wall_select_image);
		Intent select = shadowOf(w).getNextStartedActivity();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SelectImage s = Robolectric.buildActivity(SelectImage.class, new Intent(select)).setup().get();
		Ui.click(s, R.id.select_image_from_local);
		Intent pick = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		ContentValues gallery = new ContentValues();
		gallery.put(MediaStore.Images.Media.DISPLAY_NAME, "room.png");
		Uri uri = s.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery);
		Cursor c = s.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		File photo = new File(c.getString(0));
		c.close();
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(120, 90, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(s).receiveResult(pick, -1, new Intent().setData(uri));
		assertTrue(s.isFinishing());
		shadowOf(w).receiveResult(select, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertNotNull(((ImageView) w.findViewById(R.id.story_image)).getDrawable());
		post(w, "新办公室的照片");
		Ui.until(() -> Ui.rows(list) == before + 2);
		String big = Ui.row(list, 0, "QT_PATH10");
		assertTrue(big, big.startsWith("http://service.example/files/") && big.endsWith("_" + photo.getName()));

		list.getAdapter().getView(0, null, list).findViewById(R.id.story_wall_item_image1).performClick();
		Intent view = shadowOf(w).getNextStartedActivity();
		assertEquals(big, view.getStringExtra("url"));
		ShowImage2 v = Robolectric.buildActivity(ShowImage2.class, view).setup().get();
		Ui.until(() -> ((LinearLayout) v.findViewById(R.id.show_image2_ly)).getChildCount() == 1);
		Ui.click(v, R.id.show_image2_save);
		assertEquals("图片已保存到系统相册！", ShadowToast.getTextOfLatestToast());
		Cursor saved = v.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(2, saved.getCount()); // the gallery's photo and the one saved
		saved.close();
		assertTrue(v.isFinishing());

		post(w, "下周搬进去");
		Ui.until(() -> Ui.rows(list) == before + 3);
		assertNull(Ui.row(list, 0, "QT_PATH10"));
	}

	@Test
	public void anImageLeftWhileDownloadingIsNotKeptHalf() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		Intent view = new Intent().putExtra("url", Ui.brokenImage("half.png", go));
		ShowImage2 v = Robolectric.buildActivity(ShowImage2.class, view).setup().get();
		v.onBackPressed();
		go.countDown();
		Ui.until(() -> ((LinearLayout) v.findViewById(R.id.show_image2_ly)).getChildCount() == 1);
		assertFalse(new File(v.getCacheDir(), "BIGhalf.png").exists()); // so the next open downloads it again
	}

	@Test
	public void anImageTheGalleryRefusesIsNotShownAsSaved() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Ui.servePng("full.png", 80, 60);
		Intent view = new Intent().putExtra("url", "http://service.example/files/full.png");
		ShowImage2 v = Robolectric.buildActivity(ShowImage2.class, view).setup().get();
		Ui.until(() -> ((LinearLayout) v.findViewById(R.id.show_image2_ly)).getChildCount() == 1);
		Ui.galleryRefuses();
		Ui.click(v, R.id.show_image2_save);
		assertEquals("图片保存失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(v.isFinishing());
	}
}
