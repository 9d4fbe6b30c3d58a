/*
 * Publishes a share post, optionally with a photo, from text typed by the user. Send goes one of
 * two ways: with no attached bitmap, a GetSendThread posts the text at once; with one, an Upload
 * thread first sends the compressed photo, then analyJson stores the returned file name and starts
 * GetSendThread. Each worker thread reports back only through the handler, using codes 0 to 3. The
 * handler then calls analyJson on the UI thread. The photo comes from the camera or the gallery
 * via onActivityResult and right. convertBitmap rescales and rotates it and writes test.jpg to
 * external storage, and Upload reads that same file.
 */
package com.qt.qtmc.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.common.encryp.RSA;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布分享
 * 
 */
public class ShareSend extends Activity {
	EditText contenttext;
	Button btnone, btnall, btnsend, btnimg, gongkai;
	private WaitDialog waitdialog;
	int num = 10;
	/**
	 * Comma-separated ids of mentioned people. GetSendThread rebuilds it from users on every send,
	 * so stale values never carry over.
	 */
	String touserid = "";
	private boolean toalluser = false, tooneuser = false, isgongkai = true;
	private List<Map<String, String>> users;
	private imApp app;
	private String[] xingbie = new String[] { "公开", "私密@" };
	AlertDialog.Builder builder;
	String bit = "";
	/**
	 * Set by analyJson after a successful upload and read by GetSendThread. It stays empty for
	 * text-only posts, so no "image" parameter is sent.
	 */
	String uploadfilename = "";// 上传返回的文件名
	/**
	 * A non-null value means a photo is attached. That changes the send path to upload first.
	 */
	Bitmap resizeBmp;// 加载图片

