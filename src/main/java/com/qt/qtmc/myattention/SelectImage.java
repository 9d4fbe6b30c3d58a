/*
 * Lets the user take a photo or pick a local image, then returns a 60-pixel-high thumbnail name
 * along with the image. A click on one of the three buttons either starts the camera, writing to a
 * timestamped BIGIMG file in PHOTO_DIR, or starts a content picker, or cancels. onActivityResult
 * then points bigphoto at the full image and calls convertBitmap, which writes a SMALLIMG JPEG
 * beside it. The launching intent is returned with result code 2001, carrying the image URI and
 * the "from", "bigname" and "smallname" extras. Cancel and the back key return the same code
 * without adding these extras.
 */
package com.qt.qtmc.myattention;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.qt.qtmc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * 拍照
 */
public class SelectImage extends Activity {

	private Button select_image_from_camera;
	private Button select_image_from_local;
	private Button select_image_cancel;

	/**
	 * Request codes that onActivityResult uses to tell the camera reply from the picker reply.
	 */
	private static final int FROM_CAMERA = 1;// 自定义的拍照返回标志码
	private static final int FROM_LOCAL = 2;// 自定义的本地获取返回标志码
	/**
	 * The "qtmc" folder on external storage; the click handlers create it on demand before either
	 * picker starts.
	 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/qtmc"); // 项目目录
	/**
	 * Input to convertBitmap: set before the camera starts, or from the chosen file's path once
	 * the picker returns.
	 */
	private File bigphoto;
	private File smallphoto;
	/**
	 * Timestamp name set by both picker buttons and handed back to the caller as the "bigname"
	 * extra.
	 */
	private String bigname = null;
	private String smallname = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_image);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.x = 0;
		params.y = dm.heightPixels;
		params.width = this.getWindowManager().getDefaultDisplay().getWidth();
		this.getWindow().setAttributes(params);// 设置Activity在窗口中的位置
		select_image_from_camera = (Button) findViewById(R.id.select_image_from_camera);
		select_image_from_local = (Button) findViewById(R.id.select_image_from_local);
		select_image_cancel = (Button) findViewById(R.id.select_image_cancel);
		select_image_from_camera.setOnClickListener(new onclick(1));
		select_image_from_local.setOnClickListener(new onclick(2));
		select_image_cancel.setOnClickListener(new onclick(3));
	}

	private boolean checkCameraHardware() {
		if (this.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// 摄像头支持
			return true;
		} else {
			// 摄像头不支持
			return false;
		}
	}

	/**
	 * Scales the whole bitmap by the same factor on both axes with filtering; for example,
	 * 1000x120 at 0.5 gives 500x60.
	 */
	private Bitmap small(float scale, int x, int y, Bitmap bitmap) {
		int width = x;
		int height = y;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * Writes a thumbnail about 60 px tall from bigphoto into PHOTO_DIR. smallname is set before
	 * decoding, so the caller receives it even if conversion fails. Open, read and write errors
	 * propagate.
	 */
	private void convertBitmap() throws IOException {
		// 在SD卡中创建要储存的文件
		Date date = new Date(System.currentTimeMillis());
		// Names resolve only to the second, so two conversions in the same second share one name
		// and the second overwrites the first.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		this.smallname = "SMALLIMG" + dateFormat.format(date) + ".jpg";
		this.smallphoto = new File(PHOTO_DIR, smallname);

		// 创建BitmapFactory.Options对象压缩图片
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass decodes only the dimensions, so the full image is not loaded just to
		// measure it.
		o.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(bigphoto.getAbsolutePath());
		BitmapFactory.decodeStream(fis, null, o);
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		o.inJustDecodeBounds = false;
		fis.close();
		Log.v("图片宽度+图片高度", width_tmp + "+" + height_tmp);
		// Picks a coarse subsample from the height: 600 px gives 600/60 = 10, so inSampleSize 10;
		// 100 px gives 1.67, which is not above 2, so 1.
		int scale = 1;
		float sw = (float) height_tmp / (float) 60;
		if (sw > 2)
			scale = (int) Math.floor(sw);
		o.inSampleSize = scale;
		// A second stream is opened because the bounds pass has already consumed the first.
		FileInputStream fis2 = new FileInputStream(bigphoto.getAbsolutePath());
		Bitmap bitmap = BitmapFactory.decodeStream(fis2, null, o);
		if (bitmap == null) {
			fis2.close();
			throw new IOException("decode failed");
		}
		width_tmp = bitmap.getWidth();
		height_tmp = bitmap.getHeight();
		Log.v("图片宽度2+图片高度2", width_tmp + "+" + height_tmp);
		// Exact scaling to 60 px high after subsampling: a 150-pixel-high decode is scaled by 0.4,
		// and the width shrinks by the same factor.
		if (height_tmp > 60) {
			sw = (float) 60 / (float) height_tmp;
			bitmap = small(sw, width_tmp, height_tmp, bitmap);
		}
		fis2.close();
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(
					smallphoto.getAbsolutePath());
			// Quality is 70; compress reports failure through its return value, which is checked
			// only after the stream is closed.
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
			Log.v("图片宽度3+图片高度3",
					bitmap.getWidth() + "+" + bitmap.getHeight());
			fileOutputStream.flush();
			fileOutputStream.close();
			if (!written)
				throw new IOException("compress failed");
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}
	}

	/**
	 * Returns the file path stored in the first row of the media query, or null when there is none.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor's lifetime to this activity.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null || !cursor.moveToFirst())
			return null;
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	public void onBackPressed() {
		Intent intent = this.getIntent();
		this.setResult(2001, intent);
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// This runs only when the capture succeeded. The camera wrote into bigphoto through
		// EXTRA_OUTPUT, so that file is returned as the data.
		case FROM_CAMERA:
			if (resultCode != RESULT_OK)
				break;
			// Asks for a garbage collection before decoding a possibly large photo.
			System.gc();
			try {
				// A failed thumbnail is only logged; the result is still returned, and smallname
				// may name a file that was not written.
				convertBitmap();
			} catch (IOException e) {
				e.printStackTrace();
				Log.v("大图转小图失败", "1");
			}
			// The launching intent is reused as the result container, so extras it already carried
			// go back too.
			Intent intent_b = this.getIntent();
			intent_b.setData(Uri.fromFile(bigphoto));
			intent_b.putExtra("from", "camera");
			intent_b.putExtra("bigname", bigname);
			intent_b.putExtra("smallname", smallname);
			this.setResult(2001, intent_b);
			finish();
			break;

		case FROM_LOCAL:
			// A null reply, or a URI with no resolvable path, leaves the activity open without
			// setting a result.
			if (data != null) {
				Uri uri = data.getData();// 获取的图片路径
				String imgpath = getPath(uri);
				if (imgpath == null)
					break;
				Log.e("从本地获取的图片路径:", imgpath);
				// Points bigphoto at the chosen file so that convertBitmap reads the picked image.
				bigphoto = new File(imgpath);
				System.gc();
				try {
					convertBitmap();
				} catch (IOException e) {
					e.printStackTrace();
					Log.v("大图转小图失败", "1");
				}
				Intent intent_w = this.getIntent();
				intent_w.setData(uri);
				intent_w.putExtra("from", "local");
				intent_w.putExtra("bigname", bigname);
				intent_w.putExtra("smallname", smallname);
				this.setResult(2001, intent_w);
				finish();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * action is fixed per button in onCreate: 1 is camera, 2 is local pick, 3 is cancel.
	 */
	private class onclick implements OnClickListener {

		int action;
		Intent intent;

		public onclick(int action) {
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			switch (action) {
			case 1:
				if (checkCameraHardware()) {
					// Mounted storage is required because the capture is written into PHOTO_DIR.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// 有SD卡存在，进行拍照
						if (!PHOTO_DIR.exists())
							PHOTO_DIR.mkdirs();
						Date date = new Date(System.currentTimeMillis());
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						bigname = "BIGIMG" + dateFormat.format(date) + ".jpg";
						bigphoto = new File(PHOTO_DIR, bigname);
						// EXTRA_OUTPUT makes the camera write the full image into bigphoto, which
						// is why the camera branch of onActivityResult uses bigphoto rather than
						// returned data.
						intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(bigphoto));
						startActivityForResult(intent, FROM_CAMERA);
					} else {
						Toast.makeText(SelectImage.this, "请插入SD卡",
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(SelectImage.this, "没有发现摄像头",
							Toast.LENGTH_LONG).show();
				}
				break;

			case 2:
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					if (!PHOTO_DIR.exists())
						PHOTO_DIR.mkdirs();
					Date date = new Date(System.currentTimeMillis());
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					bigname = "BIGIMG" + dateFormat.format(date) + ".jpg";
					intent = new Intent(Intent.ACTION_GET_CONTENT, null);
					intent.setType("image/*");
					startActivityForResult(intent, FROM_LOCAL);
				} else {
					Toast.makeText(SelectImage.this, "没有SD卡", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 3:
				Intent intent = getIntent();
				setResult(2001, intent);
				finish();
				break;
			default:
				break;
			}
		}

	}
}
