/*
 * Collects a customer visit record in a form and sends it to the CRM server, either creating a new
 * visit or, in edit mode, loading and then updating an existing one. onCreate fills the customer
 * and visit-type spinners from lists held by the application object. When the intent's type is not
 * "new", it starts ViewThread, and the handler's case 4 copies the fetched record into the fields.
 * Submitting runs Upload first to send the image; the handler then starts MyThread, which posts
 * the form along with the returned image name. Every background thread reports back only through
 * myHandler, which updates views on the main thread.
 */
package com.qt.qtmc.crm.add;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.common.encryp.RSA;
import com.qt.qtmc.crm.CrmTabActivity;
import com.qt.qtmc.myattention.datetime.ChooseDateNotime;
import com.qt.qtmc.myattention.datetime.DateInterface;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;
import com.qt.qtmc.share.UpLoad;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCrmBaiFang extends Activity {
	private TextView imgEdit;
	private EditText nameEdit;
	private EditText contectEdit;
	private EditText phoneEdit;
	private EditText addressEdit;
	private EditText dataEdit;
	private EditText mudiEdit;
	private EditText fankuiEdit;
	private EditText zongjieEdit;
	private Spinner typeSpinner;
	private Spinner customSpinner;

	/**
	 * Stays empty until an upload response carries a filename; MyThread sends whatever it holds as
	 * the image parameter.
	 */
	private String imageName = "";
	/**
	 * Customer id and name come from the intent; when the id is non-empty, the customer row is
	 * hidden and these values are sent in place of the spinner choice.
	 */
	private String custom_id;
	private String custom;
	private imApp app;
	TextView title;
	String type;
	/**
	 * A non-null value makes MyThread call the update endpoint with this id, and it is the id
	 * ViewThread loads.
	 */
	String baifangid;
	/**
	 * Replaced before each start in the handler, because a Thread object can be started only once.
	 */
	MyThread mythread;
	private WaitDialog waiting;
	CustomDialog img_dialog;

	/**
	 * Path handed to the upload; it starts as a fixed file in PHOTO_DIR and is replaced by setimg
	 * when a photo is chosen or taken.
	 */
	String UploadFilename = PHOTO_DIR + "/upload.jpg";

	private final int UPLOADOK = 101;
	private final int UPLOADERROR = 102;
	private String fileName;
	/**
	 * Parallel arrays filled in the same loop, so index i in both refers to the same customer and
	 * matches spinner position i.
	 */
	String[] customs;
	String[] customids;

	Dialog baifangdialog;
	int screenWidth;
	int screenHeight;

	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_WITH_DATA = 3023;
	/**
	 * Folder on external storage for camera output; doTakePhoto and doPickPhotoFromGallery create
	 * it when it is missing.
	 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/" + "visitphotos");
	private File mCurrentPhotoFile;

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_baifang_form);
		app = (imApp) getApplication();
		mythread = new MyThread();
		nameEdit = (EditText) findViewById(R.id.visit_form_name);
		contectEdit = (EditText) findViewById(R.id.visit_form_contect);
		phoneEdit = (EditText) findViewById(R.id.visit_form_phone);
		addressEdit = (EditText) findViewById(R.id.visit_form_address);
		dataEdit = (EditText) findViewById(R.id.visit_form_data);
		mudiEdit = (EditText) findViewById(R.id.visit_form_mudi);
		fankuiEdit = (EditText) findViewById(R.id.visit_form_fankui);
		zongjieEdit = (EditText) findViewById(R.id.visit_form_zongjie);
		typeSpinner = (Spinner) findViewById(R.id.visit_form_type);
		customSpinner = (Spinner) findViewById(R.id.visit_form_custom);
		title = (TextView) findViewById(R.id.baifang_title);
		imgEdit = (TextView) findViewById(R.id.visit_form_getimg);
		try {
			// Each element must have QT_CUSTOM and QT_ID; a JSONException stops the loop and
			// leaves the customer spinner without an adapter.
			JSONArray jsonArray = new JSONArray(app.getAllCustom());
			customids = new String[jsonArray.length()];
			customs = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				customs[i] = jsonArray.getJSONObject(i)
						.getString("QT_CUSTOM");
				customids[i] = jsonArray.getJSONObject(i).getString("QT_ID");
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					  android.R.layout.simple_spinner_item, customs);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				customSpinner.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		// The picker is built once with the current time as its start; each pick writes the date
		// text into dataEdit, which yes() requires to be non-empty.
		baifangdialog = new ChooseDateNotime().showDateTimePicker(this,System.currentTimeMillis(), screenWidth, screenHeight, new DateInterface() {
			public void getDate(String date) {
				dataEdit.setText(date);
			}
		});
		dataEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				baifangdialog.show();
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, app.getCustom_VisitState());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);

		custom_id = getIntent().getStringExtra("id");
		custom = getIntent().getStringExtra("name");
		
		Log.d("名字", custom_id+"::::"+custom+"121");
		waiting = new WaitDialog(this, "正在请求数据");
		type = getIntent().getStringExtra("type");
		// The caller must pass a type extra: "new" creates a record, and any other value switches
		// to edit mode using the baifangid extra.
		if (type.equals("new")) {
			title.setText("添加拜访记录");
			// Hiding the row matches MyThread, which uses the intent id instead of the spinner
			// when that id is non-empty.
			if (custom_id != null && !custom_id.equals("")) {
				findViewById(R.id.visit_form_row_custom).setVisibility(View.GONE);
			}
		} else {
			title.setText("编辑拜访记录");
			baifangid = getIntent().getStringExtra("baifangid");
			waiting.show();
			new ViewThread().start();
		}

	}

	/**
	 * Opens a choice dialog: the first button needs a camera feature and mounted storage, the
	 * second only mounted storage; each closes the dialog before starting its intent.
	 */
	public void addimg(View v){
		Log.d("ddd", "ddd");
		img_dialog = new CustomDialog(this,
				R.layout.share_getimg);
		img_dialog.show();
		Button btn01 = (Button) img_dialog
				.findViewById(R.id.share_getimg_new);
		Button btn02 = (Button) img_dialog
				.findViewById(R.id.share_getimg_old);
		btn01.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				img_dialog.cancel();
				String status = Environment.getExternalStorageState();
				if (checkCameraHardware() == true) {
					if (status.equals(Environment.MEDIA_MOUNTED))
						doTakePhoto();
					else
                     Toast.makeText(AddCrmBaiFang.this, "没有SD卡",
								Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(AddCrmBaiFang.this, "没有发现摄像头",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		btn02.setOnClickListener(new OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			public void onClick(View v) {
				img_dialog.cancel();
				@SuppressWarnings("deprecation")
				Date date = new Date(System.currentTimeMillis());
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"'IMG'_yyyy-MM-dd HH:mm:ss");
				fileName = dateFormat.format(date) + ".jpg";
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					doPickPhotoFromGallery();
				} else {
					Toast.makeText(AddCrmBaiFang.this, "没有SD卡",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	/**
	 * FEATURE_CAMERA reports whether the device has a back-facing camera.
	 */
	private boolean checkCameraHardware() {
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the current preview and UploadFilename stay
		// as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA:	
				// The gallery returns a content Uri, which getPath resolves to a file path; a null
				// path leaves the preview unchanged.
				Uri uri = data.getData();
				String selectedImagePath = getPath(uri);
				Log.e("lujing", "1111111111" + selectedImagePath);
				if (selectedImagePath != null) {
					setimg(selectedImagePath);
				}
				break;
			case CAMERA_WITH_DATA:
			// The camera wrote to the EXTRA_OUTPUT file built from fileName in doTakePhoto, so the
			// same path is rebuilt here rather than read from data.
			setimg(PHOTO_DIR + "/" + fileName);
				break;

			}
		}
	}

	private void setimg(String file) {
		UploadFilename = file;
		// The String constructor decodes the image straight from the file path.
		Drawable drawable = new BitmapDrawable(file);
		// setCompoundDrawables draws with the bounds as given, so the preview is shown at 60x60 on
		// the left and the add icon at 16x16 on the right.
		drawable.setBounds(new Rect(0, 0, 60, 60));
		Drawable img = getResources().getDrawable(R.drawable.add_16);
		img.setBounds(new Rect(0, 0, 16, 16));
		imgEdit.setCompoundDrawables(drawable, null, img, null);
		imgEdit.setText("");
		imgEdit.invalidate();
	}
    public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// Looks up the MediaStore DATA column for the Uri; it returns null when there is no
		// cursor, no such column, or no row.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null;
		}
		return cursor.getString(column_index);
	}

	@SuppressLint("SimpleDateFormat")
	protected void doTakePhoto() {
		try {
			if (!PHOTO_DIR.exists()) {
				PHOTO_DIR.mkdirs();
			}
			@SuppressWarnings("deprecation")
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			// The name is "IMG", then a 14-digit timestamp to the second, then ".jpg"; two photos
			// taken in the same second get the same name.
			fileName = "IMG" + dateFormat.format(date) + ".jpg";
			mCurrentPhotoFile = new File(PHOTO_DIR, fileName);
			final Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "photoPickerNotFoundText", Toast.LENGTH_LONG)
					.show();
		}
	}

	protected void doPickPhotoFromGallery() {
		try {
			if (!PHOTO_DIR.exists()) {
				PHOTO_DIR.mkdirs();
			}
			mCurrentPhotoFile = new File(PHOTO_DIR, fileName);
			final Intent intent = getPhotoPickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent getPhotoPickIntent(File file) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		return intent;
	}

	public static Intent getTakePickIntent(File file) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// EXTRA_OUTPUT makes the camera save the full image to this file, which onActivityResult
		// later reads by path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/**
	 * Linear search that returns the index of id in customids, or -1 when it is absent.
	 */
	private int getCustomPosition(String id) {
		for (int i = 0; i < customids.length; i++) {
			if (customids[i].equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Checks run in order: title, then date, then phone. A blank phone is allowed, but a non-blank
	 * one must pass isMobileNO. Both accepted paths show the wait dialog and start Upload, which
	 * in turn triggers MyThread.
	 */
	public void yes(View v) {
		if (nameEdit.getText().toString().trim().equals("")) {
			nameEdit.requestFocus();
		} else if (dataEdit.getText().toString().trim().equals("")) {
			dataEdit.requestFocus();
		} else if (phoneEdit.getText().toString().trim().equals("")) {
			waiting.show();
			waiting.SetWaitext("正在提交数据");
			new com.qt.qtmc.crm.add.AddCrmBaiFang.Upload().start();
		} else if (CrmTabActivity.isMobileNO(phoneEdit.getText().toString().trim())) {
			waiting.show();
			waiting.SetWaitext("正在提交数据");
			new com.qt.qtmc.crm.add.AddCrmBaiFang.Upload().start();
		} else {
			phoneEdit.requestFocus();
			Toast.makeText(AddCrmBaiFang.this, "请输入正确的手机地址",
					Toast.LENGTH_LONG).show();
		}
	}

	public void no(View v) {
		onBackPressed();
	}

	/**
	 * Created while the activity is constructed, so it is bound to the main looper, and
	 * dispatchMessage may touch views for every worker thread's result.
	 */
	Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case UPLOADOK:
				try {
					JSONObject resjsonObject = new JSONObject((String) msg.obj);
					String res = resjsonObject.getString("reqResult");
					// A reqResult of "0" leaves imageName as it was; any other value takes the
					// server's stored filename.
					if (res.equals("0")) {
					} else {
						imageName = resjsonObject.getString("filename");
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				// the record is submitted whether or not the image upload succeeded
			case UPLOADERROR:
				if (mythread.getState() != Thread.State.NEW) {
					mythread = new MyThread();
				}
				mythread.start();
				break;
			// Code 0 comes from a successful MyThread; setResult runs before finish so the
			// starting activity receives RESULT_OK.
			case 0:
				waiting.cancel();
				Toast.makeText(AddCrmBaiFang.this, (String) msg.obj, 300).show();
				setResult(RESULT_OK);
				finish();
				break;
			case 1:
				waiting.cancel();
				Toast.makeText(AddCrmBaiFang.this, (String) msg.obj, 300).show();
				break;
			// Code 3 comes from ViewThread failing, and the form closes because there is no record
			// to edit.
			case 3:
				waiting.cancel();
				Toast.makeText(AddCrmBaiFang.this, "查询失败," + (String) msg.obj,
						2000).show();
				finish();
				break;
			case 4:
				waiting.cancel();
				try {
					JSONObject json = ((JSONArray) msg.obj).getJSONObject(0);
					// The replace turns a literal "null" from the server into empty text.
					nameEdit.setText("" + json.getString("QT_TITLE").replace("null", ""));
					dataEdit.setText("" + json.getString("QT_DATE").replace("null", ""));
					contectEdit.setText("" + json.getString("QT_CUSTOM").replace("null", ""));
					phoneEdit.setText("" + json.getString("QT_TEL").replace("null", ""));
					addressEdit.setText("" + json.getString("QT_ADDRESS").replace("null", ""));
					mudiEdit.setText("" + json.getString("QT_AIM").replace("null", ""));
					fankuiEdit.setText("" + json.getString("QT_FEEDBACK").replace("null", ""));
					zongjieEdit.setText("" + json.getString("QT_SUMMARY").replace("null", ""));
			          String state = json.getString("QT_TYPE");
					// Selects the spinner index whose visit-state text equals QT_TYPE; for
					// example, a match with the third entry selects index 2, and no match keeps
					// the default selection.
					for (int i = 0; i < app.getCustom_VisitState().length; i++) {
						if (state.equals(app.getCustom_VisitState()[i])) {
							typeSpinner.setSelection(i);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			}
		}
	};

	class MyThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				Request request;
				// The choice of endpoint depends only on baifangid: set means update with that id,
				// null means add.
				if (baifangid != null) {
					request = Request.init(AddCrmBaiFang.this,
							"http://crm.example/waps/index/updatevisit");
					request.addParams("id", baifangid);
				} else {
					request = Request.init(AddCrmBaiFang.this,
							"http://crm.example/waps/index/addvisit");
				}
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				String cid = custom_id;
				String cname = custom;
				// The spinner is read only for new records without an intent id; a position of -1
				// leaves cid and cname as they came from the intent.
				if (type.equals("new") && (cid == null || cid.equals(""))) {
					int pos = customSpinner.getSelectedItemPosition();
					if (pos >= 0) {
						cid = customids[pos];
						cname = customs[pos];
					}
				}
				request.addParams("customid", cid);
				request.addParams("customname", cname);
				request.addParams("image", imageName);
				// The visit type sent is the displayed text of the selected spinner view, not its
				// index.
				request.addParams("type", ((TextView)typeSpinner.getSelectedView()).getText().toString());
				request.addParams("title", nameEdit.getText().toString());
				request.addParams("date",dataEdit.getText().toString());
				// Optional fields are added only when they have non-blank text, so blank inputs
				// are left out of the request.
				if (!contectEdit.getText().toString().trim().equals("")) {
					request.addParams("contact", contectEdit.getText().toString());
				}
				if (!phoneEdit.getText().toString().trim().equals("")) {
					request.addParams("tel", phoneEdit.getText().toString());
				}
				if (!addressEdit.getText().toString().trim().equals("")) {
					request.addParams("address", addressEdit.getText().toString());
				}
				if (!fankuiEdit.getText().toString().trim().equals("")) {
					request.addParams("feedback", fankuiEdit.getText().toString());
				}
				if (!mudiEdit.getText().toString().trim().equals("")) {
					request.addParams("content", mudiEdit.getText().toString());
				}
				if (!zongjieEdit.getText().toString().trim().equals("")) {
					request.addParams("summary", zongjieEdit.getText().toString());
				}
				String res = request.post();
				Log.d("add_res", res);
				JSONObject json = new JSONObject(res);
				// A qtRstBoot of "1" maps to handler code 0; any other value maps to 1 with
				// qtRstMsg appended. Network or parse exceptions also end as code 1.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 0;
					msg.obj = "添加成功";
				} else {
					msg.what = 1;
					msg.obj = "添加失败，原因：" + json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = "添加失败";
			}
			myHandler.sendMessage(msg);
		}
	}

	class Upload extends Thread {

		String strResult;

		public void run() {
			Message msg = new Message();
			Looper.prepare();
			// Preset to UPLOADERROR so that every exception path reports an error; the handler
			// starts MyThread for either outcome.
			msg.what = UPLOADERROR;
			try {
				Log.d("app.getUserCode()", app.getUserCode() + "");
				// The credentials and the fixed form-field name each pass through RSA.encrypt2Hex
				// and go into the query string, while the file at UploadFilename is posted as the
				// body.
				String urls = "http://crm.example/waps/index/uploadimage?"
						+ "usercode=" + RSA.encrypt2Hex(AddCrmBaiFang.this, app.getUserCode())
						+ "&username=" + RSA.encrypt2Hex(AddCrmBaiFang.this, app.getUserName())
						+ "&password=" + RSA.encrypt2Hex(AddCrmBaiFang.this, app.getPassword())
						+ "&filename="
						+ RSA.encrypt2Hex(AddCrmBaiFang.this, "uploadedfile");
				UpLoad up = new UpLoad();
				strResult = up.uploadFile(urls, UploadFilename);
				// Set only after uploadFile returns; strResult then holds the response body, which
				// the handler parses for reqResult and filename.
				msg.what = UPLOADOK;
			} catch (java.lang.InterruptedException e) {
				strResult = "请求中断";
				strResult = "网络繁忙";
			} catch (JSONException e) {
				strResult = "数据格式错误";
			} catch (Exception e) {
				e.printStackTrace();
				strResult = "请求失败";
			}
			msg.obj = strResult;
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}

	}

	/**
	 * Fetches the record named by baifangid. On success it sends code 4 with the "result" array,
	 * whose first element the handler reads; otherwise it sends code 3 with the server message or
	 * a fixed text.
	 */
	class ViewThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(AddCrmBaiFang.this,
						"http://crm.example/waps/index/viewvisit");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", baifangid);
				String res = request.post();
				Log.d("拜访详情", res + "");
				JSONObject json = new JSONObject(res);
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 4;
					msg.obj = json.getJSONArray("result");
				} else {
					msg.what = 3;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 3;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			
			Looper.loop();

		}
	}

	@Override
	protected void onDestroy() {
		// Only the submit thread is tracked and interrupted here; Upload and ViewThread are not
		// referenced after they start.
		if (mythread != null) {
			if (mythread.isAlive()) {
				mythread.interrupt();
			}
		}
		super.onDestroy();
	}
}
