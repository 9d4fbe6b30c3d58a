/*
 * Shows one large image whose URL comes from the launching intent, with a wait dialog up while a
 * worker thread fetches it. The worker tries three sources in order: a copy on external storage,
 * then a copy in the app cache directory, then an HTTP download. A download is written to the
 * cache directory, decoded with down-sampling, and re-saved as a JPEG on external storage. The
 * worker then posts either the OK code or the error code to the handler. The handler sizes a
 * TouchView to fit the display and adds it to the layout. The shared downloadinterrupt flag, set
 * when the user leaves, stops a running download. save puts the decoded bitmap into the media
 * store.
 */
package com.qt.qtmc.myattention;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.share.TouchView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShowImage2 extends Activity implements View.OnClickListener {

	private Button show_image2_back;
	private Button show_image2_save;
	private TouchView touchView;
	LinearLayout imagely;
	private WaitDialog waitdialog;
	private String url;
	private int imgW;
	private int imgH;
	private int imgDisplayW;
	private int imgDisplayH;
	Bitmap img;
	/**
	 * Set on the UI thread by back and onBackPressed, and checked by GetImgThread after each read
	 * of up to 1024 bytes.
	 */
	boolean downloadinterrupt = false;

	private final static int IMAGEOK01 = 2;
	private final static int IMAGEERROR01 = 3;

	/**
	 * Created on the activity's thread, so the worker hands its result here rather than touching
	 * views itself.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IMAGEOK01:
				waitdialog.cancel();
				img = (Bitmap) msg.obj;
				// BitmapFactory returns null when decoding fails; then the sizing is skipped and
				// the TouchView is added with no image set.
				if (img != null) {
					imgW = img.getWidth();
					imgH = img.getHeight();
					// Fit the image inside the screen, keeping its aspect ratio
					int layout_w = 0;
					int layout_h = 0;
					if (imgW > imgDisplayW) {
						layout_w = imgDisplayW;
					} else {
						layout_w = imgW;
					}
					if (imgH > imgDisplayH) {
						layout_h = imgDisplayH;
					} else {
						layout_h = imgH;
					}
					// Only the longer image side sets the scale factor. Example: a 1600x900 image
					// on a 720x1280 display gives layout_w 720, a factor of 0.45, and layout_h
					// (int)(900*0.45) = 405.
					if (imgW >= imgH) {
						if (layout_w == imgDisplayW) {
							float sss = (float) imgDisplayW / (float) (imgW);
							layout_h = (int) (imgH * sss);
						}
					} else {
						if (layout_h == imgDisplayH) {
							float sss = (float) imgDisplayH / (float) (imgH);
							layout_w = (int) (imgW * sss);
						}
					}
					touchView.setLayoutParams(new FrameLayout.LayoutParams(
							layout_w, layout_h));
					touchView.setImageBitmap(img);
				}
				// The TouchView is built in onCreate but attached only here, after the worker has
				// reported.
				imagely.addView(touchView);
				break;
			case IMAGEERROR01:
				waitdialog.cancel();
				touchView.setImageResource(R.drawable.image);
				imagely.addView(touchView);
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image2);
		show_image2_back = (Button) findViewById(R.id.show_image2_back);
		show_image2_save = (Button) findViewById(R.id.show_image2_save);
		show_image2_back.setOnClickListener(this);
		imagely = (LinearLayout) findViewById(R.id.show_image2_ly);
		// Display size in pixels; it caps the fitted size and is also passed to TouchView.
		imgDisplayW = getWindowManager().getDefaultDisplay().getWidth();
		imgDisplayH = getWindowManager().getDefaultDisplay().getHeight();
		touchView = new TouchView(this, imgDisplayW, imgDisplayH);
		touchView.setDrawingCacheEnabled(true);

		// If the "url" extra is missing, url is null and the GetImgThread constructor throws on
		// url.lastIndexOf.
		url = getIntent().getStringExtra("url");
		Log.d("\u663e\u793a\u7684url", url);
		waitdialog = new WaitDialog(this, "\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e\u3002\u3002\u3002");
		waitdialog.show();

		// The thread only stores its "1" tag.
		new GetImgThread("1", url).start();

	}

	// Saves the shown image to the system gallery
	public void save(View view) {

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "\u6ca1\u6709SD\u5361", 2000).show();
			return;
		}

		if (img != null) {

			if (hasSdcard()) {
				// insertImage returns the new item's content URI as a string, or null when the
				// insert fails; title and description are left empty.
				String url = MediaStore.Images.Media.insertImage(getContentResolver(), img,
						"", "");
				if (url == null) {
					Toast.makeText(this, "\u56fe\u7247\u4fdd\u5b58\u5931\u8d25\uff01", 3000).show();
					return;
				}
				Log.d("\u4fdd\u5b58\u7684\u5730\u65b9", url);
				// Asks the media scanner to scan the external storage root, so gallery apps list
				// the new item.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://"
								+ Environment.getExternalStorageDirectory())));
				Toast.makeText(this, "\u56fe\u7247\u5df2\u4fdd\u5b58\u5230\u7cfb\u7edf\u76f8\u518c\uff01", 3000).show();
				finish();
			} else {
				Toast.makeText(this, "\u6ca1\u6709\u68c0\u6d4b\u5230SD\u5361\uff01", 3000).show();
			}

		} else {
			Toast.makeText(this, "\u6ca1\u6709\u53ef\u4ee5\u4fdd\u5b58\u7684\u56fe\u7247", 2000).show();
		}
	}

	public void back(View view) {
		// Setting the flag before finishing lets a running download stop at its next read and drop
		// the partial file.
		downloadinterrupt = true;
		finish();
	}

	@Override
	public void onBackPressed() {
		Log.d("backshare", "backshare");
		downloadinterrupt = true;
		super.onBackPressed();
	}

	/**
	 * Only show_image2_back is registered with this listener in onCreate.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_image2_back:
			finish();
			break;
		}
	}

	// Loads the image from the SD card cache, the app cache or the network
	class GetImgThread extends Thread {
		String strResult;
		String url;

		String tag;
		/**
		 * The long-lived copy sits in a qtmc folder on external storage, under the same bitmapName
		 * as the cache copy.
		 */
		String FILECACHE = Environment.getExternalStorageDirectory() + "/qtmc/";
		/**
		 * Resolved when the thread object is built, which happens on the activity's thread in
		 * onCreate.
		 */
		File cacheDirs = getCacheDir();
		String bitmapName;

		public GetImgThread(String tag, String urls) {
			this.tag = tag;
			url = urls;
			// "BIG" plus the last path segment, so "a/b/p.jpg" becomes "BIGp.jpg". Different URLs
			// that share a last segment share the same cache files.
			bitmapName = "BIG" + url.substring(url.lastIndexOf("/") + 1);
		}

		public void run() {
			Message msg = new Message();
			// The message starts with the error code. Every path that does not return early sends
			// it from the final sendMessage.
			msg.what = IMAGEERROR01;

			// Joining the parent and the name rebuilds the cache directory itself, so path is
			// cacheDir/bitmapName.
			String path = cacheDirs.getParent() + File.separator
					+ cacheDirs.getName() + File.separator + bitmapName;
			File cachefile = new File(path);

			// The first source that exists returns early: the external storage copy, then the app
			// cache copy, then the network.
			if (hasSdcard()) {
				File sdfile = new File(FILECACHE + bitmapName);

				if (sdfile.exists()) {
					try {
						Bitmap bitmap = BitmapFactory.decodeFile(sdfile
								.getAbsolutePath());
						msg.obj = bitmap;
						Log.d("\u4eceSD\u8bfb\u53d6", "\u4eceSD");
						msg.what = IMAGEOK01;
						handler.sendMessage(msg);
						return;
					} catch (Exception e) {
					}
				}
			}

			if (cachefile.exists()) {
				try {
					Log.d("\u4ece\u7cfb\u7edf\u76ee\u5f55\u4e2d\u53d6\u5f97\u4e2d\u8bfb\u53d6",
							"\u4ece\u7cfb\u7edf\u76ee\u5f55\u4e2d\u53d6\u5f97\u4e2d\u8bfb\u53d6");
					Bitmap bitmap = convertBitmap(cachefile);

					msg.obj = bitmap;
					msg.what = IMAGEOK01;
					handler.sendMessage(msg);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}

			try {
				URL myFileURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				InputStream is = conn.getInputStream();
				Log.d("\u4e0b\u8f7d\u83b7\u53d6\u56fe\u7247", path);

				// The directory is created first because FileOutputStream cannot create missing
				// parent directories.
				if (!cacheDirs.exists()) {
					cacheDirs.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(path);
				byte[] b = new byte[1024];
				int charb;
				// When interrupted, the loop stops early. The partial file is deleted, so decoding
				// it below fails and the next open downloads the image again.
				while ((charb = is.read(b)) != -1) {
					if (downloadinterrupt) {
						break;
					}
					fos.write(b, 0, charb);
				}
				fos.close();
				is.close();
				if (downloadinterrupt) {
					cachefile.delete();
				}
				// After an interrupt the file is gone, so opening it throws FileNotFoundException.
				// That is an IOException, so the handling below deletes again and keeps the error
				// code.
				Bitmap bhm = convertBitmap(new File(path));

				if (hasSdcard()) {
					File Dir = new File(FILECACHE);
					if (!Dir.exists()) {
						Dir.mkdirs();
					}
					File bitmapFile = new File(FILECACHE + bitmapName);
					try {
						FileOutputStream fossd = new FileOutputStream(
								bitmapFile);
						// The external copy is re-encoded from the decoded bitmap at JPEG quality
						// 100, so it is at most 600 px wide. The cache file keeps the downloaded
						// bytes.
						bhm.compress(Bitmap.CompressFormat.JPEG, 100, fossd);
						fossd.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				msg.obj = bhm;
				if (!downloadinterrupt) {
					msg.what = IMAGEOK01;
				} else {
					Log.d("\u4e2d\u65ad", "\u4e2d\u65ad");
				}

			} catch (IOException e) {
				// A transfer that broke off leaves no partial file behind
				cachefile.delete();
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after a normal download and after either catch, so one message is sent per
			// run.
			handler.sendMessage(msg);
		}
	}

	/**
	 * Decodes the file with down-sampling to avoid running out of memory and
	 * scales the result down to at most 600 pixels wide.
	 */
	private static Bitmap convertBitmap(File file) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the dimensions into o and allocates no pixels; the stream is
		// then closed and reopened for the real decode.
		o.inJustDecodeBounds = true;

		FileInputStream is = new FileInputStream(file.getAbsolutePath());
		BitmapFactory.decodeStream(is, null, o);
		final int width_tmp = o.outWidth, height_tmp = o.outHeight;
		o.inJustDecodeBounds = false;
		is.close();
		Log.v("\u56fe\u7247\u5bbd\u5ea6+\u56fe\u7247\u9ad8\u5ea6", width_tmp + "+" + height_tmp);

		// Example: a 3000 px wide image gives dd 5.0 and inSampleSize 5, which the decoder may
		// round down to 4, giving 750 px; small then brings it to 600. A 1000 px image gives dd
		// 1.67, so the scale stays 1 and small applies 0.6.
		int scale = 1;
		float dd = (float) (width_tmp / 600f);
		if (dd > 2f) {
			scale = (int) Math.floor(dd);
		}

		o.inSampleSize = scale;
		FileInputStream is1 = new FileInputStream(file.getAbsolutePath());
		Bitmap bm = BitmapFactory.decodeStream(is1, null, o);

		int width = bm.getWidth();
		int height = bm.getHeight();
		Log.v("\u56fe\u7247\u5bbd\u5ea62+\u56fe\u7247\u9ad8\u5ea62", width + "+" + height);
		// Only shrink, never enlarge
		if (width > 600) {
			bm = small((float) (600f / (float) (width)), width, height, bm);
		}
		is1.close();

		return bm;
	}

	/**
	 * Scales both axes by the same factor through a Matrix, with filtering on. w and h must be
	 * bm's own size, because createBitmap takes that region of the source.
	 */
	private static Bitmap small(float scaleWidth, int w, int h, Bitmap bm) {
		int width = w;
		int height = h;
		float scaleHeight = scaleWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, true);
		return resizedBitmap;
	}

	// Returns the absolute file path behind a content Uri
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity's lifecycle. Only the first row is read; if
		// the query returns no row, getString throws.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount counts as no card.
	 */
	public static boolean hasSdcard() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

}
