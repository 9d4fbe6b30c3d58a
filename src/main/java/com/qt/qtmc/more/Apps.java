/*
 * Keeps the set of selected app entries as a single comma-joined line in apps.txt under /qtmc/ on
 * external storage. getSelectedApps returns the built-in default of mail and product entries when
 * the file is absent, and setSelectedApps replaces the file. Both build their paths from
 * getSDPath, which returns an empty string when storage is not mounted, turning the path into
 * /qtmc/apps.txt at the filesystem root.
 */
package com.qt.qtmc.more;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Apps {
	public static final String APP_MAIL = "我的邮箱";
	public static final String APP_CHANPIN = "产品展示";
	public static final String APP_SHARED = "分享";
	public static final String APP_KAOHE = "月度考核";
	public static final String APP_DONGTAI = "企业动态";
	/**
	 * Each name is followed by a comma, the last one included.
	 */
	private static final String APPS_SELECTED = APP_MAIL + "," + APP_CHANPIN
			+ "," ;
	private static String fileName = "apps.txt";
	private static String fileDir = "/qtmc/"; 
	public static final String[] apps = new String[] { APP_MAIL, APP_CHANPIN,
			APP_SHARED, APP_DONGTAI };

	public static String getSelectedApps() {
		String apps = APPS_SELECTED;
		File file = new File(getSDPath() + fileDir + fileName);
		if(file.exists())
		{
			BufferedReader br;
			try {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(file)));
			 // Only the first line is read; an empty file gives null, turned into an empty string,
			 // so callers then get no selection rather than the default.
			 apps = br.readLine();
				if(apps == null)
					apps = "";
				Log.d("apps", "read:" + apps);
				br.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return apps;
	}

	public static void setSelectedApps(String apps) {
		File file1 = new File(getSDPath() + fileDir);
		File file = new File(getSDPath() + fileDir + fileName);
		
		try {
			// The file is deleted and recreated empty before writing, and mkdirs makes /qtmc/ if
			// missing; if writing then fails, the trace is printed and the earlier selection is
			// already gone.
			if (file.exists()) 
			file.delete();
			if (!file1.exists()) 
			file1.mkdirs();
				file.createNewFile();
			
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file)));
			// No newline is written, and reading and writing both use the platform default
			// charset, so the Chinese names round-trip only while that charset stays the same.
			bw.write(apps);
			bw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public static String getSDPath(){ 
	    File sdDir = null; 
	    // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and also yields
	    // an empty string.
	    boolean sdCardExist = Environment.getExternalStorageState()   
	                        .equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
	    if(sdCardExist)   
	    {                               
	      sdDir = Environment.getExternalStorageDirectory();//获取跟目录 
	    	return sdDir.toString();
	    } 
	    return "";
	    
	}
	
}
