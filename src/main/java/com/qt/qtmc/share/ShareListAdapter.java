/*
 * Binds a list of share posts, each a map with keys such as QT_NAME, QT_TYPE, QT_ARTI_ID,
 * QT_ARTI_CONTENT, hasimage and QT_ARTI_PUSHTIME, to list rows. For "say" posts the content HTML
 * is rendered with an ImageGetter that loads inline images from the app cache directory and starts
 * a GetImgThread for each image not yet cached. The thread downloads into the cache and posts the
 * HTML, post id and TextView to the handler. The handler renders again, reading only the cache,
 * and only if the TextView's tag still equals that id.
 */
package com.qt.qtmc.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qt.qtmc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareListAdapter extends BaseAdapter {

	/**
	 * The caller's list itself is kept, not copied here; getCount and getView read it on every
	 * call.
	 */
	List<Map<String, Object>> lists;
	private Context context;
	ListView mylist ;
	/**
	 * Reassigned in each getView, so these hold the views of the row bound last. The ImageGetter
	 * below reads content while Html.fromHtml runs, before any other row is bound.
	 */
	TextView name,tag,content,time;
	ImageView image;
	AsyncImageLoader loader;
	Handler handler = new Handler() {  
		@Override  
		public void handleMessage(Message msg) {  
			switch (msg.what) {  
			// Failure message from a worker: only logged, so the row keeps showing no image.
			case 0:
			{
				Log.d("失败","失败");
				break;
			}
			case 1:
			{
				// Message 1 carries a HashMap with keys c (the HTML), msgid (the post id) and tv
				// (the TextView to update).
				final HashMap<String,Object> data=(HashMap<String, Object>) msg.obj;
				final String html=(String) data.get("c");
				final String id=(String) data.get("msgid");
				Log.d("chenggong","chenggong"+id+html);
				TextView tv=(TextView) data.get("tv");

				final File cacheDirs = context.getCacheDir();  
				// Reads only the cache and never starts a download, so rendering again after a
				// fetch cannot start another fetch.
				Html.ImageGetter imgGetter = new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {
						Drawable drawable = null;
						String path=cacheDirs.getParent()+File.separator+cacheDirs.getName()+File.separator+
								source.substring(source.lastIndexOf("/")+ 1);
						try {
							Bitmap bitmap=convertBitmap(new File(path));
							drawable=new BitmapDrawable(bitmap);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(drawable!=null){
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						}
						else {
							drawable=null;
						}
						return drawable;
					}
				};
				// The row view may have been reused for another post while the download ran; the
				// tag check renders only into a view still showing this post. Non-"say" rows have
				// tag "", so they never match.
				if(tv!=null&&id.equals(tv.getTag())){
					tv.setText(Html.fromHtml(html, imgGetter, null));
				}
				else{
					Log.d("shibai","沒有找到"+id);
				}
				break;
			}
			}
		}
	};
	public ShareListAdapter(Context context,List<Map<String, Object>> lists,ListView mylist){
		this.context = context;
		this.lists = lists;
		this.mylist=mylist;
	}
	@Override
	public int getCount() {
		return lists.size();
	}
	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.sharelist_item, null);
		}
		final Map<String, Object> map = lists.get(position);
		tag=(TextView)convertView.findViewById(R.id.sharelist_item_tag);
		name=(TextView)convertView.findViewById(R.id.sharelist_item_name);
		image=(ImageView)convertView.findViewById(R.id.sharelist_item_image);
		content=(TextView)convertView.findViewById(R.id.sharelist_item_content);
		time=(TextView)convertView.findViewById(R.id.sharelist_item_time);
		name.setText(map.get("QT_NAME").toString());
		// QT_TYPE is compared as an Object; any value other than "say" is rendered as plain HTML
		// without images.
		if(map.get("QT_TYPE").equals("say")) {
			tag.setVisibility(View.VISIBLE);
			// The tag always holds the id of the row the view currently shows.
			content.setTag(map.get("QT_ARTI_ID").toString());

			Html.ImageGetter imgGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					Drawable drawable = null;
					final File cacheDirs = context.getCacheDir();  
					String path=cacheDirs.getParent()+File.separator+cacheDirs.getName()+File.separator+
							source.substring(source.lastIndexOf("/")+ 1);
					File cachefile=new File(path);
					// Called once per img tag while fromHtml runs. Each uncached image starts its
					// own thread, again on every rebind until its file exists, and each success
					// renders the whole post again.
					if(cachefile.exists()){
						Log.d("从系统目录中取得中读取","从系统目录中取得中读取");
						try {
							Bitmap bitmap=convertBitmap(new File(path));
							drawable=new BitmapDrawable(bitmap);
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						new GetImgThread(map.get("QT_ARTI_ID").toString(),map.get("QT_ARTI_CONTENT").toString(),source,content).start();
						drawable=null;
					}
					return drawable;
				}
			};
			content.setText(Html.fromHtml(map.get("QT_ARTI_CONTENT").toString(), imgGetter, null));
		}
		else {
			tag.setVisibility(View.GONE);
			content.setTag("");

			content.setText(Html.fromHtml(map.get("QT_ARTI_CONTENT").toString()));
		}

		// Only shows or hides the ImageView; no bitmap is set on it here.
		if(map.get("hasimage").toString().equals("0")){
			image.setVisibility(View.GONE);
		}else{
			image.setVisibility(View.VISIBLE);
		}
		time.setText(map.get("QT_ARTI_PUSHTIME").toString());
		return convertView;
	}
	/**
	 * Same two-pass decode as in ShareImageShow: sample size floor(width/600) above 1200 px, then
	 * scaled to exactly 600 px wide.
	 */
	private static Bitmap convertBitmap(File file) throws Exception{
		int width_tmp,height_tmp;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(file.getAbsolutePath());
		BitmapFactory.decodeStream(fis,null,options);
		width_tmp = options.outWidth;
		height_tmp = options.outHeight;
		int be=1;
		options.inJustDecodeBounds = false;
		fis.close();
		float s=width_tmp/(float)600;
		if(s>2){
			be=(int) Math.floor(s);
		}
		options.inSampleSize=be;
		FileInputStream fis1 = new FileInputStream(file.getAbsolutePath());
		Bitmap bitmap1=BitmapFactory.decodeStream(fis1, null, options); 
		fis1.close();
		width_tmp=bitmap1.getWidth();
		height_tmp=bitmap1.getHeight();
		if(width_tmp>600){
			bitmap1 = small((600/(float)width_tmp), width_tmp, height_tmp, bitmap1);
		}
		return bitmap1;
	}  

	private static Bitmap small(float scale,int w,int l,Bitmap bmp){
		int bmpWidth = w; 
		int bmpHeight = l; 
		Matrix matrix = new Matrix(); 
		matrix.postScale(scale, scale); 
		Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth,bmpHeight, matrix,true);
		return resizeBmp;
	}
	/**
	 * Downloads one image into the app cache and reports to the handler. Bytes go to a temp file
	 * that is renamed only after a full read, so a cache file, once present, is always complete.
	 */
	class GetImgThread extends Thread {
			private String c;
		private String url;
		private String msgid;
		private TextView tv;
		private String strResult;
		Drawable drawable;
		String FILECACHE = Environment.getExternalStorageDirectory() + "/172sns/";
		String bitmapName;
		File cacheDirs = context.getCacheDir();

		public GetImgThread(String msgid,String c,String url,TextView tv){
				this.c=c;
			this.url = url;
			this.c=c;
			this.url = url;
			this.msgid=msgid;
			this.tv=tv;
			bitmapName=url.substring(url.lastIndexOf("/") + 1);

		}
		@Override  
		public void run() { 
			Message msg=new Message();
			msg.what = 0;
			// Must match the path the ImageGetters build from the same last URL segment, or the
			// re-render will not find the file.
			String path=cacheDirs.getParent()+File.separator+cacheDirs.getName()+ File.separator+bitmapName;
			File cachefile=new File(path);
			HttpURLConnection conn = null;
			InputStream inputStream = null;
			FileOutputStream fos = null;
			File tmpfile = null;

			try {
				byte[] buffer = new byte[1024];
				int count = 0;
				URL myFileURL = new URL(url);
				conn = (HttpURLConnection)myFileURL.openConnection();
				conn.setConnectTimeout(6000);
					conn.setDoInput(true);
				conn.setUseCaches(false);
				inputStream = conn.getInputStream();
				Log.d("下载获取图片",path);
					if(!cacheDirs.exists()){
					cacheDirs.mkdirs();
				}
				// The temp file is made in the cache directory itself, so the rename stays within
				// one directory.
				tmpfile = File.createTempFile("img", null, cacheDirs);
				fos = new FileOutputStream(tmpfile);
				while ((count = inputStream.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}
					fos.close();
				inputStream.close();
				// A failed rename is treated like any I/O failure: the temp file is deleted and
				// message 0 is sent.
				if(!tmpfile.renameTo(cachefile)){
					throw new IOException("rename failed");
				}
				HashMap<String,Object> data=new HashMap<String,Object>();
				data.put("c", c);
				msg.obj=data;
				data.put("msgid", msgid);
				data.put("tv", tv);
				msg.what = 1;
				handler.sendMessage(msg);
					return;

			} catch (IOException e) {
			}catch (Exception e) {
				} finally {
				// Runs on success too; after a rename the temp file no longer exists, so only a
				// partial or orphaned download is deleted.
				if(fos!=null){
					try { fos.close(); } catch (IOException e) { }
				}
				if(inputStream!=null){
					try { inputStream.close(); } catch (IOException e) { }
				}
				if(conn!=null){
					conn.disconnect();
				}
				if(tmpfile!=null&&tmpfile.exists()){
					tmpfile.delete();
				}
			}
			// Reached only after an exception, with what still 0.
			handler.sendMessage(msg);
	}
	}    
}
