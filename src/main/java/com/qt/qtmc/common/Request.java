/*
 * Builds and sends a form-encoded HTTP POST and returns the response body as text. init creates a
 * request for a URL with a fixed header, addParams encrypts each value with RSA into hex before
 * queuing it, and post sends all queued pairs and reads the reply. Parameters must be added before
 * post, and a second post resends the same accumulated pairs.
 */
package com.qt.qtmc.common;

import android.content.Context;
import android.util.Log;

import com.qt.qtmc.common.encryp.RSA;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Request {
	int timeout;
	boolean isTimeout=false;
	protected String url;
	protected Context ctx;
	List<NameValuePair> params=new ArrayList<NameValuePair>();
	HttpPost httpRequest;
	private static Request request;
	private Request(Context context, String url) {
		this.url=url;
		this.ctx=context;
		httpRequest=new HttpPost(this.url);
		httpRequest.addHeader("adhost", "www.adhost.example");
	}
	/**
	 * Used as a connection timeout in milliseconds; it does not limit how long reading the
	 * response takes.
	 */
	public void setTimeout(int value){
		timeout=value;
		isTimeout=true;
	}
	public Request addHeader(String header,String value){
		httpRequest.addHeader(header, value);
		return this;
	}
	
	
	public Request addParams(String key, String value){
		// Null or empty values are skipped, so the pair is left out of the form; an encryption
		// failure is rethrown unchecked with its message.
		if(value!=null&&!value.equals("")){
			try {   
				String encryptValue=RSA.encrypt2Hex(ctx, value);
				Log.d(key, encryptValue);
				params.add(new BasicNameValuePair(key, encryptValue));   
			} catch (Exception e) {   
				throw new RuntimeException("Encrypt Error : " + e.getMessage());   
			}    
		}
		return this;
	}
	/**
	 * Adds the value as-is, without encryption or the empty check.
	 */
	public Request testaddParams(String key, String value){
		try {   
			params.add(new BasicNameValuePair(key, value));   
		} catch (Exception e) {   
			throw new RuntimeException("Encrypt Error : " + e.getMessage());   
		}    
		return this;
	}

	public String post() throws Exception{
		httpRequest.setEntity(new UrlEncodedFormEntity(params,  "UTF-8"));
		HttpResponse httpResponse=null;
		DefaultHttpClient client;
		if(isTimeout){
			HttpParams httpParameters = new BasicHttpParams();  
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);  
			client = new DefaultHttpClient(httpParameters);
		}else{
			client = new DefaultHttpClient();
		}
		try{
		httpResponse = client.execute(httpRequest);

		  // 得到返回的状态码，如果是200，则表示和服务器连接建立成功   
		int code=httpResponse.getStatusLine().getStatusCode();
		// Only status 200 yields a body; any other code is thrown as an Exception carrying it.
		if(code==200){   
			  // 取出应答字符串   
			Log.d("res_size", httpResponse.getEntity().getContentLength()+"");
			  //使用字符串缓冲流接受服务器
			StringBuilder sb=new StringBuilder();
			InputStream is=httpResponse.getEntity().getContent();
			BufferedInputStream bis=new BufferedInputStream(is);
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			byte[] b=new byte[1024];
			int length=0;
			int allLength=0;
			// The body is gathered as raw bytes in 1024-byte chunks and decoded as UTF-8 only once
			// complete, so a multi-byte character split across two reads still decodes correctly.
			try{
			while((length=bis.read(b))>-1){
				allLength+=length;
				bos.write(b, 0, length);
				Log.d("length", allLength+" "+bos.size());
			}
			}finally{
				bis.close();
			}
			sb.append(bos.toString("UTF-8"));
			Log.d("content", sb.toString());
			Log.d("length", length+" ");
			Log.d("res_size", sb.length()+"  ");
			return  sb.toString();     
		}else{   
			throw new Exception("the code is " + httpResponse.getStatusLine().getStatusCode());   
		} 
		}finally{
			// Each post builds its own client and shuts its connection manager down whether it
			// returns or throws.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Each call replaces the shared instance with a new request that has no params, and returns
	 * that request rather than re-reading the field, which another thread may have replaced.
	 */
	public static Request init(Context ctx, String url) {
		return request=new Request(ctx, url);
	}
	
	
}
