/*
 * Shows one customer's details on a screen with three tabs: contacts, tasks and visit records.
 * Each list is loaded from a local SQLite cache table when that table holds rows, and from the
 * server otherwise. onCreate reads the customer id and name, wires the tabs, starts the detail
 * request and fills contacts; tasks and visits load only when their tab is first shown. Every
 * server call runs on its own Thread and posts one Message to myHandler, which on the UI thread
 * updates the lists, rewrites the cache tables and hides progress views. Scrolling to the bottom,
 * the refresh action and results from the add and edit screens all re-enter this same
 * thread-then-handler path.
 */
package com.qt.qtmc.crm.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.AddContactsActivity;
import com.qt.qtmc.crm.CrmKeHurwAdapter;
import com.qt.qtmc.crm.add.AddCrmBaiFang;
import com.qt.qtmc.crm.add.AddCrmTask;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.emails.EmailSendActivity;
import com.qt.qtmc.myattention.MyScrollView;
import com.qt.qtmc.myattention.ScrollViewListener;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.ErrorDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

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

public class DetailCrmCustomer extends Activity {
	/**
	 * Result codes for a task action run by rw_caozuo. They must stay distinct from every other
	 * code below, because myHandler dispatches all of them in one switch.
	 */
	private static final int RW_CAOZUOERROR = 19;
	private static final int RW_CAOZUOOK = 18;

	/**
	 * Fields of the customer detail card. initmymain binds them and the MAIN_OK branch of
	 * myHandler fills them from the server record.
	 */
	private TextView name, zhuangtai, dizhi, dianhua, youxiang, fuzeren,
			laiyuan, lianxiren, chuanzhen, shouji, youbian, wangzhi, jibie,
			yuangongshu, hangye, leixing, xingzhi, miaoshu;
	/**
	 * Collapsible block of extra detail fields, shown and hidden by showmore(View).
	 */
	private LinearLayout more;
	/**
	 * Label of the toggle; showmore swaps its text to match the block's visibility.
	 */
	private TextView showmore;

	// tab切换
	private RadioGroup rg;
	/**
	 * Only one of these containers is visible at a time; showtab1, showtab2 and showtab3 each show
	 * their own and hide the other two.
	 */
	private LinearLayout tab1, tab2, tab3;

	// 消息类型
	private final int LIST1_FAIL = 0x0002;
	/**
	 * For each list, the plain OK/FAIL pair answers a request with tag 0, which appends one page
	 * after the rows already held. The FRIST pair answers tag 1, which reloads from the start, so
	 * its OK case clears the list and its cache table before parsing.
	 */
	private final int LIST1_OK = 0x0003;
	private final int LIST2_FAIL = 0x0004;
	private final int LIST2_OK = 0x0005;
	private final int LIST2_FRIST_FAIL = 41;
	private final int LIST2_FRIST_OK = 51;
	private final int LIST3_FAIL = 0x0006;
	private final int LIST3_OK = 0x0007;
	private final int LIST3_FRIST_FAIL = 61;
	private final int LIST3_FRIST_OK = 71;

	/**
	 * Results of fetching the contact-source list; GET_OK carries 0 for a new contact and 1 for an
	 * edit.
	 */
	private final int GET_FAIL = 0x0008;
	private final int GET_OK = 0x0009;

	/**
	 * Results of the customer detail request made by MyThread.
	 */
	private final int MAIN_OK = 0x000a;
	private final int MAIN_ERROR = 0x000b;

	/**
	 * Results of deleting a contact (LIST1) or a visit record (LIST3); the OK cases carry the
	 * deleted id so the handler can drop the matching row.
	 */
	private final int DEL_LIST1_OK = 0x000c;
	private final int DEL_LIST1_ERROR = 0x000d;
	private final int DEL_LIST3_OK = 0x0e;
	private final int DEL_LIST3_ERROR = 0x000f;

	/**
	 * Results of fetching the visit-state list; the OK case carries 0 for a new visit record and 1
	 * for an edit.
	 */
	private final int GET_VISIT_STATE_FAIL = 0x0010;
	private final int GET_VISIT_STATE_OK = 0x0011;

	/**
	 * Contacts tab: the list, its SimpleAdapter over contactsData, and a progress bar shown while
	 * a load runs.
	 */
	private ListView lianxirenlist;
	private SimpleAdapter lianxirendapter;
	private List<Map<String, String>> contactsData;
	private ProgressBar contactsBar;
	private View dynamic_footview;// 获取更多
	/**
	 * Cleared when a bottom-of-scroll load starts and set again by the LIST1 handler cases, so
	 * only one scroll-triggered contact load runs at a time.
	 */
	private boolean lxr_isRefresh = true;// 获取更多
	/**
	 * Either the server's count or the number of cached rows; a scroll load starts only while
	 * contactsData.size() is below it.
	 */
	private int lxr_MaxDateNum = 0;// 数据总数

	// tab2任务
	private CrmKeHurwAdapter renwudapter;
	/**
	 * Task rows as key/value maps, shared with CrmKeHurwAdapter and read by MyTaskThread to
	 * compute its paging offset.
	 */
	private List<Map<String, String>> renwuData;
	private ListView renwulist;
	private ProgressBar renwuBar;
	private View rw_footview;
	/**
	 * Same guard as lxr_isRefresh for the task tab; the LIST2 handler cases set it back to true.
	 */
	private boolean rw_isRefresh = true;// 获取更多
	/**
	 * Task total reported by the server, or 9999 after a cache load so that scrolling can still
	 * page in more.
	 */
	private int rw_MaxDateNum = 0;// 数据总数

	// tab3拜访
	private ListView baifanglist;
	private SimpleAdapter baifangdapter;
	/**
	 * Visit rows as key/value maps; MyBaiFangThread reads its size to compute the paging offset.
	 */
	private List<Map<String, String>> baifangData;
	private ProgressBar baifangBar;
	private View bf_footview;
	/**
	 * Same one-load-at-a-time guard for the visit tab, reset by the LIST3 and DEL_LIST3 handler
	 * cases.
	 */
	private boolean bf_isRefresh = true;// 获取更多
	/**
	 * Visit total reported by the server, or 9999 after a cache load.
	 */
	private int bf_MaxDateNum = 0;// 数据总数

	/**
	 * Kept in a field because the confirm and cancel buttons, created before the dialog itself,
	 * close it when clicked. It is reassigned on every delete prompt.
	 */
	private Dialog checkDialog;// 删除确认对话框

	// 空列表提示
	private TextView empty1, empty2, empty3;

	// 滚动刷新
	private boolean tab1_flag = false;
	private boolean tab2_flag = false;
	private boolean tab3_flag = false;
	/**
	 * Scroll container whose listener detects the bottom and starts the next page for the visible
	 * tab.
	 */
	MyScrollView sc;
	/**
	 * Content inside the scroll container; its measured height is compared with the scroll
	 * position to detect the bottom.
	 */
	private LinearLayout crm_scroll_layout;

	/**
	 * Shared by all loaders: it is shown before a request and cancelled in the matching handler
	 * case, so every request path ends by posting a message.
	 */
	private WaitDialog waitDialog;
	/**
	 * Read from the "customerid" extra. It keys every cache query and is sent as the id or
	 * customid parameter of the list and detail requests.
	 */
	private String customer_id;
	/**
	 * Shown as the card title at once and passed to the add and edit screens.
	 */
	private String customer_name;
	/**
	 * Request codes checked in onActivityResult to choose which list to reload.
	 */
	private final int REQUEST_CONTACTS = 101;// 添加联系人的请求
	private final int REQUEST_EXCHANGE = 103;// 添加拜访记录的请求
	private final int REQUEST_TASK = 102;

	// 拜访id
	private String bf_id;

	/**
	 * Stored before toaddContacts runs, so the GET_OK case can still pass the edited contact's id
	 * when the source list had to be fetched first.
	 */
	private String lxr_id;// 记录联系人id
	private final int REQUEST_CONTACTS_EDIT = 104;// 编辑联系人的请求

	/**
	 * Kept so a new toast can cancel the previous one; LIST1_OK also cancels any toast still
	 * showing.
	 */
	private Toast toast;

	/**
	 * Application object that supplies the login values sent with each request and caches the
	 * contact-source and visit-state lists.
	 */
	private imApp app;

	/**
	 * Task action indexes; rw_caozuo uses its tag directly as an index into rw_urls, so the array
	 * order must match these values (0 receive, 1 end, 2 complete, 3 restart).
	 */
	private final int TASK_RECEIVE = 0;
	private final int TASK_COMPLETE = 2;
	private final int TASK_END = 1;
	private final int TASK_RESTART = 3;

