/*
 * Loads a bitmap for an image URL by trying an SD-card copy first, then the app's internal cache
 * directory, and otherwise downloading it on a background thread. Both caches key files by the
 * last path segment of the URL. A cache hit is returned directly. A miss returns null, and the
 * result, possibly null, arrives later through ImageCallBack on the thread that called loadBitmap.
 * Each download is saved raw to the internal cache, decoded by convertBitmap to at most 600 pixels
 * wide, and then re-encoded as JPEG onto the SD card.
 */
package com.qt.qtmc.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncImageLoader {
	
	/**
	 * Ends with a separator because file names are appended to it directly.
	 */
	private String FILECACHE =Environment.getExternalStorageDirectory()+"/sharecache/";
	/**
	 * Static, so every constructor call overwrites the directory used by all instances.
	 */
	private static File cacheDirs = null;
	
	private Context context = null;
	
	public AsyncImageLoader(Context context){
		this.context = context;
		cacheDirs = context.getCacheDir();
	}

	/**
	 * Keeps the SD-card copies under cacheDir (e.g. "/qtmc") instead of /sharecache.
	 */
	public AsyncImageLoader(Context context, String cacheDir){
		this(context);
		// The argument is concatenated as is, so it must start with a separator; "/qtmc" yields
		// the storage root plus "/qtmc/".
		FILECACHE = Environment.getExternalStorageDirectory()+cacheDir+"/";
	}
	
	public Bitmap loadBitmap(final ImageView imageView,final String imageURL,final ImageCallBack imageCallBack){
		
		final String bitmapName = imageURL.substring(imageURL.lastIndexOf("/")+1);
			if(hasSdcard()){
				File sdfile = new File(FILECACHE+bitmapName);
				if(sdfile.exists()){
					try {
						// The SD copy was already scaled when written, so it is decoded without
						// convertBitmap; a null decode falls through to the next source.
						Bitmap bitmap1=BitmapFactory.decodeFile(sdfile.getAbsolutePath());
						Log.d("从SD中读取", "从SD中读取");
						if(bitmap1 != null)
							return bitmap1;
					} catch (Exception e) {
					}
				}
			}
			
			// Names the same file as new File(cacheDirs, bitmapName).
			String path = cacheDirs.getParent()+File.separator+cacheDirs.getName()+File.separator+bitmapName;
			File cachefile = new File(path);
			if(cachefile.exists()){
				try {
					Log.d("从系统目录中取得中读取", "从系统目录中取得中读取");
					// Any decoding failure falls through to a fresh download.
					return convertBitmap(cachefile);
				} catch (IOException e) {
					e.printStackTrace();
				}catch(Exception e){
				}
			}

			// Created without a Looper argument, so it binds to the calling thread's looper and
			// delivers the callback there; loadBitmap must therefore run on a looper thread such
			// as the UI thread.
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					imageCallBack.imageLoad(imageView, (Bitmap)msg.obj);
				}
			};

			new Thread(){
				public void run() {
					Bitmap bitmap = null;
					try{
						URL myFileURL = new URL(imageURL);
						HttpURLConnection conn = (HttpURLConnection)myFileURL.openConnection();
						    conn.setConnectTimeout(6000);
						    conn.setDoInput(true);
						    conn.setUseCaches(false);
						    InputStream is = conn.getInputStream();
						    String path = cacheDirs.getParent()+File.separator+cacheDirs.getName()+File.separator+bitmapName;
						    Log.d("下载获取图片", path);
						    FileOutputStream fos = null;
						    // Stays false if the copy throws, which makes the finally block delete
						    // the partial file.
						    boolean done = false;
						    try{
						        if(!cacheDirs.exists())
						            cacheDirs.mkdirs();
						        fos = new FileOutputStream(path);
						        byte[] b = new byte[1024];
						        int charb = -1;
						        while ((charb = is.read(b)) != -1){
						        	fos.write(b, 0, charb);
						         }
						        fos.close();
						        // Cleared so the finally block does not close the stream twice.
						        fos = null;
						        done = true;
						    }finally{
						        if(fos != null){
						            try{
						                fos.close();
						            }catch(IOException ignored){
						            }
						        }
						        is.close();
						        if(!done)
						            new File(path).delete();
						    }
						    bitmap = convertBitmap(new File(path)) ;
					}catch(Exception e){
						e.printStackTrace();
					}
					// Sent even when bitmap is null, so the callback also learns of a failure.
					Message msg = handler.obtainMessage(0,bitmap);
			  		handler.sendMessage(msg);

			  		// The SD copy is written after the callback, always as JPEG at quality 100,
			  		// whatever the source format was.
			  		if(hasSdcard() && bitmap != null){

			  			File dir = new File(FILECACHE);
						if(!dir.exists()){
							dir.mkdirs();
						}

						File bitmapFile = new File(FILECACHE+bitmapName);
						try {
							FileOutputStream fos = new FileOutputStream(bitmapFile);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();

		return null;
	}

	public interface ImageCallBack{
		public void imageLoad(ImageView imageView,Bitmap bitmap);
	}

	/**
	 * Decodes in two passes. A 2000-pixel-wide image gives sw 3.33, so inSampleSize is 3. A
	 * 1000-wide image gives sw 1.67, keeps scale 1, and is then shrunk by 0.6 to 600.
	 */
	private Bitmap convertBitmap(File file) throws IOException{
		final int WIDTH = 600;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass reads only the dimensions, so the consumed stream must be reopened for
		// the real decode.
		o.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(file.getAbsolutePath());
		BitmapFactory.decodeStream(fis, null, o);

		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;
		o.inJustDecodeBounds = false;
		fis.close();
		Log.v("图片宽度+图片高度",width_tmp+"+"+height_tmp);
		float sw = width_tmp/((float)WIDTH);
		if(sw>2){
			scale = (int)Math.floor(sw);  
		}
		 
		o.inSampleSize = scale;
		FileInputStream fis1 = new FileInputStream(file.getAbsolutePath());
		Bitmap bitmap1 = BitmapFactory.decodeStream(fis1, null, o);
		fis1.close();
		width_tmp = bitmap1.getWidth();
		height_tmp = bitmap1.getHeight();
		
		Log.v("图片宽度2+图片高度2",width_tmp+"+"+height_tmp);
		// Covers whatever sampling left above 600 pixels wide, scaling both axes by 600/width.
		if(width_tmp>WIDTH){
			sw = ((float)WIDTH)/width_tmp;
			bitmap1 = small(sw,width_tmp,height_tmp,bitmap1);
		}

		return bitmap1;
		 
	}
	
	/**
	 * Scales the whole bitmap uniformly with filtering; w and l must be the bitmap's own width and
	 * height.
	 */
	private Bitmap small(float scale,int w,int l,Bitmap bmp){
		int bmpWidth = w ;
		int bmpHeight = l;
		Matrix matrix = new Matrix();
		matrix.postScale(scale,scale); //长和宽放大缩小的比例
		return Bitmap.createBitmap(bmp,0,0,bmpWidth,bmpHeight,matrix,true);
	}
	
	public static boolean hasSdcard(){
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts, because a read-only mount reports a different state.
        if(state.equals(Environment.MEDIA_MOUNTED)){
            return true;
        }else{
            return false;
        }
    }
}
