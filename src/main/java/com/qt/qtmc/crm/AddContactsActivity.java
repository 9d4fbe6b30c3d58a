/*
 * Runs a form for creating or editing a contact that belongs to a customer. onCreate binds the
 * views, sets up the birthday picker and the source spinner, and reads the intent extras; any type
 * other than "new" switches to edit mode and starts ViewThread to load the contact. yes()
 * validates the form and starts MyThread, which posts it to the add or update endpoint. Both
 * threads report back only through myHandler, using codes 0 (saved, then finish), 1 (save failed),
 * 3 (load failed, then finish) and 4 (loaded, then fill the form). A customer can also be picked
 * through CrmCustomerSel, whose result sets custom_id and custom.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.common.CrmCustomerSel;
import com.qt.qtmc.myattention.datetime.ChooseDateNotime;
import com.qt.qtmc.myattention.datetime.DateInterface;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactsActivity extends Activity {

	private EditText nameEdit;/* 姓名 */
	private EditText phoneEdit;/* 电话号码 */
	private EditText addressEdit;/* 联系地址 */
	private EditText mailEdit;/* 电子邮件 */
	private EditText phone2Edit;/* 其他号码 */
	private EditText jobEdit;/* 职位 */
	private EditText contentEdit; /* 详细描述 */
	private EditText hobbyEdit; /* 兴趣爱好 */
	private EditText faxEdit; /* 传真 */
	private EditText brithdayEdit; /* 生日 */
	private Spinner sourceSpinner;/* 联系人来源 */
	private RadioGroup sexRadioGroup;/* 联系人性别 */
	private List<Map<String, String>> custacts;
	Dialog brithdaydialog;
	private String sex;/* 性别 */

	/**
	 * Screen height and width in pixels, measured in onCreate and passed to the birthday date
	 * picker.
	 */
	int h;
	int w;
	private String custom_id;/* 客户ID */
	private String custom;/* 客户名称 */
	private String type;/* new:新建联系人，否则编辑联系人 */
	/**
	 * Contact id taken from the "contactid" extra in edit mode only; while it is non-null MyThread
	 * calls update instead of add.
	 */
	private String contectid;
	private TextView title;
	private WaitDialog waiting;
	private imApp app;
	private EditText kehu;
	private TableRow tb;
	/**
	 * The save thread, kept so that onDestroy can interrupt it.
	 */
	private MyThread mythread;

	/**
	 * Built while the activity is being constructed on the main thread, so it is bound to the main
	 * looper; the worker threads change the views only by sending it messages.
	 */
	Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// Save succeeded: RESULT_OK is set for the starting activity before this form closes.
			case 0:
				waiting.cancel();
				Toast.makeText(AddContactsActivity.this, (String) msg.obj, 300)
						.show();
				setResult(RESULT_OK);
				finish();
				break;
			case 1:
				waiting.cancel();
				Toast.makeText(AddContactsActivity.this, (String) msg.obj, 300)
						.show();
				break;
			// Loading the contact failed, so the edit form closes because there is nothing to
			// edit.
			case 3:
				waiting.cancel();
				Toast.makeText(AddContactsActivity.this,
						"查询失败," + (String) msg.obj, 2000).show();
				finish();
				break;
			case 4:
				waiting.cancel();
				try {
					// msg.obj is the server's "result" array, and only its first element is read.
					JSONObject json = ((JSONArray) msg.obj).getJSONObject(0);
					nameEdit.setText(""
							+ json.getString("QT_CUSTOM").replace("null", ""));
					phoneEdit.setText(""
							+ json.getString("QT_TEL").replace("null", ""));
					phone2Edit.setText(""
							+ json.getString("QT_TEL_Q").replace("null", ""));
					jobEdit.setText(""
							+ json.getString("QT_JOB").replace("null", ""));
					addressEdit.setText(""
							+ json.getString("QT_ADDRESS").replace("null", ""));
					contentEdit.setText(""
							+ json.getString("QT_CONTENT").replace("null", ""));
					faxEdit.setText(""
							+ json.getString("QT_FAX").replace("null", ""));
					hobbyEdit.setText(""
							+ json.getString("QT_HOBBY").replace("null", ""));
					brithdayEdit.setText(""
							+ json.getString("QT_BRITHDAY").replace("null", ""));
					mailEdit.setText("" + json.getString("QT_STP").replace("null", ""));
					faxEdit.setText("" + json.getString("QT_FAX").replace("null", ""));
					// Finds QT_SOURCE in the same array that feeds the spinner adapter, so the
					// indexes line up; if no entry matches, the spinner keeps its default, and if
					// several match, the last one wins.
					String state = json.getString("QT_SOURCE");
					for (int i = 0; i < app.getContact_source().length; i++) {
						if (state.equals(app.getContact_source()[i])) {
							sourceSpinner.setSelection(i);
						}
					}
					// "0" checks the men button and any other value checks women, which mirrors
					// the "0"/"1" that MyThread sends.
					if (json.getString("QT_SEX").equals("0")) {
						((RadioButton) findViewById(R.id.contacts_form_sex_men))
								.setChecked(true);
					} else {
						((RadioButton) findViewById(R.id.contacts_form_sex_women))
								.setChecked(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_contacts_form);
		app = (imApp) getApplication();
		title = (TextView) findViewById(R.id.contacts_form_title);
		nameEdit = (EditText) findViewById(R.id.contacts_form_name);
		phoneEdit = (EditText) findViewById(R.id.contacts_form_phone);
		phone2Edit = (EditText) findViewById(R.id.contacts_form_phone2);
		addressEdit = (EditText) findViewById(R.id.contacts_form_address);
		jobEdit = (EditText) findViewById(R.id.contacts_form_job);
		mailEdit = (EditText) findViewById(R.id.contacts_form_email);
		contentEdit = (EditText) findViewById(R.id.contacts_form_content);
		faxEdit = (EditText) findViewById(R.id.contacts_form_fax);
		hobbyEdit = (EditText) findViewById(R.id.contacts_form_hobby);
		brithdayEdit = (EditText) findViewById(R.id.contacts_form_brithday);
		sourceSpinner = (Spinner) findViewById(R.id.contacts_form_source);
		sexRadioGroup = (RadioGroup) findViewById(R.id.contacts_form_sex);
		tb = (TableRow) findViewById(R.id.kehu_sel_ly);
		kehu = (EditText) findViewById(R.id.contacts_form_kehu);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		w = dm.widthPixels;
		h = dm.heightPixels;
		// The picker is created once, starting at the current time; the date text it returns is
		// written into the birthday field, which MyThread later parses as yyyy-MM-dd.
		brithdaydialog = new ChooseDateNotime().showDateTimePicker(this,
				System.currentTimeMillis(), w, h, new DateInterface() {
					@Override
					public void getDate(String string) {
						brithdayEdit.setText(string);
					}
				});
		brithdayEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				brithdaydialog.show();
			}
		});
		// The spinner entries come from app.getContact_source(), the same array that handler case
		// 4 searches to restore the saved source.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, app.getContact_source());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sourceSpinner.setAdapter(adapter);
		sexRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						sex = "" + checkedId;
					}
				});
		waiting = new WaitDialog(this, "正在请求数据。。。");
		custom_id = getIntent().getStringExtra("id");
		custom = getIntent().getStringExtra("name");
		type = getIntent().getStringExtra("type");
		// The customer picker row is shown only when no customer id was passed in; otherwise the
		// contact is tied to the given customer.
		if (custom_id == null || custom_id.equals("")) {
			tb.setVisibility(View.VISIBLE);
		}
		// The type extra must be present; any value other than "new" means edit mode, which also
		// needs the contactid extra.
		if (type.equals("new")) {
			title.setText("添加联系人");
		} else {
			waiting.show();
			title.setText("编辑联系人");
			contectid = getIntent().getStringExtra("contactid");
			Log.d("接收的内容", custom_id + ":" + custom + ":" + contectid);
			new ViewThread().start();
		}
	}

	/**
	 * Opens the customer picker with request code 0, and onActivityResult handles the answer.
	 */
	public void customersel(View view) {
		Intent intent = new Intent(this, CrmCustomerSel.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure: name, phone, mail and address
	 * must be non-blank, and a blank one only gets focus with no toast. After that a customer id
	 * is required, then the phone must pass isMobileNO and the mail must pass isEmail. For
	 * example, a filled name with a blank phone just focuses phoneEdit. Only when every check
	 * passes are the wait dialog and MyThread started.
	 */
	public void yes(View view) {
		if (nameEdit.getText().toString().trim().equals("")) {
			nameEdit.requestFocus();
		} else if (phoneEdit.getText().toString().trim().equals("")) {
			phoneEdit.requestFocus();
		} else if (mailEdit.getText().toString().trim().equals("")) {
			mailEdit.requestFocus();
		} else if (addressEdit.getText().toString().trim().equals("")) {
			addressEdit.requestFocus();
		} else if (custom_id != null && !custom_id.equals("")) {
			if (CrmTabActivity.isMobileNO(phoneEdit.getText().toString().trim())) {
				if (CrmTabActivity.isEmail(mailEdit.getText().toString().trim())) {
					waiting.show();
					waiting.SetWaitext("正在提交数据");
					mythread = new MyThread();
					mythread.start();
				} else {
					mailEdit.requestFocus();
					Toast.makeText(this, "请输入正确的邮箱地址", 2000).show();
				}
			} else {
				phoneEdit.requestFocus();
				Toast.makeText(this, "请输入正确的手机地址", 2000).show();
			}
		} else {
			Toast.makeText(this, "请选择所属客户信息", 2000).show();
		}
	}

	/**
	 * Leaves through the normal back handling, so nothing is saved.
	 */
	public void no(View view) {
		onBackPressed();
	}

	/**
	 * For request 0 with RESULT_OK, the "kehu" and "kehuid" extras replace the customer name and
	 * id, which lets the customer check in yes() pass. A cancelled pick leaves both unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				custom = bundle.getString("kehu");
				custom_id = bundle.getString("kehuid");
				kehu.setText(custom);
				kehu.setTag(custom_id);
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class MyThread extends Thread {
		public void run() {
			Message msg = new Message();
			try {
				Request request;
				// In edit mode the update endpoint is used and gets the contact id; otherwise the
				// add endpoint is used.
				if (contectid != null) {
					request = Request.init(AddContactsActivity.this,
							"http://crm.example/waps/index/updatecontact");
					request.addParams("id", contectid);
				} else {
					request = Request.init(AddContactsActivity.this,
							"http://crm.example/waps/index/addcontact");
				}
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("customid", custom_id);
				request.addParams("custom", custom);
				// The source is sent as the displayed text of the selected spinner item, not as
				// its index.
				request.addParams("source", ((TextView) sourceSpinner
						.getSelectedView()).getText().toString());
				// The sex value comes from the checked button: men gives "0" and anything else
				// gives "1", matching handler case 4.
				request.addParams("sex",
						sexRadioGroup.getCheckedRadioButtonId() == R.id.contacts_form_sex_men ? "0"
								: "1");
				request.addParams("name", nameEdit.getText().toString());
				request.addParams("tel", phoneEdit.getText().toString());
				request.addParams("address",
						addressEdit.getText().toString());
				request.addParams("stp", mailEdit.getText().toString());
				// Optional fields are sent only when they are non-blank after trimming.
				if (!phone2Edit.getText().toString().trim().equals("")) {
					request.addParams("tel_q", phone2Edit.getText().toString());
				}
				if (!jobEdit.getText().toString().trim().equals("")) {
					request.addParams("job", jobEdit.getText().toString());
				}
				if (!contentEdit.getText().toString().trim().equals("")) {
					request.addParams("content", contentEdit.getText()
							.toString());
				}
				if (!hobbyEdit.getText().toString().trim().equals("")) {
					request.addParams("hobby", hobbyEdit.getText().toString());
				}
				if (!brithdayEdit.getText().toString().trim().equals("")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// Birthday text that doesn't parse as yyyy-MM-dd throws here; the catch below
					// reports a generic failure, and nothing is posted.
					Date date = sdf.parse(brithdayEdit.getText().toString());
					date.getTime();
					request.addParams("brithday", brithdayEdit.getText()
							.toString());
				}
				if (!faxEdit.getText().toString().trim().equals("")) {
					request.addParams("fax", faxEdit.getText().toString());
				}
				String res = request.post();
				Log.d("add_res", res);
				JSONObject json = new JSONObject(res);
				// A qtRstBoot of "1" means success; otherwise the server's qtRstMsg is added to
				// the failure text.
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
			// The send is reached on every path, so the wait dialog is always cancelled.
			myHandler.sendMessage(msg);
		};
	}

	// 查询联系人详情
	class ViewThread extends Thread {
		/**
		 * Posts the credentials and the contact id; on success the result array is passed as code
		 * 4, otherwise code 3 carries the server message or a generic one.
		 */
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(AddContactsActivity.this,
						"http://crm.example/waps/index/viewcontact");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", contectid);
				String res = request.post();
				Log.d("联系人详情", res + "");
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
		};
	}

	@Override
	protected void onDestroy() {
		// Only a save thread that is still running is interrupted before the activity is torn
		// down.
		if (mythread != null && mythread.isAlive()) {
			mythread.interrupt();
		}
		super.onDestroy();
	}
}
