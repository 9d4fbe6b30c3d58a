/*
 * Wraps the trend and company endpoints of one HTTP API. The constructor copies the user code,
 * name and password from the application. Every method posts these with its own parameters through
 * a Request from Request.init, then logs the reply. It returns the raw response body, or null if
 * post throws. The url, request and string fields are overwritten on each call, so their values
 * reflect only the latest request.
 */
package com.qt.qtmc.company;

import android.content.Context;
import android.util.Log;

import com.qt.qtmc.common.Request;
import com.qt.qtmc.services.imApp;

class Query {
	protected String url;
	protected String usercode, username, password, string;
	protected Request request;

	/**
	 * Credentials are copied once here; later changes in the application object do not reach an
	 * existing instance.
	 */
	public Query(imApp application) {
		this.usercode = application.getUserCode();
		this.username = application.getUserName();
		this.password = application.getPassword();
	}

	/**
	 * Maps caller names to the server's: state is sent as type, comment as pinglun and forward as
	 * zhuanfa, and Dyanmic passes "0" or "1" for each.
	 */
	public String addtrends(Context context, String content, String state,
			String comment, String forward) {
		url = "http://sns.example/waps/Trends/addtrends";
		request = Request.init(context, this.url);
		request.addParams("usercode", this.usercode);
		request.addParams("username", this.username);
		request.addParams("password", this.password);
		request.addParams("content", content);
		request.addParams("type", state);
		request.addParams("pinglun", comment);
		request.addParams("zhuanfa", forward);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		// Concatenating "" turns a null reply into the text "null" for the log line.
		Log.v("ADDTRENDS", string + "");
		return this.string;
	}

	/**
	 * start is the row offset and pageSize the row count, sent as page_size; both travel as
	 * strings.
	 */
	public String listtrends(Context context, String start, String pageSize) {
		url = "http://sns.example/waps/Trends/listtrends";
		request = Request.init(context, this.url);
		request.addParams("usercode", this.usercode);
		request.addParams("username", this.username);
		request.addParams("password", this.password);
		request.addParams("start", start);
		request.addParams("page_size", pageSize);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("LISTTRENDS", string + "");
		return this.string;
	}

	/**
	 * The trend id is sent under the parameter name noteid.
	 */
	public String deltrends(Context context, String id) {
		url = "http://sns.example/waps/Trends/deltrends";
		request = Request.init(context, this.url);
		request.addParams("usercode", this.usercode);
		request.addParams("username", this.username);
		request.addParams("password", this.password);
		request.addParams("noteid", id);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("DELTRENDS", string + "");
		return this.string;
	}

	/**
	 * Sends only the three credential parameters.
	 */
	public String carecompany(Context context) {
		url = "http://sns.example/waps/Trends/carecompany";
		request = Request.init(context, this.url);
		this.request.addParams("usercode", this.usercode);
		this.request.addParams("username", this.username);
		this.request.addParams("password", this.password);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("CARECOMPANY", string + "");
		return this.string;
	}

	/**
	 * The company code is sent as companycode.
	 */
	public String delcomattention(Context context, String id) {
		url = "http://sns.example/waps/Trends/delcomattention";
		request = Request.init(context, this.url);
		this.request.addParams("usercode", this.usercode);
		this.request.addParams("username", this.username);
		this.request.addParams("password", this.password);
		this.request.addParams("companycode", id);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("DELCOMATTENTION", string + "");
		return this.string;
	}

	/**
	 * The search keyword is sent unchanged with the credentials.
	 */
	public String searchcompany(Context context, String keyword) {
		url = "http://sns.example/waps/Trends/searchcompany";
		request = Request.init(context, this.url);
		this.request.addParams("usercode", this.usercode);
		this.request.addParams("username", this.username);
		this.request.addParams("password", this.password);
		this.request.addParams("keyword", keyword);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("SEARCHCOMPANY", string + "");
		return string;
	}

	/**
	 * Sends the company code as companycode, like delcomattention, but to the comchangestate
	 * endpoint.
	 */
	public String comchangestate(Context context, String id) {
		url = "http://sns.example/waps/Trends/comchangestate";
		request = Request.init(context, this.url);
		this.request.addParams("usercode", this.usercode);
		this.request.addParams("username", this.username);
		this.request.addParams("password", this.password);
		this.request.addParams("companycode", id);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("COMCHANGESTATE", string + "");
		return string;
	}
}
