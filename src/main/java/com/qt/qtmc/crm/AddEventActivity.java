/*
 * Shows a form for adding an activity record under the id passed in the launching intent, checks
 * its name and its start and end times, then posts the fields to a server on a background thread.
 * onCreate fills two spinners from lists held by the application object and puts now and now plus
 * one day into the time fields, in the form "yyyy-MM-dd HH:mm". It also builds two picker dialogs
 * that write back into those fields. yes() parses both times into time1 and time2 and starts
 * MyThread. MyThread reads those values and the spinner positions, posts them, and reports back
 * through myHandler, which closes the wait dialog and either finishes the screen or keeps it open.
 */
package com.qt.qtmc.crm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.myattention.datetime.ChooseDateTime;
import com.qt.qtmc.myattention.datetime.DateInterface;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class AddEventActivity extends FinalActivity {
	@ViewInject(id = R.id.event_form_name)
	EditText nameEdit;
	@ViewInject(id = R.id.event_form_content)
	EditText contentEdit;
	@ViewInject(id = R.id.event_form_address)
	EditText addressEdit;
	@ViewInject(id = R.id.event_form_sucess)
	EditText sucessEdit;
	@ViewInject(id = R.id.event_form_proceeds)
	EditText proceedsEdit;
	@ViewInject(id = R.id.event_form_ycost)
	EditText ycostEdit;
	@ViewInject(id = R.id.event_form_scost)
	EditText scostEdit;

	@ViewInject(id = R.id.event_form_stime)
	EditText kdateEdit;
	@ViewInject(id = R.id.event_form_etime)
	EditText edateEdit;

	@ViewInject(id = R.id.event_form_state)
	Spinner stateSpinner;
	@ViewInject(id = R.id.event_form_type)
	Spinner typeSpinner;

	/**
	 * Set by yes() before MyThread starts; the thread sends them as whole seconds, so
	 * 1,700,000,060,000 ms goes out as "1700000060".
	 */
	long time1=0,time2=0;

	private String custom_id;
	private Dialog waiting;
	private imApp app;




	/**
	 * kdialog and edialog are built once in onCreate and shown again on every click; the int and
	 * view fields below are filled by initkdate, and w and h hold the screen size in pixels passed
	 * to ChooseDateTime.
	 */
	Dialog kdialog,edialog;
	int cyy,cMM,cdd,chh,cmm;
	TextView mydate,mytime;
	EditText yyyy,MM,dd,hh,mm;
	Button hhadd,hhminus,mmadd,mmminus,yyyyadd,yyyyminus,MMadd,MMminus,ddadd,ddminus;
	int w;
	int h;

	/**
	 * Created on the UI thread, so MyThread's messages run here. Case 0 means success: the screen
	 * closes with RESULT_OK. Case 1 means failure: the form stays open so the user can retry.
	 */
	Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				waiting.cancel();
				Toast.makeText(AddEventActivity.this, (String) msg.obj, 300)
						.show();
				setResult(RESULT_OK);
				finish();
				break;
			case 1:
				waiting.cancel();
				Toast.makeText(AddEventActivity.this, (String) msg.obj, 300)
						.show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_event_form);
		// custom_id is null if the extra is absent and is passed unchanged as the "id" parameter.
		custom_id = getIntent().getStringExtra("id");
	
		app = (imApp) getApplication();

		// MyThread sends getEvent_types() at the selected position, so this spinner's order is the
		// array's order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, app.getEvent_types());
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter 添加到spinner中
		typeSpinner.setAdapter(adapter);

		// The spinner shows getEvent_states(), but MyThread sends getEvent_states_values() at the
		// same position, so the two lists must be parallel and equal in length.
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, app.getEvent_states());
		// 设置下拉列表的风格
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		stateSpinner.setAdapter(adapter2);

		waiting = new WaitDialog(this, "正在提交信息");
		// 初始时间
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		// 1000*60*60*24 = 86,400,000 fits in an int, and the one-day gap makes the default pair
		// pass the start-before-end check.
		Date tomDate = new Date(System.currentTimeMillis() + 1000 * 60 * 60
				* 24);
		String tomstr = formatter.format(tomDate);
		kdateEdit.setText(str);
		edateEdit.setText(tomstr);
		
        

		DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        w = displayMetrics.widthPixels;
        h = displayMetrics.heightPixels;
        
		// The picker's starting moment is fixed when the dialog is built, not when it is opened.
		kdialog = new ChooseDateTime().showDateTimePicker(this,System.currentTimeMillis() ,
				w,h,new DateInterface() {
					
					@Override
					public void getDate(String string) {
						kdateEdit.setText(string);
					}
				});
		
		kdateEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				kdialog.show();
			}
		});
		edialog = new ChooseDateTime().showDateTimePicker(this,System.currentTimeMillis() + 1000 * 60 * 60* 24,
				w,h,new DateInterface() {
					
					@Override
					public void getDate(String string) {
						edateEdit.setText(string);
					}
				});
		
		edateEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edialog.show();
			}
		});

	
	}

	public void yes(View view) {
		// Trimming makes a name of only spaces count as empty; all other text fields are optional.
		if (nameEdit.getText().toString().trim().equals("")) {
			nameEdit.requestFocus();
			Toast.makeText(this, "请输入活动名称！", 2000).show();
		} else {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				Date date1 = sdf.parse(kdateEdit.getText().toString());
				Date date2 = sdf.parse(edateEdit.getText().toString());
				time1= date1.getTime();
				time2= date2.getTime();
				// Equal start and end times are refused as well, since only time1 < time2 passes.
				if (time1 >=time2) {
					Toast.makeText(this, "结束时间不应早于开始时间！", 2000).show();
					} else {
						
						// Shown before the thread starts; both handler cases cancel it.
						waiting.show();
						new MyThread().start();
					}
			} catch (ParseException e) {
				e.printStackTrace();
				Toast.makeText(this, "时间格式不正确！", 2000).show();
			}
			
			

		}
	}

	/**
	 * Cancel behaves exactly like the back key and sets no result.
	 */
	public void no(View view) {
		onBackPressed();
	}

	
	
	
	// 选择时间
	public Dialog initkdate(){
		// Showing the dialog creates its content views so that findViewById can find them; cancel
		// hides it again at once.
		Dialog about = new CustomDialog(this,R.layout.crm_date_time);
		about.show();
		about.cancel();
		yyyy = (EditText) about.findViewById(R.id.crm_year);
		yyyyadd = (Button) about.findViewById(R.id.crm_year_add);
		yyyyminus = (Button) about.findViewById(R.id.crm_year_minus);
		MM = (EditText) about.findViewById(R.id.crm_month);
		MMadd = (Button) about.findViewById(R.id.crm_month_add);
		MMminus = (Button) about.findViewById(R.id.crm_month_minus);
		dd = (EditText) about.findViewById(R.id.crm_day);
		ddadd = (Button) about.findViewById(R.id.crm_day_add);
		ddminus = (Button) about.findViewById(R.id.crm_day_minus);
		hh = (EditText) about.findViewById(R.id.crm_hours);
		hhadd = (Button) about.findViewById(R.id.crm_hours_add);
		hhminus = (Button) about.findViewById(R.id.crm_hours_minus);
		mm = (EditText) about.findViewById(R.id.crm_minutes);
		mmadd = (Button) about.findViewById(R.id.crm_minutes_add);
		mmminus = (Button) about.findViewById(R.id.crm_minutes_minus);
		mydate = (TextView) about.findViewById(R.id.crm_date);
		mytime = (TextView) about.findViewById(R.id.crm_time);
		
		// Every counter starts from the current moment, and the year buttons change cyy, which
		// they share.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cyy = cal.get(Calendar.YEAR);
		cMM = cal.get(Calendar.MONTH);
		cdd = cal.get(Calendar.DAY_OF_MONTH);
		chh = cal.get(Calendar.HOUR_OF_DAY);
		cmm = cal.get(Calendar.MINUTE);
		
		yyyy.setText(cyy+"");
		MM.setText(cMM+"");
		dd.setText(cdd+"");
		hh.setText(chh+"");
		mm.setText(cmm+"");
		mydate.setText("您选择的是"+cyy+"-"+cMM+"-"+cdd);
		mytime.setText("您选择的是"+chh+"-"+cmm);
		
		
		// No bound is applied; each press moves the year by one and refreshes the field and the
		// summary line.
		yyyyadd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				++cyy;
				yyyy.setText(cyy+"");
				mydate.setText("您选择的是"+cyy+"-"+cMM+"-"+cdd);
			}
		});
		
		yyyyminus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				--cyy;
				yyyy.setText(cyy+"");
				mydate.setText("您选择的是"+cyy+"-"+cMM+"-"+cdd);
			}
		});
		
		return about;
	}
	
	
	/**
	 * Builds an end-time dialog with date and time pickers set to one day ahead; only the hour is
	 * set, so the minute keeps the picker's default.
	 */
	public Dialog initedate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.crm_date_time_dialog, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.time_picker);
		builder.setView(view);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));

		builder.setTitle("选取结束时间");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();
						// getMonth() is zero-based, hence +1. The month is not padded, so month
						// index 2, day 5 and 9:07 give "3-05 09:07" after the year. The MM pattern
						// in yes() still parses a single-digit month.
						sb.append(String.format("%d-%d-%02d", datePicker
								.getYear(), datePicker.getMonth() + 1,
								datePicker.getDayOfMonth()));
						sb.append(" ");
						sb.append(String.format("%02d:%02d", timePicker
								.getCurrentHour(), timePicker
								.getCurrentMinute()));
						edateEdit.setText(sb);
						dialog.cancel();
					}
				});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Builds and posts the request, then turns the JSON reply into exactly one handler message.
	 */
	class MyThread extends Thread {
		public void run() {
			Message msg = new Message();
			try {
				Request request = Request
						.init(AddEventActivity.this,
								"http://crm.example/waps/index/addactivity");
				// The stored credentials go with each request.
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", custom_id);
				// With no selection, the position is -1 and the lookup throws; the catch below
				// reports a generic failure.
				request.addParams("type",app.getEvent_types()[typeSpinner.getSelectedItemPosition()]);
				request.addParams("couse",(String) app.getEvent_states_values().get(stateSpinner.getSelectedItemPosition()));
				request.addParams("activity", nameEdit.getText().toString()); 
				request.addParams("kdate", time1/1000+""); 
				request.addParams("edate", time2/1000+""); 
				// Blank optional fields are left out entirely, while non-blank ones are sent
				// untrimmed.
				if (!proceedsEdit.getText().toString().trim().equals("")) {
					request.addParams("proceeds", proceedsEdit.getText()
							.toString());
				}
				if (!ycostEdit.getText().toString().trim().equals("")) {
					request.addParams("ycost", ycostEdit.getText().toString());
				}
				if (!scostEdit.getText().toString().trim().equals("")) {
					request.addParams("scost", scostEdit.getText().toString());
				}
				if (!sucessEdit.getText().toString().trim().equals("")) {
					request.addParams("sucess", sucessEdit.getText().toString());
				}
				if (!addressEdit.getText().toString().trim().equals("")) {
					request.addParams("address", addressEdit.getText()
							.toString());
				}
				if (!contentEdit.getText().toString().trim().equals("")) {
					request.addParams("content", contentEdit.getText()
							.toString());
				}

				String res = request.post();
				Log.d("add_res", res);
				JSONObject json = new JSONObject(res);
				// Success only when qtRstBoot is the string "1"; a missing key throws
				// JSONException and falls to the generic failure.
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
			// Sent after the try/catch so that every path, including exceptions, cancels the wait
			// dialog.
			myHandler.sendMessage(msg);
		}
	}
}