	/**
	 * 处理返回数据
	 */
	Handler handler = new Handler() {
		// The isFinishing check stops toasts and dialog calls after the activity has closed, for
		// example when a late thread result arrives.
		public void handleMessage(Message msg) {
			if (!ShareSend.this.isFinishing()) {
				switch (msg.what) {
				// Codes 0 and 2 carry raw server JSON. Codes 1 and 3 carry a local error text,
				// which is only logged. These match SENDOK, SENDERROR, UPLOADOK and UPLOADERROR.
				case 0:
					waitdialog.cancel();
					String str = (String) msg.obj;
					analyJson(str, 0);
					Log.d("返回结果", str + "");
					break;
				case 1:
					waitdialog.cancel();
					String strerror = (String) msg.obj;
					Log.d("返回结果", strerror + "");
					Toast.makeText(ShareSend.this, "发布失败", Toast.LENGTH_SHORT).show();
					break;
				// The upload succeeded at transport level; analyJson with tag 1 checks the reply
				// and chains the text post.
				case 2:
					waitdialog.cancel();
					String upstr = (String) msg.obj;
					analyJson(upstr, 1);
					Log.d("返回结果", upstr + "");
					break;
				case 3:
					waitdialog.cancel();
					String uploadstrerror = (String) msg.obj;
					Log.d("返回结果", uploadstrerror + "");
					Toast.makeText(ShareSend.this, "发布失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharesend);
		app = (imApp) getApplication();
		contenttext = (EditText) findViewById(R.id.share_send_content);
		btnone = (Button) findViewById(R.id.share_send_btn_one);
		btnall = (Button) findViewById(R.id.share_send_btn_all);
		btnsend = (Button) findViewById(R.id.share_send_btn_send);
		btnimg = (Button) findViewById(R.id.share_send_img);
		gongkai = (Button) findViewById(R.id.share_send_btn_gongkai);
		image = (ImageView) findViewById(R.id.sharesend_img);
		users = new ArrayList<Map<String, String>>();
		builder = new AlertDialog.Builder(this);
		// Choice index 0 ("公开") is preselected, and picking an item copies its label onto the
		// gongkai button. GetSendThread later reads that label to choose between public and
		// private.
		builder.setSingleChoiceItems(xingbie, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gongkai.setText(xingbie[which]);
						dialog.cancel();
					}
				});
		gongkai.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the all-members tag is in the text, the visibility dialog stays closed, so
				// the label stays "公开" as set by btnall.
				if (!contenttext.getText().toString()
						.contains("@[所有同事:all_members]")) {
					builder.show();
				}
			}
		});
		// 分享给某人
		btnone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShareSend.this,
						PersonSelActivity.class);
				startActivityForResult(intent, 1001);
			}
		});
		// 分享给所有人
		btnall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// GetSendThread recomputes this flag from the text, so deleting the tag by hand
				// before sending clears it again.
				toalluser = true;
				String text = contenttext.getText().toString();
				contenttext.setText(text + "@[所有同事:all_members]");
				contenttext.setSelection(contenttext.getText().length());
				gongkai.setText("公开");
			}
		});
		// 发送分享
		btnsend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contenttext.getText().toString().trim().equals("")) {
					Toast.makeText(ShareSend.this, "请输入分享内容", Toast.LENGTH_SHORT).show();
				} else {
					waitdialog = new WaitDialog(ShareSend.this, "数据加载中，请稍后。。。");
					waitdialog.show();
					// 图片不为空的时候上传图片
					if (resizeBmp != null) {
						Upload up = new Upload();
						up.start();
					} else {
						GetSendThread gst = new GetSendThread();
						gst.start();
					}
				}
			}
		});
		// 选择图片来源：拍照或本地图片
		btnimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				img_dialog = new CustomDialog(ShareSend.this,
						R.layout.share_getimg);
				img_dialog.show();
				Button btn01 = (Button) img_dialog
						.findViewById(R.id.share_getimg_new);
				Button btn02 = (Button) img_dialog
						.findViewById(R.id.share_getimg_old);
				btn01.setOnClickListener(new View.OnClickListener() {
					// 拍照
					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						String status = Environment.getExternalStorageState();
						// The camera check comes first, then mounted external storage, because the
						// photo is written to the storage root.
						if (checkCameraHardware()) {
							if (status.equals(Environment.MEDIA_MOUNTED)) {
								doTakePhoto();// 用户点击了从照相机获取
							} else {
								Toast.makeText(ShareSend.this, "没有SD卡",
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(ShareSend.this, "没有发现摄像头",
									Toast.LENGTH_LONG).show();
						}

					}
				});
				// 选择图片
				btn02.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						String status = Environment.getExternalStorageState();
						if (status.equals(Environment.MEDIA_MOUNTED)) {
							doPickPhotoFromGallery();
						}
					}
				});
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	class GetSendThread extends Thread {
		@Override
		public void run() {
			String strResult;
			// The failure code is the default; what is changed to 0 only after post returns, so
			// any exception reports failure.
			Message msg = new Message();
			msg.what = 1;
			String text = contenttext.getText().toString();
			try {
				Map<String, String> map;
				touserid = "";
				// Each selected user whose "[@name]" still appears in the text is prepended. For
				// example, users added as id 7 and then id 9 give "7," and then "9,7,", which is
				// trimmed to "9,7". Removed mentions are therefore dropped.
				for (int i = 0; i < users.size(); i++) {
					map = users.get(i);
					if (text.contains(map.get("name"))) {
						touserid = map.get("id").toString() + "," + touserid;
					}
				}
				if (touserid.length() > 0) {
					touserid = touserid.substring(0, touserid.length() - 1);
					Log.d("touserid", touserid);
				}
				// 拼接请求地址
				String url = "http://sns.example/waps/Share/addshare";
				// 添加请求参数
				// 公司名称 您的用户名 您的密码
				Request request = Request.init(ShareSend.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				// 图片名称参数
				if (!uploadfilename.equals("")) {
					request.addParams("image", uploadfilename);
					Log.d("返回的图片名称", uploadfilename + "123");
				}
				// Having any mentioned ids sets tooneuser. It does not affect artitype, which
				// depends only on toalluser and the visibility label.
				if (!touserid.equals("")) {
					request.addParams("tousercode", touserid);
					tooneuser = true;
				} else {
					tooneuser = false;
				}
				if (text.contains("@[所有同事:all_members]")) {
					toalluser = true;
				} else {
					toalluser = false;
				}
				if (gongkai.getText().toString().equals("公开")) {
					isgongkai = true;
				} else {
					isgongkai = false;
				}
				// The all-members tag wins and gives "6". Otherwise a "公开" label gives "1", and
				// any other label gives "5".
				String artitype;// 分享讨论类型
				if (toalluser) {
					artitype = "6";
				} else if (isgongkai) {
					artitype = "1";
				} else {
					artitype = "5";
				}
				Log.d("tousercode:artitype", touserid + ":" + artitype);
				request.addParams("shareContent", text);
				request.addParams("artitype", artitype);

				strResult = request.post();
				msg.what = 0;
			} catch (InterruptedException e) {
				strResult = "请求中断";
			} catch (JSONException e) {
				strResult = "数据格式错误";
			} catch (Exception e) {
				e.printStackTrace();
				strResult = "请求失败";
			}
			msg.obj = strResult;
			handler.sendMessage(msg);
		}
	}

	// 分析JSON
	private void analyJson(String string, int tag) {
		try {
			JSONObject resjsonObject = new JSONObject(string);
			// A reqResult of "0" means the server rejected the request, for either tag. A missing
			// key throws JSONException and lands in the generic failure toast.
			if (resjsonObject.getString("reqResult").equals("0")) {
				String reason = resjsonObject.getString("errorReason");
				Toast.makeText(ShareSend.this, "发布失败，原因" + reason, Toast.LENGTH_SHORT).show();
			} else if (tag == 0) {
				Toast.makeText(ShareSend.this, "发布成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// Tag 1 is the upload reply. The dialog was cancelled by the handler, so it is
				// shown again for the text post that follows.
				uploadfilename = resjsonObject.getString("filename");
				Log.d("返回的图片名称", uploadfilename + "123");
				waitdialog.show();
				GetSendThread gst = new GetSendThread();
				gst.start();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(ShareSend.this, "发布失败", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.gc();
		Log.d("handler" + requestCode, "result:" + resultCode);
		// 1001 is compared with the result code, not the request code. PersonSelActivity is
		// expected to return it with "id" and "name" extras.
		if (resultCode == 1001) {
			Bundle bundle = data.getExtras();
			Log.d("id:" + bundle.getString("id"), bundle.getString("name"));
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", bundle.getString("id"));
			// The name is stored in the same "[@name]" form that is appended to the text.
			// GetSendThread relies on this to find mentions by substring.
			map.put("name", "[@" + bundle.getString("name") + "]");
			users.add(map);
			String text = contenttext.getText().toString();
			contenttext.setText(text + "[@" + bundle.getString("name") + "]");
			contenttext.setSelection(contenttext.getText().length());
		}
		// Person selection returns 1001, not RESULT_OK, so only the photo request codes reach this
		// switch.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA:
				Uri selectedImageUri = data.getData();
				String selectedImagePath = getPath(selectedImageUri);
				Log.e("lujing", "1111111111" + selectedImagePath);
				if (selectedImagePath == null) {
					Toast.makeText(this, "无法读取图片", Toast.LENGTH_LONG).show();
					break;
				}
				File imagefile = new File(selectedImagePath);
				right(imagefile);
				break;
			case CAMERA_WITH_DATA:
				// The camera wrote its output to the file named in doTakePhoto, which is rebuilt
				// here from PHOTO_DIR and FileName.
				File f = new File(PHOTO_DIR, FileName);
				right(f);
				break;
			}
		}
	}

	private ImageView image;
	CustomDialog img_dialog;
	/**
	 * Bitmap to String
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		// Encodes the bitmap as full-quality JPEG and returns the bytes as a Base64 string.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] bytes = baos.toByteArray();
		return Base64.encodeBytes(bytes);
	}

	/**
	 * String to Bitmap
	 */
	public Bitmap getBitmap(String iconBase64) {
		// Reverses the encoding above and returns whatever BitmapFactory decodes from the bytes.
		byte[] bitmapArray = Base64.decode(iconBase64, 0);
		return BitmapFactory.decodeByteArray(bitmapArray, 0,
				bitmapArray.length);
	}

	public void put(String s) {
		try {
			// Opening with append false replaces any earlier contents, and the text is written as
			// gb2312. Any failure is only logged.
			FileOutputStream outStream = new FileOutputStream("/sdcard/wx.txt",
					false);
			OutputStreamWriter writer = new OutputStreamWriter(outStream,
					"gb2312");
			writer.write(s);
			writer.close();
			outStream.close();
		} catch (Exception e) {
			Log.e("m", "file write error");
		}
	}

	/**
	 * Reads the whole file in 1 KB chunks and turns the bytes into a String. It returns "" if the
	 * file is missing or unreadable.
	 */
	public String get() {
		String sss = "";
		try {
			File file = new File("/sdcard/wx.txt");
			FileInputStream inputStream = new FileInputStream(file);

			byte[] buffer = new byte[1024];
			int len = 0;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			byte[] data = outputStream.toByteArray();
			outputStream.close();
			inputStream.close();
			sss = new String(data);
		} catch (Exception e) {
			return sss;
		}
		return sss;
	}

	/**
	 * The request codes are sent with startActivityForResult and matched in onActivityResult.
	 */
	private static final int CAMERA_WITH_DATA = 3023;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	String FileName;
	/**
	 * The root of external storage. The camera output, the gallery placeholder and the compressed
	 * test.jpg all live here.
	 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "");
	private File mCurrentPhotoFile;// 照相机拍照得到的图片

	protected void doTakePhoto() {
		try {
			if (!PHOTO_DIR.exists()) {
				PHOTO_DIR.mkdirs();
			}
			// A fixed name, so each capture overwrites the previous one.
			FileName = "test01.jpg";
			mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "photoPickerNotFoundText", Toast.LENGTH_LONG)
					.show();
		}
	}

	public static Intent getTakePickIntent(File f) {
		// EXTRA_OUTPUT makes the camera write a full-size image to the file, so onActivityResult
		// reads the file rather than intent data.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	protected void doPickPhotoFromGallery() {
		try {
			if (!PHOTO_DIR.exists()) {
				PHOTO_DIR.mkdirs();
			}
			FileName = "test03.jpg";
			mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
			Intent intent = getPhotoPickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent getPhotoPickIntent(File f) {
		// A generic content picker limited to image MIME types. The chosen Uri comes back in the
		// result intent.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		return intent;
	}

	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// Asks the content resolver for the DATA column, which holds a file-system path for
		// media-store images.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null) {
			return "file".equals(uri.getScheme()) ? uri.getPath() : null;
		}

		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		// A missing DATA column or an empty result also gives null rather than an exception.
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null;
		}

		return cursor.getString(column_index);
	}

	// 压缩上传图片
	private Bitmap convertBitmap(File file) throws IOException {
		// The EXIF rotation is read from the original file before decoding, because the decoded
		// bitmap carries no orientation.
		int degree = readPictureDegree(file.toString());
		// 图片直接解析
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		o.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(file.getAbsolutePath());
		BitmapFactory.decodeStream(fis, null, o);
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		o.inJustDecodeBounds = false;
		fis.close();
		Log.v("图片宽度+图片高度", width_tmp + "+" + height_tmp);
		// 在读取初期就设置图片的缩放比例
		float sw = width_tmp / 600f;
		if (sw > 2) {
			scale = (int) Math.floor(sw);
		} else {
			scale = 1;
		}
		o.inSampleSize = scale;
		FileInputStream fis1 = new FileInputStream(file.getAbsolutePath());
		Bitmap bitmap1 = BitmapFactory.decodeStream(fis1, null, o);
		if (bitmap1 == null) {
			fis1.close();
			throw new IOException("decode failed");
		}
		width_tmp = bitmap1.getWidth();
		height_tmp = bitmap1.getHeight();
		Log.v("图片宽度2+图片高度2", width_tmp + "+" + height_tmp);

		// 图片转矩阵缩放
		if (width_tmp > 600) {
			sw = 600f / width_tmp;
			bitmap1 = small(sw, width_tmp, height_tmp, degree, bitmap1);
		} else if (degree != 0) {
			bitmap1 = rotation(bitmap1, degree);
		}
		fis1.close();
		try {
			// This is the file that Upload sends. A compress call returning false is turned into
			// an IOException, so right clears the attached image.
			FileOutputStream fileOutputStream = new FileOutputStream(
					Environment.getExternalStorageDirectory() + "/test.jpg");
			boolean written = bitmap1.compress(Bitmap.CompressFormat.JPEG, 90,
					fileOutputStream);
			Log.v("图片宽度3+图片高度3",
					bitmap1.getWidth() + "+" + bitmap1.getHeight());
			fileOutputStream.flush();
			fileOutputStream.close();
			if (!written) {
				throw new IOException("write failed");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		return bitmap1;
	}

	/**
	 * Builds one bitmap from the whole source, with scaling applied before rotation. A 90 or 270
	 * degree turn therefore swaps the final width and height.
	 */
	private Bitmap small(float scale, int w, int l, int degrees, Bitmap bmp) {
		int bmpWidth = w;
		int bmpHeight = l;
		// 矩阵缩放
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postRotate(degrees);

		// 创建图片bitmap
		return Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);

	}

	private void right(File f) {
		readPictureDegree(f.toString());
		try {
			System.gc();
			resizeBmp = convertBitmap(f);
			image.setAdjustViewBounds(true);
			image.setImageBitmap(resizeBmp);
		} catch (IOException e) {
			e.printStackTrace();
			resizeBmp = null;
			image.setImageBitmap(null);
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_LONG).show();
		}

	}

	// 旋转修复部分代码
	public int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			// A missing orientation tag defaults to normal. Flip orientations and read errors also
			// leave the degree at 0.
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("翻转角度", degree + "");
		return degree;
	}

	private Bitmap rotation(Bitmap bm, int degree) {
		// This local shadows the resizeBmp field, so the field itself is not changed here.
		Bitmap resizeBmp;
		int bmpW = bm.getWidth();
		int bmpH = bm.getHeight();
		Matrix mt = new Matrix();
		mt.setRotate(degree);
		resizeBmp = Bitmap.createBitmap(bm, 0, 0, bmpW, bmpH, mt, true);
		return resizeBmp;
	}

	/**
	 * 检查设备是否存在摄像头
	 * */
	private boolean checkCameraHardware() {
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * These are the message codes shared by the threads and the handler.
	 */
	private static final int SENDOK = 0;
	private static final int SENDERROR = 1;
	private static final int UPLOADOK = 2;
	private static final int UPLOADERROR = 3;

	/**
	 * 上传图片
	 */
	class Upload extends Thread {
		public void run() {
			String strResult;
			Message msg = new Message();
			// The failure code is the default here as well, and is replaced only when uploadFile
			// returns.
			msg.what = UPLOADERROR;
			try {
				// 公司名称 您的用户名 您的密码 图片名称
				String url = "http://sns.example/waps/Share/uploadimage?usercode="
						+ RSA.encrypt2Hex(ShareSend.this, app.getUserCode())
						+ "&username="
						+ RSA.encrypt2Hex(ShareSend.this, app.getUserName())
						+ "&password="
						+ RSA.encrypt2Hex(ShareSend.this, app.getPassword())
						+ "&filename="
						+ RSA.encrypt2Hex(ShareSend.this, "uploadedfile");
				UpLoad up = new UpLoad();
				// The credentials and the form field name are each passed through RSA.encrypt2Hex
				// into the query string. The file uploaded is the test.jpg written by
				// convertBitmap.
				strResult = up.uploadFile(url, PHOTO_DIR + "/" + "test.jpg");
				msg.what = UPLOADOK;
			} catch (InterruptedException e) {
				strResult = "请求中断";
			} catch (JSONException e) {
				strResult = "数据格式错误";
			} catch (Exception e) {
				e.printStackTrace();
				strResult = "请求失败";
			}
			msg.obj = strResult;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 保存bitmap ------>图片
	 */
	public void saveMyBitmap() {

		// Writes the current attached bitmap to wx.jpg at full JPEG quality, replacing any earlier
		// file. IO errors are only printed.
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(
					Environment.getExternalStorageDirectory() + "/wx.jpg");
			resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100,
					fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