	/**
	 * Endpoints for the task actions, ordered to match the TASK_ constants above.
	 */
	private String[] rw_urls = new String[] {
			"http://server.example/waps/index/receivetask",
			"http://server.example/waps/index/endtask",
			"http://server.example/waps/index/completetask",
			"http://server.example/waps/index/restarttask" };

	/**
	 * Binds views, starts the detail request, and fills the contacts tab from cache or network.
	 * Tasks and visits wait until their tab is shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_customer_detail);

		app = (imApp) getApplication();

		customer_id = getIntent().getStringExtra("customerid");
		customer_name = getIntent().getStringExtra("customername");

		more = (LinearLayout) findViewById(R.id.crm_more);
		showmore = (TextView) findViewById(R.id.crm_show);
		contactsBar = (ProgressBar) findViewById(R.id.crm_customer_contacts_bar);

		// Shown until the first result arrives; whichever handler case runs first cancels it.
		waitDialog = new WaitDialog(this, "加载信息，请等待......");
		waitDialog.show();

		crm_scroll_layout = (LinearLayout) findViewById(R.id.crm_scroll_layout);

		// tab切换按钮初始化
		rg = (RadioGroup) findViewById(R.id.detail_rg);

		// 3个tab初始化
		tab1 = (LinearLayout) findViewById(R.id.tab1);
		tab2 = (LinearLayout) findViewById(R.id.tab2);
		tab3 = (LinearLayout) findViewById(R.id.tab3);

		// 各个tab控件初始化
		initmytab1();
		initmytab2();
		initmytab3();
		// initmymain runs after the tab setup and sets the card title from the intent's name
		// before any server detail arrives.
		initmymain();

		// 滚动刷新
		sc = (MyScrollView) findViewById(R.id.crm_kehu_scroll);
		// Bottom detection: the content height must be no more than scrollY plus the view height.
		// For example, with content 2000, scrollY 1200 and height 800, 2000 <= 2000 counts as the
		// bottom.
		sc.setScrollListener(new ScrollViewListener() {

			@Override
			public void onScrollChanged(MyScrollView scrollView, int x, int y,
					int oldx, int oldy) {
				// Only the condition for the checked tab can start a load, so hidden tabs never
				// page in on scroll.
				int id = rg.getCheckedRadioButtonId();
				if (id == R.id.customer_tab1) {
					if (crm_scroll_layout.getMeasuredHeight() <= sc
							.getScrollY() + sc.getHeight()) {
						// 滚动到底部

						/* 滚动到底部时弹更多Listview加载项 */
						if ((contactsData.size() < lxr_MaxDateNum)
								&& lxr_isRefresh) {
							// Shows the footer while loading; LIST1_OK hides it. MyContactThread
							// always fetches the whole list, so this load replaces rather than
							// appends.
							dynamic_footview.setVisibility(View.VISIBLE);
							new MyContactThread().start();
							lxr_isRefresh = false;

						}
					}
				}
				if (id == R.id.customer_tab2) {
					if (crm_scroll_layout.getMeasuredHeight() <= sc
							.getScrollY() + sc.getHeight()) {
						// 滚动到底部

						/* 滚动到底部时弹更多Listview加载项 */
						if ((renwuData.size() < rw_MaxDateNum) && rw_isRefresh) {
							rw_footview.setVisibility(View.VISIBLE);
							// Tag 0 asks for five rows starting at the current task count; for
							// example, with 10 rows held it sends start 10 and page_size 5.
							new MyTaskThread(0).start();
							rw_isRefresh = false;

						}

					}
				}
				if (id == R.id.customer_tab3) {
					if (crm_scroll_layout.getMeasuredHeight() <= sc
							.getScrollY() + sc.getHeight()) {
						// 滚动到底部

						/* 滚动到底部时弹更多Listview加载项 */
						if ((baifangData.size() < bf_MaxDateNum)
								&& bf_isRefresh) {
							bf_footview.setVisibility(View.VISIBLE);
							// Tag 0 appends the next five visit records after those already shown.
							new MyBaiFangThread(0).start();
							bf_isRefresh = false;
						}
					}
				}

			}
		});

		// 请求客户详情
		new MyThread().start();

		// initmytab1 must already have run, because it creates contactsData and lianxirendapter,
		// which this cache read fills.
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();

		// 分析本地记录
		Cursor cursor = sd.rawQuery(
				"select * from contect where QT_CUSTOM_ID = ?",
				new String[] { customer_id });

		// The bar is shown before the cache check; the hit branch hides it again, and on a miss
		// the LIST1 handler cases hide it.
		contactsBar.setVisibility(View.VISIBLE);

		// A cache hit skips the network entirely until the user refreshes or returns from an add
		// or edit screen.
		if (cursor.getCount() != 0) {
			Log.d("本地联系人", "bendi");
			// Sets the total to the cached row count; with 4 cached rows the size also reaches 4,
			// so the tab1 scroll check stays false.
			lxr_MaxDateNum = cursor.getCount();

			while (cursor.moveToNext()) {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				// Columns 1 to 9 are read by position, so they follow the column order of the
				// contect table; column 0 is not read here. No QT_TEL_Q value is loaded, so that
				// adapter field stays empty for cached rows.
				hashMap.put("QT_ID", cursor.getString(1));
				hashMap.put("QT_CUSTOM", cursor.getString(2));
				hashMap.put("QT_JOB", cursor.getString(3));
				hashMap.put("QT_SOURCE", cursor.getString(4));
				hashMap.put("QT_CUSTOM_NAME", cursor.getString(5));
				hashMap.put("QT_USER_ID", cursor.getString(6));
				hashMap.put("QT_TEL", cursor.getString(7));
				hashMap.put("QT_CUSTOM_ID", cursor.getString(8));
				hashMap.put("QT_STP", cursor.getString(9));
				contactsData.add(hashMap);
			}
			lianxirendapter.notifyDataSetChanged();
			contactsBar.setVisibility(View.GONE);

		} else {
			// Cache miss: fetch from the server; LIST1_OK then stores the result in the cache.
			contactsBar.setVisibility(View.VISIBLE);
			new MyContactThread().start();
			Log.d("网络联系人", "wangluo");
		}
		// The cursor is closed before the database and helper it came from.
		cursor.close();
		sd.close();
		dbHelper.close();
	}

	/**
	 * Binds the detail fields; only the name is filled here, and the rest wait for MAIN_OK.
	 */
	private void initmymain() {
		name = (TextView) findViewById(R.id.customer_item_name);
		zhuangtai = (TextView) findViewById(R.id.customer_item_flag);
		dizhi = (TextView) findViewById(R.id.customer_item_address);
		dianhua = (TextView) findViewById(R.id.customer_item_tel);
		youxiang = (TextView) findViewById(R.id.customer_item_stp);
		fuzeren = (TextView) findViewById(R.id.customer_item_fzr);
		laiyuan = (TextView) findViewById(R.id.customer_item_khly);
		lianxiren = (TextView) findViewById(R.id.customer_item_sylxr);
		chuanzhen = (TextView) findViewById(R.id.customer_item_cz);
		shouji = (TextView) findViewById(R.id.customer_item_sj);
		youbian = (TextView) findViewById(R.id.customer_item_yb);
		wangzhi = (TextView) findViewById(R.id.customer_item_wz);
		jibie = (TextView) findViewById(R.id.customer_item_khjb);
		yuangongshu = (TextView) findViewById(R.id.customer_item_ygs);
		hangye = (TextView) findViewById(R.id.customer_item_hy);
		leixing = (TextView) findViewById(R.id.customer_item_lx);
		xingzhi = (TextView) findViewById(R.id.customer_item_xz);
		miaoshu = (TextView) findViewById(R.id.customer_item_ms);

		name.setText(customer_name);
	}

	/**
	 * Sets up the contacts list: empty view, hidden footer, adapter, a click that shows a contact
	 * card and a long press that offers edit or delete.
	 */
	private void initmytab1() {
		lianxirenlist = (ListView) findViewById(R.id.crm_customer_list_contacts);

		// 动态添加listview底部加载项
		dynamic_footview = getLayoutInflater().inflate(
				R.layout.myattention_more_date, null);
		empty1 = (TextView) findViewById(R.id.empty);

		contactsData = new ArrayList<Map<String, String>>();
		lianxirenlist.setEmptyView(empty1);
		// The footer is added before setAdapter, which older ListView versions require; it stays
		// hidden until a scroll load starts.
		lianxirenlist.addFooterView(dynamic_footview);
		dynamic_footview.setVisibility(View.GONE);

		// Maps each contact map's keys to the row views in order; a missing key leaves its view
		// empty.
		lianxirendapter = new SimpleAdapter(this, contactsData,
				R.layout.crm_customer_contacts_item, new String[] { "QT_CUSTOM",
						"QT_TEL", "QT_JOB", "QT_STP", "QT_SOURCE", "QT_TEL_Q" },
				new int[] { R.id.crm_customer_contacts_name,
						R.id.crm_customer_contacts_phone,
						R.id.crm_customer_contacts_position,
						R.id.crm_customer_contacts_email,
						R.id.crm_customer_contacts_laiyuan,
						R.id.crm_customer_contacts_tel });

		lianxirenlist.setAdapter(lianxirendapter);

		lianxirenlist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position indexes contactsData directly, so the adapter order must match the
				// list order.
				Map<String, String> map = contactsData.get(arg2);
				View view;
				if (map != null) {
					view = getLayoutInflater().inflate(R.layout.person_info,
							null);
					view.setTag(map);
					view.findViewById(R.id.person_info_act).setTag(map);

					TextView nameText = (TextView) view
							.findViewById(R.id.person_info_name);
					nameText.setText(map.get("QT_CUSTOM"));

					TextView depText = (TextView) view
							.findViewById(R.id.person_info_dept);
					// Department is hidden because contact records carry no department field.
					depText.setVisibility(View.GONE);

					TextView telText = (TextView) view
							.findViewById(R.id.person_info_tel);
					telText.setText("电话:" + map.get("QT_TEL"));

					TextView postionText = (TextView) view
							.findViewById(R.id.person_info_position);
					postionText.setText("职位:" + map.get("QT_JOB"));

					TextView emailText = (TextView) view
							.findViewById(R.id.person_info_email);
					emailText.setText("邮箱:" + map.get("QT_STP"));

					// One listener serves the phone, message and mail icons; it tells them apart
					// by the same view tags used to find them here.
					ActionClick actionClick = new ActionClick(map);
					((ImageView) view.findViewWithTag("phone"))
							.setOnClickListener(actionClick);
					((ImageView) view.findViewWithTag("message"))
							.setOnClickListener(actionClick);
					((ImageView) view.findViewWithTag("mail"))
							.setOnClickListener(actionClick);
					((ImageView) view.findViewWithTag("chat"))
							.setVisibility(View.GONE);
					((ImageView) view.findViewWithTag("task"))
							.setVisibility(View.GONE);
				} else {
					// Fallback card used when the position has no map.
					view = getLayoutInflater().inflate(R.layout.person_no, null);
				}

				CustomDialog dialog = new CustomDialog(DetailCrmCustomer.this,
						view);
				// Tapping outside dismisses the card.
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});

		// 长按编辑或删除联系人
		lianxirenlist.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				// Captured as final so the nested edit and delete listeners can read the contact
				// after the long press returns.
				final Map<String, String> map = contactsData.get(arg2);
				final CustomDialog img_dialog = new CustomDialog(
						DetailCrmCustomer.this, R.layout.share_getimg);
				img_dialog.show();
				img_dialog.setCanceledOnTouchOutside(true);
				img_dialog.setCancelable(true);
				TextView title = (TextView) img_dialog
						.findViewById(R.id.mydialog_customdialog_title);
				Button btn01 = (Button) img_dialog
						.findViewById(R.id.share_getimg_new);
				Button btn02 = (Button) img_dialog
						.findViewById(R.id.share_getimg_old);
				// Uses the contact name as the dialog title.
				title.setText(map.get("QT_CUSTOM").toString());

				btn01.setText("编辑");
				btn02.setText("删除");

				btn01.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						// Stored in a field so a later GET_OK can still reach the id when the
						// source list must be fetched first.
						lxr_id = map.get("QT_ID");
						toaddContacts(lxr_id);
					}
				});
				btn02.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						// Builds a confirmation view whose buttons close checkDialog. The field is
						// assigned below before the dialog is shown, so it is set before either
						// button can be pressed.
						View checkView = getLayoutInflater().inflate(
								R.layout.sys_exit, null);

						TextView text = (TextView) checkView
								.findViewById(R.id.no_network_msg);
						Button yesB = (Button) checkView
								.findViewById(R.id.sys_exit_exit);

						text.setText("确定删除" + map.get("QT_CUSTOM").toString()
								+ "吗？");
						yesB.setText("确定");
						yesB.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The wait dialog names the contact being deleted; DEL_LIST1_OK or
								// DEL_LIST1_ERROR cancels it.
								waitDialog.SetWaitext("正在删除"
										+ map.get("QT_CUSTOM").toString()
												.toString());
								waitDialog.show();
								checkDialog.cancel();
								// Deletion is sent by QT_ID; the success case removes the list row
								// and the cache row with that id.
								new DelMyContactThread(map.get("QT_ID"))
										.start();
							}
						});
						Button noB = (Button) checkView
								.findViewById(R.id.sys_exit_cancel);
						noB.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								checkDialog.cancel();
							}
						});
						checkDialog = new CustomDialog(DetailCrmCustomer.this,
								checkView);
						checkDialog.show();
					}
				});

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

	}

	/**
	 * Sets up the task list with an empty view, a hidden footer and CrmKeHurwAdapter over
	 * renwuData.
	 */
	private void initmytab2() {
		renwuBar = (ProgressBar) findViewById(R.id.crm_customer_event_bar);
		renwulist = (ListView) findViewById(R.id.crm_customer_list_renwu);

		// 动态添加listview底部加载项
		rw_footview = getLayoutInflater().inflate(
				R.layout.myattention_more_date, null);
		empty2 = (TextView) findViewById(R.id.empty2);

		renwuData = new ArrayList<Map<String, String>>();
		renwulist.setEmptyView(empty2);
		renwulist.addFooterView(rw_footview);
		rw_footview.setVisibility(View.GONE);

		renwudapter = new CrmKeHurwAdapter(this, renwuData);
		renwulist.setAdapter(renwudapter);
	}

	/**
	 * Sets up the visit list; long press offers edit or delete of one record.
	 */
	private void initmytab3() {
		baifangBar = (ProgressBar) findViewById(R.id.crm_customer_exchange_bar);
		baifanglist = (ListView) findViewById(R.id.crm_customer_list_exchange);

		// 动态添加listview底部加载项
		bf_footview = getLayoutInflater().inflate(
				R.layout.myattention_more_date, null);
		empty3 = (TextView) findViewById(R.id.empty3);
		baifangData = new ArrayList<Map<String, String>>();
		baifanglist.setEmptyView(empty3);
		baifanglist.addFooterView(bf_footview);
		bf_footview.setVisibility(View.GONE);

		// Keys map to the row views in order: title, user, aim, contact, phone and date.
		baifangdapter = new SimpleAdapter(this, baifangData,
				R.layout.crm_baifang_item, new String[] { "QT_TITLE", "QT_USER",
						"QT_AIM", "QT_CONTACT", "QT_TEL", "QT_DATE" },
				new int[] { R.id.baifang_title, R.id.baifang_name,
						R.id.baifang_mudi, R.id.baifang_lxr, R.id.baifang_tel,
						R.id.baifang_date });

		baifanglist.setAdapter(baifangdapter);

		baifanglist.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				final Map<String, String> map = baifangData.get(arg2);
				// Stored in a field because GET_VISIT_STATE_OK reads it when the visit-state list
				// has to be fetched before editing.
				bf_id = map.get("QT_ID").toString();
				final CustomDialog img_dialog = new CustomDialog(
						DetailCrmCustomer.this, R.layout.share_getimg);
				img_dialog.show();
				img_dialog.setCanceledOnTouchOutside(true);
				img_dialog.setCancelable(true);
				TextView title = (TextView) img_dialog
						.findViewById(R.id.mydialog_customdialog_title);
				Button btn01 = (Button) img_dialog
						.findViewById(R.id.share_getimg_new);
				Button btn02 = (Button) img_dialog
						.findViewById(R.id.share_getimg_old);
				title.setText(map.get("QT_TITLE").toString());

				btn01.setText("编辑");
				btn02.setText("删除");

				btn01.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						img_dialog.cancel();

						// 得到拜访状态列表
						if (app.getCustom_VisitState() == null) {
							// Tag 1 makes GET_VISIT_STATE_OK open the edit screen with bf_id
							// instead of a new record.
							waitDialog.SetWaitext("正在请求数据");
							waitDialog.show();
							new GetVisitStateThread(1).start();

						} else {
							// 带着id去添加页面
							Intent intent = new Intent(DetailCrmCustomer.this,
									AddCrmBaiFang.class);
							// Sends the customer, the edit mode and the record id; a RESULT_OK
							// return reloads the visit list.
							intent.putExtra("id", customer_id);
							intent.putExtra("name", customer_name);
							intent.putExtra("type", "edit");
							intent.putExtra("baifangid", bf_id);
							startActivityForResult(intent, REQUEST_EXCHANGE);
						}

					}
				});
				btn02.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						View checkView = getLayoutInflater().inflate(
								R.layout.sys_exit, null);

						TextView text = (TextView) checkView
								.findViewById(R.id.no_network_msg);
						Button yesB = (Button) checkView
								.findViewById(R.id.sys_exit_exit);

						text.setText("确定删除该条拜访记录吗？");
						yesB.setText("确定");
						yesB.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								waitDialog.SetWaitext("正在删除"
										+ map.get("QT_TITLE").toString());
								waitDialog.show();
								checkDialog.cancel();
								new DelMyBaiFangThread(map.get("QT_ID"))
										.start();
							}
						});
						Button noB = (Button) checkView
								.findViewById(R.id.sys_exit_cancel);
						noB.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								checkDialog.cancel();
							}
						});
						checkDialog = new CustomDialog(DetailCrmCustomer.this,
								checkView);
						checkDialog.show();
					}
				});

				return true;
			}
		});
	}

	// 刷新数据
	public void upload(View v) {
		// Reloads the list of the checked tab. Its View parameter is not read.
		int id = rg.getCheckedRadioButtonId();
		Log.d("现在的id", id + ":::");
		if (id == R.id.customer_tab1) {
			lxr_isRefresh = true;
			contactsBar.setVisibility(View.VISIBLE);
			// Contacts always reload in full; LIST1_OK clears the list and cache first.
			new MyContactThread().start();
		} else if (id == R.id.customer_tab2) {
			renwuBar.setVisibility(View.VISIBLE);
			rw_isRefresh = false;
			// Tag 1 requests from 0 with page_size one more than the rows held; with 7 tasks it
			// asks for 8. The FRIST_OK case then replaces the list and cache.
			new MyTaskThread(1).start();
		} else if (id == R.id.customer_tab3) {
			baifangBar.setVisibility(View.VISIBLE);
			bf_isRefresh = true;
			// Same reload rule for visits: start 0 and the current count plus one.
			new MyBaiFangThread(1).start();

		}
	}

	// 显示tab
	public void showtab1(View v) {
		// Shows the contacts tab and fetches only when the list is still empty.
		tab1.setVisibility(View.VISIBLE);
		tab2.setVisibility(View.GONE);
		tab3.setVisibility(View.GONE);
		// 动态请求数据
		if (contactsData == null || contactsData.size() == 0) {
			new MyContactThread().start();
		}

	}

	public void showtab2(View v) {
		// Shows the task tab; the first time, it fills from the crmrenwu cache or the server.
		tab2.setVisibility(View.VISIBLE);
		tab1.setVisibility(View.GONE);
		tab3.setVisibility(View.GONE);
		// 动态请求数据

		if (renwuData == null || renwuData.size() == 0) {

			DBHelper dbHelper = new DBHelper(this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();

			// 分析本地记录
			Cursor cursor = sd.rawQuery(
					"select * from crmrenwu where customid= ? order by QT_ID desc",
					new String[] { customer_id });
			// A cache hit lists tasks by descending QT_ID and makes no request.
			if (cursor.getCount() != 0) {
				Log.d("本地任务", "bendi");
				// A high total keeps size below the limit, so scrolling to the bottom can still
				// request more tasks.
				rw_MaxDateNum = 9999;
				while (cursor.moveToNext()) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					// Reads columns by position; the keys match those written by analyRWJson's
					// insert.
					hashMap.put("QT_ID", cursor.getString(1));
					hashMap.put("QT_TITLE", cursor.getString(2));
					hashMap.put("custom", cursor.getString(3));
					hashMap.put("descript", cursor.getString(4));
					hashMap.put("managename", cursor.getString(5));
					hashMap.put("username", cursor.getString(6));
					hashMap.put("caozuo", cursor.getString(7));
					hashMap.put("state", cursor.getString(8));
					hashMap.put("users", cursor.getString(9));
					hashMap.put("starttime", cursor.getString(10));
					hashMap.put("endtime", cursor.getString(11));
					// Column 0 is read into the customid key.
					hashMap.put("customid", cursor.getString(0));
					renwuData.add(hashMap);
				}
				renwudapter.notifyDataSetChanged();
				renwuBar.setVisibility(View.GONE);

			} else {
				// Cache miss: tag 0 fetches the first five tasks starting at offset 0.
				renwuBar.setVisibility(View.VISIBLE);
				new MyTaskThread(0).start();
				Log.d("网络任务", "wangluo");
			}
			cursor.close();
			sd.close();
			dbHelper.close();
		}
	}

	public void showtab3(View v) {
		// Shows the visit tab; the first time, it fills from the visit cache or the server.
		tab3.setVisibility(View.VISIBLE);
		tab1.setVisibility(View.GONE);
		tab2.setVisibility(View.GONE);

		if (baifangData == null || baifangData.size() == 0) {
			DBHelper dbHelper = new DBHelper(this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();

			// 分析本地拜访记录
			Cursor cursor = sd.rawQuery(
					"select * from visit where QT_CUSTOM_ID= ?",
					new String[] { customer_id });
			if (cursor.getCount() != 0) {
				Log.d("本地拜访", "bendi");
				// Same high total as for tasks, so scroll paging stays possible after a cache
				// load.
				bf_MaxDateNum = 9999;
				while (cursor.moveToNext()) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					// Columns 1 to 8 fill the displayed keys and column 0 fills QT_CUSTOM_ID.
					hashMap.put("QT_ID", cursor.getString(1));
					hashMap.put("QT_USER", cursor.getString(2));
					hashMap.put("QT_TITLE", cursor.getString(3));
					hashMap.put("QT_CUSTOM", cursor.getString(4));
					hashMap.put("QT_DATE", cursor.getString(5));
					hashMap.put("QT_AIM", cursor.getString(6));
					hashMap.put("QT_CONTACT", cursor.getString(7));
					hashMap.put("QT_TEL", cursor.getString(8));
					hashMap.put("QT_CUSTOM_ID", cursor.getString(0));
					baifangData.add(hashMap);
				}
				baifangdapter.notifyDataSetChanged();
				baifangBar.setVisibility(View.GONE);

			} else {
				baifangBar.setVisibility(View.VISIBLE);
				// Cache miss: tag 0 with an empty list starts at offset 0 with five rows.
				new MyBaiFangThread(0).start();
				Log.d("网络拜访", "wangluo");
			}
			cursor.close();
			sd.close();
			dbHelper.close();

		}
	}

	// 点击显示更多
	public void showmore(View v) {
		// Toggles on the block's current visibility and relabels the control to match.
		if (more.getVisibility() == View.VISIBLE) {
			more.setVisibility(View.GONE);
			showmore.setText("查看更多");
		} else {
			more.setVisibility(View.VISIBLE);
			showmore.setText("收起更多");
		}
	}

	// 添加联系人
	public void addContacts(View v) {
		// Adding a contact needs the contact-source list. If the app has not cached it yet, it is
		// fetched first (tag 0), and GET_OK opens the add screen.
		if (app.getContact_source() == null) {
			waitDialog.show();
			new GetSourceThread(0).start();
		} else {
			Intent intent = new Intent(this, AddContactsActivity.class);
			intent.putExtra("id", customer_id);
			intent.putExtra("name", customer_name);
			intent.putExtra("type", "new");
			startActivityForResult(intent, REQUEST_CONTACTS);
		}
	}

	/**
	 * Edit path for a contact: like addContacts, but uses tag 1, request code
	 * REQUEST_CONTACTS_EDIT and the contact id.
	 */
	public void toaddContacts(String id) {
		if (app.getContact_source() == null) {
			waitDialog.SetWaitext("正在请求数据。。。");
			waitDialog.show();
			new GetSourceThread(1).start();
		} else {
			// 带着id去添加页面
			Intent intent = new Intent(this, AddContactsActivity.class);
			intent.putExtra("id", customer_id);
			intent.putExtra("name", customer_name);
			intent.putExtra("type", "edit");
			intent.putExtra("contactid", id);
			startActivityForResult(intent, REQUEST_CONTACTS_EDIT);
		}

	}

	// 添加任务
	public void toTask(View v) {
		// Opens the task screen with no prerequisite list; a RESULT_OK return reloads the tasks.
		Intent intent = new Intent(this, AddCrmTask.class);
		intent.putExtra("customerid", customer_id);
		startActivityForResult(intent, REQUEST_TASK);
	}

	// 添加拜访记录
	public void addExchange(View v) {
		// 得到拜访状态列表
		if (app.getCustom_VisitState() == null) {
			// Adding a visit needs the cached visit-state list. When it is missing, tag 0 fetches
			// it and GET_VISIT_STATE_OK opens the new-record screen.
			waitDialog.show();
			new GetVisitStateThread(0).start();

		} else {
			// 带着id去添加页面
			Intent intent = new Intent(this, AddCrmBaiFang.class);
			intent.putExtra("id", customer_id);
			intent.putExtra("name", customer_name);
			intent.putExtra("type", "new");
			startActivityForResult(intent, REQUEST_EXCHANGE);
		}
	}

	// 任务操作
	public void caozuo(View v) {
		// Expects a TextView whose tag is the task's map; its QT_ID, starttime and endtime drive
		// the request.
		TextView tv = (TextView) v;
		Map<String, String> map = (Map<String, String>) v.getTag();
		String id = map.get("QT_ID");
		waitDialog.SetWaitext("操作处理中。。。。");
		waitDialog.show();
		// The button text picks the action: 接受 uses the receive constructor with the task's times,
		// 完成 sends tag 2, 结束 tag 1 and 重启 tag 3, matching the rw_urls order.
		if (tv.getText().equals("接受"))
			new rw_caozuo(id, map.get("starttime"), map.get("endtime")).start();
		else if (tv.getText().equals("完成"))
			new rw_caozuo(2, id).start();
		else if (tv.getText().equals("结束"))
			new rw_caozuo(1, id).start();
		else if (tv.getText().equals("重启"))
			new rw_caozuo(3, id).start();

	}

	// 拜访请求线程
	class MyBaiFangThread extends Thread {
		/**
		 * 0 appends a page of five after the rows held; any other value reloads from the start.
		 */
		int tag;

		public MyBaiFangThread(int tag) {
			this.tag = tag;
		}

		@Override
		public void run() {
			// The message is built first so that each path, including the catch, posts exactly one
			// result to myHandler.
			Message msg = new Message();
			// Gives this worker thread a Looper, which creating a Handler or Toast on a non-UI
			// thread requires.
			Looper.prepare();
			try {
				Request request = Request
						.init(DetailCrmCustomer.this,
								"http://server.example/waps/index/listvisit");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("customid", customer_id);

				if (tag == 0) {
					// With 10 visits held, tag 0 sends start 10 and page_size 5.
					request.addParams("start", baifangData.size() + "");
					request.addParams("page_size", "5");
				} else {
					request.addParams("start", "0");
					// With 3 visits held, tag 1 sends start 0 and page_size 4, enough to cover the
					// rows already shown plus one.
					request.addParams("page_size", (baifangData.size() + 1)
							+ "");
				}

				String res = request.post();

				Log.d("拜访记录列表", res + "");

				// A null reply becomes the FAIL code for this tag; a non-null reply is passed on
				// as raw text and parsed by analyBFJson.
				if (res != null) {
					if (tag == 0)
						msg.what = LIST3_OK;
					else
						msg.what = LIST3_FRIST_OK;
					msg.obj = res;
				} else {
					if (tag == 0)
						msg.what = LIST3_FAIL;
					else
						msg.what = LIST3_FRIST_FAIL;
					msg.obj = "请求失败";
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (tag == 0)
					msg.what = LIST3_FAIL;
				else
					msg.what = LIST3_FRIST_FAIL;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			// quit is called before loop, so loop returns at once and the thread ends after
			// posting its result.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	// 联系人线程
	class MyContactThread extends Thread {
		/**
		 * Always requests the whole contact list, from offset 0 with page_size 9999. LIST1_OK
		 * therefore clears the list and cache before adding the parsed rows.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request
						.init(DetailCrmCustomer.this,
								"http://server.example/waps/index/contact");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", customer_id);
				request.addParams("start", "0");
				request.addParams("page_size", "9999");

				String res = request.post();
				Log.d("res——联系人列表", res + "");

				if (res != null) {
					msg.what = LIST1_OK;
					msg.obj = res;
				} else {
					msg.what = LIST1_FAIL;
					msg.obj = "数据请求失败";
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

	// 任务线程
	class MyTaskThread extends Thread {
		/**
		 * 0 appends five tasks after the rows held; any other value reloads from offset 0.
		 */
		int tag = 0;

		public MyTaskThread(int tag) {
			this.tag = tag;
		}

		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request
						.init(DetailCrmCustomer.this,
								"http://server.example/waps/index/tasklist");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", customer_id);
				if (tag == 0) {
					request.addParams("start", renwuData.size() + "");
					request.addParams("page_size", "5");
				} else {
					request.addParams("start", "0");
					request.addParams("page_size", (renwuData.size() + 1) + "");
				}

				// The reply is parsed once here only as a check: text that is not a JSON object
				// throws and is reported through the FAIL code for this tag.
				String res = request.post();
				Log.d("res——record第2个list", res + "");
				// 校验返回内容是否为合法json
				new JSONObject(res);

				if (res != null) {
					if (tag == 0)
						msg.what = LIST2_OK;
					else
						msg.what = LIST2_FRIST_OK;
					msg.obj = res;
				} else {
					if (tag == 0)
						msg.what = LIST2_FAIL;
					else
						msg.what = LIST2_FRIST_FAIL;
					msg.obj = "数据请求失败";
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (tag == 0)
					msg.what = LIST2_FAIL;
				else
					msg.what = LIST2_FRIST_FAIL;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	// 客户详情请求线程
	class MyThread extends Thread {
		/**
		 * Fetches the customer detail record and posts either its result array or the server's
		 * message.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {

				Request request = Request
						.init(DetailCrmCustomer.this,
								"http://server.example/waps/index/viewcuase");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", customer_id);

				String res = request.post();
				Log.d("resviewcuase客户详情：", res + "");
				JSONObject jsonObject = new JSONObject(res);

				// The server marks success with qtRstBoot "1"; any other value passes qtRstMsg on
				// for an error dialog.
				if (jsonObject.getString("qtRstBoot").equals("1")) {
					msg.what = MAIN_OK;
					msg.obj = jsonObject.getJSONArray("result");
				} else {
					msg.what = MAIN_ERROR;
					msg.obj = jsonObject.getString("qtRstMsg");
				}

			} catch (Exception e) {
				e.printStackTrace();
				msg.what = MAIN_ERROR;
				msg.obj = "数据请求失败";
			}

			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	// 删除拜访记录
	class DelMyBaiFangThread extends Thread {
		/**
		 * The id sent for deletion is also posted back on success, so the handler can drop the
		 * matching row from the list and the cache.
		 */
		String id;

		public DelMyBaiFangThread(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request
						.init(DetailCrmCustomer.this,
								"http://server.example/waps/index/delvisit");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);

				String res = request.post();
				Log.d("删除拜访记录", res + "");
				JSONObject jsonObject = new JSONObject(res);

				if (jsonObject.getString("qtRstBoot").equals("1")) {
					msg.what = DEL_LIST3_OK;
					msg.obj = id;
				} else {
					msg.what = DEL_LIST3_ERROR;
					msg.obj = jsonObject.getString("qtRstMsg");
				}

			} catch (Exception e) {
				e.printStackTrace();
				msg.what = DEL_LIST3_ERROR;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	// 删除联系人线程
	class DelMyContactThread extends Thread {
		/**
		 * The contact id travels the same way, from request parameter to message object, for the
		 * DEL_LIST1_OK cleanup.
		 */
		String id;

		public DelMyContactThread(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request
						.init(DetailCrmCustomer.this,
								"http://server.example/waps/index/delcontact");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);

				String res = request.post();
				Log.d("删除联系人", res + "");
				JSONObject jsonObject = new JSONObject(res);

				if (jsonObject.getString("qtRstBoot").equals("1")) {
					msg.what = DEL_LIST1_OK;
					msg.obj = id;
				} else {
					msg.what = DEL_LIST1_ERROR;
					msg.obj = jsonObject.getString("qtRstMsg");
				}

			} catch (Exception e) {
				e.printStackTrace();
				msg.what = DEL_LIST1_ERROR;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Fetches the contact-source list and stores it on the application before posting GET_OK, so
	 * later add and edit calls skip this request.
	 */
	class GetSourceThread extends Thread {
		int tag;

		public GetSourceThread(int tag) {
			this.tag = tag;
		}

		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request
						.init(DetailCrmCustomer.this,
								"http://server.example/waps/index/customsource");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());

				String res = request.post();
				Log.d("res_source", res + "");
				JSONObject jsonObject = new JSONObject(res);

				if (jsonObject.getString("qtRstBoot").equals("1")) {
					msg.what = GET_OK;
					// The tag is passed through as a boxed Integer; GET_OK casts it back to choose
					// the new or edit screen.
					if (tag == 0)
						msg.obj = 0;
					else
						msg.obj = 1;
					JSONArray array = jsonObject.getJSONArray("list");
					String[] arr = new String[array.length()];
					for (int i = 0; i < arr.length; i++) {
						arr[i] = array.getString(i);
					}
					app.setContact_source(arr);
				} else {
					msg.what = GET_FAIL;
					msg.obj = jsonObject.getString("qtRstMsg");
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
	 * Fetches the visit-state list, stores it on the application, and posts the tag so
	 * GET_VISIT_STATE_OK opens the right screen.
	 */
	class GetVisitStateThread extends Thread {
		int tag;

		public GetVisitStateThread(int tag) {
			this.tag = tag;
		}

		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request
						.init(DetailCrmCustomer.this,
								"http://server.example/waps/index/visitstate");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());

				String res = request.post();
				Log.d("res_visitstate", res + "");
				JSONObject jsonObject = new JSONObject(res);

				if (jsonObject.getString("qtRstBoot").equals("1")) {
					msg.what = GET_VISIT_STATE_OK;
					if (tag == 0)
						msg.obj = 0;
					else
						msg.obj = 1;
					JSONArray array = jsonObject.getJSONArray("list");
					String[] arr = new String[array.length()];
					for (int i = 0; i < arr.length; i++) {
						arr[i] = array.getString(i);
					}
					// Stored before the message is sent, so app.getCustom_VisitState() is non-null
					// by the time the handler starts the visit screen.
					app.setCustom_visitstate(arr);
				} else {
					msg.what = GET_VISIT_STATE_FAIL;
					msg.obj = jsonObject.getString("qtRstMsg");
				}

			} catch (Exception e) {
				e.printStackTrace();
				msg.what = GET_VISIT_STATE_FAIL;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	// 任务操作
	class rw_caozuo extends Thread {
		/**
		 * tag indexes rw_urls: 0 receive, 1 end, 2 complete, 3 restart.
		 */
		int tag;
		String id, endtime, starttime;

		/**
		 * Used for end, complete and restart, which send only the task id.
		 */
		public rw_caozuo(int tag, String id) {
			this.tag = tag;
			this.id = id;
		}

		/**
		 * The receive action, which also sends the task's start and end times.
		 */
		public rw_caozuo(String id, String starttime, String endtime) {
			this.tag = 0;
			this.id = id;
			this.starttime = starttime;
			this.endtime = endtime;
		}

		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmCustomer.this,
						rw_urls[tag]);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("taskid", id);
				// Only the receive request carries the time range.
				if (tag == 0) {
					request.addParams("starttime", starttime);
					request.addParams("endtime", endtime);
				}

				String res = request.post();
				Log.d("操作返回值", res);
				JSONObject json = new JSONObject(res);
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = RW_CAOZUOOK;
					msg.obj = id;
				} else {
					msg.what = RW_CAOZUOERROR;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				// Any exception, including a reply that is not JSON, is reported as RW_CAOZUOERROR
				// with the generic text.
				msg.what = RW_CAOZUOERROR;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	// Handler
	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		// Overrides dispatchMessage, so every posted message runs here on the UI thread. Results
		// that arrive after the activity has started finishing are dropped without touching views.
		@Override
		public void dispatchMessage(Message msg) {
			// 如果该activity还存在，获取服务器信息
			if (!isFinishing()) {
				switch (msg.what) {
				// 联系人线程 请求成功
				case LIST1_OK:
					// Because MyContactThread returns the full list, the old rows and this
					// customer's cached contacts are cleared before analyLXRJson adds and stores
					// the new ones.
					waitDialog.cancel();
					lxr_isRefresh = true;
					Log.d("list1", contactsData.size() + "");
					contactsData.clear();
					contactsBar.setVisibility(View.GONE);
					dynamic_footview.setVisibility(View.GONE);

					// 清空本地联系人记录
					DBHelper dbHelperlxr = new DBHelper(DetailCrmCustomer.this);
					SQLiteDatabase sdlxr = dbHelperlxr.getWritableDatabase();
					String sql = "delete from contect where QT_CUSTOM_ID = ?";
					sdlxr.execSQL(sql, new String[] { customer_id });
					sdlxr.close();
					dbHelperlxr.close();

					analyLXRJson((String) msg.obj);
					if (toast != null)
						toast.cancel();
					break;
				// The failure text goes into the list's empty view, which is visible only when the
				// list has no rows.
				case LIST1_FAIL:
					waitDialog.cancel();

					lxr_isRefresh = true;
					((TextView) lianxirenlist.getEmptyView())
							.setText((String) msg.obj);
					contactsBar.setVisibility(View.GONE);
					break;

				case DEL_LIST1_OK:
					waitDialog.cancel();

					// Removes rows whose QT_ID matches, then deletes the cached row with the same
					// id so a later cache load does not restore it.
					String lisnxirenid = (String) msg.obj;
					for (int i = 0; i < contactsData.size(); i++) {
						Map<String, String> map = contactsData.get(i);
						if (lisnxirenid.equals(map.get("QT_ID"))) {
							contactsData.remove(i);
						}
					}
					// 删除联系人本地记录
					DBHelper dbHelperlxr_del = new DBHelper(DetailCrmCustomer.this);
					SQLiteDatabase sdlxr_del = dbHelperlxr_del
							.getWritableDatabase();
					String lxr_del_sql = "delete from contect where QT_ID=?";
					sdlxr_del.execSQL(lxr_del_sql, new String[] { lisnxirenid });
					sdlxr_del.close();
					dbHelperlxr_del.close();

					lianxirendapter.notifyDataSetChanged();
					Toast.makeText(DetailCrmCustomer.this, "删除成功", 2000)
							.show();

					break;
				case DEL_LIST1_ERROR:
					waitDialog.cancel();

					Toast.makeText(DetailCrmCustomer.this,
							msg.obj + "删除联系人失败", 2000).show();
					break;

				case DEL_LIST3_OK:
					waitDialog.cancel();

					// Re-enables scroll paging for visits after a delete.
					bf_isRefresh = true;

					String baifangid = (String) msg.obj;
					for (int i = 0; i < baifangData.size(); i++) {
						Map<String, String> map = baifangData.get(i);
						if (baifangid.equals(map.get("QT_ID"))) {
							baifangData.remove(i);
						}
					}
					// 删除拜访本地记录
					DBHelper dbHelperbf_del = new DBHelper(
							DetailCrmCustomer.this);
					SQLiteDatabase sdbf_del = dbHelperbf_del.getWritableDatabase();
					String bf_del_sql = "delete from visit where QT_ID=?";
					sdbf_del.execSQL(bf_del_sql, new String[] { baifangid });
					sdbf_del.close();
					dbHelperbf_del.close();

					baifangdapter.notifyDataSetChanged();
					Toast.makeText(DetailCrmCustomer.this, "删除成功", 2000)
							.show();
					break;
				case DEL_LIST3_ERROR:
					waitDialog.cancel();
					bf_isRefresh = true;
					Toast.makeText(DetailCrmCustomer.this,
							msg.obj + "删除拜访记录失败", 2000).show();
					break;

				// Appends the page; flag 0 keeps the rows already shown.
				case LIST3_OK:
					waitDialog.cancel();
					analyBFJson((String) msg.obj, 0);
					baifangBar.setVisibility(View.GONE);
					bf_footview.setVisibility(View.GONE);
					bf_isRefresh = true;
					break;

				case LIST3_FRIST_OK:
					waitDialog.cancel();

					// A reload replaces both the list and this customer's cached visits with the
					// server's answer.
					baifangData.clear();

					// 清空本地拜访记录
					DBHelper dbHelperbf = new DBHelper(DetailCrmCustomer.this);
					SQLiteDatabase sdbf = dbHelperbf.getWritableDatabase();

					String bf_sql = "delete from visit where QT_CUSTOM_ID=?";
					sdbf.execSQL(bf_sql, new String[] { customer_id });
					sdbf.close();
					dbHelperbf.close();

					analyBFJson((String) msg.obj, 1);
					baifangBar.setVisibility(View.GONE);
					bf_footview.setVisibility(View.GONE);
					bf_isRefresh = true;
					break;
				case LIST3_FAIL:
					waitDialog.cancel();

					((TextView) baifanglist.getEmptyView())
							.setText((String) msg.obj);
					baifangBar.setVisibility(View.GONE);
					bf_footview.setVisibility(View.GONE);
					bf_isRefresh = true;
					break;

				case LIST3_FRIST_FAIL:
					waitDialog.cancel();

					// A failed reload keeps the current rows and only shows a toast.
					Toast.makeText(DetailCrmCustomer.this, "拜访记录刷新失败！", 2000)
							.show();
					baifangBar.setVisibility(View.GONE);
					bf_footview.setVisibility(View.GONE);
					bf_isRefresh = true;
					break;

				case LIST2_OK:
					waitDialog.cancel();

					// Appends a task page to the rows already shown.
					analyRWJson((String) msg.obj, 0);
					renwuBar.setVisibility(View.GONE);
					rw_footview.setVisibility(View.GONE);
					rw_isRefresh = true;
					break;

				case LIST2_FRIST_OK:
					waitDialog.cancel();

					// Reload: the list and this customer's crmrenwu rows are cleared before
					// analyRWJson refills and re-caches them.
					renwuData.clear();

					// 清空本地任务记录
					DBHelper dbHelperrw = new DBHelper(DetailCrmCustomer.this);
					SQLiteDatabase sdrw = dbHelperrw.getWritableDatabase();

					String sqlrw = "delete from crmrenwu where customid = ?";
					sdrw.execSQL(sqlrw, new String[] { customer_id });
					sdrw.close();
					dbHelperrw.close();

					analyRWJson((String) msg.obj, 1);
					renwuBar.setVisibility(View.GONE);
					rw_footview.setVisibility(View.GONE);
					rw_isRefresh = true;
					break;
				case LIST2_FAIL:
					waitDialog.cancel();

					((TextView) renwulist.getEmptyView())
							.setText((String) msg.obj);
					renwuBar.setVisibility(View.GONE);
					rw_footview.setVisibility(View.GONE);
					rw_isRefresh = true;
					break;

				case LIST2_FRIST_FAIL:
					waitDialog.cancel();

					// A failed reload keeps the current rows and only shows a toast.
					Toast.makeText(DetailCrmCustomer.this, "任务刷新失败！", 2000)
							.show();
					renwuBar.setVisibility(View.GONE);
					rw_footview.setVisibility(View.GONE);
					rw_isRefresh = true;
					break;

				case MAIN_OK:
					waitDialog.cancel();

					try {
						// Only the first object of the result array is shown.
						JSONObject json = ((JSONArray) msg.obj).getJSONObject(0);
						// replace removes each occurrence of the text "null", so a JSON null read
						// by getString shows as an empty field.
						zhuangtai.setText("状态："
								+ json.getString("QT_OF").replace("null", ""));
						dianhua.setText(""
								+ json.getString("QT_TEL_T").replace("null",
										""));
						dizhi.setText(""
								+ json.getString("QT_ADDRESS").replace("null",
										""));
						youxiang.setText(""
								+ json.getString("QT_STP").replace("null", ""));
						fuzeren.setText(""
								+ json.getString("QT_USER").replace("null", ""));
						laiyuan.setText(""
								+ json.getString("QT_SOURCE").replace("null",
										""));
						jibie.setText(""
								+ json.getString("QT_GRADE").replace("null",
										""));
						yuangongshu.setText(""
								+ json.getString("QT_COMPAY_NUM").replace(
										"null", ""));
						hangye.setText(""
								+ json.getString("OT_COMPAY_TRADE").replace(
										"null", ""));
						leixing.setText(""
								+ json.getString("QT_COMPAY_TYPE").replace(
										"null", ""));
						xingzhi.setText(""
								+ json.getString("QT_COMPAY_ATTR").replace(
										"null", ""));
						lianxiren.setText(""
								+ json.getString("QT_CONTACT").replace("null",
										""));
						chuanzhen.setText(""
								+ json.getString("QT_FAX").replace("null", ""));
						shouji.setText(""
								+ json.getString("QT_TEL").replace("null", ""));
						youbian.setText(""
								+ json.getString("QT_ZIP").replace("null", ""));
						wangzhi.setText(""
								+ json.getString("QT_WEBSITE").replace("null",
										""));
						miaoshu.setText(""
								+ json.getString("QT_CONTENT").replace("null",
										""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case MAIN_ERROR:
					waitDialog.cancel();
					new ErrorDialog(DetailCrmCustomer.this, (String) msg.obj)
							.show();
					break;

				case GET_OK:
					waitDialog.cancel();

					Intent intent = new Intent(DetailCrmCustomer.this,
							AddContactsActivity.class);
					intent.putExtra("id", customer_id);
					intent.putExtra("name", customer_name);
					// 0 means a new contact; otherwise the screen opens in edit mode with lxr_id,
					// which was stored before the fetch began.
					if ((Integer) msg.obj == 0) {
						intent.putExtra("type", "new");
						startActivityForResult(intent, REQUEST_CONTACTS);
					} else {
						intent.putExtra("type", "edit");
						intent.putExtra("contactid", lxr_id);
						startActivityForResult(intent, REQUEST_CONTACTS_EDIT);
					}

					break;
				case GET_FAIL:
					waitDialog.cancel();

					Toast.makeText(DetailCrmCustomer.this, "加载联系人来源失败", 300).show();
					break;

				case GET_VISIT_STATE_OK:
					waitDialog.cancel();

					Intent intent1 = new Intent(DetailCrmCustomer.this,
							AddCrmBaiFang.class);
					intent1.putExtra("id", customer_id);
					intent1.putExtra("name", customer_name);
					// 0 means a new visit record; otherwise edit mode with bf_id, which was saved
					// on the long press.
					if ((Integer) msg.obj == 0) {
						intent1.putExtra("type", "new");
						startActivityForResult(intent1, REQUEST_EXCHANGE);
					} else {
						intent1.putExtra("type", "edit");
						intent1.putExtra("baifangid", bf_id);
						startActivityForResult(intent1, REQUEST_EXCHANGE);

					}
					break;
				case GET_VISIT_STATE_FAIL:
					waitDialog.cancel();

					Toast.makeText(DetailCrmCustomer.this, "加载任务类型失败", 300)
							.show();
					break;

				// The wait dialog is reshown with new text, and the task list is reloaded with tag
				// 1; the LIST2_FRIST cases then cancel it.
				case RW_CAOZUOOK:
					waitDialog.cancel();
					waitDialog.show();
					waitDialog.SetWaitext("正在刷新数据");
					new MyTaskThread(1).start();
					break;
				case RW_CAOZUOERROR:
					waitDialog.cancel();
					// Kept in the toast field so the next toast from the list parsers can cancel
					// it.
					toast = Toast.makeText(DetailCrmCustomer.this, "操作失败!"
							+ (String) msg.obj, Toast.LENGTH_SHORT);
					toast.show();
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Handles the icons on a contact card, reading the phone number or e-mail from the contact map
	 * it was built with.
	 */
	class ActionClick implements OnClickListener {
		Map<String, String> map;

		public ActionClick(Map<String, String> map) {
			super();
			this.map = map;
		}

		@Override
		public void onClick(View view) {
			// The view's tag is a string set in the card layout; the phone, message and mail icons
			// are found by these same tags in initmytab1.
			String tag = (String) view.getTag();
			if (tag.equals("phone")) {
				// Starts a call with a tel: URI built from QT_TEL.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ map.get("QT_TEL")));
				startActivity(intent);
			} else if (tag.equals("message")) {
				// Opens an SMS composer addressed through an smsto: URI.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
						.parse("smsto:" + map.get("QT_TEL")));
				startActivity(intent);
			} else if (tag.equals("mail")) {
				Intent intent = new Intent(DetailCrmCustomer.this,
						EmailSendActivity.class);
				Log.d("email", map.get("QT_STP") + "@@@");
				// Passes QT_STP as the recipient extra "EMAIL.TO" to the in-app mail screen.
				intent.putExtra("EMAIL.TO", map.get("QT_STP"));
				startActivity(intent);
			}
		}
	}

	// 分析联系人json
	private void analyLXRJson(String str) {
		// Parses a contact reply, appends each entry to contactsData and inserts it into the
		// contect table. The caller has already cleared both, so the list and cache match the
		// reply.
		try {
			JSONObject sumdata = new JSONObject(str);
			Log.d("返回的客户信息", str);
			if (sumdata.getString("qtRstBoot").equals("1")) {
				// The server's count becomes the paging limit; 0 skips parsing and shows the
				// no-contacts toast.
				lxr_MaxDateNum = sumdata.getInt("count");
				if (lxr_MaxDateNum != 0) {
					JSONArray lxrdata = sumdata.getJSONArray("list");

					// One database handle is used for all inserts and closed after the loop.
					DBHelper dbHelper = new DBHelper(DetailCrmCustomer.this);
					SQLiteDatabase sd = dbHelper.getWritableDatabase();

					for (int i = 0; i < lxrdata.length(); i++) {
						try {
							JSONObject json = lxrdata.getJSONObject(i);
							Map<String, String> hashMap = new HashMap<String, String>();

							// Every key of the entry is copied, so the map holds whatever fields
							// the server sends, including QT_TEL_Q used by the adapter.
							Iterator<String> its = json.keys();
							while (its.hasNext()) {
								String key = (String) its.next();

								// Date fields are parsed and re-formatted with the same pattern,
								// which drops any text after the minutes. Text that does not parse
								// is kept as is.
								if (key.equals("QT_KDATE")
										|| key.equals("QT_EDATE")) {
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm");
									Date data;
									try {
										data = sdf.parse(json.getString(key)
												.toString());
										hashMap.put(key, sdf.format(data));
									} catch (ParseException e) {
										e.printStackTrace();
										Log.d("出错了", "1111");
										hashMap.put(key, json.getString(key));
									}
								} else {
									hashMap.put(key, json.getString(key));
								}
							}

							contactsData.add(hashMap);

							// 插入数据库
							sd.execSQL(
									"insert into contect(QT_ID,QT_CUSTOM,QT_JOB,QT_SOURCE,QT_CUSTOM_NAME,QT_USER_ID,QT_TEL,QT_CUSTOM_ID,QT_STP,QT_TEL_Q) values(?,?,?,?,?,?,?,?,?,?)",
									new String[] { hashMap.get("QT_ID"),
											hashMap.get("QT_CUSTOM"),
											hashMap.get("QT_JOB"),
											hashMap.get("QT_SOURCE"),
											hashMap.get("QT_CUSTOM_NAME"),
											hashMap.get("QT_USER_ID"),
											hashMap.get("QT_TEL"),
											hashMap.get("QT_CUSTOM_ID"),
											hashMap.get("QT_STP"),
											hashMap.get("QT_TEL_Q") });

						} catch (JSONException e) {
							// A malformed entry is skipped and the rest of the list is still
							// processed.
							e.printStackTrace();
						}
					}

					sd.close();
					dbHelper.close();

				} else {
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(DetailCrmCustomer.this, "暂时没有联系人!",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				// On a server error, paging is re-enabled and the server message goes into the
				// empty view.
				lxr_isRefresh = true;
				empty1.setText(sumdata.getString("qtRstMsg"));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			if (toast != null)
				toast.cancel();
			toast = Toast.makeText(DetailCrmCustomer.this, "加载出错，请重新加载!",
					Toast.LENGTH_SHORT);
			toast.show();
		}
		// Runs on every path, so the adapter reflects the clear done by the caller even when
		// parsing fails.
		lianxirendapter.notifyDataSetChanged();
	}

	// 分析任务json
	private void analyRWJson(String str, int flag) {
		// Same parse-and-cache flow for tasks; flag 1 clears renwuData before adding, so a reload
		// replaces the rows.
		try {
			JSONObject sumdata = new JSONObject(str);
			Log.d("返回的任务信息", str);
			if (sumdata.getString("qtRstBoot").equals("1")) {

				// The server count becomes the paging limit for the task tab.
				rw_MaxDateNum = sumdata.getInt("count");
				if (rw_MaxDateNum != 0) {
					JSONArray followdata = sumdata.getJSONArray("list");

					DBHelper dbHelper = new DBHelper(DetailCrmCustomer.this);
					SQLiteDatabase sd = dbHelper.getWritableDatabase();

					if (flag == 1)
						renwuData.clear();
					for (int i = 0; i < followdata.length(); i++) {
						try {
							JSONObject json = followdata.getJSONObject(i);
							Map<String, String> hashMap = new HashMap<String, String>();

							Iterator<String> its = json.keys();
							while (its.hasNext()) {
								String key = (String) its.next();
								// Every key is copied, and the insert below picks the twelve
								// columns that showtab2 reads back by position.
								hashMap.put(key, json.getString(key));
							}
							renwuData.add(hashMap);

							// 插入数据库
							sd.execSQL(
									"insert into crmrenwu(QT_ID,QT_TITLE,custom,descript,managename,username,caozuo,state,users,starttime,endtime,customid) values(?,?,?,?,?,?,?,?,?,?,?,?)",
									new String[] { hashMap.get("QT_ID"),
											hashMap.get("QT_TITLE"),
											hashMap.get("custom"),
											hashMap.get("descript"),
											hashMap.get("managename"),
											hashMap.get("username"),
											hashMap.get("caozuo"),
											hashMap.get("state"),
											hashMap.get("users"),
											hashMap.get("starttime"),
											hashMap.get("endtime"),
											hashMap.get("customid") });

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The completion toast shows once all tasks are loaded; with a count of 12, it
					// appears after pages of 5, 5 and 2 bring the size to 12.
					if (renwuData.size() == rw_MaxDateNum) {
						toast = Toast.makeText(DetailCrmCustomer.this, "任务更新完毕!",
								Toast.LENGTH_SHORT);
						toast.show();

					}
					sd.close();
					dbHelper.close();

				} else {
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(DetailCrmCustomer.this, "暂时没有关注!",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				rw_isRefresh = true;
				empty2.setText(sumdata.getString("qtRstMsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			empty2.setText("加载出错，请重新加载！");
		}
		renwudapter.notifyDataSetChanged();
	}

	// 分析拜访json
	private void analyBFJson(String str, int flag) {
		// Same flow for visits, except the entries come from the "result" array rather than
		// "list".
		try {
			JSONObject sumdata = new JSONObject(str);
			Log.d("返回的拜访记录信息", str);
			if (sumdata.getString("qtRstBoot").equals("1")) {
				bf_MaxDateNum = sumdata.getInt("count");
				if (bf_MaxDateNum != 0) {
					JSONArray followdata = sumdata.getJSONArray("result");

					DBHelper dbHelper = new DBHelper(DetailCrmCustomer.this);
					SQLiteDatabase sd = dbHelper.getWritableDatabase();

					// flag 1 clears the rows so the reload replaces them rather than duplicating
					// them.
					if (flag == 1)
						baifangData.clear();

					for (int i = 0; i < followdata.length(); i++) {
						try {
							JSONObject json = followdata.getJSONObject(i);
							Map<String, String> hashMap = new HashMap<String, String>();

							Iterator<String> its = json.keys();
							while (its.hasNext()) {
								String key = (String) its.next();
								hashMap.put(key, json.getString(key));
							}

							baifangData.add(hashMap);

							// 插入数据库
							sd.execSQL(
									"insert into visit(QT_ID,QT_USER,QT_TITLE,QT_CUSTOM,QT_DATE,QT_AIM,QT_CONTACT,QT_TEL,QT_CUSTOM_ID) values(?,?,?,?,?,?,?,?,?)",
									new String[] { hashMap.get("QT_ID"),
											hashMap.get("QT_USER"),
											hashMap.get("QT_TITLE"),
											hashMap.get("QT_CUSTOM"),
											hashMap.get("QT_DATE"),
											hashMap.get("QT_AIM"),
											hashMap.get("QT_CONTACT"),
											hashMap.get("QT_TEL"),
											hashMap.get("QT_CUSTOM_ID") });

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The toast appears only when the list size equals the server count.
					if (baifangData.size() == bf_MaxDateNum) {
						toast = Toast.makeText(DetailCrmCustomer.this, "拜访记录更新完毕!",
								Toast.LENGTH_SHORT);
						toast.show();
					}

					sd.close();
					dbHelper.close();

				} else {
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(DetailCrmCustomer.this, "暂时没有关注!",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				bf_isRefresh = true;
				empty3.setText(sumdata.getString("qtRstMsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			empty3.setText("加载出错，请重新加载！");
		}
		baifangdapter.notifyDataSetChanged();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK returns trigger reloads; a cancelled add or edit screen leaves the lists
		// as they are.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CONTACTS) {
				contactsBar.setVisibility(View.VISIBLE);
				// Both the add-contact and edit-contact returns reload the full contact list.
				new MyContactThread().start();

			}
			if (requestCode == REQUEST_CONTACTS_EDIT) {
				contactsBar.setVisibility(View.VISIBLE);
				new MyContactThread().start();

			}
			if (requestCode == REQUEST_EXCHANGE) {
				baifangBar.setVisibility(View.VISIBLE);
				// Tag 1 reloads from the start, so an added or edited visit appears with the rows
				// already shown.
				new MyBaiFangThread(1).start();
			}
			if (requestCode == REQUEST_TASK) {
				renwuBar.setVisibility(View.VISIBLE);
				// Tag 1 reloads tasks from the start with the current count plus one; the handler
				// sets rw_isRefresh back to true when it finishes.
				rw_isRefresh = false;
				new MyTaskThread(1).start();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
