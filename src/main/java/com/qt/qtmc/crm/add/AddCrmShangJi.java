/*
 * Shows a form for creating or editing a sales opportunity, loads an existing record from the
 * server, and submits the form back to it. onCreate reads the "type" extra. With "new" the form
 * starts empty; with any other value it reads the "id" extra and starts MyShangJiThread to load
 * the record. The background threads pass their outcome to myHandler as a Message, and its what
 * code decides whether to fill the form, show a toast, or finish. The contact and product pickers
 * report back through onActivityResult, which stores selected ids as view tags and the product
 * selection in projson; yes() checks the form and starts MyThread to send it.
 */
package com.qt.qtmc.crm.add;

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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.common.CrmContectSel;
import com.qt.qtmc.crm.common.CrmProductSel;
import com.qt.qtmc.myattention.datetime.ChooseDateNotime;
import com.qt.qtmc.myattention.datetime.DateInterface;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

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
 *    新建商机
 * */

public class AddCrmShangJi extends Activity{

	/**
	 * 添加商机
	 * */
	private EditText nameEdit;
	private EditText jineEdit;
	/**
	 * Shows the contact name, while the contact id travels in the view's tag; the tag is set by
	 * the contact picker or by a loaded record, and MyThread sends it as custom_men_id only when
	 * it is non-null.
	 */
	private EditText lianxiren;
	/**
	 * Filled by the date dialog; MyThread parses this text with the pattern yyyy-MM-dd, so it must
	 * keep that format.
	 */
	private EditText timeEdit;
	private Spinner laiyuan;
	private EditText kehu;//客户
	private EditText xiayibu;
	private Spinner yewujieduan;//业务阶段
	private EditText kenengxingEdit;
	private Spinner xiaoshoumubiao;//销售目标
	/**
	 * The checked button sets the opportunity type: contacts_form_sex_men is sent as "0" and is
	 * checked when a loaded QT_TYPE is "现有业务"; the other button is sent as "1".
	 */
	private RadioGroup sexRadioGroup;
	private EditText miaoshu;
	/**
	 * Shows only a readable summary such as "A(2),B(1)"; the data that is actually submitted is
	 * projson.
	 */
	private EditText chanpinEdit;
	
	/**
	 * JSON text shaped as {"pro":[{"num":...,"id":...}]}; built by handler case 2 or returned by
	 * the product picker, passed to that picker, and sent only when non-empty.
	 */
	String projson;
	
	private TextView title;
	private imApp app;
	private Dialog timedialog;
	int screenWidth;
	int screenHeight;

	
	/**
	 * Request codes that let onActivityResult tell the contact picker's result from the product
	 * picker's.
	 */
	private final int RES_CONTECT_SEL=0;
	private final int RES_PRODUCT_SEL=1;
	
