/*
 * Runs the login screen and the version check that comes before it. onCreate decides, via
 * isNoChack, whether getServerCode should ask the server for a version code; otherwise it goes
 * straight to notNewVersionUpdate, which either auto-logs-in with saved credentials or hides the
 * welcome overlay. LoginThread, getServerCode and the update thread do network work off the main
 * thread and report through numbered Message codes to myHandler, which does all UI changes. A
 * successful login fills the shared imApp session, syncs organization rows into DBHelper through
 * getUnit, saves credentials to the "user" preferences and opens MainTabActivity.
 */
package com.qt.qtmc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.common.Request;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.ErrorDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.getMessageServices;
import com.qt.qtmc.services.imApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private CheckBox isSaveCheckBox;
	/**
	 * Key in the "user" preferences for the remember-me checkbox; when it is true,
	 * notNewVersionUpdate refills both fields from the saved values and logs in without user
	 * input.
	 */
	private final String IS_SAVE = "issave";

	private EditText usernameEdit;
	private EditText passwordEdit;
	private SharedPreferences sp;
	private SharedPreferences spupdate;

	/**
	 * welView is the splash overlay; while it is visible, Login shows the wel_pro progress view
	 * inside it instead of opening a wait dialog.
	 */
	private View welView;
	private View wel_pro;

	private final String USERNAME = "username";
	private final String PASSWORD = "password";

	/**
	 * Keys in the "update" preferences: the last check date as yyyy-MM-dd, whether checks are
	 * enabled (read with default true), and whether checks need Wi-Fi (read with default false).
	 */
	private final String LASTCHACKTIME = "lastchacktime";
	private final String IS_UPDATE = "isupdate";
	private final String IS_WIFI = "iswifi";

	/**
	 * Message codes read by myHandler; each background thread sets one of these as msg.what, and
	 * UPDATE_FAIL is 10 so it stays distinct from the download codes 7 to 9.
	 */
	private final int GET_PASSWORD = 0;
	private final int LOGIN = 1;
	private final int LOGIN_ERR = 2;
	private final int GET_CON = 3;
	private final int LOGIN_OFF_LINE = 4;
	private final int CLOSE_WELCOME = 5;
	private final int UPDATE = 6;
	private final int UPDATE_FAIL=10;
	private final int DOWN_UPDATE = 7;
	private final int DOWN_OVER = 8;
	private final int DOWN_FAIL = 9;
	
	/**
	 * cusDialog is the no-network dialog built in onCreate; update_chack is the update prompt
	 * built in the UPDATE case.
	 */
	CustomDialog cusDialog;
	CustomDialog update_chack;
	private WebView wv;
	private DBHelper dbHelper;
	private WaitDialog waitingDialog;
	private WaitDialog updateDialog;
	private ImageView iv;
	private AnimationDrawable animationDrawable;

	private imApp app;
	getMessageServices localService = null;
	SharedPreferences.Editor editor;

	/**
	 * oldcode and newcode are the installed and server version codes compared in getServerCode;
	 * progress is the download percentage written by the update thread and shown on DOWN_UPDATE;
	 * tag is set to 1 by installApk so onActivityResult knows the installer has returned.
	 */
	int oldcode = 0;
	int newcode = 0;
	int progress = 0;
	int tag = 0;
	File ApkFile;
	String filename = "qtmc.apk";
	/**
	 * Today's date, set by isNoChack and saved as the last check time when an UPDATE message is
	 * handled.
	 */
	String date;
	Thread update;
	/**
	 * When true, the download loop stops at its next chunk and reports DOWN_FAIL.
	 */
	boolean updateinterrupt = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		app = ((imApp) getApplication());
		app.setLoaded(false);

		usernameEdit = (EditText) findViewById(R.id.login_username);
		passwordEdit = (EditText) findViewById(R.id.login_password);

		isSaveCheckBox = (CheckBox) findViewById(R.id.login_check);

		dbHelper = new DBHelper(this);
		dbHelper.getRoot();

		View offload = getLayoutInflater().inflate(R.layout.no_network, null);
		Button setB = (Button) offload.findViewById(R.id.no_network_set);
		Button offB = (Button) offload.findViewById(R.id.no_network_offline);
		setB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent2;
				try {
					String sdkVersion = Build.VERSION.SDK;

					// SDK levels above 10 open the wireless settings through the settings action;
					// for levels 10 and below, such as "9", an explicit WirelessSettings component
					// is started instead.
					if (Integer.valueOf(sdkVersion) > 10) {
						intent2 = new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS);

					} else {
						intent2 = new Intent();
						ComponentName comp = new ComponentName(
								"com.android.settings",
								"com.android.settings.WirelessSettings");
						intent2.setComponent(comp);
						intent2.setAction("android.intent.action.VIEW");
					}
					startActivity(intent2);

					// The dialog is closed only once the settings screen has been started; if
					// startActivity throws, the dialog stays open and a warning is logged.
					cusDialog.cancel();
				} catch (Exception e) {
					Log.w("WARNING",
							"open network settings failed, please check...");
					e.printStackTrace();
				}
			}
		});

		offB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Offline mode goes through the handler so the LOGIN_OFF_LINE case can first check
				// for local organization data.
				myHandler.sendEmptyMessage(LOGIN_OFF_LINE);
			}
		});

		cusDialog = new CustomDialog(this, offload);

		welView = findViewById(R.id.login_welcome);
		wel_pro = findViewById(R.id.wel_pro);

		iv = (ImageView) findViewById(R.id.iv_welcome);
		// The welcome image must hold an AnimationDrawable; it is started from
		// onWindowFocusChanged.
		animationDrawable = (AnimationDrawable) iv.getDrawable();

		sp = getSharedPreferences("user", MODE_PRIVATE);

		spupdate = getSharedPreferences("update", MODE_PRIVATE);
		Log.d("isnochack", isNoChack() + "");
		// When a check is due, getServerCode later posts UPDATE or UPDATE_FAIL; otherwise the flow
		// continues at once with a 4000 ms splash delay.
		if (isNoChack()) {

			new getServerCode().start();

		} else {

			notNewVersionUpdate(4000);

		}

	}

	private boolean isOpenNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// No active network gives false; otherwise the result is the active network's availability
		// flag.
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isAvailable();

		}

		return false;
	}

	// 判断是否wifi连接
	private boolean isWifiwork() {
		// True only when an active network exists and its type is Wi-Fi; mobile data or no network
		// gives false.
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager.getActiveNetworkInfo() != null
				&& connManager.getActiveNetworkInfo()
						.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;

		}

		return false;

	}

	public String MD5(String sourceStr) {
		MessageDigest md;
		try {
			// If MD5 is unavailable the method returns an empty string, which is then sent as the
			// password hash.
			md = MessageDigest.getInstance("MD5");

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is narrowed to one byte by a cast before hashing.
		char[] charArray = sourceStr.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		for (int i = 0; i < charArray.length; i++) {
			byteArray[i] = (byte) charArray[i];

		}
		byte[] md5Bytes = md.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = ((int) md5Bytes[i]) & 0xff;
			// Bytes below 16 get a leading zero so every byte becomes two hex digits, e.g. 0x0a
			// gives "0a", keeping the result at 32 characters.
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));

		}
		return hexValue.toString();

	}

	// 获取组织结构信息，登陆调用此方法
	public static boolean getUnit(Context context, String userCode) {
		// Syncs organization data incrementally: the cellStart and employeeStart markers (default
		// "0") are sent, the returned cells and employees are stored with addUnits, and the new
		// markers are committed so the next call asks only for later rows. flag is never changed,
		// so the method returns false.
		boolean flag = false;
		SharedPreferences sp = context.getSharedPreferences("user", MODE_PRIVATE);
		imApp app = (imApp) context.getApplicationContext();
		DBHelper dbHelper = new DBHelper(context);

		SharedPreferences.Editor editor = sp.edit();

		String groupStart = sp.getString("cellStart", "0");

		String employStart = sp.getString("employeeStart", "0");
		Log.d("cell：" + groupStart, "employ：" + employStart);

		Request request = Request.init(context,
				"http://portal.example/waps/organization");
		request.addParams("userCode", userCode);
		request.addParams("triggerCellId", groupStart);
		request.addParams("triggerEmployeeId", employStart);
		request.addParams("userName", app.getUserName());
		request.addParams("password", app.getPassword());

		Log.d("code", userCode + " " + groupStart + " " + employStart + " "
				+ app.getUserName());

		String unitRes;

		try {
			unitRes = request.post();
			Log.d("res_unit", unitRes.length() + unitRes);
			JSONObject json = new JSONObject(unitRes);
			// Only "error" counts as failure; it logs the server message and stores nothing, and
			// any other value is handled as success.
			if (json.getString("qtRstBoot").equals("error")) {
				Log.d("res", json.getString("qtRstMsg"));

			} else {

				JSONArray groupArray;
				JSONArray personArray;

				// Cells and employees are parsed in separate try blocks, so a JSONException in one
				// section does not stop the other; each marker is committed only after its rows
				// are added, so a parse failure keeps the old marker and the next call asks again
				// from it.
				try {

					groupArray = json.getJSONArray("triggerCell");

					groupStart = json.getString("cellStart");
					List<ContentValues> group = new ArrayList<ContentValues>();
					ContentValues cv;
					for (int i = 0; i < groupArray.length(); i++) {
						JSONObject obj = groupArray.getJSONObject(i);

						cv = new ContentValues();
						cv.put("type", obj.getString("CellType"));
						cv.put("userid", obj.getString("CellId"));
						cv.put("id", obj.getString("CellCode"));
						cv.put("name", obj.getString("CellName"));
						cv.put("pid", obj.getString("CellPcode"));
						cv.put("isdept", obj.getString("CellIsDept"));
						cv.put("selorder", obj.getString("CellXuhao"));
						group.add(cv);
						Log.d("obj", cv.getAsString("selorder"));
					}

					dbHelper.addUnits(group);

					editor.putString("cellStart", groupStart);

					editor.commit();

				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {

					personArray = json.getJSONArray("triggerEmployee");

					employStart = json.getString("employeeStart");
					List<ContentValues> person = new ArrayList<ContentValues>();

					ContentValues cv1;
					for (int i = 0; i < personArray.length(); i++) {
						JSONObject obj = personArray.getJSONObject(i);

						cv1 = new ContentValues();
						cv1.put("type", obj.getString("EmployeeType"));
						cv1.put("userid", obj.getString("EmployeeId"));
						cv1.put("id", obj.getString("EmployeeCode"));
						cv1.put("name", obj.getString("EmployeeName"));
						cv1.put("username", obj.getString("EmployeeAcct"));
						String position = obj.getString("EmployeeDutyName");
						// An empty duty name or the literal text "null" or "NULL" is replaced with
						// a fixed placeholder before storing.
						if (position.equals("") || position.equals("null")
								|| position.equals("NULL")) {
							position = "未设置";
						}
						cv1.put("position", position);
						cv1.put("phone", obj.getString("EmployeeTel"));

						cv1.put("sex", obj.getString("EmployeeSex"));
						cv1.put("pid", obj.getString("EmployeeFromDept"));
						cv1.put("mail", obj.getString("EmployeeEmail"));
						cv1.put("selorder", obj.getString("EmployeeXuHao"));
						// Employee rows are stored with isdept "0"; cell rows take this value from
						// CellIsDept instead.
						cv1.put("isdept", "0");
						person.add(cv1);
						Log.d(obj.toString( ), cv1
								.getAsString("pid")
								+ "  "
								+ cv1.getAsString("name")
								+ "  "
								+ cv1.getAsString("selorder") );
					}

					dbHelper.addUnits(person);

					editor.putString("employeeStart", employStart);

					editor.commit();

				} catch (JSONException e) {
					e.printStackTrace();

				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();

		}

		return flag;
	}

	// 体验账号
	public void tiyan(View view) {
		// Fills demo credentials from string resources, clears the save box so they are not
		// remembered, and starts LoginThread directly, skipping the empty-field and network checks
		// in Login; the wait dialog is closed by the LOGIN or LOGIN_ERR case.
		usernameEdit.setText(getString(R.string.tiyanusername));
		passwordEdit.setText(getString(R.string.tiyanpwd));
		isSaveCheckBox.setChecked(false);

		new LoginThread().start();
		waitingDialog = new WaitDialog(LoginActivity.this, "验证用户，请等待......");
		waitingDialog.show();

	}

	// 忘记密码
	public void getpwd(View view) {
		// Opens the identity-code screen and finishes this activity right after.
		Intent i = new Intent(LoginActivity.this, GetIdentCodeActivity.class);
		startActivityForResult(i, 0);
		finish();

	}

	/**
	 * Empty username or password only shows a toast. With no network it hides the splash and shows
	 * the no-network dialog; otherwise it starts LoginThread and shows progress on the splash when
	 * visible, or in a wait dialog.
	 */
	public void Login() {

		String username = usernameEdit.getEditableText().toString();
		String password = passwordEdit.getEditableText().toString();
		if (username.equals("") || password.equals("")) {
			Toast.makeText(LoginActivity.this, "用户名或密码不能为空", 200).show();
		} else {

			if (!isOpenNetwork()) {

				welView.setVisibility(View.GONE);

				cusDialog.show();

			} else {
				new LoginThread().start();

				if (welView.getVisibility() == View.VISIBLE) {
					wel_pro.setVisibility(View.VISIBLE);
				} else {

					waitingDialog = new WaitDialog(LoginActivity.this,
							"验证用户，请等待......");
					waitingDialog.show();
				}

			}

		}

	}

	// 登陆按钮
	public void Login(View view) {

		Login();

	}

	class GetPasswordThread extends Thread {

		@Override
		public void run() {
			try {
				// After a one-second pause it posts a fixed text as GET_PASSWORD, which the
				// handler shows as a toast.
				sleep(1000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			Message msg = new Message();
			msg.obj = "123456";
			msg.what = GET_PASSWORD;
			myHandler.sendMessage(msg);

		}

	}

	/**************************
	 * 登陆
	 */
	class LoginThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			String httpUrl;
			String username = usernameEdit.getEditableText().toString();
			String password = passwordEdit.getEditableText().toString();
			// Only the MD5 hex of the password is sent; the plain text is kept separately in imApp
			// through setPwd_nomd5 after success.
			password = MD5(password);

			Message msg = new Message();
			// The message starts as LOGIN_ERR and becomes LOGIN only after reqResult is "1"; any
			// exception leaves LOGIN_ERR with a matching error text.
			msg.what = LOGIN_ERR;
			String strResult;
			try {

				httpUrl = "http://portal.example/waps/index/login";

				Request request = Request.init(LoginActivity.this, httpUrl);
				request.addParams("username", username);
				request.addParams("password", password);

				strResult = request.post();

				// code表示取得的用户信息代码
				Log.d("log_res", strResult);
				JSONObject logJson = new JSONObject(strResult);

				if (logJson.getString("reqResult").equals("1")) {

					// Success fills the shared imApp session that later screens read.
					app.setUserCode(logJson.getString("code"));
					app.setUserid(logJson.getString("id"));
					app.setName(logJson.getString("name"));
					app.setConnectServer(true);
					app.setAccout(null);

					try {

						// The three unread counts share one commit, so if any key is missing or
						// not a number none are saved: for example unemailcount "3" with no untask
						// key commits nothing, while login still succeeds.
						editor = sp.edit();

						editor.putInt("UnReadEmailCount", Integer
								.parseInt(logJson.getString("unemailcount")));
						editor.putInt("UnReadTaskCount", Integer
								.parseInt(logJson.getString("untask")));
						editor.putInt("UnReadProjectCount", Integer
								.parseInt(logJson.getString("unProcount")));
						editor.commit();
					} catch (Exception e) {
					}

					app.setUserName(username);
					app.setPassword(password);
					app.setPwd_nomd5(passwordEdit.getEditableText().toString());

					app.setOnline(true);
					app.setActivityRun(true);
					msg.what = LOGIN;

					// getUnit runs on this thread before the message is sent, so the LOGIN case
					// checks the root row only after organization rows are stored.
					getUnit(LoginActivity.this, logJson.getString("code"));

				} else {
					// On refusal the server's errorReason becomes the text shown by ErrorDialog.
					strResult = logJson.getString("errorReason");

				}

			} catch (InterruptedException e) {
				strResult = "请求中断";

			} catch (JSONException e) {
				strResult = "数据格式错误";

				e.printStackTrace();
			} catch (Exception e) {
				strResult = "登录失败，请检查网络后重试";

				e.printStackTrace();

			}
			Log.d("res:", strResult);

			// On success obj is the full login JSON text, which the LOGIN case parses again; on
			// failure it is the error text.
			msg.obj = strResult;

			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}

	}

	@Override
	public void onBackPressed() {

		Log.d("back", "back");

		super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Starts the splash animation on each focus change; starting an AnimationDrawable that is
		// already running has no effect.
		animationDrawable.start();

	}

	/**
	 * Created during field setup on the main thread, so all posted messages run there.
	 * dispatchMessage is overridden and drops every message once the activity is finishing, so
	 * delayed CLOSE_WELCOME or late thread results never touch a closing screen.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (LoginActivity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {

			case GET_PASSWORD:
				Toast.makeText(LoginActivity.this, (String) msg.obj, 1000)
						.show();
				break;

			case LOGIN:

				// The checkbox is read when the result arrives, not when login started.
				boolean issave = isSaveCheckBox.isChecked();

				String logRes = (String) msg.obj;
				try {

					JSONObject json = new JSONObject(logRes);
					// The equals result is discarded; the only effect is a JSONException when
					// reqResult is missing, which skips saving and navigation while the wait
					// dialog is still dismissed below.
					json.getString("reqResult").equals("1");

					// Navigation needs a root organization row; if none was stored, the user stays
					// here with a toast.
					if (dbHelper.getRoot() != null) {
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean(IS_SAVE, issave);
						editor.putString(USERNAME, app.getUserName());
						// The plain password from the field is saved under PASSWORD, which
						// notNewVersionUpdate puts back into the field for auto-login; the hash is
						// saved under pwd_md5.
						editor.putString(PASSWORD, app.getPwd_nomd5());
						editor.putString("usercode", app.getUserCode());
						editor.putString("pwd_md5", app.getPassword());
						editor.putString("name", app.getName());

						editor.commit();

						Intent intent = new Intent(LoginActivity.this,
								MainTabActivity.class);
						intent.putExtra("username", app.getUserName());
						LoginActivity.this.startActivity(intent);

						LoginActivity.this.finish();

					} else {
						Toast.makeText(LoginActivity.this, "没有此用户的组织架构信息",
								300).show();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (waitingDialog != null && waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}

				break;

			case LOGIN_ERR:
				// Hides the splash so the error dialog is visible, and closes any wait dialog
				// first.
				welView.setVisibility(View.GONE);
				if (waitingDialog != null && waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}
				new ErrorDialog(LoginActivity.this, (String) msg.obj).show();
				break;
			case GET_CON:
				waitingDialog = new WaitDialog(LoginActivity.this, "登录成功，正在下载组织信息");
				waitingDialog.show();
				break;

			case LOGIN_OFF_LINE:
				// Offline mode needs stored organization data; it clears the online flag before
				// opening the main tabs.
				if (dbHelper.getRoot() != null) {
					Intent offLineIntent = new Intent(LoginActivity.this,
							MainTabActivity.class);
					app.setOnline(false);

					LoginActivity.this.startActivity(offLineIntent);

					cusDialog.cancel();

					LoginActivity.this.finish();
				} else {
					Toast.makeText(LoginActivity.this, "没有离线数据，不能使用离线模式", 300)
							.show();
				}

				break;

			case CLOSE_WELCOME:
				welView.setVisibility(View.GONE);

				System.gc();

				break;
			case UPDATE:

				String updateRes = (String) msg.obj;
				Log.d("是否需要更新", updateRes);

				// "1" means the server code is higher. The prompt cannot be cancelled; both
				// buttons close it and go on through notNewVersionUpdate after 1000 ms, and OK
				// also starts DownloadService.
				if (updateRes.equals("1")) {

					View updateview = getLayoutInflater().inflate(
							R.layout.update_check, null);
					Button okB = (Button) updateview
							.findViewById(R.id.update_check_ok);
					Button noB = (Button) updateview
							.findViewById(R.id.update_check_no);
					TextView msgtv = (TextView) updateview
							.findViewById(R.id.update_check_msg);
					msgtv.setText("有新的版本可以更新，是否更新？");
					okB.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							update_chack.cancel();
							Intent i = new Intent(LoginActivity.this,
									DownloadService.class);
							i.putExtra("titleId", R.string.app_name);
							startService(i);

							notNewVersionUpdate(1000);
						}
					});
					noB.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							update_chack.cancel();
							
							notNewVersionUpdate(1000);
						}
					});
					update_chack = new CustomDialog(LoginActivity.this,
							updateview);
					update_chack.show();
					update_chack.setCancelable(false);

				} else {

					notNewVersionUpdate(3000);
				}

				// The check date is saved only here, not on UPDATE_FAIL, so a failed check runs
				// again on the next start that day.
				SharedPreferences.Editor editorupdate = spupdate.edit();
				editorupdate.putString(LASTCHACKTIME, date);
				editorupdate.commit();
				break;
			case UPDATE_FAIL:
				// obj is the failure text set by getServerCode; the flow continues after a 3000 ms
				// splash.
				String codestr = (String) msg.obj;
				Log.d("失败原因", codestr);
				notNewVersionUpdate(3000);
				break;
			case DOWN_UPDATE:

				// DOWN_UPDATE, DOWN_OVER and DOWN_FAIL are posted by the update thread as the
				// download proceeds.
				updateDialog.SetWaitext("当前进度" + progress + "%");

				break;
			case DOWN_OVER:

				updateDialog.cancel();

				installApk();

				break;
			case DOWN_FAIL:
				updateDialog.cancel();

				Toast.makeText(LoginActivity.this, "更新失败", 1000).show();
				// A failed download continues the login flow at once.
				notNewVersionUpdate(0);
				break;
			}

		}

	};

	/**
	 * Shared continuation after the version check, install or download failure. With a saved login
	 * it fills the fields and calls Login at once, ignoring delaytime; otherwise it hides the
	 * splash after delaytime ms, e.g. 4000 when no check was due.
	 */
	public void notNewVersionUpdate(final long delaytime) {

		if (sp.getBoolean(IS_SAVE, false)) {

			usernameEdit.setText(sp.getString(USERNAME, ""));
			passwordEdit.setText(sp.getString(PASSWORD, ""));

			Login();

		} else {

			myHandler.sendEmptyMessageDelayed(CLOSE_WELCOME, delaytime);
		}

	}

	// 检测是否需要更新
	class getServerCode extends Thread {

		@Override
		public void run() {

			// The message defaults to UPDATE_FAIL and becomes UPDATE only when qtRstBoot is "ok"
			// and the version parses.
			Message msg = new Message();
			oldcode = getVerCode();
			Log.d("当前版本号", oldcode + "");
			newcode = 0;
			msg.what = UPDATE_FAIL;
			try {

				String url = "http://portal.example/waps/versionNumber";

				Request request = Request.init(LoginActivity.this, url);
				request.setTimeout(10000);
				String strResult = request.post();
				JSONObject resjsonObject = new JSONObject(strResult);

				if (resjsonObject.getString("qtRstBoot").equals("ok")) {
					resjsonObject.getString("qtVersionNumber");
					// The version text is parsed as a double and truncated, so "12.0" and "12.7"
					// both give 12; if getVerCode returned -1, any non-negative server code counts
					// as newer.
					newcode = (int) Double.parseDouble(resjsonObject
							.getString("qtVersionNumber"));
					Log.d("服务器版本号", newcode + "");

					if (newcode > oldcode) {
						msg.obj = "1";
					} else {
						msg.obj = "0";
					}
					msg.what = UPDATE;

				} else {

					// Any status other than "ok" sends the whole response body as the failure
					// reason.
					msg.obj = strResult;
				}

			} catch (InterruptedException e) {

				msg.obj = "请求中断";

			} catch (JSONException e) {

				msg.obj = "数据格式错误";

			} catch (Exception e) {
				e.printStackTrace();

				msg.obj = "请求失败";
			}

			myHandler.sendMessage(msg);

		}
	}

	/**
	 * True only when a network is open, checks are enabled, the saved date differs from today,
	 * and, if Wi-Fi-only is set, the connection is Wi-Fi. The default "0" never matches a
	 * formatted date, so the first start with a network checks; date is set only when a network is
	 * open.
	 */
	public boolean isNoChack() {

		if (isOpenNetwork()) {

			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			date = sDateFormat.format(new java.util.Date());
			Log.d("当前时间", date);
			String lastchacktime = spupdate.getString(LASTCHACKTIME, "0");

			Log.d("最后检测时间", lastchacktime);

			if (spupdate.getBoolean(IS_UPDATE, true)) {
				if (spupdate.getBoolean(IS_WIFI, false)) {

					if (isWifiwork() && !lastchacktime.equals(date)) {
						return true;
					}

				} else {
					if (!lastchacktime.equals(date)) {
						return true;
					}

				}
			} else {
				return false;
			}

		}

		return false;
	}

	// 获取当前应用版本号
	public int getVerCode() {
		// Returns -1 if the package lookup fails.
		int verCode = -1;
		try {
			verCode = this.getPackageManager().getPackageInfo(
					"com.qt.qtmc", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本号获取异常", e.getMessage());
		}

		return verCode;
	}

	// 获取当前应用版本名称
	public String getVerName() {
		// Returns an empty string if the package lookup fails.
		String verName = "";
		try {
			verName = this.getPackageManager().getPackageInfo(
					"com.qt.qtmc", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本名称获取异常", e.getMessage());
		}
		return verName;
	}

	// 安装app
	private void installApk() {

		// tag is set before the installer starts so onActivityResult resumes the login flow; the
		// APK is read from the app's files directory, where the update thread writes it with
		// openFileOutput.
		tag = 1;
		ApkFile = new File(getFilesDir(), filename);
		if (!ApkFile.exists()) {
			Log.d("存儲失敗", "存储失败");
			Toast.makeText(this, "没有找到更新包，请重试", 1000).show();
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(ApkFile),
					"application/vnd.android.package-archive");

			startActivityForResult(i, 0);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that arrives while tag is 1 resumes the login flow once, whatever the
		// installer did, then clears the flag.
		if (tag == 1) {
			notNewVersionUpdate(0);
			tag = 0;
		}
	}

	// 获取权限组信息
	private void getGroup(String userCode) {
		// userCode, user name and hashed password go into the query string; on success the
		// qtRstMsg array is parsed and stored with addGroups.
		String urlString = "http://10.129.213.96/waps/Trigger/selfgroupList?userCode=" + userCode + "&userName="
				+ app.getUserName() + "&password=" + app.getPassword();
		Request request = Request.init(LoginActivity.this, urlString);

		String groupRes;

		Log.d("code", userCode + " " + app.getUserName());
		try {
			groupRes = request.post();
			Log.d("res_group", groupRes);
			JSONObject json = new JSONObject(groupRes);
			if (json.getString("qtRstBoot").equals("error")) {
				Log.d("res", json.getString("qtRstMsg"));

			} else {
				Log.d("res_group", json.getString("qtRstMsg"));
				DBHelper dbHelper = new DBHelper(this);
				JSONArray groupArray;

				try {

					groupArray = json.getJSONArray("qtRstMsg");
					List<ContentValues> group = new ArrayList<ContentValues>();
					ContentValues cv;
					for (int i = 0; i < groupArray.length(); i++) {
						JSONObject obj = groupArray.getJSONObject(i);

						cv = new ContentValues();
						cv.put("id", obj.getString("QT_CELL"));
						cv.put("userid", obj.getString("QT_ID"));
						cv.put("name", obj.getString("QT_NAME"));
						cv.put("selorder", obj.getString("QT_XUHAO"));
						group.add(cv);
					}

					dbHelper.addGroups(group);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e2) {
			e2.printStackTrace();

		}

	}

	// 下载最新版本
	class update extends Thread {

		@Override
		public void run() {

			try {
				// The old file is deleted before writing, so the installer only finds a complete
				// new download or nothing.
				URL url = new URL("http://portal.example/htdocs/apk/client.apk");

				HttpURLConnection conn;

				conn = (HttpURLConnection) url.openConnection();

				conn.connect();
				int length = conn.getContentLength();

				InputStream is = conn.getInputStream();

				deleteFile(filename);
				FileOutputStream fos = LoginActivity.this.openFileOutput(
						filename, MODE_WORLD_READABLE);

				int count = 0;
				byte[] buf = new byte[1024];

				do {
					int numread = is.read(buf);
					// The interrupt flag is checked before each 1024-byte chunk is written.
					if (numread == -1 || updateinterrupt) {

						break;
					}
					fos.write(buf, 0, numread);
					count += numread;
					// Percentage of bytes read against the reported length, e.g. 512000 of 1024000
					// gives 50.
					progress = (int) (((float) count / length) * 100);

					// 更新进度
					myHandler.sendEmptyMessage(DOWN_UPDATE);

				} while (true);
				// An interrupted loop reports DOWN_FAIL; reaching end of stream reports DOWN_OVER,
				// which starts installApk.
				if (updateinterrupt) {
					myHandler.sendEmptyMessage(DOWN_FAIL);

				} else {

					myHandler.sendEmptyMessage(DOWN_OVER);
				}

				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				myHandler.sendEmptyMessage(DOWN_FAIL);
				e.printStackTrace();
			} catch (IOException e) {
				myHandler.sendEmptyMessage(DOWN_FAIL);
				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
				myHandler.sendEmptyMessage(DOWN_FAIL);
			}

		}

	}

}
