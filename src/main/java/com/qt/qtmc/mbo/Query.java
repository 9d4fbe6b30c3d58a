/*
 * Wraps each server action of the goals service as one method that posts a form to a fixed
 * endpoint and returns the raw response text. Every method follows the same path: build a Request
 * for its URL, add the user code, name and password captured from imApp at construction, add its
 * own parameters, call post(), log the result and return it. A failed post is caught and turns
 * into a null return, so callers check for null rather than catching exceptions. The request, url
 * and string fields are overwritten on every call, so an instance only ever holds the state of its
 * most recent call. post() runs on the calling thread; RcoreCenter calls Dcorecenter from a worker
 * thread.
 */
package com.qt.qtmc.mbo;

import android.content.Context;
import android.util.Log;

import com.qt.qtmc.common.Request;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.services.imApp;

import java.util.HashMap;

/**
 * Package-private, so only classes in com.qt.qtmc.mbo such as RcoreCenter can create and call it.
 */
class Query {
	/**
	 * The three credential fields are read once in the constructor, and every request sends them.
	 * A Query built before the application's credentials change keeps sending the old values.
	 */
	protected String usercode;
	protected String username;
	protected String password;
	/**
	 * Scratch state shared by all methods and replaced on each call: the request being built, its
	 * endpoint and the last response, or null after a failure.
	 */
	protected Request request;
	protected String  url;
	protected String  string ;
	
	/**
	 * Copies user code, name and password from the application object; no network work happens
	 * here.
	 */
	public Query(imApp imApp) {
		
		this.usercode=imApp.getUserCode();
		this.username=imApp.getUserName();
		this.password=imApp.getPassword();
		
	}
	/** 新建目标*/
	public String addobj(Context context,HashMap<String, Object>map) {
		url="http://goals.example/waps/index/addobj";
		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("year", map.get("year").toString());
		request.addParams("month", map.get("month").toString());
		request.addParams("title", map.get("title").toString());
		request.addParams("pusername", map.get("pusername").toString());
		// criteria, step and des are sent only when they are not blank after trimming, so a value
		// such as "  " is left out. The other map fields are sent even when empty.
		if (!map.get("criteria").toString().trim().equals("")) {
			request.addParams("criteria", map.get("criteria").toString());
		}
		if(!map.get("step").toString().trim().equals("")){
		request.addParams("step", map.get("step").toString());
		}
		request.addParams("resouse", map.get("resouse").toString());
		request.addParams("weight", map.get("weight").toString());
		request.addParams("status", map.get("status").toString());
		if(!map.get("des").toString().trim().equals("")){
		request.addParams("des", map.get("des").toString())
		;
		}
		// Any exception from post() is printed and swallowed, and null is returned so that callers
		// treat it as a network failure.
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		// Appending "" makes a null response log as the text "null" instead of throwing.
		Log.v("ADDOBJ", string+"");
		return string;
	}
	/** 列出目标*/
	public String listobj(Context context,String Page_size,String id,String after) {
		url="http://goals.example/waps/index/listobj";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		if (!Page_size.equals("")) {
			request.addParams("Page_size", Page_size);
		}
		if (!id.equals("")) {
			request.addParams("id", id);
		}
		request.addParams("after", after);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("LISTOBJ", string+"");
		return string;
	}
	/** 详细目标*/
	public String detailobj(Context context,String id) {
		url="http://goals.example/waps/index/detailobj";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("id", id);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("DETAILOBJ", string+"");
		return string;
	}
	/** 审核目标*/
	public String approve(Context context,String id,String spusername, String content,   String endtime) {
		url="http://goals.example/waps/index/approve";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("id", id);
		request.addParams("spusername", spusername);
		request.addParams("content", content);
		request.addParams("endtime", endtime);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("DETAILOBJ", string+"");
		return string;
	}
	/** 删除目标*/
	public String delobj(Context context,String id) {
		url="http://goals.example/waps/index/delobj";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("id", id);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("DELOBJ", string+"");
		return string;
	}
	/** 修改目标*/ 
	public String updateobj(Context context,HashMap<String, Object>map,String id) {
		url="http://goals.example/waps/index/updateobj";
		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("year", map.get("year").toString());
		request.addParams("month", map.get("month").toString());
		request.addParams("title", map.get("title").toString());
		request.addParams("pusername", map.get("pusername").toString());
		if (!map.get("criteria").toString().trim().equals("")) {
			request.addParams("criteria", map.get("criteria").toString());
		}
		if(!map.get("step").toString().trim().equals("")){
			request.addParams("step", map.get("step").toString());
		}
		request.addParams("resouse", map.get("resouse").toString());
		request.addParams("weight", map.get("weight").toString());
		request.addParams("status", map.get("status").toString());
		if(!map.get("des").toString().trim().equals("")){
			request.addParams("des", map.get("des").toString())
			;
		}
				request.addParams("id", id);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("UPDATEOBJ", string+"");
		return string;
	
	}
	/** 列出待考核的目标*/
	public String listdexamine(Context context) {
		url="http://goals.example/waps/index/listdexamine";
		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("LISTDEXAMINE", string+"");
		return string;
		
	}
	/** 考核目标*/
	public String Qapprove(Context context,String id,String state) {
		url="http://goals.example/waps/index/Qapprove";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("id", id);
		request.addParams("state", state)
		;
		
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("LISTDEXAMINE", string+"");
		return string;
	}
	/**提交考核中心*/
	public String Tcore(Context context) {
		url="http://goals.example/waps/index/Tcore";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("TCORE", string+"");
		return string;
		
	}
	/**批量提交考核*/
	public String plcore(Context context,String id,String core,String text) {
		url="http://goals.example/waps/index/plcore";
		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("id", id);
		request.addParams("core", core);
		request.addParams("text", text);
		
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("PLCORE", string+"");
		return string;
		
	
	}
	/**批量保存考核*/
	public String plsavecore(Context context,String id,String core,String text) {
		url="http://goals.example/waps/index/plsavecore";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("id", id);
		request.addParams("core", core);
		request.addParams("text", text);
		
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("PLSAVECORE", string+"");
		return string;
		
		
	}
	/**列出个人的考核目标*/