	private String type="";//编辑类型  new为新建 其他为编辑
	/**
	 * Record id from the "id" extra, read only when editing; sent to both the view and edit
	 * endpoints.
	 */
	private String id="";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crm_shangji_add);  
        app=(imApp)getApplication();
        // Must exist before handler case 2 appends loaded products to it.
        chanpin = new ArrayList<Map<String, String>>();
	        
        title=(TextView)this.findViewById(R.id.shangji_title);
        timeEdit=(EditText) findViewById(R.id.shangji_time);
        nameEdit=(EditText) findViewById(R.id.shangji_name);
        jineEdit=(EditText) findViewById(R.id.shangji_jine);
        kenengxingEdit=(EditText) findViewById(R.id.shangji_kenengxing);
        chanpinEdit=(EditText) findViewById(R.id.shangji_chanpin);
        
        lianxiren=(EditText)findViewById(R.id.shangji_lianxiren);
        kehu=(EditText)findViewById(R.id.shangji_kehu);
        xiayibu=(EditText)findViewById(R.id.shangji_xiayibu);
        miaoshu=(EditText)findViewById(R.id.shangji_content);
        
        
        laiyuan=(Spinner) findViewById(R.id.shangji_laiyuan);
        yewujieduan=(Spinner) findViewById(R.id.shangji_yewujieduan);
        xiaoshoumubiao=(Spinner) findViewById(R.id.shangji_xiaoshoumubiao);
        sexRadioGroup=(RadioGroup)this.findViewById(R.id.contacts_form_sex);
        
        // Each spinner is backed by an array from the application object; handler case 2 matches
        // loaded strings against these same arrays, so an array index is also the spinner
        // position.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  
                android.R.layout.simple_spinner_item, app.getChance_stage());  
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
            yewujieduan.setAdapter(adapter);
            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,  
                    android.R.layout.simple_spinner_item, app.getChance_sources());  
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
                laiyuan.setAdapter(adapter1);
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,  
                        android.R.layout.simple_spinner_item, app.getChance_mblb());  
                    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
                    xiaoshoumubiao.setAdapter(adapter2);
                    
                    
                    
        
       // Screen size in pixels is handed to the date picker along with the starting time.
       DisplayMetrics dm = new DisplayMetrics();
       this.getWindowManager().getDefaultDisplay().getMetrics(dm);
       screenWidth = dm.widthPixels;
       screenHeight = dm.heightPixels;
       
       ChooseDateNotime cd=new ChooseDateNotime();
       // The dialog is built once, starting at the current time; its callback writes the chosen
       // date string into timeEdit, and clicks on timeEdit reopen the same dialog.
       timedialog =cd.showDateTimePicker(this,
				System.currentTimeMillis(), screenWidth, screenHeight,new
				DateInterface() {
					@Override
					public void getDate(String str) {
						timeEdit.setText(str);
					}
				});
       
       timeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timedialog.show();
			}
		});
       waitDialog=new WaitDialog(this,"正在加载数据，请稍后");
	   	waitDialog.show();
	   	waitDialog.cancel();
	   	// Any type other than "new" counts as editing.
	   	type=this.getIntent().getStringExtra("type");
	   	if(type.equals("new")){
	   		title.setText("新建商机");
	   	}else{
	   		title.setText("编辑商机");
	   		id=this.getIntent().getStringExtra("id");
	   		// The loaded record reaches myHandler as case 2, and a failure as case 3.
	   		new MyShangJiThread().start();
	   	}
	   	Log.d("线索类型", type+":"+id);
        
    }

    /**
     * Built with the no-argument constructor while fields initialise on the main thread, so
     * dispatchMessage runs there and may touch views; codes are 0 submit succeeded, 1 submit
     * failed, 2 record loaded, 3 load failed.
     */
    Handler myHandler=new Handler(){
        	
        	@Override
        	public void dispatchMessage(Message msg) {
        		switch(msg.what){
        			case 0:
        					waitDialog.cancel();
			    			Toast.makeText(AddCrmShangJi.this, (String)msg.obj, 300).show();
			    			// Returns the intent that started this activity with RESULT_OK so the
			    			// caller knows the save succeeded.
			    			Intent intent=AddCrmShangJi.this.getIntent();
			    			AddCrmShangJi.this.setResult(RESULT_OK, intent);
			    			AddCrmShangJi.this.finish();
        				break;
        			case 1:
        					waitDialog.cancel();
        					Toast.makeText(AddCrmShangJi.this, (String)msg.obj, 300).show();
        				break;
        			// Every key read here must be present; a missing one throws JSONException,
        			// which the outer catch turns into a toast and finish().
        			case 2:
        				try{
        					JSONObject json=(JSONObject)msg.obj;
        					nameEdit.setText(json.getString("QT_NAME"));
        					String shangjileixing=json.getString("QT_SOURCE");
        					// The server string is compared with each option; with no match the
        					// spinner keeps its default position, and with duplicates the last
        					// match wins.
        					for(int i=0;i<app.getChance_sources().length;i++){
        						if(shangjileixing.equals(app.getChance_sources()[i])){
        							laiyuan.setSelection(i);
        						}
        					}
        					jineEdit.setText(json.getString("QT_MONEY"));
        					lianxiren.setText(json.getString("QT_CUSTOM_MEN"));
        					// The ids kept as tags are what MyThread later sends as custom_men_id
        					// and customid.
        					lianxiren.setTag(json.getString("QT_CUSTOM_MEN_ID"));
        					kehu.setText(json.getString("QT_CUSTOM"));
        					kehu.setTag(json.getString("QT_CUSTOM_ID"));
        					xiayibu.setText(json.getString("QT_NEXT"));
        					timeEdit.setText(json.getString("QT_EDATE"));
        					
        					String stage=json.getString("QT_STAGE");
        					for(int i=0;i<app.getChance_stage().length;i++){
        						if(stage.equals(app.getChance_stage()[i])){
        							yewujieduan.setSelection(i);
        						}
        					}
        					
        					kenengxingEdit.setText(json.getString("QT_POSS"));
        					
        					String mubiao=json.getString("QT_MBLB");
        					for(int i=0;i<app.getChance_mblb().length;i++){
        						if(mubiao.equals(app.getChance_mblb()[i])){
        							xiaoshoumubiao.setSelection(i);
        						}
        					}
        					
        					if(json.getString("QT_TYPE").equals("现有业务")){
        								((RadioButton)findViewById(R.id.contacts_form_sex_men)).setChecked(true);
        					}else{
        								((RadioButton)findViewById(R.id.contacts_form_sex_women)).setChecked(true);
        					}
        					
        					miaoshu.setText(json.getString("QT_CONTENT"));
        					
        					//选择产品
        					Log.d("chanpinxinxi", json.getJSONArray("QT_PRO").toString());
        					// The check is made on the array's string form before the products are
        					// copied.
        					if(!json.getJSONArray("QT_PRO").toString().equals("") && !json.getJSONArray("QT_PRO").toString().equals("null")){
        						JSONArray jsonArray=json.getJSONArray("QT_PRO");
        						// Each product object becomes a string map with all its keys, e.g.
        						// {"id":5,"name":"A","count":2} gives "5", "A" and "2".
        						for(int i=0;i<jsonArray.length();i++){
        							JSONObject jsoncp=jsonArray.getJSONObject(i);
        							Map<String, String> hashMap=new HashMap<String, String>();
        							Iterator<String> its=jsoncp.keys();
        							while(its.hasNext()){
        								String key=its.next();
        								hashMap.put(key, jsoncp.get(key).toString());
        							}
        							chanpin.add(hashMap);
        						}
        					}
        					// Rebuilds projson and the summary from chanpin: products A with count
        					// 2 and B with count 1 give res ",A(2),B(1)" and num/id pairs in the
        					// "pro" array.
        					JSONObject root = new JSONObject();					
        					JSONArray jArray = new JSONArray();					
        					String res="";
        					try {
        						for(int i=0;i<chanpin.size();i++){
        							JSONObject jObj = new JSONObject();
        							jObj.put("num", chanpin.get(i).get("count"));
        							jObj.put("id", chanpin.get(i).get("id"));
        							jArray.put(jObj);
        							res+=","+chanpin.get(i).get("name")+"("+chanpin.get(i).get("count")+")";
        						}
        						// Drops the leading comma, so ",A(2),B(1)" becomes "A(2),B(1)";
        						// with no products res stays empty and projson becomes {"pro":[]}.
        						if(res.length()>0){
        							res=res.substring(1,res.length());
        						}
        						root.put("pro", jArray);
        						Log.d("结果", root.toString());
        						chanpinEdit.setText(res);
        						projson=root.toString();
        					} catch (JSONException e) {
        						e.printStackTrace();
        					}
        					
        				} catch (JSONException e) {
        					e.printStackTrace();
        					Toast.makeText(AddCrmShangJi.this, "数据请求失败", 300).show();
        					finish();
        				}
        				
        				break;
        			case 3:
        					Toast.makeText(AddCrmShangJi.this, (String)msg.obj, 300).show();
        					finish();
        				break;
        		}
        	}
	    };
	    
    private WaitDialog waitDialog;
    
    /**
     * Closes without setting a result, so the caller gets RESULT_CANCELED.
     */
    public void no(View v){
    	this.finish();
    }
    
    /**
     * Checks required fields in order (name, amount, contact, date); the first blank one, with
     * whitespace counted as blank, gets focus or a toast, and only a complete form shows the wait
     * dialog and starts MyThread.
     */
    public void yes(View v){
    	if(nameEdit.getText().toString().trim().equals("")){
    		nameEdit.requestFocus();
    	}else if(jineEdit.getText().toString().trim().equals("")){
    		jineEdit.requestFocus();
    	}else if(lianxiren.getText().toString().trim().equals("")){
    		lianxiren.requestFocus();
    	}else if(timeEdit.getText().toString().trim().equals("")){
    		Toast.makeText(this, "请输入预计成交时间", 2000).show();
    	}else{
    		waitDialog.show();
    		new MyThread().start();
    	}
    }
    
    /**
     * 选择联系人
     * */
    public void contectsel(View v){
    	// The chosen contact comes back under RES_CONTECT_SEL.
    	Intent i=new Intent(this,CrmContectSel.class);
    	AddCrmShangJi.this.startActivityForResult(i, RES_CONTECT_SEL);
    }
    
    /**
     * 选择产品
     * */
    public void productsel(View v){
    	Intent i=new Intent(this,CrmProductSel.class);
    	// Passes the current projson, which can still be null, under the "pro" extra.
    	i.putExtra("pro", projson);
    	AddCrmShangJi.this.startActivityForResult(i, RES_PRODUCT_SEL);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode){
    		case RES_CONTECT_SEL:
    			if(resultCode==RESULT_OK){
    				// The picker returns the extras name, id, kehu and kehuid; the names fill the
    				// fields and the ids go into the tags.
    				Bundle bundle=data.getExtras();
    				String name=bundle.getString("name");
    				String id=bundle.getString("id");
    				String kehuname=bundle.getString("kehu");
    				String kehuid=bundle.getString("kehuid");
    				lianxiren.setText(name);
    				lianxiren.setTag(id);
    				kehu.setText(kehuname);
    				kehu.setTag(kehuid);
    			}
    			break;
    		case RES_PRODUCT_SEL:
    			if(resultCode==RESULT_OK){
    				Bundle bundle=data.getExtras();
    				// Replaces both the product JSON and its summary with what the picker
    				// returned.
    				projson=bundle.getString("pro");
    				String prores=bundle.getString("prores");
    				chanpinEdit.setText(prores);
    			}
    			break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 获取商机数据
     * */
	class MyShangJiThread extends Thread{
		@Override
		public void run() {
			// Posts the credentials and id to viewchance; qtRstBoot "1" yields what 2 with the
			// "result" object, otherwise what 3 with qtRstMsg, and any exception, including a JSON
			// parse error, yields what 3 with a generic message.
			Message msg=new Message();
			Looper.prepare();
			try {
				Request request = Request.init(AddCrmShangJi.this, "http://crm.example/waps/index/viewchance");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				String res = request.post();
				Log.d("商机详情：", res + "");
				JSONObject json = new JSONObject(res);
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what=2;
					msg.obj=json.getJSONObject("result");
				} else {
					msg.what=3;
					msg.obj=json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 3;
				msg.obj="数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
    
    /**
     * 发送商机
     * */
    
    class MyThread extends Thread{
    	public void run() {
    		Message msg=new Message();
    		try{
    			Request request;
    			// New records go to addchance; edits go to editchance and also carry the id.
    			if(type.equals("new")){
    				request = Request.init(AddCrmShangJi.this, "http://crm.example/waps/index/addchance");
    			}else{
    				request = Request.init(AddCrmShangJi.this, "http://crm.example/waps/index/editchance");
    				request.addParams("id", id);
    			}
    			
		     	request.addParams("usercode", app.getUserCode());
		     	request.addParams("username", app.getUserName());
		     	request.addParams("password", app.getPassword());
		     	request.addParams("name", nameEdit.getText().toString());
		     	request.addParams("money", jineEdit.getText().toString());
		     	request.addParams("custom_men", lianxiren.getText().toString());
		     	if(lianxiren.getTag()!=null){
		     		request.addParams("custom_men_id", lianxiren.getTag().toString());
		     	}
		     	
		     	// The date is parsed as local midnight and sent in seconds, e.g. 1,500,000,000,000
		     	// ms becomes "1500000000"; text that does not match the pattern throws and ends as
		     	// what 1.
		     	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		     	Date date1=sdf.parse(timeEdit.getText().toString());
		     	long time1=date1.getTime();
		     	request.addParams("edate", time1/1000+"");
		     	// Spinner fields send the text of the selected option, not its index.
		     	request.addParams("source", ((TextView)laiyuan.getSelectedView()).getText().toString());
		     	// Optional fields are added only when non-blank, so the server never receives them
		     	// empty.
		     	if(!kehu.getText().toString().trim().equals("")){
		     		request.addParams("custom", kehu.getText().toString());
		     	}
		     	if(kehu.getTag()!=null){
		     		request.addParams("customid", kehu.getTag().toString());
		     	}
		     	if(!xiayibu.getText().toString().trim().equals("")){
		     		request.addParams("next", xiayibu.getText().toString());
		     	}
		     	request.addParams("stage", ((TextView)yewujieduan.getSelectedView()).getText().toString());
		     	if(!kenengxingEdit.getText().toString().trim().equals("")){
		     		request.addParams("poss", kenengxingEdit.getText().toString());
		     	}
		     	request.addParams("mblb", ((TextView)xiaoshoumubiao.getSelectedView()).getText().toString());
		     	// Maps the radio choice to "0" or "1", the reverse of the mapping used when
		     	// loading.
		     	request.addParams("type", sexRadioGroup.getCheckedRadioButtonId() == R.id.contacts_form_sex_men ? "0" : "1");
		     	if(!miaoshu.getText().toString().trim().equals("")){
		     		request.addParams("content", miaoshu.getText().toString());
		     	}
		     	
		     	if(projson!=null && !projson.equals("")){
		     		request.addParams("pro", projson);
		     	}
		     	
		     	String res = request.post();
				Log.d("添加商机返回值", res);
				JSONObject json = new JSONObject(res);
				// The reply uses the same qtRstBoot flag as loading; the toast text says "添加" even
				// when editing.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 0;
					msg.obj="添加成功";
				} else {
					msg.what = 1;
					msg.obj="添加失败，原因：" + json.getString("qtRstMsg");
				}
			}catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj="添加失败";
			}
			myHandler.sendMessage(msg);
    	}
    }
    
    
    
    /**
     * Products taken from a loaded record, keyed by the server's field names; case 2 reads count,
     * id and name from each map.
     */
    private List<Map<String, String>> chanpin;
    
}
