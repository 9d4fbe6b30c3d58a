/*
 * Displays one shared post: the launching intent supplies the author, HTML text, time, post id and
 * image count, while worker threads fetch the reply count and up to three images. Every worker
 * reports through the single handler with a what code, and the handler touches views only while
 * the activity is not finishing. Each image is looked for in an external-storage folder, then in
 * the app cache directory, and only then downloaded over HTTP, decoded smaller by convertBitmap
 * and written back to both caches. Pressing back sets a flag that download loops poll, and
 * onDestroy interrupts the content thread.
 */
package com.qt.qtmc.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.ErrorDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareContent extends Activity{
	private TextView name;
	private TextView text;
	private TextView replynum;
	private TextView time;
	private LinearLayout replyly;
	private imApp app;
	private WaitDialog waitdialog;
	private ImageView img01;
	private ImageView img02;
	private ImageView img03;
	private LinearLayout rl01;
	private LinearLayout rl02;
	private LinearLayout rl03;
	private String msgid;
	/**
	 * Reply count parsed from the server response and shown as text; it stays 0 if the response
	 * fails or cannot be parsed.
	 */
	private int num=0;
	/**
	 * Number of images from the intent; only 1, 2 or 3 start downloads, and any other value leaves
	 * all three image rows hidden.
	 */
	private int imgnum = 0;
	private String imgpath01;
	private String imgpath02;
	private String imgpath03;
	private String imgname01;
	private String imgname02;
	private String imgname03;
	/**
	 * Handler message codes; image slot n uses 2n for success and 2n+1 for failure, e.g. slot 2
	 * uses 4 and 5.
	 */
	private static final int CONTENTOK = 0;
	private static final int CONTENTERROR = 1;
	private static final int IMAGEOK01 = 2;
	private static final int IMAGEERROR01 = 3;
	private static final int IMAGEOK02 = 4;
	private static final int IMAGEERROR02 = 5;
	private static final int IMAGEOK03 = 6;
	private static final int IMAGEERROR03 = 7;
	/**
	 * Written by onBackPressed on the UI thread and read by every GetImgThread inside its copy
	 * loop and again after it.
	 */
	boolean downloadinterrupt = false; //是否需要中断下载
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharecontent);
		app = (imApp) getApplication();
		name = (TextView) findViewById(R.id.share_content_name);
		text = (TextView) findViewById(R.id.share_content_text);
		replynum = (TextView) findViewById(R.id.share_content_replynum);
		time = (TextView) findViewById(R.id.share_content_time);
		replyly = (LinearLayout) findViewById(R.id.share_content_reply);
		rl01 = (LinearLayout) findViewById(R.id.share_content_ly_01);
		rl02 = (LinearLayout) findViewById(R.id.share_content_ly_02);
		rl03 = (LinearLayout) findViewById(R.id.share_content_ly_03);
		img01 = (ImageView) findViewById(R.id.share_content_img_01);
		img02 = (ImageView) findViewById(R.id.share_content_img_02);
		img03 = (ImageView) findViewById(R.id.share_content_img_03);
		Intent intent = getIntent();
		name.setText(intent.getStringExtra("name"));
		text.setText(Html.fromHtml(intent.getStringExtra("text")));
		msgid = intent.getStringExtra("msgid");
		time.setText(intent.getStringExtra("time"));
		// parseInt throws NumberFormatException if the hasimage extra is not numeric, and
		// getStringExtra returns null if it is absent, so the launcher must always send it.
		imgnum = Integer.parseInt(intent.getStringExtra("hasimage"));
		Log.d("图片个数",intent.getStringExtra("hasimage"));
		// The dialog stays up until the handler receives CONTENTOK or CONTENTERROR.
		waitdialog = new WaitDialog(this, "数据加载中，请稍后。。。");
		waitdialog.show();
		// Kept in a field so onDestroy can interrupt it.
		mycon = new GetContentThread();
		mycon.start();
		//下载图片
		switch(imgnum){
		case 1:
			rl01.setVisibility(View.VISIBLE);
			imgpath01 = intent.getStringExtra("QT_PATH20");
			imgname01 = intent.getStringExtra("QT_FILE_LOCATION0");
			Log.d("请求的url",imgpath01+"第一个");
			new GetImgThread("1",imgpath01).start();
			break;
		case 2:
			rl01.setVisibility(View.VISIBLE);
			rl02.setVisibility(View.VISIBLE);
			imgpath01 = intent.getStringExtra("QT_PATH20");
			imgname01 = intent.getStringExtra("QT_FILE_LOCATION0");
			new GetImgThread("1",imgpath01).start();
			imgpath02 = intent.getStringExtra("QT_PATH21");
			imgname02 = intent.getStringExtra("QT_FILE_LOCATION1");
			new GetImgThread("2",imgpath02).start();
			break;
		case 3:
			rl01.setVisibility(View.VISIBLE);
			rl02.setVisibility(View.VISIBLE);
			rl03.setVisibility(View.VISIBLE);
			imgpath01 = intent.getStringExtra("QT_PATH20");
			imgname01 = intent.getStringExtra("QT_FILE_LOCATION0");
			new GetImgThread("1",imgpath01).start();
			imgpath02 = intent.getStringExtra("QT_PATH21");
			imgname02 = intent.getStringExtra("QT_FILE_LOCATION1");
			new GetImgThread("2",imgpath02).start();
			imgpath03 = intent.getStringExtra("QT_PATH22");
			imgname03 = intent.getStringExtra("QT_FILE_LOCATION2");
			new GetImgThread("3",imgpath03).start();
			break;
		default:
			break;
		}
		replyly.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The reply list is keyed by the same post id sent to the server.
				Intent intent = new Intent(ShareContent.this,ShareReplyList.class);
				intent.putExtra("msgid", msgid);
				startActivity(intent);
			}
		});
		
		//加载大图
		img01.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the full view with the download URL itself; a failed image is made
				// unclickable by the handler, so this does not open for it.
				Intent intent = new Intent(ShareContent.this,ShareImageShow.class);
				intent.putExtra("url", imgpath01);
				startActivity(intent);
			}
		});
		img02.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShareContent.this,ShareImageShow.class);
				intent.putExtra("url", imgpath02);
				startActivity(intent);
			}
		});
		img03.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShareContent.this,ShareImageShow.class);
				intent.putExtra("url", imgpath03);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items added, so the menu is enabled but empty.
		return true;
	}
	//解析返回的json
	private void analyJson(String result)  {
		JSONObject resjsonObject;
		try {
			resjsonObject = new JSONObject(result);
			// The server marks failure with reqResult "0" and explains it in errorReason; any
			// other value is treated as success and must carry shareReplyNum, otherwise the
			// JSONException is only logged and the count is left unchanged.
			if (resjsonObject.getString("reqResult").equals("0")) {
				Toast.makeText(ShareContent.this, "查询失败,原因是" + resjsonObject.getString("errorReason"),Toast.LENGTH_SHORT).show();
			} else {
				num = Integer.parseInt(resjsonObject.getString("shareReplyNum").toString());
				replynum.setText(num+"");
			}
		} catch (JSONException e) {
				e.printStackTrace();
		}
	}
	/**
	 * Created while the activity is built on the main thread, so it is bound to the main looper
	 * and handleMessage runs on the UI thread; msg.obj is a String for content codes and a Bitmap
	 * for image success codes.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			//如果activity没有销毁,才能处理UI操作
			if(!ShareContent.this.isFinishing()) {
				switch (msg.what) {
					case CONTENTOK:
						waitdialog.cancel();
						String res = (String) msg.obj;
						analyJson(res);
						break;
					case CONTENTERROR:
						waitdialog.cancel();
						ErrorDialog error = new ErrorDialog(ShareContent.this,"请求失败" + (String) msg.obj);
						error.show();
						break;
					case IMAGEOK01:
						img01.setAdjustViewBounds(true);
						img01.setImageBitmap((Bitmap)msg.obj);
						break;
					case IMAGEERROR01:
						// A failed image shows the placeholder drawable and stops responding to
						// taps.
						img01.setImageResource(R.drawable.image);
						img01.setClickable(false);
						break;
					case IMAGEOK02:
						img02.setAdjustViewBounds(true);
						img02.setImageBitmap((Bitmap)msg.obj);
						break;
					case IMAGEERROR02:
						img02.setImageResource(R.drawable.image);
						img02.setClickable(false);
						break;
					case IMAGEOK03:
						img03.setAdjustViewBounds(true);
						img03.setImageBitmap((Bitmap)msg.obj);
						break;
					case IMAGEERROR03:
						img03.setImageResource(R.drawable.image);
						img03.setClickable(false);
						break;
					default:
						break;
				}
			}
		}
	};
	
	class GetContentThread extends Thread {
		String strResult;
		/**
		 * One message per thread instance; it starts as CONTENTERROR and becomes CONTENTOK only
		 * after post() returns without throwing.
		 */
		Message msg = new Message();
		@Override
		public void run() {
			Looper.prepare();
			msg.what = CONTENTERROR;
			try {
				String url = "http://share.example/waps/Share/viewshare";
				Request request = Request.init(ShareContent.this,url);
				request.addParams("usercode",app.getUserCode());
				request.addParams("username",app.getUserName());
				request.addParams("password",app.getPassword());
				request.addParams("shareId",msgid);
				// If post() throws, the assignment below is skipped and the message keeps
				// CONTENTERROR.
				strResult = request.post();
				Log.d("返回结果",strResult);
				msg.what = CONTENTOK;
			} catch (InterruptedException e) {
				// onDestroy interrupts this thread; when the request reports that by throwing
				// InterruptedException, the thread returns without sending any message, so nothing
				// reaches the handler.
				strResult = "请求中断";
				strResult = "网络繁忙";
				Log.d("中断", "zhongduan");
				return;
			} catch (JSONException e) {
				// The text here becomes the suffix of the error dialog shown by the handler under
				// CONTENTERROR.
				strResult = "数据格式错误";
			}catch(Exception e) {
					e.printStackTrace();
					strResult = "请求失败";
			}
			msg.obj = strResult;
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	//取到url返回的图片
	class GetImgThread extends Thread {
		String tag;
		String url;
		/**
		 * Two cache locations: a fixed folder on external storage and the app's private cache
		 * directory.
		 */
		String FILECACHE =  Environment.getExternalStorageDirectory()+"/172sns/";
		File cacheDirs = ShareContent.this.getCacheDir();
		String strResult;
		String bitmapName;
		public GetImgThread(String tag,String urls) {
			super();
			this.tag = tag;
			url = urls;
			// The cache file name is the last URL path segment, so two URLs that end in the same
			// name share one cache file; a URL with no slash uses the whole string.
			this.bitmapName = url.substring(url.lastIndexOf("/") + 1);
		}

		@Override
		public void run() {
			// The message starts with this slot's error code and is sent unchanged whenever no
			// source produces a bitmap.
			Message msg = new Message();
			if(tag.equals("1")){
				msg.what = IMAGEERROR01;
			}else if(tag.equals("2")){
				msg.what = IMAGEERROR02;
			}else if(tag.equals("3")){
				msg.what = IMAGEERROR03;
			}
			// Rebuilds the path of bitmapName inside the app cache directory.
			String path = cacheDirs.getParent() + File.separator + cacheDirs.getName()+ File.separator+bitmapName;                             
			File cachefile = new File(path);
			// Lookup order is external copy, then private cache, then network; the first source
			// that yields a bitmap sends it and returns.
			if (hasSdcard()) {
				File sdfile = new File(FILECACHE + bitmapName);
				if (sdfile.exists()) {
					try {
						Bitmap bitmap = BitmapFactory.decodeFile(sdfile.getAbsolutePath());
						// A null decode is turned into an exception so the empty catch below moves
						// on to the next source.
						if (bitmap == null) throw new IOException("cannot decode image");
						msg.obj = bitmap;
						Log.d("从SD读取","从SD");
						if(tag.equals("1")){
							msg.what = IMAGEOK01;
						}else if(tag.equals("2")){
							msg.what = IMAGEOK02;
						}else if(tag.equals("3")){
							msg.what = IMAGEOK03;
						}
						handler.sendMessage(msg);
						return;
					} catch (Exception e) {
					}
				}
			}
			if (cachefile.exists()) {
	            try {
	            	Log.d("从系统目录中取得中读取","从系统目录中取得中读取");
	                // Unlike the external copy, the private cache holds the original download, so
	                // it is scaled again on every read.
	                Bitmap bitmap = convertBitmap(cachefile);
	                msg.obj = bitmap;
					if(tag.equals("1")){
						msg.what = IMAGEOK01;
					}else if(tag.equals("2")){
						msg.what = IMAGEOK02;
					}else if(tag.equals("3")){
						msg.what = IMAGEOK03;
					}
					handler.sendMessage(msg);
	                return ;
	            } catch (IOException e) {
	                e.printStackTrace();
	            } catch (Exception e) {
	            }
	        }
			// 取得图片的URL      
		       URL myFileURL;   
		       HttpURLConnection conn = null;
		       InputStream is = null;
		       FileOutputStream fos = null;
			try {   
		           myFileURL = new URL(url);   
		           // 获得连接   
		           conn = (HttpURLConnection) myFileURL.openConnection();   
		           // 设置超时时间为6000毫秒   
		           conn.setConnectTimeout(6000);   
		           // 连接设置获得数据流   
		           conn.setDoInput(true);   
		           // 不使用缓存   
		           conn.setUseCaches(false);   
		           // 得到数据流   
		           is = conn.getInputStream();
		           Log.d("下载获取图片", path);
		           // The cache directory is created before opening the output file, since
		           // FileOutputStream does not create parent folders.
		           if (!cacheDirs.exists()) {
	                    cacheDirs.mkdirs();
	                }
	                fos = new FileOutputStream(path);
	                 byte[] buffer = new byte[1024];   
	                 int length;
	                 // Copies in 1 KB chunks and checks the back-press flag before each write, so
	                 // an exit stops the transfer within one chunk.
	                 while ((length = is.read(buffer)) != -1) {
	                	 if(downloadinterrupt){
	                		 break;
	                	 }
	                     fos.write(buffer, 0, length);
	                }
	                fos.close();
	                is.close();
	                // A partial file is deleted so later lookups never decode it, and the error
	                // code still in msg is sent.
	                if(downloadinterrupt){
	                	new File(path).delete();
	                	handler.sendMessage(msg);
	                	return;
	                }
		           // Decodes the full downloaded file into a bitmap at most 600 pixels wide.
		           Bitmap bitmaps = convertBitmap(new File(path));

		           //能用SD卡的情况下，用sd的
		           if (hasSdcard()) {
		                File bf = new File(FILECACHE);
		                if (!bf.exists()) {
		                    bf.mkdirs();
		                }
		                File bitmapFile = new File(FILECACHE + bitmapName);
		                try {
		                    FileOutputStream fossd = new FileOutputStream(bitmapFile);
		                    // The external copy stores the already scaled bitmap re-encoded as
		                    // JPEG at quality 100; a write failure is only logged and the bitmap
		                    // is still delivered.
		                    bitmaps.compress(Bitmap.CompressFormat.JPEG, 100, fossd);
		                    fossd.close();
		                } catch (FileNotFoundException e) {
		                	e.printStackTrace();
		                } catch (IOException e) {
		                	e.printStackTrace();
		                }
		           }

	                msg.obj = bitmaps;
	                // If back was pressed after the copy loop ended, the bitmap is attached but
	                // the message keeps the error code, so the handler shows the placeholder.
	                if(!downloadinterrupt){
					if(tag.equals("1")){
						msg.what = IMAGEOK01;
					}else if(tag.equals("2")){
						msg.what = IMAGEOK02;
					}else if(tag.equals("3")){
						msg.what = IMAGEOK03;
					}
	                }else{
	                	Log.d("中断","中断");
	                }
				handler.sendMessage(msg);
				return;
			} catch (IOException e) {   
		           e.printStackTrace();   
			} catch (Exception e) {   
		           e.printStackTrace();   
		       } finally {
		    	   // Runs on every path through the download, including the early returns, so
		    	   // streams and the connection are released even after an exception.
		    	   if (fos != null) {
		    		   try { fos.close(); } catch (IOException e) { }
		    	   }
		    	   if (is != null) {
		    		   try { is.close(); } catch (IOException e) { }
		    	   }
		    	   if (conn != null) {
		    		   conn.disconnect();
		    	   }
		       }
			// Reached only after an exception in the download block, and sends the slot's error
			// code.
			handler.sendMessage(msg);
		}
	}

	 public static boolean hasSdcard() {
		 // True only when the external storage state is exactly MEDIA_MOUNTED.
		 String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	 }
	/**
	 * 两次解码,用最省内存的方式来解码图片,对图片进行处理
	 * @param f 显示缓存文件
	 * @return 处理后的图片
	 * @throws IOException
	 */
	private static Bitmap convertBitmap(File f) throws IOException {
		// Decodes in two passes: the first reads only the size, the second decodes with a sample
		// size, and a final matrix scale caps the width at 600.
		int IMAGE_MAX_SIZE = 600;
		BitmapFactory.Options o = new BitmapFactory.Options();  
		o.inJustDecodeBounds = true;  
		FileInputStream fi = new FileInputStream(f.getAbsolutePath());  
		// With inJustDecodeBounds set, no pixels are decoded; only outWidth and outHeight are
		// filled.
		BitmapFactory.decodeStream(fi, null, o);  
		int width_tmp = o.outWidth, height_tmp = o.outHeight;  
		o.inJustDecodeBounds = false;  
		fi.close();
		Log.v("图片宽度+图片高度", width_tmp + "+" + height_tmp);  
		// 设置大小和缩放比例   
        int scale = 1;  
        // Sampling is used only when the width is more than twice the limit; e.g. width 2000 gives
        // i = 3.33 and scale 3, while width 1000 gives i = 1.67 and scale 1.
        float i = (float) width_tmp / IMAGE_MAX_SIZE;  
        if (i > 2) {
            scale = (int) Math.floor(i);
        }
		  // 设置位图缩放比例   
        o.inSampleSize = scale;
		  fi = new FileInputStream(f.getAbsolutePath());  
		  Bitmap b = BitmapFactory.decodeStream(fi, null, o);  
		  // The stream is closed before throwing, so a failed decode does not leave the file open.
		  if (b == null) {
			  fi.close();
			  throw new IOException("cannot decode image");
		  }
		  width_tmp = b.getWidth();  
		  height_tmp = b.getHeight();  
		  // 比例压缩   
		  Log.v("图片宽度2+图片高度2", width_tmp + "+" + height_tmp);  
		  // Finishes the size cap; e.g. a 1000x800 decode gives x = 0.6 and ends at 600x480.
		  if (width_tmp > IMAGE_MAX_SIZE) {  
		   float x = IMAGE_MAX_SIZE / (float) width_tmp;
		   b = small(x, width_tmp, height_tmp, b);
		  }  
		  fi.close();  
		  return b;
	}
	/**
	 * 将图片按照指定的比例像素压缩bmp
	 * @param： x压缩比例 ， w本身宽度 h本身高度bmp图片bmp 
	 * @return 新的图片bmp
    */
	private static Bitmap small(float x, int w, int h, Bitmap bmp) {
		// Scales the whole bitmap by the same factor on both axes with filtering, so the aspect
		// ratio is kept.
		int bmpWidth = w;
		int bmpHeight = h;
		  Matrix m = new Matrix();  
		  m.postScale(x, x);
		  bmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, m, true);  
        return bmp;
	}
	@Override
	public void onBackPressed() {
		Log.d("backshare", "backshare");
		// The flag is set before super.onBackPressed so running downloads see it while the
		// activity finishes.
		downloadinterrupt = true;
		super.onBackPressed();
	}
	GetContentThread mycon;
	@Override
	protected void onDestroy() {
		// Only the content thread is interrupted here; image threads stop only through
		// downloadinterrupt, which is set only by onBackPressed.
		if(mycon!=null&&mycon.isAlive()){
			mycon.interrupt();
		}
		super.onDestroy();
	}
	
}
