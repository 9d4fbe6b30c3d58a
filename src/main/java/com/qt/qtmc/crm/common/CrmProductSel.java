/*
 * Lets the user pick products and quantities from a list, shown as a narrow dialog-style window,
 * and returns the choices to the caller. onCreate fills the list from the local product table, or,
 * when that table is empty, starts lxr_GetUpdate to download the catalogue; handler then rewrites
 * the table through analyLXRJson on the main thread. Any earlier selection passed in the "pro"
 * extra is rebuilt into selproducts and into chips in scrollView. A tap on a row asks for a
 * quantity and calls selperson, a tap on a chip calls delSel, and yes turns selproducts back into
 * JSON plus a display string.
 */
package com.qt.qtmc.crm.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.db.DBHelper;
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

public class CrmProductSel extends Activity {
	private CustomDialog checkDialog;
	private ListView list;
	private Toast toast;
	private MyAdapter adapter;
	/**
	 * Rows currently shown in the list; the adapter holds this same list object, so search and
	 * analyLXRJson change it in place and then call notifyDataSetChanged.
	 */
	private List<Map<String, String>> products;
	/**
	 * Chosen products, each map carrying a "num" quantity; chips in scrollView are tagged with the
	 * same QT_ID so the two can be matched.
	 */
	private List<Map<String, String>> selproducts;
	private LinearLayout scrollView;
	private WaitDialog waitdialog;
	private imApp app;
	private EditText searchEdit;
	/**
	 * Raw JSON from the "pro" extra, in the same {"pro":[{"id","num"}]} shape that yes produces.
	 */
	private String pro;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.crm_product_sel);
		// Width factor: 90% of the screen on phones, 70% when isPad reports a large screen; height
		// always takes the full screen height.
		float b = (float) 0.9;
		if (isPad()) {
            b = (float) 0.7;

       }
		WindowManager m = getWindow().getWindowManager();
		Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = (int) (d.getWidth() * b);    //宽度设置为屏幕宽度的比例
		p.height = (int) (d.getHeight() * 1.0);    //高度
		getWindow().setAttributes(p);     //设置生效
		app=(imApp)getApplication();
		list=(ListView) findViewById(R.id.product_sel_list);
		products = new ArrayList<Map<String, String>>();
		selproducts = new ArrayList<Map<String, String>>();
		scrollView=(LinearLayout) findViewById(R.id.product_sel_item);
		adapter = new MyAdapter(CrmProductSel.this, products);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Copied into a final local so the inner click listener can use the row index.
				final int p=position;
				View checkView = getLayoutInflater().inflate(
						R.layout.crm_product_sel_num, null);
				TextView name=(TextView) checkView.findViewById(R.id.sel_num_name);
				final EditText num=(EditText) checkView.findViewById(R.id.sel_num_num);
				Button yesB = (Button) checkView.findViewById(R.id.yes);
				name.setText(products.get(position).get("QT_PRODUCT"));
				yesB.setText("确定");
				yesB.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(num.getText().toString().trim().equals("")||num.getText()==null){
							Toast.makeText(CrmProductSel.this, "请输入所需产品的数量", 2000).show();
							num.requestFocus();
						}else if(num.getText().toString().trim().equals("0")){
							Toast.makeText(CrmProductSel.this, "请输入所需产品的数量", 2000).show();
							num.requestFocus();
						}else{
							selperson(p, num.getText().toString());
						// The dialog closes only after a valid quantity, so the user can fix the
						// entry without re-opening it.
						checkDialog.cancel();
						}
					}
				});
				Button noB = (Button) checkView.findViewById(R.id.no);
				noB.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkDialog.cancel();
					}
				});
				checkDialog = new CustomDialog(CrmProductSel.this, checkView);
				checkDialog.show();
			}
		});
		waitdialog = new WaitDialog(CrmProductSel.this,
				"正在加载数据，请稍后。。。");
		searchEdit=(EditText) findViewById(R.id.product_sel_search);
		DBHelper dbHelper = new DBHelper(CrmProductSel.this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		// Columns are read by index 0 to 8, so the product table's column order must match the QT_
		// keys below.
		String sql = "select * from product";
		Cursor cursor = sd.rawQuery(sql, null);
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("QT_ID", cursor.getString(0));
				hashMap.put("QT_PRODUCT", cursor.getString(1));
				hashMap.put("QT_PNUM", cursor.getString(2));
				hashMap.put("QT_TYPE", cursor.getString(3));
				hashMap.put("QT_MODEL", cursor.getString(4));
				hashMap.put("QT_PRICE", cursor.getString(5));
				hashMap.put("QT_PRIME", cursor.getString(6));
				hashMap.put("QT_TOTA", cursor.getString(7));
				hashMap.put("QT_ADDRESS", cursor.getString(8));
				products.add(hashMap);
			}
		}else{
			// An empty local table triggers a full download; the list stays empty until handler
			// receives message 0 and analyLXRJson fills products.
			waitdialog.show();
			new lxr_GetUpdate().start();
		}
		cursor.close();
		sd.close();
		dbHelper.close();
		pro=getIntent().getStringExtra("pro");
		Log.d("pro", pro+"...");
		// Each incoming entry has its "id" copied to "QT_ID" so isSel, delSel and selperson can
		// match it against product rows.
		if(pro!=null){
			JSONObject json;
			try {
				json = new JSONObject(pro);
				JSONArray arr = json.getJSONArray("pro");
		        for (int i = 0; i < arr.length(); i++) {
		            JSONObject o = arr.getJSONObject(i);
		            Map<String,String> map = new HashMap<String,String>();  
			        Iterator<String> its = o.keys();  
			        while(its.hasNext()){  
			           String key = its.next();  
			           map.put(key, o.getString(key));
			           if(key.equals("id"))
			        	   map.put("QT_ID", o.getString(key));
			        }  
		        	for(int j=0;j<products.size();j++){
		        		// A chip is made only when the id is found in products; the entry is still
		        		// added to selproducts, so an unmatched id is returned by yes without a
		        		// product name.
		        		if(products.get(j).get("QT_ID").equals(map.get("QT_ID"))){
		        			map.put("QT_PRODUCT", products.get(j).get("QT_PRODUCT"));
		        			final TextView button = new TextView(this);
		        			button.setText(map.get("QT_PRODUCT")+"("+map.get("num")+")");
		        			button.setTag(map.get("QT_ID"));
		    				button.setTextSize(14);
		    				button.setClickable(true);
		    				button.setBackgroundResource(R.drawable.edittext_bg);
		    				button.setGravity(Gravity.CENTER);
		    				button.setPadding(5, 2, 5, 2);
		    				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    				params.setMargins(5, 0, 5, 0);
		    				button.setLayoutParams(params);           //将配置好的params赋值给按钮
		    				button.setOnClickListener(new View.OnClickListener() {
		    					public void onClick(View v) {
		    						scrollView.removeView(v);
		    						delSel((String) v.getTag());
		    					}
		    				});
		    				scrollView.addView(button);
		    		}
		        	}
		        	selproducts.add(map);
		        }
		        Log.d("selproducts", selproducts.size()+"");
			} catch (JSONException e) { 
				e.printStackTrace();
			}         
		}
	}

	/**
	 * Linear scan of selproducts by QT_ID; true on the first match.
	 */
	private boolean isSel(String id){
		boolean result=false;
		for(int i=0;i<selproducts.size();i++){
			if(id.equals(selproducts.get(i).get("QT_ID"))){
				result=true;
				break;
			}
		}
		return result;
	}
	/**
	 * Removes selproducts entries whose QT_ID equals the tag of the chip that was tapped; the chip
	 * view itself is removed by the caller.
	 */
	private void delSel(String id){
		for(int i=0;i<selproducts.size();i++){
			if(id.equals(selproducts.get(i).get("QT_ID"))){
				selproducts.remove(i);
			}
		}
	}
	/**
	 * First pick of a product stores the quantity in that product's own map (the same object held
	 * in products) and adds a chip labelled "name(num)"; picking it again only rewrites the chip
	 * text and every matching selproducts entry's "num".
	 */
	private void selperson(int position,String num){
		if (!isSel(products.get(position).get("QT_ID"))) {
			Map<String,String> map=products.get(position);
			map.put("num", num);
			selproducts.add(map);

			final TextView button = new TextView(this);
			button.setText(map.get("QT_PRODUCT")+"("+num+")");
			button.setTag(map.get("QT_ID"));
			button.setTextSize(14);
			button.setClickable(true);
			button.setBackgroundResource(R.drawable.edittext_bg);
			button.setGravity(Gravity.CENTER);
			button.setPadding(5, 2, 5, 2);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 5, 0);
			button.setLayoutParams(params);           //将配置好的params赋值给按钮
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					scrollView.removeView(v);
					delSel((String) v.getTag());
				}
			});
			scrollView.addView(button);
		}else{
			// The chip is found by its QT_ID tag; it can be missing for an entry restored in
			// onCreate that matched no product, hence the null check.
			TextView button=(TextView) scrollView.findViewWithTag(products.get(position).get("QT_ID"));
			Map<String,String> map=products.get(position);
			if (button != null)
				button.setText(map.get("QT_PRODUCT")+"("+num+")");
			for(int i=0;i<selproducts.size();i++){
				if(map.get("QT_ID").equals(selproducts.get(i).get("QT_ID"))){
					selproducts.get(i).put("num", num);
				}
			}
		}
	}
	/**
	 * Binds each product map to a row showing name, price and product number; a recycled
	 * convertView is reused instead of inflated again.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context context;
		List<Map<String, String>> lists;
		TextView tv01;
		TextView tv02;
		TextView tv03;
		CheckBox ck;
		LinearLayout ly;

		public MyAdapter(Context context, List<Map<String, String>> lists) {
			this.context = context;
			this.lists = lists;
		}

		public int getCount() {
			return lists.size();
		}

		public Object getItem(int position) {
			return lists.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.crm_product_sel_item, null);
			}
			Map<String, String> map = lists.get(position);
			tv01 = ((TextView) convertView.findViewById(R.id.sel_product_item_mingcheng));
			tv02 = ((TextView) convertView.findViewById(R.id.sel_product_item_danjia));
			tv03 = ((TextView) convertView.findViewById(R.id.sel_product_item_bianhao));
			ck=(CheckBox) convertView.findViewById(R.id.crm_ck);
			// Calls toString on each value, so every row needs non-null QT_PRODUCT, QT_PRICE and
			// QT_PNUM.
			tv01.setText(map.get("QT_PRODUCT").toString());
			tv02.setText(map.get("QT_PRICE").toString());
			tv03.setText(map.get("QT_PNUM").toString());
			return convertView;
		}
	}
	   /*判断设备是否是平板*/ //true:平板
	 public boolean isPad() {
       DisplayMetrics dm = new DisplayMetrics();
       getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
       int screenWidth = dm.widthPixels;
       int screenHeight = dm.heightPixels;
       // 屏幕尺寸
       double screenInches = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight)
               / (double) dm.densityDpi;

       // 大于7尺寸则为Pad
       if (screenInches > 7.0d) {
           return true;
       }
       return false;
   }
	/**
	 * Reloads products from the local table, keeping rows whose QT_PNUM contains the trimmed
	 * search text; empty text matches every row. selproducts is untouched, so selections survive a
	 * new search.
	 */
	public void search(View view){
		products.clear();
		DBHelper dbHelper = new DBHelper(CrmProductSel.this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		String sql = "select * from product where QT_PNUM like ?";
		Cursor cursor = sd.rawQuery(sql, new String[]{"%"+searchEdit.getText().toString().trim()+"%"});
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("QT_ID", cursor.getString(0));
				hashMap.put("QT_PRODUCT", cursor.getString(1));
				hashMap.put("QT_PNUM", cursor.getString(2));
				hashMap.put("QT_TYPE", cursor.getString(3));
				hashMap.put("QT_MODEL", cursor.getString(4));
				hashMap.put("QT_PRICE", cursor.getString(5));
				hashMap.put("QT_PRIME", cursor.getString(6));
				hashMap.put("QT_TOTA", cursor.getString(7));
				hashMap.put("QT_ADDRESS", cursor.getString(8));
				products.add(hashMap);
			}
		}
		cursor.close();
		sd.close();
		dbHelper.close();
		adapter.notifyDataSetChanged();  //提示适配器更新
	}
	
	/**
	 * Builds {"pro":[{"num","id"},...]} and a display string. Example: A with 2 and B with 5 give
	 * ",A(2),B(5)", and dropping the leading comma yields "A(2),B(5)".
	 */
	public void yes(View view){
		JSONObject root = new JSONObject();
		JSONArray jArray = new JSONArray();
		String res="";
		Log.d("selproducts", selproducts.size()+"");
        try {
        	for(int i=0;i<selproducts.size();i++){
		        JSONObject jObj = new JSONObject();
		        jObj.put("num", selproducts.get(i).get("num"));
		        jObj.put("id", selproducts.get(i).get("QT_ID"));
		        jArray.put(jObj);
		        res=res+","+selproducts.get(i).get("QT_PRODUCT")+"("+selproducts.get(i).get("num")+")";
        	}
        	if(res.length()>0){
        		res=res.substring(1, res.length());
        	}
        	root.put("pro", jArray);
        	Log.d("结果", root.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // The launching intent is reused as the result, carrying "pro" for a later reopen and
        // "prores" for display.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.putExtra("pro", root.toString());
        intent.putExtra("prores", res);
		setResult(RESULT_OK, intent);
		finish();
	}
	/**
	 * Created as a field on the main thread, so its messages are handled there and can touch views
	 * and the adapter.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Old product rows and the product count row are deleted before analyLXRJson inserts
			// the fresh download.
			case 0: // 更新数据成功
				if (waitdialog != null && waitdialog.isShowing())
					waitdialog.cancel();
				Toast.makeText(CrmProductSel.this, "联系人数据下载成功", 2000).show();
				DBHelper dbHelperlxr = new DBHelper(CrmProductSel.this);
				SQLiteDatabase sdlxr = dbHelperlxr.getWritableDatabase();
				String lxr_sql1 = "delete from product";
				String lxr_sql2 = "delete from total where type=?";
				sdlxr.execSQL(lxr_sql1);
				sdlxr.execSQL(lxr_sql2, new String[] { "product" });
				sdlxr.close();
				dbHelperlxr.close();
				analyLXRJson((String) msg.obj);
				break;
			// On failure the activity closes; the error text in msg.obj is not shown.
			case 1: // 下载失败
				Toast.makeText(CrmProductSel.this, "下载失败", 2000).show();
				finish();
				break;
			}
		}
	};
	/**
	 * Downloads the whole catalogue in one page (start 0, page size 9999) with the user's stored
	 * credentials and posts the outcome to handler.
	 */
	private class lxr_GetUpdate extends Thread {
		public void run() {
			Message message = new Message();
			// Defaults to failure; it becomes 0 only when qtRstBoot is "1", and any exception also
			// leaves it at 1.
			message.what = 1;
			Looper.prepare();
			try {
				Request request = Request.init(CrmProductSel.this,
						"http://crm.sample-host.example/waps/index/product");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", "0");// 起始位置
				request.addParams("page_size", "9999");// 分页大小
				String json = request.post();
				Log.d("返回的产品列表",json);
				JSONObject jsonObject = new JSONObject(json);
				if (jsonObject.getString("qtRstBoot").equals("1")) {
					message.what = 0;
					message.obj = json;
				} else {
					message.obj = jsonObject.getString("qtRstMsg");
				}

			} catch (Exception e) {
				e.printStackTrace();
				message.what = 1;
				message.obj = "数据请求失败";
			}
			handler.sendMessage(message);
			// quit is called before loop, so loop finds its queue already quitting and returns,
			// letting the thread end.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * Reads "count" and the "result" array; each result object's keys become a product map, so the
	 * server must use the QT_ column names for the insert to fill the table.
	 */
	private void analyLXRJson(String json) {
		int lxr_MaxDateNum;

		try {
			JSONObject jsonObject = new JSONObject(json);
			Log.d("返回的客户信息", json);
			lxr_MaxDateNum = jsonObject.getInt("count");
			if (lxr_MaxDateNum != 0) {
				JSONArray jsonArray=jsonObject.getJSONArray("result");
				DBHelper dbHelper = new DBHelper(CrmProductSel.this);
				SQLiteDatabase sd = dbHelper.getWritableDatabase();
				for(int i=0;i<jsonArray.length();i++){
					JSONObject o = jsonArray.getJSONObject(i);  
					Map<String,String> map = new HashMap<String,String>();  
			        Iterator<String> its = o.keys();  
			        while(its.hasNext()){  
			           String key = its.next();  
			           map.put(key, o.getString(key));
			           Log.d(key, o.getString(key));
			        }  
			        products.add(map); 
			        //将数据添加到数据库
			        sd.execSQL("insert into product(QT_ID,QT_PRODUCT,QT_PNUM,QT_TYPE,QT_MODEL,QT_PRICE,QT_PRIME,QT_TOTA,QT_ADDRESS) values(?,?,?,?,?,?,?,?,?)",
							new String[]{map.get("QT_ID"),map.get("QT_PRODUCT"),
							map.get("QT_PNUM"),map.get("QT_TYPE"),
							map.get("QT_MODEL"),map.get("QT_PRICE"),
							map.get("QT_PRIME"),map.get("QT_TOTA"),
							map.get("QT_ADDRESS")});
				}
				// Refreshes the list after every row is added, then records the server count in
				// the total table, inserting the row the first time and updating it afterwards.
				adapter.notifyDataSetChanged();  //提示适配器更新
				String sql = "select * from total where type=?";
				Cursor cursor = sd.rawQuery(sql, new String[] { "product" });
				if (cursor.getCount() == 0) {
					sd.execSQL("insert into total(type,count) values(?,?)",
							new Object[] { "product",
									lxr_MaxDateNum });
				} else {
					sd.execSQL("update total set count=? where type=?",
							new Object[] { lxr_MaxDateNum, "product" });
				}
				cursor.close();
				sd.close();
				dbHelper.close();
			} else {
				// A count of 0 leaves the table empty and only shows a message; any earlier toast
				// is cancelled first so they do not stack.
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(CrmProductSel.this, "暂时没有关注!",
						Toast.LENGTH_SHORT);
				toast.show();

			}

		} catch (JSONException e) {
			e.printStackTrace();
			toast = Toast.makeText(CrmProductSel.this, "加载出错", 2000);
			toast.show();
		}

	}
}
