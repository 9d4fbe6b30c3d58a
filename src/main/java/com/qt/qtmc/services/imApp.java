/*
 * Keeps the app's user session and lookup-list settings in a private SharedPreferences file named
 * "user", and holds the static XMPP connection settings. onCreate opens that file and registers
 * the crash handler, so every preference accessor needs onCreate to have run first. String arrays
 * and lists are saved as one string in which each item is followed by "#", and are read back by
 * splitting on "#". getXmppConnection attaches a listener to the shared XmppConnManager connection
 * that logs reconnection events and sends "com.qt.sysmessage" broadcasts, gated by the static
 * Constants.ERROR_REMIND flag. imUserLogin logs that connection in with the stored "usercode" and
 * "pwd_md5" values.
 */
package com.qt.qtmc.services;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.qt.qtmc.common.Constants;
import com.qt.qtmc.emails.bean.EmailAccout;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class imApp extends Application {
	private SharedPreferences sp;
	static {
		// Class.forName runs ReconnectionManager's static initializer when imApp is loaded, before
		// any connection is made; a failure here is only printed and class loading continues.
		try {  
		    Class.forName("org.jivesoftware.smack.ReconnectionManager");  
		} catch (Exception e) {  
		    e.printStackTrace();  
		}  
	}  
	public static String SERVERFLAG = "";

	/**
	 * The host comes from the system property "qtmc.xmpp.host" and falls back to the default when
	 * that property is not set.
	 */
	static String ADDRESS = System.getProperty("qtmc.xmpp.host", "203.0.113.24");
	static int PORT = 5222;
	static String TAG = "imApp";
	public static String NOWCHARUSER = "";
	/**
	 * Built once at class load from ADDRESS and PORT, so assigning ADDRESS later does not change
	 * this configuration.
	 */
	public static ConnectionConfiguration connConfig = new ConnectionConfiguration(
			ADDRESS, PORT);
	
	public String getAllCustom(){
		// Returns "" when the key has never been written.
		String all = sp.getString("allcustom", "");
		return all ;
	}
	public void setAllCustom(String allcustom){
		Editor et = sp.edit();
		et.putString("allcustom", allcustom);
		et.commit();
	}
	public String getWhere(){
		String where = sp.getString("where", "");
		return where ;
	}
	public void setWhere(String where){
		Editor et = sp.edit();
		et.putString("where", where);
		et.commit();
	}
	public String[] getChance_stage(){
		// Like the other array getters, this returns null, not an empty array, when nothing is
		// stored.
		return getSPString("chance_stage");
	}
	public void setChance_stage(String[] chance_stage){
		setSPString("chance_stage", chance_stage);
	}
	public String[] getChance_sources(){
		return getSPString("chance_sources");
	}
	public void setChance_sources(String[] chance_sources){
		setSPString("chance_sources", chance_sources);
	}
	public String[] getChance_mblb(){
		return getSPString("chance_mblb");
	}
	public void setChance_mblb(String[] chance_mblb){
		setSPString("chance_mblb", chance_mblb);
	}
	public String[] getCustom_types(){
		return getSPString("custom_types");
	}
	public void setCustom_types(String[] types){
		setSPString("custom_types", types);
	}
	public String[] getCustom_trades(){
		return getSPString("custom_trades");
	}
	public void setCustom_trades(String[] trades){
		setSPString("custom_trades", trades);
	}
	public String[] getCustom_attrs(){
		return getSPString("custom_attrs");
	}
	public void setCustom_attrs(String[] attrs){
		setSPString("custom_attrs", attrs);
	}
	public String[] getCustom_customnum(){
		return getSPString("custom_customnum");
	}
	public void setCustom_customnum(String[] customnum){
		setSPString("custom_customnum", customnum);
	}
	public String[] getCustom_customgrade(){
		return getSPString("custom_customgrade");
	}
	public void setCustom_customgrade(String[] customgrade){
		setSPString("custom_customgrade", customgrade);
	}
	public String[] getCustom_source(){
		return getSPString("custom_source");
	}
	public void setCustom_source(String[] source){
		setSPString("custom_source", source);
	}
	public List<String> getCustom_states(){
		// Like the other list getters, this returns null when nothing is stored.
		return getSPList("custom_states");
	}
	public void setCustom_states(List<String> states){
		setSPList("custom_states", states);
	}
	public List<String> getCustom_states_values(){
		return getSPList("custom_states_values");
	}
	public void setCustom_states_values(List<String> states_values){
		setSPList("custom_states_values", states_values);
	}
	public List<String> getEvent_states(){
		return getSPList("event_states");
	}
	public void setEvent_states(List<String> states){
		setSPList("event_states", states);
	}
	public List<String> getEvent_states_values(){
		return getSPList("event_states_values");
	}
	public void setEvent_states_values(List<String> states_values){
		setSPList("event_states_values", states_values);
	}
	public String[] getContact_source(){
		return getSPString("contact_source");
	}
	public void setContact_source(String[] source){
		setSPString("contact_source", source);
	}
	public String[] getEvent_types(){
		return getSPString("event_types");
	}
	public void setEvent_types(String[] types){
		setSPString("event_types", types);
	}
	public String[] getCustom_VisitState(){
		return getSPString("custom_visitstate");
	}
	public void setCustom_visitstate(String[] visitstates){
		setSPString("custom_visitstate", visitstates);
	}
	public String[] getClur_Status(){
		return getSPString("clur_status");
	}
	public void setClur_Status(String[] status){
		setSPString("clur_status", status);
	}
	public String[] getClur_Sources(){
		return getSPString("clur_sources");
	}
	public void setClur_Sources(String[] sources){
		setSPString("clur_sources",sources);
	}
	public String[] getClur_Industry(){
		return getSPString("clur_industry");
	}
	public void setClur_Industry(String[] industry){
		setSPString("clur_industry",industry);
	}
	public String[] getClur_Num(){
		return getSPString("clur_num");
	}
	public void setClur_Num(String[] num){
		setSPString("clur_num",num);
	}
	public String[] getClur_Rating(){
		return getSPString("clur_rating");
	}
	public void setClur_Rating(String[] rating){
		setSPString("clur_rating",rating);
	}
	public boolean isLoaded(){
		// Defaults to false until setLoaded(true) is committed.
		boolean islogin = sp.getBoolean("loaded", false);
		return islogin;
	}
	public void setLoaded(boolean isLoaded){
		Editor et = sp.edit();
		et.putBoolean("loaded", isLoaded);
		et.commit();
	}
	public void setProduct_type(String[] productTypes){
		setSPString("product_type", productTypes);
	}
	public String[] getProduct_type(){
		return getSPString("product_type");
	}
	public void setActivity_stage(String[] activity_stage){
		setSPString("activity_stage", activity_stage);
	}
	public String[] getActivity_stage(){
		return getSPString("activity_stage");
	}
	public void setActivity_sources(String[] activity_sources){
		setSPString("activity_sources", activity_sources);
	}
	public String[] getActivity_sources(){
		return getSPString("activity_sources");
	}
	public String getPwd_nomd5() {
		// Reads the key "password"; getPassword reads a separate key, "pwd_md5", and only that one
		// is used by imUserLogin.
		String pwd_md5 = sp.getString("password", "");
		return pwd_md5;
	}
	public void setPwd_nomd5(String pwd_md5) {
		Editor et = sp.edit();
		et.putString("password", pwd_md5);
		et.commit();
	}
	public String getName() {
		String name = sp.getString("name", "");
		return name;
	}
	public void setName(String name) {
		Editor et = sp.edit();
		et.putString("name", name);
		et.commit();
	}
	public boolean isOnline() {
		boolean islogin = sp.getBoolean("isOnline", false);
		return islogin;
	}
	public void setOnline(boolean isOnline) {
		Editor et = sp.edit();
		et.putBoolean("isOnline", isOnline);
		et.commit();
	}
	public String getUserid() {
		String userid = sp.getString("userid", "");
		return userid;
	}
	public void setUserid(String userid) {
		Editor et = sp.edit();
		et.putString("userid", userid);
		et.commit();
	}
	public String getUserCode(){
		String userCode = sp.getString("usercode","");
		return userCode;
	}
	public void setUserCode(String userCode){
		Editor et = sp.edit();
		et.putString("usercode", userCode);
		et.commit();
	}
	public String getUserName(){
		String userName = sp.getString("userName", "");
		return userName;
	}
	public void setUserName(String userName){
		Editor et = sp.edit();
		et.putString("userName", userName);
		et.commit();
	}
	public String getPassword() {
		String pwd_md5 = sp.getString("pwd_md5", "");
		return pwd_md5;
	}
	public void setPassword(String pwd_md5) {
		Editor et = sp.edit();
		et.putString("pwd_md5", pwd_md5);
		et.commit();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// sp stays null until this line runs, so any accessor called before onCreate throws a
		// NullPointerException.
		sp = getSharedPreferences("user", MODE_PRIVATE);
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this,this);
	}	
	public boolean isConnectServer() {
		boolean isConnectServer = sp.getBoolean("isConnectServer", false);
		return isConnectServer;
	}
	public void setConnectServer(boolean isConnectServer) {
		Editor et = sp.edit();
		et.putBoolean("isConnectServer", isConnectServer);
		et.commit();
	}	
	public boolean isActivityRun() {
		boolean isActivityRun = sp.getBoolean("isActivityRun", false);
		return isActivityRun;
	}
	public void setActivityRun(boolean isActivityRun) {
		Editor et = sp.edit();
		et.putBoolean("isActivityRun", isActivityRun);
		et.commit();
	}

	/**
	 * Returns nothing and adds a new listener on each call, so calling it twice doubles every log
	 * line and broadcast.
	 */
	public void getXmppConnection() {
		XmppConnManager
				.getInstance()
				.getConnection()
				.addConnectionListener(new ConnectionListener() {

					@Override
					public void reconnectionSuccessful() {
						Log.e(TAG, "来自连接监听,conn重连成功");
						// A successful reconnect turns ERROR_REMIND back on, so the next failure
						// or timeout can broadcast again.
						Constants.ERROR_REMIND = true;
						 if (XmppConnManager.xmppConnection != null) {
							 Log.i(TAG, "链接被置空！！");
							} else {
							 Log.i(TAG, "没有置空！！");
							}
					}

					@Override
					public void reconnectionFailed(Exception arg0) {
						Log.e(TAG, "来自连接监听,conn失败：" + arg0.getMessage());
						// Broadcasts only while ERROR_REMIND is true; unlike the timeout branch,
						// it leaves the flag set, so each repeated failure broadcasts.
						if (Constants.ERROR_REMIND) {
							Intent msg = new Intent("com.qt.sysmessage");
							msg.putExtra("msg", "来自连接监听,conn失败："+ arg0.getMessage());
							sendBroadcast(msg);
						}
					}

					@Override
					public void reconnectingIn(int arg0) {
						Log.e(TAG, "来自连接监听,conn重连中..." + arg0);
					}

					@Override
					public void connectionClosedOnError(Exception arg0) {
						// A message containing "conflict" closes the connection through the
						// manager. A null message matches neither branch, so nothing happens.
						if (arg0.getMessage() != null && arg0.getMessage().contains("conflict")) {
							XmppConnManager.getInstance().closeConnection();
						} else if (arg0.getMessage() != null && arg0.getMessage().contains("Connection timed out")) {
							// The timeout notice is broadcast once and then muted by clearing
							// ERROR_REMIND, until reconnectionSuccessful sets the flag again.
							if (Constants.ERROR_REMIND) {
								Intent msg = new Intent(
										"com.qt.sysmessage");
								msg.putExtra("msg", "连接超时");
								sendBroadcast(msg);
								Constants.ERROR_REMIND = false;
							}
						}
					}

					@Override
					public void connectionClosed() {
						Log.e(TAG, "来自连接监听,conn正常关闭");
					}

				});
	}
	
	
	public void imUserLogin(XMPPConnection conn) {
		try {			
			// Reopens the "user" preferences, so the credentials come from the same file that
			// setUserCode and setPassword write.
			sp = getSharedPreferences("user",MODE_PRIVATE);
			// getInstance() is called before the static xmppConnection field is read.
			XmppConnManager.getInstance();
			// Uses the static connection, not the conn argument. The conn argument is only used
			// for getUser(), whose result is discarded.
			XmppConnManager.xmppConnection.login(sp.getString("usercode",""),sp.getString("pwd_md5", ""));
			conn.getUser();
			Log.i(TAG, "user Login");
		} catch (Exception e) {
			// Any exception, including a failed login, is printed and swallowed, so a caller
			// cannot tell whether the login worked.
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits the stored string on "#". For example, "a#b#" gives ["a","b"], because split drops
	 * trailing empty strings, while "a##b#" gives ["a","","b"]. An unset or empty value gives
	 * null.
	 */
	public String[] getSPString(String key){
		String regularEx = "#";
		String values = sp.getString(key, "");      
		String[] str1 = null;
		if(!values.equals("")){
			str1 = values.split(regularEx); 
		}
		return str1;
	}
	
	public void setSPString(String key, String[] values){
		String regularEx = "#";
		String str = "";
		// A null or empty array writes nothing, so the previously stored value is kept. ["a","b"]
		// is stored as "a#b#". An item containing "#" comes back as two items.
		if(values!=null && values.length>0){ 
			for(String val : values)
			{
				str += val;
				str += regularEx;
			}
			Editor et = sp.edit();
			et.putString(key, str);
			et.commit();
		}
	}
	
	public List<String> getSPList(String key){
		List<String> listStrings = new ArrayList<String>();
		String regularEx = "#";
		String values = sp.getString(key, "");      
		// Splitting happens before the empty check, but for an empty value the result is discarded
		// and null is returned instead of an empty list.
		String[] str1 = values.split(regularEx); 
		if(values.equals("")){
			listStrings = null;
		}else{
			for(String val : str1)
			{
				listStrings.add(val);
			}
		}
		return listStrings;
	}
	
	public void setSPList(String key, List<String> listStrings){
		String regularEx = "#";
		String str = "";
		// A null or empty list writes nothing and keeps the old value. Each item is followed by
		// "#", so the format matches setSPString and either getter can read the value back.
		if(listStrings!=null && listStrings.size()>0){
			for(int i=0;i<listStrings.size();i++){
				str +=listStrings.get(i);  
				str += regularEx;
			}
			Editor et = sp.edit();
			et.putString(key, str);
			et.commit();
		}
	}
	
	/**
	 * Held only in memory on the application object, not in preferences, so it is lost when the
	 * process ends and clearSP does not touch it.
	 */
	private com.qt.qtmc.emails.bean.EmailAccout accout;
	
	public EmailAccout getAccout() {
		return accout;
	}
	public void setAccout(EmailAccout accout) {
		this.accout = accout;
	}
	public void clearSP(){
		Editor et = sp.edit();
		// Removes every key in the "user" file, including the credentials, the "loaded" flag and
		// all the lookup lists. Static fields and accout are not reset.
		et.clear();
		et.commit();
	}
}
