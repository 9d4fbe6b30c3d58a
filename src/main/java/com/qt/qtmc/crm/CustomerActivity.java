/*
 * Shows one customer's details: a header block and three tab panels listing contacts, events and
 * exchange records, each filled by its own network request on a worker thread. Every worker thread
 * posts one Message to myHandler. The handler's `what` code picks which views to update on the
 * main thread, and the handler closes the shared wait dialog after any message. The header and
 * contacts load in onCreate. Events and exchange records load the first time their tab opens, and
 * each list reloads when its add screen returns RESULT_OK. The contact and event add actions first
 * cache lookup lists in the application object when those lists are missing.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.emails.EmailSendActivity;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.ErrorDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the contacts list's item listener, so tapping a contact row opens a contact
 * card dialog.
 */
public class CustomerActivity extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * Application object that supplies the user code, name and password sent with every request,
	 * and that caches the lookup lists needed by the add screens.
	 */
	private imApp app;
	private TabHost tabHost;
	private Button tab1;
	private Button tab2;
	private Button tab3;
	/**
	 * The three tab panels; the tab buttons keep exactly one of them VISIBLE.
	 */
	LinearLayout tably1,tably2,tably3;
	
	private TextView customerName;
	private TextView customerFlag;
	private TextView customerDate;
	private TextView customerAddress;
	
	/**
	 * Read from the "customerid" extra; sent as "id" with each per-customer request and passed as
	 * the "id" extra to every add screen.
	 */
	private String customer_id;
	
	private ListView contactsList;	
	private ListView eventList;
	private ListView exchangeList;

	private TextView empty1;
	private TextView empty2;
	private TextView empty3;
	
	private ProgressBar contactsBar;
	private ProgressBar eventBar;
	private ProgressBar exchangeBar;
	
	/**
	 * Rows currently bound to the contacts list; replaced on each LIST1_OK, and onItemClick
	 * indexes into it by row position, so it must match the adapter in place.
	 */
	private List<Map<String, String>> contactsData;
	private List<Map<String, String>> eventData;
	private List<Map<String, String>> exchangeData;

	/**
	 * Shown in onCreate and while lookup lists are fetched; the handler cancels it after handling
	 * any message.
	 */
	private Dialog waiting;
	
	/**
	 * Handler `what` codes; 0 and 1 are taken by MyThread's header error and success, so these
	 * start at 2 to stay distinct.
	 */
	private final int LIST1_FAIL = 2;
	private final int LIST1_OK = 3;
	private final int LIST2_FAIL = 4;
	private final int LIST2_OK = 5;
	private final int LIST3_FAIL = 6;
	private final int LIST3_OK = 7;
	private final int GET_FAIL = 8;
	private final int GET_OK = 9;
	private final int GET_EVENT_FAIL = 10;
	private final int GET_EVENT_OK = 11;
	
	/**
	 * Request codes for the add screens; onActivityResult uses them to choose which list to
	 * reload.
	 */
	private final int REQUEST_CONTACTS = 101;
	private final int REQUEST_EVENT = 102;
	private final int REQUEST_EXCHANGE = 103;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_customer);
		
		customer_id = getIntent().getStringExtra("customerid");
		Log.d("qt_id", customer_id);
		
		tab1 = (Button) findViewById(R.id.customer_tab1);
        tab2 = (Button) findViewById(R.id.customer_tab2);
        tab3 = (Button) findViewById(R.id.customer_tab3);

        tably1 = (LinearLayout) findViewById(R.id.tab1);
        tably2 = (LinearLayout) findViewById(R.id.tab2);
        tably3 = (LinearLayout) findViewById(R.id.tab3);
    
        // The first panel starts visible because its contacts list is requested at once below.
        tably1.setVisibility(View.VISIBLE);
        tably2.setVisibility(View.GONE);
        tably3.setVisibility(View.GONE);

        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tably1.setVisibility(View.VISIBLE);
                tably2.setVisibility(View.GONE);
                tably3.setVisibility(View.GONE);
            }
        });            
        tab2.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View v) {
                tably2.setVisibility(View.VISIBLE);
                tably1.setVisibility(View.GONE);
                tably3.setVisibility(View.GONE);
                // tag2 makes the event list load only on the first opening of this tab; later
                // refreshes come from onActivityResult after an event is added.
                if(!tag2){
                	eventBar.setVisibility(View.VISIBLE);
                	tag2 = true;
                	new MyEventThread().start();
                }
            }
        });           
        tab3.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View v) {
                tably3.setVisibility(View.VISIBLE);
                tably1.setVisibility(View.GONE);
                tably2.setVisibility(View.GONE);
                // Same one-time guard as the event tab, using tag3 for the exchange list.
                if(!tag3){
                	tag3 = true;
                	exchangeBar.setVisibility(View.VISIBLE);
                	new MyExchangeThread().start();
                }
            }
        });
        
        contactsList = (ListView) findViewById(R.id.crm_customer_list_contacts);
        eventList = (ListView) findViewById(R.id.crm_customer_list_events);
        exchangeList = (ListView) findViewById(R.id.crm_customer_list_exchange);
        
        contactsBar = (ProgressBar) findViewById(R.id.crm_customer_contacts_bar);
        eventBar = (ProgressBar) findViewById(R.id.crm_customer_event_bar);
        exchangeBar = (ProgressBar) findViewById(R.id.crm_customer_exchange_bar);
        
        empty1 = (TextView) findViewById(R.id.empty);
        empty2 = (TextView) findViewById(R.id.empty2);
        empty3 = (TextView) findViewById(R.id.empty3);
        
        // Each empty view shows while its list has no rows; the fail cases write the error text
        // into it through getEmptyView.
        contactsList.setEmptyView(empty1);
        eventList.setEmptyView(empty2);
        exchangeList.setEmptyView(empty3);
        
		
		customerName = (TextView) findViewById(R.id.customer_item_name);
		customerFlag = (TextView) findViewById(R.id.customer_item_flag);
		customerDate = (TextView) findViewById(R.id.customer_item_time);
		customerAddress = (TextView) findViewById(R.id.customer_item_address);
		
		contactsList.setOnItemClickListener(this);
		
		app = (imApp)getApplication();
		
		// The dialog stays up until the first handler message, so whichever of the two requests
		// below answers first closes it.
		waiting = new WaitDialog(this,"加载信息，请等待......");
		waiting.show();
			
		// Both requests run in parallel, and their messages can reach the handler in either order.
		new MyThread().start();
		new MyContactThread().start();
		
	}
	/**
	 * Public method with a single View argument, as a layout onClick attribute requires. If the
	 * contact source list is not cached yet, it fetches that list first and lets GET_OK open the
	 * add screen. Otherwise it opens the add screen directly.
	 */
	public void addContacts(View view){
		if(app.getContact_source() == null){
			waiting.show();
			new GetSourceThread().start();
		}else{
			Intent i = new Intent(CustomerActivity.this,AddContactsActivity.class);
			i.putExtra("id", customer_id);
			startActivityForResult(i, REQUEST_CONTACTS) ;
		}
	}
	public void addEvents(View view){
		// Both event types and event states must be cached. If either is missing,
		// GetEventSourceThread fetches both, and GET_EVENT_OK opens the add screen.
		if(app.getEvent_types() == null || app.getEvent_states() == null){
			waiting.show();
			new GetEventSourceThread().start();
		}else{
			Intent i = new Intent(CustomerActivity.this,AddEventActivity.class);
			i.putExtra("id", customer_id);
			startActivityForResult(i, REQUEST_EVENT) ;
		}
		
	}
	public void addExchange(View view){
		// Adding an exchange record needs no lookup data, so the screen opens at once.
		Intent i = new Intent(CustomerActivity.this,AddExchangeActivity.class);
		i.putExtra("id", customer_id);
		startActivityForResult(i, REQUEST_EXCHANGE) ;
	}
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		Log.d("reqest: "+requestCode, "result: "+resultCode+(resultCode == RESULT_OK));
		// Only RESULT_OK triggers a reload; a cancelled add screen leaves the lists unchanged. The
		// matching progress bar is shown before the thread starts, and the handler hides it.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_CONTACTS){
				contactsBar.setVisibility(View.VISIBLE);
				new MyContactThread().start();
			}else if(requestCode == REQUEST_EVENT){
				eventBar.setVisibility(View.VISIBLE);
				new MyEventThread().start();
				
			}else if(requestCode == REQUEST_EXCHANGE){
				exchangeBar.setVisibility(View.VISIBLE);
				new MyExchangeThread().start();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Read and set only in the tab click listeners, which run on the main thread.
	 */
	boolean tag2 = false;
	boolean tag3 = false;


	/**
	 * Created during field initialisation on the main thread, so the handler uses the main looper
	 * and its views can be touched here. It overrides dispatchMessage, so every message is handled
	 * directly in this switch.
	 */
	Handler myHandler=new Handler(){
		public void dispatchMessage(Message msg) {
			switch(msg.what){
			case LIST1_FAIL:
				((TextView)contactsList.getEmptyView()).setText((String)msg.obj);
				contactsBar.setVisibility(View.GONE);
				break;
			case LIST1_OK:
				// Contacts are converted by CrmActivity.json2list, while event rows use this
				// class's json2list.
				JSONArray list1Json = (JSONArray)msg.obj;
				contactsData = CrmActivity.json2list(list1Json);
				Log.d("list1", contactsData.size()+"");
				// Keys bind to view ids by position: QT_CUSTOM to name, QT_TEL to phone, QT_JOB to
				// position and QT_STP to email. onItemClick and ActionClick read the same keys.
				SimpleAdapter simpleAdapter = new SimpleAdapter(CustomerActivity.this,
						contactsData, R.layout.crm_customer_contacts_item,
						new String[] { "QT_CUSTOM", "QT_TEL", "QT_JOB","QT_STP"}, new int[] {
								R.id.crm_customer_contacts_name, R.id.crm_customer_contacts_phone,
								R.id.crm_customer_contacts_position,R.id.crm_customer_contacts_email });
		
				contactsList.setAdapter(simpleAdapter);
				contactsBar.setVisibility(View.GONE);
				break;
			case LIST2_FAIL:
				((TextView)eventList.getEmptyView()).setText((String)msg.obj);
				eventBar.setVisibility(View.GONE);
				break;
			case LIST2_OK:
				JSONArray jsonArray = (JSONArray)msg.obj;
				// Uses the local json2list, so QT_KDATE and QT_EDATE appear trimmed to minutes.
				// Other keys, including "date", are copied exactly as the server sends them.
				eventData = json2list(jsonArray);
				
				// The eleven keys map to the eleven view ids in order; a key absent from a row
				// leaves its view blank.
				SimpleAdapter eventAdapter = new SimpleAdapter(CustomerActivity.this,
						eventData, R.layout.crm_customer_event_item,
						new String[] { "QT_ACTIVITY","QT_TYPE","QT_COUSE","date","QT_KDATE","QT_EDATE","QT_ADRESS",
								"QT_PROCEEDS","QT_YCOST","QT_SCOST","QT_SUCESS"}, new int[] {
								R.id.crm_customer_event_name,R.id.crm_customer_event_type,
								R.id.crm_customer_event_state, R.id.crm_customer_event_time,
								R.id.crm_customer_event_stime,R.id.crm_customer_event_etime,R.id.crm_customer_event_address,
								R.id.crm_customer_event_shouyi,R.id.crm_customer_event_chengben,
								R.id.crm_customer_event_shijichengben,R.id.crm_customer_event_chenggonglv
								});
				eventList.setAdapter(eventAdapter);
				eventBar.setVisibility(View.GONE);
				break;
			
			case LIST3_FAIL:
				((TextView)exchangeList.getEmptyView()).setText((String)msg.obj);
				exchangeBar.setVisibility(View.GONE);
				break;
			case LIST3_OK:
				JSONArray list3Array = (JSONArray)msg.obj;
				exchangeData = CrmActivity.json2list(list3Array);
				
				SimpleAdapter exchangeAdapter = new SimpleAdapter(CustomerActivity.this,
						exchangeData, R.layout.crm_customer_exchange_item,
						new String[] { "SCONTENT","FDATE"}, new int[] {
								R.id.exchange_content,R.id.exchange_time
								});
				exchangeList.setAdapter(exchangeAdapter);
				exchangeBar.setVisibility(View.GONE);
				break;
			case GET_FAIL:
				// Only a toast is shown; the server message in msg.obj is not displayed.
				Toast.makeText(CustomerActivity.this, "加载联系人来源失败", 300).show();
				break;
			case GET_OK:
				// Reached only after GetSourceThread stored the source list in app, so the add
				// screen opens with the list cached.
				Intent langdi = new Intent(CustomerActivity.this,AddContactsActivity.class);
				langdi.putExtra("id", customer_id);
				startActivityForResult(langdi, REQUEST_CONTACTS) ;
				break;
			case GET_EVENT_FAIL:
				Toast.makeText(CustomerActivity.this, "加载市场活动类别/状态失败", 300).show();
				break;
			case GET_EVENT_OK:
				// Reached only after both event types and event states have been stored in app.
				Intent intent = new Intent(CustomerActivity.this,AddEventActivity.class);
				intent.putExtra("id", customer_id);
				startActivityForResult(intent, REQUEST_EVENT) ;
				break;
			// Header failure from MyThread: msg.obj holds either the server's qtRstMsg or the
			// generic failure text.
			case 0:
				ErrorDialog errorDialog = new ErrorDialog(CustomerActivity.this, (String)msg.obj);
				errorDialog.show();
				break;
			case 1:
				try {
					// Only the first element of the result array is used. An empty array or a
					// missing key throws JSONException, which falls into the error dialog below.
					JSONObject json = ((JSONArray)msg.obj).getJSONObject(0);	
					customerName.setText(""+json.getString("QT_CUSTOM"));
					customerFlag.setText("状态："+json.getString("QT_OF"));
					customerDate.setText(""+json.getString("QT_DATA"));
					customerAddress.setText(""+json.getString("QT_ADDRESS"));

				} catch (JSONException e) {
					e.printStackTrace();
					new ErrorDialog(CustomerActivity.this, "数据请求失败").show();
				}
				
				break;
			}
		
			// Runs after every message, list loads included, which is why the wait dialog closes
			// on the first response of any kind.
			if(waiting!=null&&waiting.isShowing()){
				waiting.cancel();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// arg2 is the tapped row position, used directly as an index into contactsData; the else
		// branch covers a null entry.
		Map<String, String> map = contactsData.get(arg2);
		View view;
		if (map!=null) {
			view = getLayoutInflater()
					.inflate(R.layout.person_info, null);
			view.setTag(map);
			view.findViewById(R.id.person_info_act)
					.setTag(map);

			TextView nameText = (TextView) view.findViewById(R.id.person_info_name);
			nameText.setText(map.get("QT_CUSTOM"));
			
			TextView deptText = (TextView) view.findViewById(R.id.person_info_dept);
			deptText.setVisibility(View.GONE);

			TextView phoneText = (TextView) view.findViewById(R.id.person_info_tel);
			phoneText.setText("电话:" + map.get("QT_TEL"));
			
			TextView positionText = (TextView) view.findViewById(R.id.person_info_position);
			positionText.setText("职位:" + map.get("QT_JOB"));
			TextView mailText = (TextView) view.findViewById(R.id.person_info_email);
			mailText.setText("邮箱:" + map.get("QT_STP"));
			
			// One listener is shared by the three visible action icons; it tells them apart by the
			// same view tags used to find them here.
			ActionClick actionClick = new ActionClick(map);

			
			ImageView phoneButton = (ImageView) view.findViewWithTag("phone");
			phoneButton.setOnClickListener(actionClick);

			ImageView messageButton = (ImageView) view.findViewWithTag("message");
			messageButton.setOnClickListener(actionClick);

			ImageView mailButton = (ImageView) view.findViewWithTag("mail");
			mailButton.setOnClickListener(actionClick);

			// Only phone, message and mail stay active on this card; task and chat are hidden.
			ImageView taskButton = (ImageView) view.findViewWithTag("task");
			taskButton.setVisibility(View.GONE);
			
			ImageView chatButton = (ImageView) view.findViewWithTag("chat");
			chatButton.setVisibility(View.GONE);



		} else {
			view = getLayoutInflater().inflate(R.layout.person_no, null);
		}
		// The dialog wraps either the filled card or the "no person" view, and a tap outside
		// dismisses it.
		CustomDialog dialog = new CustomDialog(this, view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}
	/**
	 * Acts on one contact's map: "phone" dials QT_TEL, "message" opens an SMS to QT_TEL, and
	 * "mail" opens EmailSendActivity with QT_STP as the "EMAIL.TO" extra. Any other tag does
	 * nothing.
	 */
	class ActionClick implements View.OnClickListener {
		Map<String, String> map;

		public ActionClick(Map<String, String> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			// The cast assumes each button's tag is a String, which holds for the icons wired up
			// in onItemClick.
			String tag = (String) v.getTag();

			if (tag.equals("phone")) {
				// ACTION_CALL places the call directly instead of opening the dialer, and Android
				// allows it only with the CALL_PHONE permission.
				Intent intent = new Intent(
						"android.intent.action.CALL",
						Uri.parse("tel:" + map.get("QT_TEL")));
				CustomerActivity.this.startActivity(intent);
			} else if (tag.equals("message")) {
				Intent intent = new Intent(
						"android.intent.action.SENDTO",
						Uri.parse("smsto:" + map.get("QT_TEL")));
				CustomerActivity.this.startActivity(intent);
			} else if (tag.equals("mail")) {

				Intent intent = new Intent(CustomerActivity.this, EmailSendActivity.class);
				Log.d("email", map.get("QT_STP")+"@@@");
				intent.putExtra("EMAIL.TO", map.get("QT_STP"));
				CustomerActivity.this.startActivity(intent);
			} 
		}
	}
	
	Field mBottomLeftStrip;
	Field mBottomRightStrip;

	// Converts each JSON object to a map; QT_KDATE/QT_EDATE are reformatted as "yyyy-MM-dd HH:mm"
	public  List<Map<String, String>> json2list(JSONArray jsonArray){
			List<Map<String, String>> lists = new ArrayList<Map<String, String>>();
			// Any JSONException inside one object drops that whole object, so the result can be
			// shorter than the array and positions can shift.
			for(int i=0;i<jsonArray.length();i++){
				try {
					JSONObject json = jsonArray.getJSONObject(i);

					Map<String, String> map = new HashMap<String, String>();
					Iterator its = json.keys();
					while(its.hasNext()){
						String key = (String) its.next();	
						Log.d(key,json.getString(key).toString());
						if(key.equals("QT_KDATE") || key.equals("QT_EDATE")){
							// Parsing and re-formatting with the same pattern keeps only up to the
							// minutes. For example, a value shaped like yyyy-MM-dd HH:mm:ss comes
							// back as yyyy-MM-dd HH:mm, because parse stops once the pattern is
							// matched. A value that does not start with the pattern is stored
							// unchanged by the catch below.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							Date data;
							try {
								data = sdf.parse(json.getString(key).toString());
								map.put(key, sdf.format(data));
							} catch (ParseException e) {
								e.printStackTrace();
								Log.d("出错了", "1111");
								map.put(key, json.getString(key));
							}
							
							
						}else{
							map.put(key, json.getString(key));
						}						
					}
					lists.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			return lists;
		}
	
	
	/**
	 * Fetches the customer header and posts what=1 with the "result" array, or what=0 with an
	 * error message.
	 */
	class MyThread extends Thread{
		public void run(){
			Message msg = new Message();
			// After sendMessage, quit is called on this thread's looper before loop, so loop
			// returns at once and the thread ends.
			Looper.prepare();
			try {     
				// The request carries the user's credentials from app plus the customer id, and
				// post() blocks this worker thread until the response text arrives.
				Request request = Request.init(CustomerActivity.this, "http://server.example/waps/index/viewcuase");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", customer_id);
				String res = request.post();
				
				Log.d("resviewcuase第一个：", ""+res);
				JSONObject json = new JSONObject(res); 
				 
				// A qtRstBoot of "1" means success; any other value sends the server's qtRstMsg
				// instead.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 1;
					msg.obj = json.getJSONArray("result");
				}else{
					msg.what = 0;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 0;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
		
	/**
	 * Loads every contact of the customer; start 0 with page_size 9999 asks for all rows in a
	 * single page. It posts LIST1_OK or LIST1_FAIL.
	 */
	class MyContactThread extends Thread{
		public void run(){
			Message msg = new Message();
			Looper.prepare();
			try {     

				Request request = Request.init(CustomerActivity.this, "http://server.example/waps/index/contact");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", customer_id);
				request.addParams("start", "0");
				request.addParams("page_size", "9999");
				String res = request.post();
				
				Log.d("res——contact第二个", res+"");
				JSONObject json = new JSONObject(res); 
				
				
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = LIST1_OK;
					msg.obj = json.getJSONArray("list");
				}else{
					msg.what = LIST1_FAIL;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = LIST1_FAIL;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Loads the customer's events the same way as the contacts and posts LIST2_OK with the "list"
	 * array, or LIST2_FAIL.
	 */
	class MyEventThread extends Thread{
		public void run(){
			Message msg = new Message();
			Looper.prepare();
			try {     

				Request request = Request.init(CustomerActivity.this, "http://server.example/waps/index/activity");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", customer_id);
				request.addParams("start", "0");
				request.addParams("page_size", "9999");
				String res = request.post();
				Log.d("resactivity第三个活动", res+"");
				JSONObject json = new JSONObject(res); 
				
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = LIST2_OK;
					msg.obj = json.getJSONArray("list");
				}else{
					msg.what = LIST2_FAIL;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = LIST2_FAIL;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Loads the customer's exchange records and posts LIST3_OK or LIST3_FAIL; it is started on the
	 * first opening of tab 3 and after an exchange is added.
	 */
	class MyExchangeThread extends Thread{
		public void run(){
			Message msg = new Message();
			Looper.prepare();
			try {     

				Request request = Request.init(CustomerActivity.this, "http://server.example/waps/index/record");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", customer_id);
				request.addParams("start", "0");
				request.addParams("page_size", "9999");
				String res = request.post();
				Log.d("res——record第四个", res+"");
				JSONObject json = new JSONObject(res); 
				
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = LIST3_OK;
					msg.obj = json.getJSONArray("list");
				}else{
					msg.what = LIST3_FAIL;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = LIST3_FAIL;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Fetches the contact source list, which is not tied to a customer, and caches it in app
	 * before posting GET_OK. That message carries no object.
	 */
	class GetSourceThread extends Thread{
		public void run(){
			Message msg = new Message();
			Looper.prepare();
			try {     

				Request request = Request.init(CustomerActivity.this, "http://server.example/waps/index/customsource");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				String res = request.post();
				Log.d("res_source", res+"");
				JSONObject json = new JSONObject(res); 
				
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = GET_OK;
					JSONArray sources = json.getJSONArray("list");
					// Copies each array element as a string, so the cached array has the same
					// length and order as the server's list.
					String[] ss = new String[sources.length()];
					for(int i=0;i<ss.length;i++){
						ss[i] = sources.getString(i);
					}
					
					app.setContact_source(ss);
				}else{
					msg.what = GET_FAIL;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = GET_FAIL;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Runs two requests in sequence, event types first and then event states, and posts
	 * GET_EVENT_OK only if both succeed. If only the types succeed, they stay cached while the
	 * states stay unset, so addEvents fetches both again next time.
	 */
	class GetEventSourceThread extends Thread{
		public void run(){
			Message msg = new Message();
			Looper.prepare();
			try {     

				Request request = Request.init(CustomerActivity.this, "http://server.example/waps/index/mactivitystyle");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				String res = request.post();
				Log.d("res_event_type", res+"");
				JSONObject json = new JSONObject(res); 
				
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = GET_EVENT_OK;
					JSONArray sources = json.getJSONArray("list");
					String[] ss = new String[sources.length()];
					for(int i=0;i<ss.length;i++){
						ss[i] = sources.getString(i);
					}
					
					app.setEvent_types(ss);
				
					Request request2 = Request.init(CustomerActivity.this, "http://server.example/waps/index/mactivitystate");
					request2.addParams("usercode", app.getUserCode());
					request2.addParams("username", app.getUserName());
					request2.addParams("password", app.getPassword());
					String res2 = request2.post();
					Log.d("res_event_state", res2+"");
					JSONObject json2 = new JSONObject(res2); 
					
					if (json2.getString("qtRstBoot").equals("1")) {
						
						// The states arrive as an object; keys go to states and values to
						// states_values in one pass, so index i in both lists describes the same
						// entry.
						JSONObject sources2 = json2.getJSONObject("list");
						List<String> states = new ArrayList<String>();
						List<String> states_values = new ArrayList<String>();
					
						Iterator keys = sources2.keys();
						while(keys.hasNext()){
							String key = (String) keys.next();
							states.add(key);
							states_values.add(sources2.getString(key));
						}
						app.setEvent_states(states);
						app.setEvent_states_values(states_values);
						msg.what = GET_EVENT_OK;
					}else{
						msg.what = GET_EVENT_FAIL;
						msg.obj = json2.getString("qtRstMsg");
					}
					
				}else{
					msg.what = GET_EVENT_FAIL;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = GET_EVENT_FAIL;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
}
