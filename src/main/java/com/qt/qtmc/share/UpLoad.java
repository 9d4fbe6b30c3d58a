package com.qt.qtmc.share;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one file as multipart/form-data (part "uploadedfile", named by the file's base name) to a
 * url that already carries its parameters. myattention.Query.Upload() builds its url and posts
 * through this too.
 */
public class UpLoad {

	/**
	 * @param url
	 *            : 带参数的上传地址
	 * @param srcPath
	 *            : 文件路径
	 * @return string : 服务器返回的第一行, null when the reply is not 200
	 */
	public String uploadFile(String url, String srcPath) throws IOException {
		String string = null;
		// Buffer缓存大小为1KB
		final int BUFFER_SIZE = 1024;

		// 上传的表单参数部分
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "******";

		// 统一资源
		URL uchend = new URL(url);
		// 连接类的父类，抽象类
		HttpURLConnection con = (HttpURLConnection) uchend.openConnection();
		try {
		// 设置是否向httpUrlConnection输出，post请求，参数要放在http正文内，所以需要设置为true
		con.setDoInput(true);
		con.setDoOutput(true);
		// 设置是否使用缓存
		con.setUseCaches(false);
		// 设置请求方式
		con.setRequestMethod("POST");
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("Charset", "UTF-8");

		// 用于计算Content-Length
		StringBuilder sb = new StringBuilder();
		sb.append("Content-Disposition: form-data; name=\"uploadedfile\"; filename=" + "\"" + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end);

		sb.append(end + twoHyphens + boundary + end + twoHyphens + boundary + twoHyphens + end + end);

		// 文件内容
		File flie = new File(srcPath);
		int filelen = (int) flie.length();

		con.addRequestProperty("Content-Length", String.valueOf(sb.length() + filelen));
		con.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

		DataOutputStream ds = new DataOutputStream(con.getOutputStream());

		ds.writeBytes(twoHyphens + boundary + end);
		ds.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=" + "\"" + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end);
		ds.writeBytes(end);

		int bufferLength = 0;

		FileInputStream fStream = new FileInputStream(srcPath);
		try {

		byte[] buffer = new byte[BUFFER_SIZE];
		while ((bufferLength = fStream.read(buffer)) != -1) {
			ds.write(buffer, 0, bufferLength);
		}
		ds.writeBytes(end);
		ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

		} finally {
		// 关闭流，写完
		fStream.close();
		}
		ds.flush();
		ds.close();
		// 获取url响应
		int res = con.getResponseCode();

		if (res == 200) {
			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			string = br.readLine();
			is.close();

			Log.v("上传成功,文件名:", srcPath.substring(srcPath.lastIndexOf("/") + 1));
			Log.v("Arm_Upload", String.valueOf(string));
		} else {
			Log.v("the code is = ", res + "");
		}

		return string;
		} finally {
			con.disconnect();
		}
	}
}