	public String Lcore(Context context,String Page_size,String id,String after) {
		url="http://goals.example/waps/index/Lcore";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		if (!Page_size.equals("")) {
			request.addParams("Page_size", Page_size);
		}
		if (!id.equals("")) {
			request.addParams("id", id);
		}
		request.addParams("after", after);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("LCORE", string+"");
		return string;
	}
	/**查找考核目标*/
	public String Ccore(Context context) {
		url="http://goals.example/waps/index/Ccore";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		
		
	   try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("CCORE", string+"");
		return string;
	}
	/**考核机构的考核*/
	public String Callsave(Context context,String id,String core,String text) {
		url="http://goals.example/waps/index/Callsave";
		request = Request.init(context, url);
		
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("core", core);
		request.addParams("text", text);
		request.addParams("id", id);
		
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("CALLSAVE", string+"");
		return string;
	
	}
	/**待考核的中心*/
	public String Dcore(Context context) {
		url="http://goals.example/waps/index/Dcore";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("DCORE", string+"");
		return string;
	}
	/**部门的月考核*/
	public String deptsave(Context context,String id,String core,String text) {
		url="http://goals.example/waps/index/deptsave";
		request = Request.init(context, url);
		
			request.addParams("usercode", usercode);
			request.addParams("username", username);
			request.addParams("password", password);
			request.addParams("core", core);
			request.addParams("text", text);
			request.addParams("id", id);
			
			
			try {
				string = request.post();
			} catch (Exception e) {
				e.printStackTrace();
				string=null;
			}
			Log.v("DEPTSAVE", string+"");
			return string;
			
		
	
	}
	/**
	 * Same parameters as deptsave, added in the order id, core, text.
	 */
	public String deptplsave(Context context,String id,String core,String text) {
		url="http://goals.example/waps/index/deptplsave";
		request = Request.init(context, url);
		
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("id", id);
		request.addParams("core", core);
		request.addParams("text", text);
		
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("DEPTPLSAVE", string+"");
		return string;
		
	}
		
	/**
	 * The endpoint path here is lowercase "bystart", although the method name starts with a
	 * capital letter.
	 */
	public String Bystart(Context context,String year,String month) {
		url="http://goals.example/waps/index/bystart";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("year", year);
		request.addParams("month", month);
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("BYSTART", string+"");
		return string;
		
		
	}
	/**
	 * Sends year, month and state as given, to the updatestart endpoint.
	 */
	public String Updatestart(Context context,String year,String month,String state) {
		url="http://goals.example/waps/index/updatestart";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("year", year);
		request.addParams("month", month);
		request.addParams("state", state);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("UPDATESTART", string+"");
		return string;
		
		
	}
	/**
	 * Also sends companycode. Its value is the "id" entry of the root record read through a new
	 * DBHelper, cast to String, so a non-String value throws ClassCastException before the post.
	 */
	public String role(Context context) {
		
		DBHelper helper = new DBHelper(context);
		url="http://goals.example/waps/index/role";
		request = Request.init(context, url);
		
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("companycode", (String) helper.getRoot().get("id"));
	
       try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("ROLE", string+"");
		return string;
		
	}
	/**
	 * Builds companycode the same way as role, from the DBHelper root record.
	 */
	public String daiban(Context context) {
		DBHelper helper = new DBHelper(context);
		url="http://goals.example/waps/index/daiban";
		request = Request.init(context, url);
	
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("companycode", (String) helper.getRoot().get("id"));
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("DAIBAN", string+"");
		return string;
	}
	/**
	 * Sends only the credentials. RcoreCenter calls this method and expects a JSON body with
	 * qtRstBoot, qtRstMsg and a result array.
	 */
	public String Dcorecenter(Context context) {
		url="http://goals.example/waps/index/Dcorecenter";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("DCORECENTER", string+"");
		return string;
	}
	/**
	 * Sends only the credentials, to the Dcoredept endpoint.
	 */
	public String Dcoredept(Context context) {
		url="http://goals.example/waps/index/Dcoredept";
		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string=null;
		}
		Log.v("DCOREDEPT", string+"");
		return string;
	}

}
