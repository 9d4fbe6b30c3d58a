/*
 * Wraps the server's follow-list, project, task and story endpoints for one signed-in user,
 * turning each call into a form POST and handing back the raw response text. The constructor
 * copies the user code, name and password from imApp once. Nearly every method then builds a
 * Request for its endpoint, adds those three credentials plus its own arguments, posts it, logs
 * the reply and returns it, or returns null when the post throws. Upload and Uploadimg instead put
 * the RSA.encrypt2Hex output of the credentials into the query string and send a file, the first
 * through UpLoad and the second with a hand-built multipart body. The url, request and string
 * fields are shared and overwritten by every call, so each instance must serve one call at a time,
 * because a parallel call can replace the value a return line reads.
 */
package com.qt.qtmc.myattention;

import android.content.Context;
import android.util.Log;

import com.qt.qtmc.common.Request;
import com.qt.qtmc.common.encryp.RSA;
import com.qt.qtmc.services.imApp;
import com.qt.qtmc.share.UpLoad;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 我的关注、项目与任务相关的网络接口
 */
public class Query {

	/**
	 * Credentials copied from imApp in the constructor. Later reassignments in imApp do not reach
	 * an existing Query, so build a new one when the signed-in user changes.
	 */
	private String usercode;
	private String username;
	private String password;
	/**
	 * Result of the most recent call: the response text, or null after a failure. Each public
	 * method sets it before returning it.
	 */
	private String string;
	/**
	 * Request built by the most recent Request-based call; it is replaced each time and never
	 * reused across calls.
	 */
	private Request request;

	/**
	 * Endpoint of the most recent Request-based call. Upload and Uploadimg build their address in
	 * locals and leave this untouched.
	 */
	private String url;

	/**
	 * @Description: 依次赋值给全局变量
	 * @param imapp
	 */
	public Query(imApp imapp) {
		// Read once here; these three values go with every request the class sends.
		usercode = imapp.getUserCode();
		username = imapp.getUserName();
		password = imapp.getPassword();
	}

