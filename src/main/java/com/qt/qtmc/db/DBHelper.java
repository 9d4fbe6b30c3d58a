/*
 * Local SQLite storage: a directory table of units, people and custom groups, plus a set of
 * business tables created on first open. Directory rows arrive as ContentValues batches. Each
 * row's "type" field picks delete, update or insert, and people also get a pinyin search string.
 * Queries either return an open Cursor for list adapters or copy the first matching row into a
 * column-to-string map; the map-returning methods close the database before returning. Upgrading
 * from version 1 empties and rebuilds the directory table and resets two values in the "user"
 * preferences.
 */
package com.qt.qtmc.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class DBHelper extends SQLiteOpenHelper {

	private final String TABLE_UNIT = "cell_emp";
	private final String TABLE_PERSON = "person";
	/**
	 * Because id is UNIQUE ON CONFLICT REPLACE, inserting a row whose id already exists replaces
	 * the old row instead of failing. The isdept values used here are '0' for people, '1' and '2'
	 * for units ('2' is read as the root), '3' for the custom group header and '4' for group
	 * members.
	 */
	private String creatString = "CREATE TABLE if not exists "
			+ TABLE_UNIT
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "id VARCHAR UNIQUE ON CONFLICT REPLACE, name VARCHAR,"
			+ "pid VARCHAR,selorder VARCHAR,isdept VARCHAR,img INTEGER,"
			+ "userid VARCHAR,password VARCHAR,username VARCHAR,position VARCHAR,"
			+ "search VARCHAR,sex VARCHAR,phone VARCHAR,mail VARCHAR)";
	/**
	 * Read only by onUpgrade, to reset the cellStart and employeeStart values.
	 */
	private SharedPreferences sp;

	public DBHelper(Context context) {
		// Version 2; a database opened at a lower version goes through onUpgrade, and one at a
		// higher version goes through onDowngrade.
		super(context, "qt_qysjhpt", null, 2);
		sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);

	}

	/**
	 * Every statement uses "if not exists", so onUpgrade can rerun this method to add new tables
	 * while leaving existing tables and their rows alone.
	 */
	@Override
	public void onCreate(SQLiteDatabase arg0) {

		String creatString2 = "CREATE TABLE if not exists unreads_msg (id INTEGER PRIMARY KEY AUTOINCREMENT,code VARCHAR,name VARCHAR,count INTEGER,time VARCHAR)";

		String attention="CREATE TABLE if not exists myattention (id INTEGER PRIMARY KEY AUTOINCREMENT,QT_ID VARCHAR," +
				"QT_TYPE VARCHAR,QT_TITLE VARCHAR,QT_NAME2 VARCHAR,zhouqi VARCHAR,userCount VARCHAR," +
				"QT_STATUS_STR VARCHAR,TITLE VARCHAR,QT_PUBLISH_TIME VARCHAR,QT_NAME VARCHAR,QT_CONTENT VARCHAR)";
		String project="CREATE TABLE if not exists myproject (id INTEGER PRIMARY KEY AUTOINCREMENT,QT_ID VARCHAR," +
				"QT_TITLE VARCHAR,QT_NAME2 VARCHAR,zhouqi VARCHAR,QT_USER_COUNT VARCHAR," +
				"QT_STATUS_STR VARCHAR,QT_NAME VARCHAR,QT_CONTENT VARCHAR,QT_PUBLISH_TIME VARCHAR)";
		String task="CREATE TABLE if not exists mytask (id INTEGER PRIMARY KEY AUTOINCREMENT,QT_ID VARCHAR," +
				"QT_TITLE VARCHAR,QT_NAME2 VARCHAR,zhouqi VARCHAR,QT_USER_COUNT VARCHAR," +
				"QT_STATUS_STR VARCHAR,QT_NAME VARCHAR,QT_CONTENT VARCHAR,QT_PUBLISH_TIME VARCHAR)";
		String total="CREATE TABLE IF not exists total (id INTEGER PRIMARY KEY AUTOINCREMENT,type VARCHAR,count INTEGER)";
		String customer="CREATE TABLE if not exists kehu (id INTEGER PRIMARY KEY AUTOINCREMENT,QT_ID VARCHAR UNIQUE ON CONFLICT REPLACE," +
				"QT_CUSTOM VARCHAR,QT_TEL VARCHAR,QT_SOURCE VARCHAR,QT_GRADE VARCHAR,QT_OF VARCHAR,OT_COMPAY_TRADE VARCHAR," +
				"QT_DATA VARCHAR,QT_USER VARCHAR)";
		String contect="CREATE TABLE if not exists contect (id INTEGER PRIMARY KEY AUTOINCREMENT,QT_ID VARCHAR UNIQUE ON CONFLICT REPLACE," +
				"QT_CUSTOM VARCHAR,QT_JOB VARCHAR,QT_SOURCE VARCHAR,QT_CUSTOM_NAME VARCHAR," +
				"QT_USER_ID VARCHAR,QT_TEL VARCHAR,QT_CUSTOM_ID VARCHAR,QT_STP VARCHAR,QT_TEL_Q VARCHAR)";
		String contectgroup="CREATE TABLE if not exists contectgroup (id INTEGER PRIMARY KEY AUTOINCREMENT,QT_ID VARCHAR  UNIQUE ON CONFLICT REPLACE," +
				"QT_VIEW VARCHAR,QT_CAUSE_MEM_ID VARCHAR)";

		// These tables have no autoincrement column; the table-level key on QT_ID with ON CONFLICT
		// REPLACE makes a repeated QT_ID overwrite the stored row.
		String crmrenwu="CREATE TABLE if not exists crmrenwu (customid VARCHAR,QT_ID VARCHAR,QT_TITLE VARCHAR,custom VARCHAR,descript VARCHAR,managename VARCHAR," +
				"username VARCHAR,caozuo VARCHAR,state VARCHAR,users VARCHAR,starttime VARCHAR,endtime VARCHAR,CONSTRAINT [] PRIMARY KEY ([QT_ID]) ON CONFLICT REPLACE)";

		String visit="CREATE TABLE if not exists visit (QT_CUSTOM_ID VARCHAR,QT_ID VARCHAR,QT_USER VARCHAR,QT_TITLE VARCHAR,QT_CUSTOM VARCHAR,QT_DATE VARCHAR,QT_AIM VARCHAR," +
				"QT_CONTACT VARCHAR,QT_TEL VARCHAR,CONSTRAINT [] PRIMARY KEY ([QT_ID]) ON CONFLICT REPLACE)";

		String clur="CREATE TABLE if not exists clur (QT_ID VARCHAR,QT_COMPANY VARCHAR,QT_RATING VARCHAR,QT_NAME VARCHAR,QT_USER VARCHAR,QT_TEL VARCHAR," +
				"QT_EMAIL VARCHAR,QT_STATUS VARCHAR,QT_DATE VARCHAR,CONSTRAINT [] PRIMARY KEY ([QT_ID]) ON CONFLICT REPLACE)";

		String chance="CREATE TABLE if not exists chance (QT_ID VARCHAR,QT_NAME VARCHAR,QT_CUSTOM VARCHAR,QT_TYPE VARCHAR,QT_STAGE VARCHAR,QT_MONEY VARCHAR," +
				"QT_POSS VARCHAR,QT_USER VARCHAR,QT_EDATE VARCHAR,CONSTRAINT [] PRIMARY KEY ([QT_ID]) ON CONFLICT REPLACE)";

		String product="CREATE TABLE if not exists product (QT_ID VARCHAR,QT_PRODUCT VARCHAR,QT_PNUM VARCHAR,QT_TYPE VARCHAR,QT_MODEL VARCHAR,QT_PRICE VARCHAR," +
				"QT_PRIME VARCHAR,QT_TOTA VARCHAR,QT_ADDRESS VARCHAR,CONSTRAINT [] PRIMARY KEY ([QT_ID]) ON CONFLICT REPLACE)";

		String chanceremark="CREATE TABLE if not exists chanceremark (QT_ID VARCHAR,QT_FID VARCHAR,QT_FNAME VARCHAR,QT_USER VARCHAR,QT_TITLE VARCHAR,QT_CONENT VARCHAR," +
				"QT_DATA VARCHAR,CONSTRAINT [] PRIMARY KEY ([QT_ID]) ON CONFLICT REPLACE)";

		String chanceactive="CREATE TABLE if not exists chanceactive (QT_ID VARCHAR,QT_FID VARCHAR,QT_MONEY VARCHAR,QT_STAGE VARCHAR,QT_POSS VARCHAR,QT_UPDATE VARCHAR," +
				"QT_EDATE VARCHAR,CONSTRAINT [] PRIMARY KEY ([QT_ID]) ON CONFLICT REPLACE)";

		String productactivity="CREATE TABLE if not exists productactivity (QT_ID VARCHAR,QT_ACTIVITY VARCHAR,QT_KDATE VARCHAR,QT_EDATE VARCHAR," +
				"QT_CUSTOM_MEM VARCHAR,QT_COUSE VARCHAR,QT_PID VARCHAR,CONSTRAINT [] PRIMARY KEY ([QT_ID]) ON CONFLICT REPLACE)";

		String capro="CREATE TABLE if not exists capro (QT_ID VARCHAR,QT_CUSTOM_NAME VARCHAR,QT_LHAO VARCHAR," +
				"QT_SUBJECT VARCHAR,QT_LUSER VARCHAR,QT_LEVEL VARCHAR,QT_STATUS VARCHAR,QT_PID VARCHAR," +
				"CONSTRAINT [] PRIMARY KEY ([QT_ID]) ON CONFLICT REPLACE)";
		//初始化通讯表
		arg0.execSQL(creatString);
		//初始化消息表
		arg0.execSQL(creatString2);
		arg0.execSQL(attention);
		arg0.execSQL(project);
		arg0.execSQL(task);
		arg0.execSQL(total);
		arg0.execSQL(customer);
		arg0.execSQL(contect);
		arg0.execSQL(contectgroup);
		arg0.execSQL(crmrenwu);
		arg0.execSQL(visit);
		arg0.execSQL(clur);
		arg0.execSQL(chance);
		arg0.execSQL(product);
		arg0.execSQL(chanceremark);
		arg0.execSQL(chanceactive);
		arg0.execSQL(productactivity);
		arg0.execSQL(capro);



	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("升级", oldVersion+":"+newVersion);
		// Runs first so that any table missing from an older database is created before
		// version-specific steps.
		onCreate(db);
		// For a version 1 database the directory table is dropped and recreated, and both
		// preference values go back to "0" at the same time.
		if(oldVersion<2){
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_UNIT);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("cellStart", "0");
			editor.putString("employeeStart", "0");
			editor.commit();
			db.execSQL(creatString);
		}
	}

	/**
	 * The SQLiteOpenHelper default throws on downgrade; overriding it with only a log call lets a
	 * lower app version open a newer database unchanged.
	 */
	@Override
	@SuppressLint("Override")
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("降级", oldVersion+":"+newVersion);
	}

	/**
	 * 添加单位
	 */
	public long addUnits(List<ContentValues> units) {
		// Only the last statement's result survives the loop: a delete or update row count, or an
		// insert row id (-1 on failure).
		long res = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		for (int i = 0; i < units.size(); i++) {
			ContentValues cv = units.get(i);
			// isdept must be present, or equals throws; only people get a search string.
			if(cv.getAsString("isdept").equals("0")){//人员建立搜索数据
				cv.put("search", name2search(cv.getAsString("name")));
			}
			Log.d(cv.getAsString("type"), (String) cv.get("type"));
			// "3" deletes by id, "2" updates by id, and any other type inserts. Type must be
			// non-null.
			if(cv.getAsString("type").equals("3")){//该数据已经被删除，同时删除数据库内数据
				res = db.delete(TABLE_UNIT, "id = ?", new String[]{cv.getAsString("id")});
				Log.d("del", ""+res);
			}else if(cv.get("type").equals("2")){//更新，否则插入
				// "type" is not a column of the table, so it is removed before writing.
				cv.remove("type");
				res = db.update(TABLE_UNIT, cv, "id = ?", new String[]{cv.getAsString("id")});
				Log.d("update", ""+res);
			}else{
				cv.remove("type");
				// An insert with an id that is already stored replaces that row through the UNIQUE
				// ON CONFLICT REPLACE clause.
				res = db.insert(TABLE_UNIT, null, cv);
				Log.d("insert", ""+res);
			}
		}
		// No transaction is opened, so each statement is committed on its own and a failure
		// partway leaves the earlier rows written.
		db.close();
		return res;
	}

	/**
	 * 根据pid获取集合
	 * 
	 * @param id 父级id
	 */
	public Cursor getChildById(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Self-join: a holds only unit rows (isdept 1 or 2), so children are returned only when
		// the parent is a unit, and pname is that parent's name. Children of the custom group
		// header (isdept 3) are therefore not returned. selorder is text, so "100" sorts before
		// "20".
		String sql = "select  a.name as pname,b.* from (select * from "
				+ TABLE_UNIT
				+ " where isdept in ('1','2')) a,(select * from "+ TABLE_UNIT + " ) b "
				+ "where a.id=b.pid and b.pid = ? order by b.isdept,b.selorder,b.name";
		// The database stays open; the caller owns the returned Cursor and must close it.
		Cursor cursor = db.rawQuery(sql, new String[] { id });
		return cursor;
	}


	public Cursor getPersonByCondition(String condition){
		StringBuffer sb = new StringBuffer();
		new ArrayList<String>();
		// Puts "%" around every character, so "zs" becomes "%z%s%". This matches any search string
		// with z followed later by s, such as "zhang张san三". An empty condition yields "%" and
		// matches every person.
		sb.append("%");
		for (char c : condition.toCharArray()) {
			sb.append(c);
			sb.append("%");
		}
		SQLiteDatabase db = this.getReadableDatabase();
		// Only people (isdept '0') whose parent is a unit row are returned, sorted by their search
		// string.
		String sql = "select  a.name as pname,b.* from (select * from "
				+ TABLE_UNIT
				+ " where isdept in ('1','2')) a,(select * from "+ TABLE_UNIT + " where isdept = '0') b "
				+ "where a.id=b.pid and b.search like ? order by b.search";
		Cursor cursor = db.rawQuery(sql, new String[] { sb.toString() });
		return cursor;
	}
	
	/**
	 * 根据name获取集合
	 */
	public Cursor getChildByName(String name) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_UNIT
				+ " where name like ? order by isdept,selorder,name",
				new String[] { "%" + name + "%" });
		return cursor;
	}

	/**
	 * Replaces the whole custom group set: old members are deleted, the header is rewritten, and
	 * each given row is inserted under it.
	 */
	public long addGroups(List<ContentValues> units) {
		long res = 0;
		// Called before getWritableDatabase because getRoot closes the database it opened. A root
		// row with isdept '2' must exist, otherwise getRoot returns null and this line throws.
		String rootid = (String) getRoot().get("id");
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_UNIT, "pid = ?", new String[]{"3"});
		db.delete(TABLE_UNIT, "isdept = ?", new String[]{"4"});
		ContentValues gcv = new ContentValues();
		gcv.put("id", "qt_zdyfz");
		gcv.put("name", "自定义分组");
		gcv.put("pid", rootid);
		gcv.put("isdept", "3");
		gcv.put("selorder", "100");
		// Reinserting the fixed id "qt_zdyfz" replaces any earlier header through the unique id.
		db.insert(TABLE_UNIT, null, gcv);
		for (int i = 0; i < units.size(); i++) {
			ContentValues cv = units.get(i);
			// Every incoming row is forced under the header as isdept '4', whatever pid or isdept
			// it carried.
			cv.put("pid", "qt_zdyfz");
			cv.put("isdept", "4");
			res = db.insert(TABLE_UNIT, null, cv);
			Log.d("insert", ""+res);
		}
		db.close();
		return res;
	}
	/**
	 * 删除单位
	 */
	public boolean delUnitsAndPersons() {
		// Returns false only when the delete throws SQLException; the database is not closed here.
		boolean flag = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("delete from " + TABLE_UNIT);
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * 获取根元素
	 */
	public Map<String, String> getRoot() {
		Map<String, String> map = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// If several rows have isdept '2', only the first row in query order is used.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_UNIT
				+ " where isdept = ?", new String[] { "2" });
		Log.d("dept", cursor.getCount()+"个单位");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			map = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				map.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}
		cursor.close();
		db.close();
		return map;
	}

	/**
	 * 根据id查询人员
	 */
	public Map<String, String> getPersonById(String id) {
		Map<String, String> map = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Any failure in the query or copy gives a null result rather than an exception.
		try{
			Cursor cursor = db.rawQuery("select * from " + TABLE_UNIT + " where id = ?",
					new String[] { id });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
			map = null;
		}
		db.close();
		return map;
	}


	/**
	 * 根据电话查询联系人
	 */
	public Map<String, String> getPersonByPhone(String phone) {
		Map<String, String> map = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Looks up the contect table by exact QT_TEL and renames QT_CUSTOM, QT_CUSTOM_NAME and
		// QT_JOB to name, dept and position.
		Cursor cursor = db.rawQuery("select * from contect where QT_TEL = ?",
				new String[] {phone});
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			map = new HashMap<String, String>();
			map.put("name", cursor.getString(cursor.getColumnIndex("QT_CUSTOM")));
			map.put("dept", cursor.getString(cursor.getColumnIndex("QT_CUSTOM_NAME")));
			map.put("position", cursor.getString(cursor.getColumnIndex("QT_JOB")));
		}
		cursor.close();
		db.close();
		return map;
	}
	

	/**
	 * 根据name查询当前用户
	 */
	public Map<String, String> getPersonByName(String name) {
		Map<String, String> map = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Exact name match; when several rows share the name, only the first is returned.
		Cursor cursor = db.rawQuery("select * from " + TABLE_UNIT + " where name = ?",
				new String[] {name});
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			map = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				map.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}
		cursor.close();
		db.close();
		return map;
	}
	
	/**
	 * 根据name查询人员集合
	 */
	public List<Map<String, String>> getPersonListByName(String name) {
		List<Map<String, String>> persons = new ArrayList<Map<String,String>>();
		SQLiteDatabase db = this.getReadableDatabase();
		// Substring match; every matching row becomes one map holding all its columns as strings.
		Cursor cursor = db.rawQuery("select * from " + TABLE_UNIT + " where name like ?",
				new String[] { "%"+name+"%"});
		Map<String, String> map ;
		while (cursor.moveToNext()) {
			map = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				map.put(cursor.getColumnName(i), cursor.getString(i));
			}
			persons.add(map);
		}
		cursor.close();
		db.close();
		return persons;
	}

	public void updateMsg(String S_TO_User_code, String S_From_User_code) {
		SQLiteDatabase db=this.getReadableDatabase();
		// The same two codes fill both halves of the OR, so messages in either direction between
		// the two users with messageState 1 are set to 0.
		db.execSQL("update chat_message set messagestate=0 where ((fromUserName=? and toUserName=?) or (toUserName=? and fromUserName=?)) and messageState=1"
				, new String[]{S_TO_User_code,S_From_User_code,S_TO_User_code,S_From_User_code});
		db.close();
	}

	public void updateMsgSendState(String S_TO_User_code,
			String S_From_User_code) {
		SQLiteDatabase db=this.getReadableDatabase();
		// Like updateMsg, this covers both directions, but it moves messageSendType from 1 to 2.
		db.execSQL("update chat_message set messageSendType=2 where ((fromUserName=? and toUserName=?) or (toUserName=? and fromUserName=?)) and messageSendType=1"
				, new String[]{S_TO_User_code,S_From_User_code,S_TO_User_code,S_From_User_code});
		db.close();
	}

	//生成拼音搜索串
	private String name2search(String name) {
		//process chars one by one
		//for Chinese characters, append each Pinyin followed by the char;for other characters, just append
		char[] chars = name.replace(" ","").toCharArray();
		//set the output format
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i<chars.length; i++){
			char c = chars[i];
			String cpinyin = "";
			try {
				//get the Pinyin of the current char
				String[] pinyingStr = PinyinHelper.toHanyuPinyinStringArray(c, defaultFormat);
				//if it does not have a Pinyin, it may not be a Chinese character
				//and the char itself is appended in the catch below
				for (int j = 0; j < pinyingStr.length; j++) {
					// Each reading is followed by the character itself, and repeated pairs are
					// skipped. Readings that differ only in tone collapse into one once tones are
					// dropped. For example, "张三" gives "zhang张san三".
					String pyandn = pinyingStr[j]+c;
					if(!cpinyin.contains(pyandn))
						cpinyin+=pyandn;
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
				cpinyin = ""+c;
			}catch(Exception e1){
				// For a character that is not Chinese, pinyin4j returns null, so reading the array
				// length throws and the character is kept as it is.
				cpinyin = ""+c;
			}
			// pinyin4j writes ü as "u:"; it becomes "v". Lowercasing also folds Latin letters in
			// the name, so a search for "a" matches a name containing "A".
			cpinyin = cpinyin.replace("u:", "v").toLowerCase();//replace the u:, and replace all to lower case
			sb.append(cpinyin);
		}
		return sb.toString();
	}

}
