/*
 * Shows one record fetched from a server: detail fields and a product list on the first tab, and
 * two paged lists (remarks held in beizhu, stage records held in jieduanData) on the other two
 * tabs. Worker threads send requests through Request and post Message codes to handler, which runs
 * on the main thread, updates the shared lists and their SimpleAdapters, and copies list rows into
 * the local SQLite tables chanceremark and chanceactive. Opening the second or third tab reads
 * that table first and goes to the network only when it has no rows for this record. Scrolling to
 * the bottom asks for the next page of 5 rows, while a refresh reloads from row 0. The bz_/jd_
 * refresh flags and max counts decide whether another page request may start.
 */
package com.qt.qtmc.crm.detail;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.myattention.MyScrollView;
import com.qt.qtmc.myattention.ScrollViewListener;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailCrmShangJi extends Activity{
	/**
	 * Detail views are filled by the MAIN_OK case; empty1..empty3 are the lists' empty views, and
	 * the remark and stage error paths write their messages into empty2 and empty3 through
	 * getEmptyView.
	 */
	private TextView shangjiming,suoshuzhe,shangjileixing,kehu,laiyuan,jieduan,mubiaoleixing,kenengxing,jine,xiayibu,jieshu,miaoshu,empty1,empty2,empty3;
	private LinearLayout tab1,tab2,tab3,crm_scroll_layout;
	private ListView chanpinList,beizhuList,jieduanList;
	private SimpleAdapter adapter1,adapter2,adapter3;
	/**
	 * Backing lists of adapter1..adapter3, changed on the main thread; the list threads read
	 * beizhu and jieduanData sizes from their own threads to build the start and page_size
	 * parameters.
	 */
	private List<Map<String, String>> chanpin,beizhu,jieduanData;//数据源
	private View bz_footview,jd_footview;
	private ProgressBar beizhuBar,jieduanBar;
	private RadioGroup rg;
	private MyScrollView sc;
	/**
	 * Set false when a load starts and back to true by the handler when the result arrives, so
	 * scroll events during a pending request start nothing.
	 */
	private boolean bz_isRefresh = true,jd_isRefresh = true;//记录是否刷新
	/**
	 * Row totals from the server; paging continues while a list holds fewer rows than this.
	 * Loading from the local cache sets 9999 so later scrolls still reach the server.
	 */
	private int bz_MaxDateNum = 0,jd_MaxDateNum = 0;//总条数
	/**
	 * id is the record id from the intent, sent in most requests and used as the QT_FID filter;
	 * beizhu_clickid is the QT_ID of the last long-pressed remark, read by EditMarkThread, the
	 * delete thread and the DELOK cache delete.
	 */
	private String id,beizhu_clickid;
	private WaitDialog waitDialog;
	private imApp app;
	/**
	 * checkDialog holds whichever dialog was built last (add form, edit form or delete
	 * confirmation), so each button's cancel closes that one; img_dialog is the edit/delete
	 * chooser.
	 */
	private CustomDialog checkDialog,img_dialog;
	/**
	 * Inputs of the most recently built remark form; AddMarkThread and EditMarkThread read them
	 * from their worker threads.
	 */
	private EditText title,fname;
	private ListView list;
	private Toast toast;
	/**
	 * Message codes for handler: plain LIST codes answer page loads (thread tag 0), FRIST codes
	 * answer refreshes (tag 1), and the ADD codes are shared by adding and editing a remark.
	 */
	private final int MAIN_OK = 0;
	private final int MAIN_FAIL = 1;
	private final int LIST2_OK = 2;
	private final int LIST2_FAIL = 3;
	private final int LIST2_FRIST_OK = 4;
	private final int LIST2_FRIST_FAIL = 5;
	private final int LIST2_ADD_OK = 6;
	private final int LIST2_ADD_FAIL = 7;
	private final int LIST3_OK = 8;
	private final int LIST3_FAIL = 9;
	private final int LIST3_FRIST_OK = 10;
	private final int LIST3_FRIST_FAIL = 11;
	private final int DELOK = 12;
	private final int DELERROR = 13;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_shangji_detail);
		app = (imApp)getApplication();
		
		shangjiming = (TextView)findViewById(R.id.shangji_item_name);
		suoshuzhe = (TextView)findViewById(R.id.shangji_item_suoshuzhe);
		shangjileixing = (TextView)findViewById(R.id.shangji_item_shangjileixing);
		kehu = (TextView)findViewById(R.id.shangji_item_kehu);
		laiyuan = (TextView)findViewById(R.id.shangji_item_laiyuan);
		jieduan = (TextView)findViewById(R.id.shangji_item_jieduan);
		mubiaoleixing = (TextView)findViewById(R.id.shangji_item_mubiaoleixing);
		kenengxing = (TextView)findViewById(R.id.shangji_item_kenengxing);
		jine = (TextView)findViewById(R.id.shangji_item_jine);
		xiayibu = (TextView)findViewById(R.id.shangji_item_xiayibu);
		jieshu = (TextView)findViewById(R.id.shangji_item_jieshu);
		miaoshu = (TextView)findViewById(R.id.shangji_item_miaoshu);
		
		tab1 = (LinearLayout)findViewById(R.id.tab0);
		tab2 = (LinearLayout)findViewById(R.id.tab1);
		tab3 = (LinearLayout)findViewById(R.id.tab2);
		
		chanpin = new ArrayList<Map<String, String>>();
		chanpinList = (ListView)findViewById(R.id.shangji_list0);
		empty1 = (TextView)findViewById(R.id.empty);
		chanpinList.setEmptyView(empty1);
		adapter1 = new SimpleAdapter(this, chanpin, R.layout.crm_shangji_chanpin_item,
				new String[]{"name","prod","price","count","total"},
				new int[]{R.id.shangji_cp_item_name
				,R.id.shangji_cp_item_bianhao
				,R.id.shangji_cp_item_danjia
				,R.id.shangji_cp_item_shuliang
				,R.id.shangji_cp_item_xiaoji});
		chanpinList.setAdapter(adapter1);
		
		// The record id comes from the launching intent and is needed by the detail, remark and
		// stage requests.
		id = getIntent().getStringExtra("id");
		Log.d("显示的id",id);
		
		// The wait dialog opened here is closed by the MAIN_OK or MAIN_FAIL case once MyThread
		// reports back.
		waitDialog = new WaitDialog(DetailCrmShangJi.this, "正在加载数据，请稍后。。。");
		waitDialog.show();
		new MyThread().start();
		// Both extra lists are only wired up here; their data loads when showtab2 or showtab3
		// runs.
		inittab2();
		inittab3();
		
		crm_scroll_layout = (LinearLayout)findViewById(R.id.crm_scroll_layout);
		rg = (RadioGroup)findViewById(R.id.detail_rg);
		sc = (MyScrollView)findViewById(R.id.crm_shangji_scroll);
		// The bottom is reached when the content height is at most scrollY plus viewport height;
		// with content 2000, viewport 800 and scrollY 1200, 2000 <= 2000 starts the next page.
		// Which list pages depends on the checked radio button.
		sc.setScrollListener(new ScrollViewListener() {
			
			public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
				int id = rg.getCheckedRadioButtonId();
				if(id == R.id.customer_tab1){
					if((crm_scroll_layout.getMeasuredHeight() <= sc.getScrollY() + sc.getHeight()) && (beizhu.size() < bz_MaxDateNum) && bz_isRefresh){
						bz_footview.setVisibility(View.VISIBLE);
						// Tag 0 asks for 5 rows starting at the current list size, so the result
						// is appended by the LIST2_OK case.
						new MyMarkThread(0).start();
						// Cleared right after starting the thread so repeated scroll callbacks
						// don't start a second page load.
						bz_isRefresh = false;
					}
				}else{
					if(id == R.id.customer_tab2){
						if((crm_scroll_layout.getMeasuredHeight() <= sc.getScrollY() + sc.getHeight()) && (jieduanData.size() < jd_MaxDateNum) && jd_isRefresh){
							jd_footview.setVisibility(View.VISIBLE);
							new MyActiveThread(0).start();
							jd_isRefresh = false;
						}
					}
				}
			}

		});
	}
	
	public void inittab2(){
		beizhu = new ArrayList<Map<String, String>>();
		beizhuList = (ListView)findViewById(R.id.shangji_list1);
		empty2 = (TextView)findViewById(R.id.empty1);
		beizhuList.setEmptyView(empty2);
		beizhuBar = (ProgressBar)findViewById(R.id.shangji_list1_bar);
		
		// Footer shown only while a scroll-triggered page load is running; hidden again in every
		// remark result case.
		bz_footview = getLayoutInflater().inflate(R.layout.myattention_more_date, null);
		beizhuList.addFooterView(bz_footview);
		bz_footview.setVisibility(View.GONE);
		
		adapter2 = new SimpleAdapter(this, beizhu, R.layout.crm_product_mark_item,
				new String[]{"QT_TITLE","QT_CONENT"},
				new int[]{R.id.product_mark_item_name
						,R.id.product_mark_item_conent});
		beizhuList.setAdapter(adapter2);
		// A long press opens a chooser to edit or delete the pressed remark.
		beizhuList.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// A position at or past the list size is the footer row, which has no data.
				if(arg2 >= beizhu.size()){
					return false;
				}
				final int p = arg2;
				// Kept in a field because the edit and delete threads read it later; the next long
				// press overwrites it.
				beizhu_clickid = (beizhu.get(p).get("QT_ID")).toString();
				// The edit form is built now, filled with the current title and content, but shown
				// only if the edit button is chosen.
				final View checkView = getLayoutInflater().inflate(R.layout.crm_shangji_mark_add, null);
				title = (EditText)checkView.findViewById(R.id.mark_title);
				fname = (EditText)checkView.findViewById(R.id.mark_contect);
				title.setText((beizhu.get(p).get("QT_TITLE")).toString());
				fname.setText((beizhu.get(p).get("QT_CONENT")).toString());
				
				Button yesB = (Button)checkView.findViewById(R.id.yes);
				yesB.setText("确定");
				yesB.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						if(title.getText().toString().trim().equals("")){
							Toast.makeText(DetailCrmShangJi.this, "请输入备注标题", 2000).show();
							title.requestFocus();
						}else{
							checkDialog.cancel();
							waitDialog.show();
							new EditMarkThread().start();
						}
					}
				});
				
				Button noB = (Button)checkView.findViewById(R.id.no);
				noB.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						checkDialog.cancel();
					}
				});
				checkDialog = new CustomDialog(DetailCrmShangJi.this, checkView);
				
				
				// The chooser titled with the remark's title; a touch outside or back closes it.
				img_dialog = new CustomDialog(DetailCrmShangJi.this, R.layout.share_getimg);
				img_dialog.show();
				img_dialog.setCanceledOnTouchOutside(true);
				img_dialog.setCancelable(true);
				TextView titledialog = (TextView)img_dialog.findViewById(R.id.mydialog_customdialog_title);
				Button btn01 = (Button)img_dialog.findViewById(R.id.share_getimg_new);
				Button btn02 = (Button)img_dialog.findViewById(R.id.share_getimg_old);
				titledialog.setText(beizhu.get(arg2).get("QT_TITLE"));
				btn01.setText("编辑");
				btn02.setText("删除");
				//编辑备注
				btn01.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						img_dialog.cancel();
						checkDialog.show();
					}
				});
				//删除备注
				btn02.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						img_dialog.cancel();
						// The delete confirmation replaces checkDialog, so its buttons cancel the
						// confirmation and not the edit form.
						View checkView = getLayoutInflater().inflate(R.layout.sys_exit, null);
						TextView text = (TextView) checkView.findViewById(R.id.no_network_msg);
						Button yesB = (Button) checkView.findViewById(R.id.sys_exit_exit);
						
						text.setText("确定删除"+ (beizhu.get(p).get("QT_TITLE")).toString() +"吗？");
						yesB.setText("确定");
						yesB.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								waitDialog.SetWaitext("正在删除...");
								waitDialog.show();
								checkDialog.cancel();
								// The id is passed at construction, so a later long press doesn't
								// change which remark this thread deletes.
								new DelBeizhuThread(beizhu_clickid).start();
							}
						});
						Button noB = (Button) checkView.findViewById(R.id.sys_exit_cancel);
						noB.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								checkDialog.cancel();
							}
						});
						checkDialog = new CustomDialog(DetailCrmShangJi.this,checkView);
						checkDialog.show();
					}
				});
				
				// Returns false, reporting the long press as not consumed.
				return false;
			}
		});
	}
	public void inittab3(){
		jieduanData = new ArrayList<Map<String, String>>();
		jieduanList = (ListView)findViewById(R.id.shangji_list2);
		empty3 = (TextView)findViewById(R.id.empty2);
		jieduanList.setEmptyView(empty3);
		jieduanBar = (ProgressBar)findViewById(R.id.shangji_list2_bar);
		
		// Same footer layout as the remark list, shown while a stage page loads.
		jd_footview = getLayoutInflater().inflate(R.layout.myattention_more_date, null);
		jieduanList.addFooterView(jd_footview);
		jd_footview.setVisibility(View.GONE);
		
		// Columns follow the JSON keys that analyJDJson copies into each row map.
		adapter3 = new SimpleAdapter(this, jieduanData, R.layout.crm_shangji_jieduan_item,
				new String[]{"QT_STAGE","QT_MONEY","QT_POSS","QT_EDATE","QT_UPDATE"},
				new int[]{R.id.jieduan_item_name,
						R.id.jieduan_item_jine,
						R.id.jieduan_item_kenengxing,
						R.id.jieduan_item_enddate,
						R.id.jieduan_item_lastdate});
		jieduanList.setAdapter(adapter3);
	}
	
	public void showtab1(View view){
		tab1.setVisibility(View.VISIBLE);
		tab2.setVisibility(View.GONE);
		tab3.setVisibility(View.GONE);
	}
	
	public void showtab2(View view)
	{
		tab2.setVisibility(View.VISIBLE);
		tab1.setVisibility(View.GONE);
		tab3.setVisibility(View.GONE);
		// Loads only while the list is empty, so switching back to this tab keeps what was already
		// loaded.
		if(beizhu == null || beizhu.size() == 0){
			DBHelper dbHelper = new DBHelper(DetailCrmShangJi.this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			String sql ="select * from chanceremark where QT_FID= ? order by QT_ID desc";
			Cursor cursor = sd.rawQuery(sql, new String[]{id});
			
			// Cached rows exist: they are shown without a request, and the max is set to 9999 so a
			// scroll then asks the server for rows after the cached ones.
			if(cursor.getCount() != 0){ //先在本地加载数据
				Log.d("本地任务","bendi");
				//可以继续获取更多数据
				bz_MaxDateNum = 9999;
				while(cursor.moveToNext()){
					HashMap<String, String> hashMap = new HashMap<String, String>();
					// Column indexes assume the table's columns are in the order of the insert in
					// analyBZJson: QT_ID, QT_FID, QT_FNAME, QT_USER, QT_TITLE, QT_CONENT, QT_DATA.
					hashMap.put("QT_ID", cursor.getString(0));
					hashMap.put("QT_FID", cursor.getString(1));
					hashMap.put("QT_FNAME", cursor.getString(2));
					hashMap.put("QT_USER", cursor.getString(3));
					hashMap.put("QT_TITLE", cursor.getString(4));
					hashMap.put("QT_CONENT", cursor.getString(5));
					hashMap.put("QT_DATA", cursor.getString(6));
					beizhu.add(hashMap);
				}
				adapter2.notifyDataSetChanged();
				beizhuBar.setVisibility(View.GONE);
			}else{	//从网络加载数据
				// No cached rows: the first page of 5 comes from the server and the progress bar
				// stays until the handler answers.
				beizhuBar.setVisibility(View.VISIBLE);
				new MyMarkThread(0).start();
				Log.d("网络任务","wangluo");
			}
			cursor.close();
			sd.close();
			dbHelper.close();
		}
	}
	public void showtab3(View view)
	{
		tab3.setVisibility(View.VISIBLE);
		tab1.setVisibility(View.GONE);
		tab2.setVisibility(View.GONE);
		// Same cache-first logic as the remark tab, using the chanceactive table.
		if(jieduanData == null || jieduanData.size() == 0){
			DBHelper dbHelper = new DBHelper(DetailCrmShangJi.this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			String sql ="select * from chanceactive where QT_FID= ? order by QT_ID desc";
			Cursor cursor = sd.rawQuery(sql, new String[]{id});
			
			if(cursor.getCount() != 0){ //先在本地加载数据
				Log.d("本地任务","bendi");
				jd_MaxDateNum = 9999;
				while(cursor.moveToNext()){
					HashMap<String, String> hashMap = new HashMap<String, String>();
					// Indexes follow the insert column order in analyJDJson: QT_ID, QT_FID,
					// QT_MONEY, QT_STAGE, QT_POSS, QT_UPDATE, QT_EDATE.
					hashMap.put("QT_ID", cursor.getString(0));
					hashMap.put("QT_FID", cursor.getString(1));
					hashMap.put("QT_MONEY", cursor.getString(2));
					hashMap.put("QT_STAGE", cursor.getString(3));
					hashMap.put("QT_POSS", cursor.getString(4));
					hashMap.put("QT_UPDATE", cursor.getString(5));
					hashMap.put("QT_EDATE", cursor.getString(6));
					jieduanData.add(hashMap);
				}
				adapter3.notifyDataSetChanged();
				jieduanBar.setVisibility(View.GONE);
			}else{	//从网络加载数据
				jieduanBar.setVisibility(View.VISIBLE);
				new MyActiveThread(0).start();
				Log.d("网络任务","wangluo");
			}
			cursor.close();
			sd.close();
			dbHelper.close();
		}
	}
	
	/**
	 * Refreshes the list of the checked tab with tag 1, which reloads from row 0 with a page size
	 * one larger than the current count.
	 */
	public void upload(View view){
		int id = rg.getCheckedRadioButtonId();
		if(id == R.id.customer_tab1){
			beizhuBar.setVisibility(View.VISIBLE);
			// The remark refresh starts without checking the count or the pending flag.
			new MyMarkThread(1).start();
			bz_isRefresh = false;
		}else{
			if(id == R.id.customer_tab2){
				// The stage refresh starts only while fewer rows are held than the max and no
				// stage load is pending.
				if(jieduanData.size() < jd_MaxDateNum && jd_isRefresh){
					jieduanBar.setVisibility(View.VISIBLE);
					new MyActiveThread(1).start();
					jd_isRefresh = false;
				}
			}
		}
	}
	/**
	 * 添加备注按钮监听
	 * @param view
	 */
	public void addMark(View view){
		// The add form is a new view each time; title and fname are repointed to its inputs for
		// AddMarkThread to read.
		View checkView = getLayoutInflater().inflate(R.layout.crm_shangji_mark_add, null);
		title = (EditText)checkView.findViewById(R.id.mark_title);
		fname = (EditText)checkView.findViewById(R.id.mark_contect);
		
		Button yesB = (Button)checkView.findViewById(R.id.yes);
		yesB.setText("确定");
		yesB.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// A title that is empty after trimming is rejected and the form stays open; the
				// content may be empty.
				if(title.getText().toString().trim().equals("")){
					Toast.makeText(DetailCrmShangJi.this, "请输入备注标题", 2000).show();
					title.requestFocus();
				}else{
					checkDialog.cancel();
					waitDialog.show();
					new AddMarkThread().start();
				}
			}
		});
		
		Button noB = (Button)checkView.findViewById(R.id.no);
		noB.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				checkDialog.cancel();
			}
		});
		checkDialog = new CustomDialog(DetailCrmShangJi.this, checkView);
		checkDialog.show();
	}
	
	/**
	 * Created with the Activity on the main thread, so every case below runs on the main thread
	 * and may touch views and lists.
	 */
	Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MAIN_OK:
				waitDialog.cancel();
				try {
					JSONObject json = (JSONObject)msg.obj;
					//设置商机信息
					shangjiming.setText(json.getString("QT_NAME"));
					suoshuzhe.setText(json.getString("QT_USER"));
					shangjileixing.setText(json.getString("QT_TYPE"));
					kehu.setText(json.getString("QT_CUSTOM"));
					laiyuan.setText(json.getString("QT_SOURCE"));
					jieduan.setText(json.getString("QT_STAGE"));
					mubiaoleixing.setText(json.getString("QT_MBLB"));
					// The percent sign is appended to the server value.
					kenengxing.setText(json.getString("QT_POSS")+"%");
					jine.setText(json.getString("QT_MONEY"));
					xiayibu.setText(json.getString("QT_NEXT"));
					jieshu.setText(json.getString("QT_EDATE"));
					miaoshu.setText(json.getString("QT_CONTENT"));
					//设置产品信息
					if(!(json.getJSONArray("QT_PRO").toString().equals(""))){
						JSONArray jsonArray = json.getJSONArray("QT_PRO");
						for(int i = 0 ; i < jsonArray.length() ; i++){
							JSONObject jsoncp = jsonArray.getJSONObject(i);
							HashMap<String, String> hashMap = new HashMap<String, String>();
							String key = null;
							Iterator<String> its = jsoncp.keys();
							while(its.hasNext()){
								key = its.next();
								hashMap.put(key, jsoncp.get(key).toString());
							}
							chanpin.add(hashMap);
						}
						adapter1.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case MAIN_FAIL:
				waitDialog.cancel();
				Toast.makeText(DetailCrmShangJi.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case LIST2_OK:
				waitDialog.cancel();
				// Flag 0 appends the page to the rows already shown.
				analyBZJson((String)msg.obj,0);
				beizhuBar.setVisibility(View.GONE);
				bz_footview.setVisibility(View.GONE);
				bz_isRefresh = true;
				break;
			case LIST2_FAIL:
				waitDialog.cancel();
				// The error text lands in the empty view, so it shows only while the list has no
				// rows.
				TextView text = (TextView) beizhuList.getEmptyView();
				text.setText((String)msg.obj);
				beizhuBar.setVisibility(View.GONE);
				bz_footview.setVisibility(View.GONE);
				bz_isRefresh = true;
				break;
			case LIST2_FRIST_OK:
				waitDialog.cancel();
				// A refresh clears the list and deletes this record's cached rows first, so the
				// cache ends up holding only what the refresh returns.
				beizhu.clear();
				DBHelper dbHelperbf = new DBHelper(DetailCrmShangJi.this);
				SQLiteDatabase sdbf = dbHelperbf.getWritableDatabase();
				String bf_sql ="delete from chanceremark where QT_FID=?";
				sdbf.execSQL(bf_sql,new String[]{id});
				sdbf.close();
				dbHelperbf.close();
				
				analyBZJson((String)msg.obj,1);
				beizhuBar.setVisibility(View.GONE);
				bz_footview.setVisibility(View.GONE);
				bz_isRefresh = true;
				break;
			case LIST2_FRIST_FAIL:
				waitDialog.cancel();
				Toast.makeText(DetailCrmShangJi.this, "业务备注刷新失败！", 2000).show();
				beizhuBar.setVisibility(View.GONE);
				bz_footview.setVisibility(View.GONE);
				bz_isRefresh = true;
				break;
			case LIST2_ADD_OK:
				waitDialog.cancel();
				beizhuBar.setVisibility(View.VISIBLE);
				// Add and edit both end here; a tag 1 refresh reloads the list with one extra row
				// so a new remark fits.
				bz_isRefresh = false;
				Log.d("添加成功", "添加成功");
				new MyMarkThread(1).start();
				break;
			case LIST2_ADD_FAIL:
				waitDialog.cancel();
				// Shows the server or request error; the form was already closed when the thread
				// started.
				Toast.makeText(DetailCrmShangJi.this, (String)msg.obj, 20000).show();
				break;
			case LIST3_OK:
				waitDialog.cancel();
				analyJDJson((String)msg.obj,0);
				jieduanBar.setVisibility(View.GONE);
				jd_footview.setVisibility(View.GONE);
				jd_isRefresh = true;
				break;
			case LIST3_FAIL:
				waitDialog.cancel();
				TextView text1 = (TextView) jieduanList.getEmptyView();
				text1.setText((String)msg.obj);
				jieduanBar.setVisibility(View.GONE);
				jd_footview.setVisibility(View.GONE);
				jd_isRefresh = true;
				break;
			case LIST3_FRIST_OK:
				waitDialog.cancel();
				// Same clear-and-recache sequence as LIST2_FRIST_OK for the stage table.
				jieduanData.clear();
				DBHelper dbHelperjd = new DBHelper(DetailCrmShangJi.this);
				SQLiteDatabase sdjd = dbHelperjd.getWritableDatabase();
				String jd_sql ="delete from chanceactive where QT_FID=?";
				sdjd.execSQL(jd_sql,new String[]{id});
				sdjd.close();
				dbHelperjd.close();
				
				analyJDJson((String)msg.obj,1);
				jieduanBar.setVisibility(View.GONE);
				jd_footview.setVisibility(View.GONE);
				jd_isRefresh = true;
				break;
			case LIST3_FRIST_FAIL:
				waitDialog.cancel();
				Toast.makeText(DetailCrmShangJi.this, "阶段记录刷新失败！", 2000).show();
				jieduanBar.setVisibility(View.GONE);
				jd_footview.setVisibility(View.GONE);
				jd_isRefresh = true;
				break;
			case DELOK:
				waitDialog.cancel();
				// The server accepted the delete, so the cached row with this QT_ID is removed
				// too.
				DBHelper dbHelperdelbeizhu = new DBHelper(DetailCrmShangJi.this);
				SQLiteDatabase sddel = dbHelperdelbeizhu.getWritableDatabase();
				String del_sql = "delete from chanceremark where QT_ID=?";
				sddel.execSQL(del_sql,new String[]{beizhu_clickid});
				sddel.close();
				dbHelperdelbeizhu.close();
				//刷新本地商机备注列表
				beizhuBar.setVisibility(View.VISIBLE);
				// The refresh size is computed from beizhu, which still holds the deleted row, so
				// the page is one row larger than the new count needs.
				new MyMarkThread(1).start();
				break;
			case DELERROR:
				waitDialog.cancel();
				Toast.makeText(DetailCrmShangJi.this, "删除商机备注失败", 2000).show();
				break;
			}
		};
	};
	
	/**
	 * flag:加载类型：0加载更多数据；1刷新；
	 * @param string
	 */
	private void analyBZJson(String string,int flag){
		try {
			JSONObject jsonObject = new JSONObject(string);
			Log.d("返回的备注信息", string);
			if(jsonObject.getString("qtRstBoot").equals("1")){
				// A total of 0 skips the list and only shows a toast; on refresh the handler had
				// already cleared the rows.
				bz_MaxDateNum = jsonObject.getInt("total");
				// 更新完毕，Toast任务
				if(bz_MaxDateNum != 0){
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					//更新本地商机备注信息
					DBHelper dbHelper = new DBHelper(DetailCrmShangJi.this);
					SQLiteDatabase sd = dbHelper.getWritableDatabase();
					if(flag == 1){
						// Clears again on refresh; flag 0 keeps earlier rows and appends.
						beizhu.clear();	//如果是刷新就要清除之前的所有加载信息
					}
					for(int i = 0 ; i < jsonArray.length() ; i++){
						try {
							JSONObject json = jsonArray.getJSONObject(i);
							// Every key of the element becomes a map key, so the map carries
							// whatever fields the server sends.
							Map<String, String> map = new HashMap<String, String>();
							Iterator<String> its = json.keys(); 
							while(its.hasNext()){ 
								String key = its.next(); 
								map.put(key, json.getString(key));
							}
							beizhu.add(map);
							
							String sqlInsert = "insert into chanceremark(QT_ID,QT_FID,QT_FNAME,QT_USER,QT_TITLE,QT_CONENT,QT_DATA) values(?,?,?,?,?,?,?)";
							sd.execSQL(sqlInsert, new String[]{map.get("QT_ID"),map.get("QT_FID"),map.get("QT_FNAME"),map.get("QT_USER"),map.get("QT_TITLE"),map.get("QT_CONENT"),map.get("QT_DATA")});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Example: total 12, 10 rows held, and a page returning 2 gives 12, which
					// shows the done toast.
					if(beizhu.size() == bz_MaxDateNum){
						toast = Toast.makeText(DetailCrmShangJi.this,
								"业务备注更新完毕!",
								Toast.LENGTH_SHORT);
						toast.show();
					}
					sd.close();
					dbHelper.close();
					
				}else{
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(DetailCrmShangJi.this, "暂时没有关注!",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}else{
				// On a non-success status the max drops to the current count, so size < max fails
				// and scroll paging stops until a later success resets the max.
				bz_MaxDateNum = beizhu.size();
				bz_isRefresh = true;
				TextView text = (TextView) beizhuList.getEmptyView();
				text.setText(jsonObject.getString("qtRstMsg"));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			TextView text = (TextView) beizhuList.getEmptyView();
			text.setText("加载出错，请重新加载！");
		}
		// Runs on every path, so the list redraws even after an error.
		adapter2.notifyDataSetChanged();
	}
	/**
	 * 解析阶段记录json字符串
	 * flag：加载类型：0加载更多数据；1刷新；
	 * @param string
	 */
	private void analyJDJson(String string,int flag){
		try {
			JSONObject jsonObject = new JSONObject(string);
			Log.d("返回的阶段信息", string);
			if(jsonObject.getString("qtRstBoot").equals("1")){
				// total is optional here: when absent 9999 is used, so scroll paging continues
				// until a non-success reply caps it.
				jd_MaxDateNum = jsonObject.optInt("total", 9999);
				// Unlike the remark parser there is no zero-total branch; the list is read
				// whenever the status is "1".
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				//更新本地阶段记录信息
				DBHelper dbHelper = new DBHelper(DetailCrmShangJi.this);
				SQLiteDatabase sd = dbHelper.getWritableDatabase();
				if(flag == 1){
					jieduanData.clear();	//如果是刷新就要清除之前的所有加载信息
				}
				for(int i = 0 ; i < jsonArray.length() ; i++){
					try {
						JSONObject json = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						Iterator<String> its = json.keys(); 
						while(its.hasNext()){ 
							String key = its.next(); 
							Log.d(key,json.getString(key));
							map.put(key, json.getString(key));
						}
						jieduanData.add(map);
						
						String sqlInsert = "insert into chanceactive(QT_ID,QT_FID,QT_MONEY,QT_STAGE,QT_POSS,QT_UPDATE,QT_EDATE) values(?,?,?,?,?,?,?)";
						sd.execSQL(sqlInsert, new String[]{map.get("QT_ID"),map.get("QT_FID"),map.get("QT_MONEY"),map.get("QT_STAGE"),map.get("QT_POSS"),map.get("QT_UPDATE"),map.get("QT_EDATE")});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				sd.close();
				dbHelper.close();
			}else{
				// Same capping as the remark parser: the max becomes the current count so paging
				// stops.
				jd_MaxDateNum = jieduanData.size();
				jd_isRefresh = true;
				TextView text = (TextView) jieduanList.getEmptyView();
				text.setText(jsonObject.getString("qtRstMsg"));
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			TextView text = (TextView) jieduanList.getEmptyView();
			text.setText("加载出错，请重新加载！");
		}
		adapter3.notifyDataSetChanged();
	}
	
	/**
	 * 添加商机备注线程
	 *
	 */
	class AddMarkThread extends Thread{
		@Override
		public void run() {
			// Each worker creates its own Looper before the request and sends exactly one Message
			// to handler.
			Message msg = new Message();
			Looper.prepare();
			
			try {
				Request request = Request.init(DetailCrmShangJi.this, "http://app.example/waps/index/addchanceremark");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				request.addParams("title", title.getText().toString());
				// The record name is taken from the detail view, so it holds the server value only
				// after MAIN_OK has filled it.
				request.addParams("fname", shangjiming.getText().toString());
				// Content is sent only when not blank after trimming.
				if(!fname.getText().toString().trim().equals("")){
					request.addParams("content", fname.getText().toString());
				}
				String res = request.post();
				
				Log.d("添加商机备注：", ""+res);
				JSONObject json = new JSONObject(res);
				if(json.getString("qtRstBoot").equals("1")){
					msg.what = LIST2_ADD_OK;
				}else{
					msg.what = LIST2_ADD_FAIL;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = LIST2_ADD_FAIL;
				msg.obj = "数据请求失败";
			}
			
			// quit is requested before loop, so loop returns at once and the thread ends after
			// posting its result.
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * 编辑商机备注线程
	 *
	 */
	class EditMarkThread extends Thread{
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			
			try {
				Request request = Request.init(DetailCrmShangJi.this, "http://app.example/waps/index/editchanceremark");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				// Edits the last long-pressed remark; no record name is sent.
				request.addParams("id", beizhu_clickid);
				request.addParams("title", title.getText().toString());
				if(!fname.getText().toString().trim().equals("")){
					request.addParams("content", fname.getText().toString());
				}
				String res = request.post();
				Log.d("编辑商机备注：", ""+res);
				JSONObject json = new JSONObject(res);
				if(json.getString("qtRstBoot").equals("1")){
					// Shares the add success code, so a successful edit also triggers a refresh.
					msg.what = LIST2_ADD_OK;
				}else{
					msg.what = LIST2_ADD_FAIL;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = LIST2_ADD_FAIL;
				msg.obj = "数据请求失败";
			}
			
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * 加载详情线程
	 *
	 */
	class MyThread extends Thread{
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				
				Request request = Request.init(DetailCrmShangJi.this, "http://app.example/waps/index/viewchance");

				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);

				String res = request.post();
				Log.d("商机详情：", ""+res);
				JSONObject json = new JSONObject(res);
				if(json.getString("qtRstBoot").equals("1")){
					msg.what = MAIN_OK;
					// The result object itself is the message payload that the MAIN_OK case reads.
					msg.obj = json.getJSONObject("result");
				}else{
					msg.what = MAIN_FAIL;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = MAIN_FAIL;
				msg.obj = "数据请求失败";
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * 加载商机备注列表类
	 *
	 */
	class MyMarkThread extends Thread{
		/**
		 * 0 loads the next page after the rows held, 1 reloads from the start.
		 */
		int tag = 0;
		public MyMarkThread(int tag){
			this.tag = tag;
		}
		
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmShangJi.this, "http://app.example/waps/index/chanceremark");

				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				if(tag == 0){
					// Example: 10 rows held gives start 10 and page_size 5.
					request.addParams("start", beizhu.size()+"");
					request.addParams("page_size", "5");
				}else{
					request.addParams("start", "0");
					// Example: 10 rows held gives start 0 and page_size 11.
					request.addParams("page_size", (beizhu.size()+1)+"");
				}
				String res = request.post();
				Log.d("mark备注列表", res+"");
				// Only a null response counts as failure here; the status inside the JSON is
				// checked later by analyBZJson.
				if(res!=null){
					if(tag == 0){
						msg.what = LIST2_OK;
					}else{
						msg.what = LIST2_FRIST_OK;
					}
					msg.obj = res;
				}else{
					if(tag == 0){
						msg.what = LIST2_FAIL;
					}else{
						msg.what = LIST2_FRIST_FAIL;
					}
					msg.obj = "请求失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On an exception msg.obj stays null, so the failure case shows no text from this
				// thread.
				if(tag == 0){
					msg.what = LIST2_FAIL;
				}else{
					msg.what = LIST2_FRIST_FAIL;
				}
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * 加载阶段记录列表类
	 *
	 */
	class MyActiveThread extends Thread{
		/**
		 * The tag picks paging or refresh exactly as in MyMarkThread, with LIST3 codes.
		 */
		int tag = 0;		//0是正常下拉加载数据；1是重新刷新数据；
		public MyActiveThread(int tag){
			this.tag = tag;
		}
		
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmShangJi.this, "http://app.example/waps/index/chanceactive");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				if(tag == 0){
					request.addParams("start", jieduanData.size()+"");
					request.addParams("page_size", "5");
				}else{
					request.addParams("start", "0");
					request.addParams("page_size", jieduanData.size()+1+"");
				}
				String res = request.post();
				Log.d("阶段记录", res+"");
				if(res!=null){
					if(tag == 0){
						msg.what = LIST3_OK;
					}else{
						msg.what = LIST3_FRIST_OK;
					}
					msg.obj = res;
				}else{
					if(tag == 0){
						msg.what = LIST3_FAIL;
					}else{
						msg.what = LIST3_FRIST_FAIL;
					}
					msg.obj = "请求失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(tag == 0){
					msg.what = LIST3_FAIL;
				}else{
					msg.what = LIST3_FRIST_FAIL;
				}
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * True only when the text parses as JSON with qtRstBoot equal to "1"; a parse error or missing
	 * key gives false.
	 */
	private boolean isRstOk(String res){
		try {
			return new JSONObject(res).getString("qtRstBoot").equals("1");
		} catch (JSONException e) {
			return false;
		}
	}
	
	//删除商机备注任务
	private class DelBeizhuThread extends Thread{
		
		/**
		 * Built with the thread object, so one thread instance sends one message.
		 */
		Message message = new Message();
		/**
		 * This id is the remark's QT_ID and hides the Activity's record id inside the class.
		 */
		String string,id;
		public DelBeizhuThread(String id){
			this.id = id;
			Log.d("删除的id", id);
		}
		
		@Override
		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmShangJi.this, "http://app.example/waps/index/delremark");

				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);

				string = request.post();
				Log.d("删除备注信息", string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null response or a non-success status becomes DELERROR, so the cache row is kept.
			if(string == null || !isRstOk(string)){
				message.what = DELERROR;
			}else{
				message.obj = string;
				message.what = DELOK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