	/**
	 * 接口：我的关注列表
	 * 
	 * @param context
	 * @param pagesize
	 * @param start
	 * @return
	 */
	public String myattention(Context context , String pagesize,String start) {

		// Every Request-based method follows this shape: set the endpoint, init a Request for it
		// with the caller's Context, add the credentials and arguments, post, log and return.
		url = "http://service.example/waps/index/Care";

		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		
		// Both values travel unchanged as strings. This endpoint pages by a starting row, unlike
		// sdtpro, sdttask and liststory, which send a page number.
		request.addParams("Page_size", pagesize);//每页显示数量
		request.addParams("start", start); //开始行数
		try {
			// Any exception from post, including a network failure, is swallowed below, so callers
			// see only null and must check for it before parsing.
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		// The concatenation lets a null result be logged as the text null instead of passing null
		// to Log.v.
		Log.v("MyAttention_List", "" + string);
		return string;
	}

	/**
	 * 接口：项目列表
	 * 
	 * @param context
	 * @param pagesize
	 * @param start
	 * @return
	 */
	public String myproject(Context context, String pagesize, String start) {
		// Takes the same parameters as myattention, added in another order, against the project
		// list endpoint; paging again uses a starting row.
		url = "http://service.example/waps/index/listproject";

		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("Page_size", pagesize);
		request.addParams("start", start);
		request.addParams("username", username);
		request.addParams("password", password);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Project_List", "" + string);
		return string;
	}

	/**
	 * 我的关注任务列表
	 * 
	 * @param context
	 * @param pagesize
	 * @param start
	 * @return
	 */
	public String mytask(Context context, String pagesize, String start) {
		// Task list counterpart of myproject, with the same paging by starting row.
		url = "http://service.example/waps/index/TaskList";

		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("Page_size", pagesize);
		request.addParams("start", start);
		request.addParams("username", username);
		request.addParams("password", password);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Task_List", "" + string);
		return string;
	}

	/**
	 * 项目内容接口
	 * 
	 * @param context
	 * @param pid
	 * @return
	 */
	public String myprojectcontent(Context context, String pid) {

		// Fetches one project's details; pid is the only argument beyond the credentials.
		url = "http://service.example/waps/index/detailProject";

		request = Request.init(context, url);
		request.addParams("pid", pid);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Project_Content", "" + string);
		return string;
	}

	/**
	 * 任务内容接口
	 * 
	 * @param context
	 * @param taskid
	 * @return
	 */
	public String mytaskcontent(Context context, String taskid) {
		url = "http://service.example/waps/index/detailtask";

		request = Request.init(context, url);
		// The task id goes out as Task_id here, while the task actions further down send it as
		// tid.
		request.addParams("Task_id", taskid);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Task_Content", "" + string);
		return string;
	}

	/**
	 * Submit some task
	 * 
	 * @param context
	 * @return
	 */
	public String addtask(Context context, HashMap<String, String> json) {
		url = "http://service.example/waps/index/addtasks";

		request = Request.init(context, url);
		
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		// Map keys and form names differ for some fields: managerId goes out as managercode and
		// hiddenActorId as Actorcode, so callers must fill the map under the first names.
		request.addParams("title", json.get("title"));
		// description is the only optional field. It is left out of the form when missing or
		// empty, whereas every other key is added even if the map has no entry for it.
		if (json.get("description") != null
				&& !json.get("description").equals(""))
			request.addParams("description" ,
					json.get("description"));
		request.addParams("managercode", json.get("managerId"));
		request.addParams("purview", json.get("purview"));
		request.addParams("projectId", json.get("projectId"));
		request.addParams("Actorcode", json.get("hiddenActorId"));
		
		
		// startTime and endTime are forwarded exactly as the caller formatted them; nothing here
		// parses or checks them.
		request.addParams("startTime",json.get("startTime") );
		request.addParams("endTime",json.get("endTime") );

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Submit_Task_Content", "" + string);
		return string;
	}

	/**
	 * Task journal
	 * 
	 * @param context
	 * @return
	 */
	public String addtaskschedule(Context context, HashMap<String, String> hashMap) {
		url = "http://service.example/waps/index/ScheduleSendtask";

		request = Request.init(context, url);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("usercode", usercode);

		// Only the entry text and task id are taken from the map; any other entries are ignored.
		request.addParams("Task_content", hashMap.get("Task_content"));
		request.addParams("Task_id", hashMap.get("Task_id"));

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Task_Schedule_Content", "" + string);
		return string;
	}

	/**
	 * Project journal
	 * 
	 * @param context
	 * @return
	 */
	public String addprojectschedule(Context context, HashMap<String, String> hashMap) {
		url = "http://service.example/waps/index/ScheduleSend";

		request = Request.init(context, url);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("usercode", usercode);

		// The project journal uses its own names, scheduleContent and projectId, rather than the
		// Task_ pair that addtaskschedule sends.
		request.addParams("scheduleContent", hashMap.get("scheduleContent"));
		request.addParams("projectId", hashMap.get("projectId"));
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Project_Schedule_Content", "" + string);
		return string;
	}

	/**
	 * Return Project List to SubmitTaskActivity
	 * 
	 * @param context
	 * @return
	 */
	public String taskpro(Context context) {
		// Sends nothing beyond the credentials.
		url = "http://service.example/waps/index/taskpro";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Project_List", "" + string);
		return string;
	}
	
	/**
	 * 转交任务
	 * 
	 * @param context
	 * @param tid
	 * @param zjuserid
	 * @return
	 */
	public String referred(Context context, String tid, String zjuserid) {
		// Passes task tid on to the user given by zjuserid; the reply comes back unparsed.
		url = "http://service.example/waps/index/Referred";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("tid", tid);
		request.addParams("zjuserid", zjuserid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Task_Referred", "" + string);
		return string;
	}

	/**
	 * Accept task
	 * 
	 * @param context
	 * @param tid
	 * @return
	 */
	public String accept(Context context, String tid) {

		// Accept, DelayTime, End, Complete and Reset share one form: the credentials plus tid,
		// with DelayTime adding endtime.
		url = "http://service.example/waps/index/Accept";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("tid", tid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Task_Accept", "" + string);
		return string;
	}

	/**
	 * Task postponed
	 * 
	 * @param context
	 * @param tid
	 * @param endtime
	 * @return
	 */
	public String delayTime(Context context, String tid, String endtime) {

		url = "http://service.example/waps/index/DelayTime";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("tid", tid);
		// endtime is sent in whatever format the caller supplies.
		request.addParams("endtime", endtime);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Task_DelayTime", "" + string);
		return string;
	}

	/**
	 * Task end
	 * 
	 * @param context
	 * @param tid
	 * @return
	 */
	public String end(Context context, String tid) {

		url = "http://service.example/waps/index/End";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("tid", tid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Task_End", "" + string);
		return string;
	}

	/**
	 * Task is completed
	 * 
	 * @param context
	 * @param tid
	 * @return
	 */
	public String complete(Context context, String tid) {

		url = "http://service.example/waps/index/Complete";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("tid", tid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Task_Complete", "" + string);
		return string;
	}

	/**
	 * Task re-open
	 * 
	 * @param context
	 * @param tid
	 * @return
	 */
	public String reset(Context context, String tid) {

		url = "http://service.example/waps/index/Reset";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("tid", tid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Task_Reset", "" + string);
		return string;
	}

	/**
	 * accept project
	 * 
	 * @param context
	 * @param pid
	 * @return
	 */
	public String proaccept(Context context, String pid) {

		// The project actions mirror the task actions, with pid in place of tid and pro-prefixed
		// endpoints.
		url = "http://service.example/waps/index/proAccept";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("pid", pid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Project_Accept", "" + string);
		return string;
	}

	/**
	 * refer project
	 * 
	 * @param context
	 * @param pid
	 * @param zjuserid
	 * @return
	 */
	public String proreferred(Context context, String pid, String zjuserid) {

		url = "http://service.example/waps/index/proreferred";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("pid", pid);
		// zjuserid names the receiving user, as in referred.
		request.addParams("zjuserid", zjuserid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Project_Referred", "" + string);
		return string;
	}

	/**
	 * setback project's time
	 * 
	 * @param context
	 * @param pid
	 * @param endtime
	 * @return
	 */
	public String prodelayTime(Context context, String pid, String endtime) {

		url = "http://service.example/waps/index/proDelayTime";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("pid", pid);
		request.addParams("endtime", endtime);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Project_DelayTime", "" + string);
		return string;
	}

	/**
	 * complete project
	 * 
	 * @param context
	 * @param pid
	 * @return
	 */
	public String procomplete(Context context, String pid) {

		url = "http://service.example/waps/index/proComplete";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("pid", pid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Project_Complete", "" + string);
		return string;
	}

	/**
	 * end project
	 * 
	 * @param context
	 * @param pid
	 * @return
	 */
	public String proend(Context context, String pid) {

		url = "http://service.example/waps/index/proEnd";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("pid", pid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Project_End", "" + string);
		return string;
	}

	/**
	 * re-start project
	 * 
	 * @param context
	 * @param pid
	 * @return
	 */
	public String proreset(Context context, String pid) {

		url = "http://service.example/waps/index/proReset";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("pid", pid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_Project_Reset", "" + string);
		return string;
	}

	/**
	 * Project dynamic
	 * 
	 * @param context
	 * @param pid
	 * @param pagesize
	 * @param page
	 * @param style
	 * @return
	 */
	public String sdtpro(Context context, String pid, String pagesize, String page, String style) {

		// Pages by page number rather than starting row. style is forwarded untouched; nothing in
		// this class reads it.
		url = "http://service.example/waps/index/sdtpro";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("pid", pid);
		request.addParams("Page_size", pagesize);
		request.addParams("page", page);
		request.addParams("style", style);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_sdtpro", "" + string);
		return string;
	}

	/**
	 * Task dynamics
	 * 
	 * @param context
	 * @param taskid
	 * @param pagesize
	 * @param page
	 * @param style
	 * @return
	 */
	public String sdttask(Context context, String taskid, String pagesize, String page, String style) {

		url = "http://service.example/waps/index/sdttask";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		// The task id goes out as Task_id, matching mytaskcontent rather than the tid of the task
		// actions.
		request.addParams("Task_id", taskid);
		request.addParams("Page_size", pagesize);
		request.addParams("page", page);
		request.addParams("style", style);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_sdttask", "" + string);
		return string;
	}

	/**
	 * Project related personnel information
	 * 
	 * @param context
	 * @param pid
	 * @return
	 */
	public String prouser(Context context, String pid) {

		// Looks up the people linked to project pid.
		url = "http://service.example/waps/index/prouser";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("pid", pid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_ProUser", "" + string);
		return string;
	}

	/**
	 * task related personnel information
	 * 
	 * @param context
	 * @param tid
	 * @return
	 */
	public String taskuer(Context context, String tid) {

		// Task counterpart of prouser, keyed by tid instead of pid.
		url = "http://service.example/waps/index/taskuer";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("tid", tid);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_TaskUer", "" + string);
		return string;
	}

	/**
	 * 添加语音任务
	 * 
	 * @param context
	 * @param managercode
	 * @param uploads
	 * @return
	 */
	public String addyuyintask(Context context, String managercode, String uploads) {

		// uploads is sent as one plain string; this method does not transfer any file itself.
		url = "http://service.example/waps/index/addyuyintasks";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		request.addParams("managercode", managercode);
		request.addParams("uploads", uploads);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_AddYuyinTask", "" + string);
		return string;
	}


	/**
	 * liststory
	 * 
	 * @param context
	 * @return
	 */
	public String liststory(Context context, String pid, String pagesize, String page) {
		// Story list for project pid, paged by page number like sdtpro.
		url = "http://service.example/waps/index/liststory";

		request = Request.init(context, url);
		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("pid", pid);
		request.addParams("Page_size", pagesize);
		request.addParams("page", page);

		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_ListStory", "" + string);
		return string;
	}

	/**
	 * addstory
	 * 
	 * @param context
	 * @param pid
	 * @param content
	 * @return
	 */

	public String addstory(Context context, String pid, String content) {
		// Same endpoint as the four-argument overload below, minus the uploads field.
		url = "http://service.example/waps/index/addstory";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("pid", pid);
		request.addParams("content", content);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_AddStory", "" + string);
		return string;
	}

	/**
	 * addstory
	 * 
	 * @param context
	 * @param pid
	 * @param content
	 * @param uploads
	 * @return
	 */
	public String addstory(Context context, String pid, String content, String uploads) {
		url = "http://service.example/waps/index/addstory";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);
		request.addParams("pid", pid);
		request.addParams("content", content);
		// This is the only difference from the three-argument overload: an uploads field goes
		// along with the content.
		request.addParams("uploads", uploads);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Return_AddStory", "" + string);
		return string;
	}

	/**
	 * 上传文件
	 * 
	 * @param context
	 *            : 上下文
	 * @param upurl
	 *            : 模块,可用于项目模块和任务模块
	 * @param srcPath
	 *            : 文件路径
	 * @return string : 服务器返回的第一行
	 */
	public String Upload(Context context, String upurl, String srcPath) {
		Log.v("上传开始", "1");
		// Cleared first so that any failure before uploadFile returns leaves null as the result.
		string = null;
		try {
			// 上传的服务器地址

			String upload = "http://service.example/waps/" + upurl + "usercode=" + RSA.encrypt2Hex(context, usercode) + "&username="
					+ RSA.encrypt2Hex(context, username) + "&password=" + RSA.encrypt2Hex(context, password);

			// The address is the base path, then upurl unchanged, then usercode= and the other
			// credentials. upurl must therefore end with the separator that precedes usercode; for
			// example, a value ending in ? gives path?usercode=... The result is whatever
			// uploadFile returns.
			string = new UpLoad().uploadFile(upload, srcPath);

		} catch (MalformedURLException e) {
			// The three catch blocks differ only in their log tag and value, so the log shows
			// which kind of failure occurred. In each case string stays null, because the
			// assignment never ran.
			e.printStackTrace();
			Log.v("上传失败", "1");
		}
		catch (IOException e) {
			e.printStackTrace();
			Log.v("目录不存在", "2");
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.v("上传失败", "3");
		}

		return string;
	}
	
	/**
	 * 上传图片
	 * 
	 * @param context
	 *            : 上下文
	 * @param imgurl
	 *            : 模块,可用于机构模块
	 * @param srcPath
	 *            : 文件路径
	 * @return string : 服务器返回的第一行
	 */
	public String Uploadimg(Context context, String imgurl, String srcPath) {
	
	//上传的表单参数部分
		  String end = "\r\n";
		  // The multipart body is built by hand. Each delimiter line is two hyphens plus the
		  // boundary, and the closing line adds two more hyphens.
		  String twoHyphens = "--";
		  // Cleared first so that an exception or a non-200 status leaves null as the result.
		  string = null;
		  // Declared outside the try so that finally can disconnect it whatever happens.
		  HttpURLConnection con = null;
	        try
	        {
	        	// The same boundary must appear in the Content-Type header and in every delimiter
	        	// written to the body.
	        	String boundary = "******";
			// 上传的图片服务器地址
	        	String upload = "http://service.example/waps/"+imgurl+"usercode="+RSA.encrypt2Hex(context, usercode)+"&username="+RSA.encrypt2Hex(context, username)+"&password="+RSA.encrypt2Hex(context, password);

	        	// The credentials go in the query string exactly as in Upload, so imgurl also has
	        	// to end with the separator that precedes usercode.
	        	URL uchend = new URL(upload);
				// 连接类的父类，抽象类
				con=(HttpURLConnection)uchend.openConnection();
				/* 允许Input、Output，不使用Cache */
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				/* 设置传送的method=POST */
				con.setRequestMethod("POST");
				/* setRequestProperty */
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Charset", "UTF-8");

				// 用于计算Content-Length
				StringBuilder sb = new StringBuilder();
				// sb is never sent; it only has to hold as many characters as the framing written
				// later. Its pieces come in a different order but add up the same: the header line
				// plus 2 for its line end, then 26 for the rest (2+8+2+10+2+2). That equals 10 for
				// the opening delimiter, 2 for the blank line, 2 after the file and 12 for the
				// closing delimiter.
				sb.append("Content-Disposition: form-data; name=\"uploadedfile\"; filename=" + "\"" + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end);

				sb.append(end + twoHyphens + boundary + end + twoHyphens + boundary + twoHyphens + end + end);

				// 文件内容
				File fliesss = new File(srcPath);
				// The file must not change size between this read and the copy below, or the
				// declared length will not match the bytes sent. File.length gives 0 for a missing
				// file, but the FileInputStream below then throws, and the outer catch turns that
				// into a null result.
				int filelen = (int) fliesss.length();
				
				// As a worked total, a 1000-byte file whose header line is 60 characters gives 60
				// + 2 + 26 + 1000 = 1088.
				con.addRequestProperty("Content-Length", String.valueOf(sb.length() + filelen));
				con.setRequestProperty("Content-Type", "multipart/form-data" + ";boundary=" + boundary);
				
		        //输出流
		        DataOutputStream dos = new DataOutputStream(con.getOutputStream());
		        // The write order must match the framing counted in sb: opening delimiter, header,
		        // blank line, file bytes, line end, closing delimiter.
		        dos.writeBytes(twoHyphens + boundary + end);
		        // The file name is the text after the last slash, so /sdcard/a/pic.jpg gives
		        // pic.jpg. A path with no slash is used whole, because lastIndexOf gives -1 and
		        // the substring then starts at 0.
		        dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=" + "\"" + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end);
		        dos.writeBytes(end);
		              
		        Log.d("上传的文件", srcPath);
		        // Closing the file in the inner finally releases it even when a write fails, and
		        // the exception still reaches the outer catch.
		        FileInputStream fis = new FileInputStream(srcPath);
		        try {
		        /* 设置每次写入1024bytes */
		        int bufferSize = 1024;
		        // Copies in 1024-byte chunks. count is the number of bytes actually read, so the
		        // last, shorter chunk is written without stale bytes from the previous read.
		        byte[] buffer = new byte[bufferSize];
		        int count=0;
		        /* 从文件读取数据至缓冲区 */
		        while ((count = fis.read(buffer)) != -1)
		        {
		          /* 将资料写入DataOutputStream中 */
		          dos.write(buffer, 0, count);
		        }
		        } finally {
		        fis.close();
		        }
		        dos.writeBytes(end);
		        dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
		        // Flushing and closing the stream completes the body before getResponseCode waits
		        // for the reply.
		        dos.flush();
		        dos.close();
		        /* 取得返回的状态码 */
		        int res = con.getResponseCode();
		        Log.d("返回结果", "fanhuijieguo"+res);
		        // Only a 200 reply is read, and only its first line becomes the result; any other
		        // status is logged and the result stays null.
		        if (res == 200) {
					InputStream is = con.getInputStream();
					InputStreamReader isr = new InputStreamReader(is, "utf-8");
					BufferedReader br = new BufferedReader(isr);
					// readLine returns null for an empty body, and that null then becomes the
					// result.
					string = br.readLine();
					is.close();

					Log.v("上传成功,文件名:", srcPath.substring(srcPath.lastIndexOf("/") + 1));
					Log.v("Img_Upload", string);
				} else {
					Log.v("the code is = ", res + "");
				}
	       
	            }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            // con is still null only when the failure came before openConnection, so this
	            // check keeps finally itself from throwing.
	            if (con != null) con.disconnect();
	        }
	      
	        return string;
	}

	/**
	 * 发送post请求
	 * 
	 * @param url
	 *            接口
	 * @param rawParams
	 *            请求参数
	 * @return String 结果
	 * @throws Exception
	 */
	private String postRequest(String url, Map<String , String> rawParams) throws Exception {
		// 新建HttpClient对象
		HttpClient httpClient = new DefaultHttpClient();
		// 新建HttpPost对象
		HttpPost httpPost = new HttpPost(url);
		// Post运行传送变量必须用NameValuePair[]数组存储
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		// Each map entry becomes one form field, in the map's iteration order, and the list is
		// UTF-8 form-encoded below.
		for (String key : rawParams.keySet()) {
			params.add(new BasicNameValuePair(key, rawParams.get(key)));
		}
		// 设置HTTP POST请求参数必须用NameValuePair对象
		httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// Connection timeout of 4000 ms and socket read timeout of 8000 ms, set on the client's
		// parameters before execute so they apply to this request.
		httpClient.getParams().setParameter("http.connection.timeout", 4000);
		httpClient.getParams().setParameter("http.socket.timeout", 8000);
		// 发送POST请求
		HttpResponse httpResponse = httpClient.execute(httpPost);
		// 如果服务器成功地返回响应
		if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
			// 获取服务器响应字符串
			String xmlString = EntityUtils.toString(httpResponse.getEntity());
			// EntityUtils.toString reads the entity to its end, so the whole body is returned as
			// one string.
			return xmlString;
		}
		// Any non-200 status yields null, while network and protocol failures propagate to the
		// caller as exceptions.
		return null;
	}

	/**
	 * 接口：消息数
	 * 
	 * @param context
	 * @param type
	 * @return
	 */
	public String num(Context context, String type) throws Exception {

		// Although num declares throws Exception, failures from post are caught below, so callers
		// get null just as with the other methods.
		url = "http://service.example/waps/index/num";

		request = Request.init(context, url);

		request.addParams("usercode", usercode);
		request.addParams("username", username);
		request.addParams("password", password);

		// type is forwarded unchanged alongside the credentials.
		request.addParams("type", type);
		try {
			string = request.post();
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		Log.v("Num", "" + string);
		return string;
	}
}
