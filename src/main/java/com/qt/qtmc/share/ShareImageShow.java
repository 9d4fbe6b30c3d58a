/*
 * Shows one image, named by the "url" intent extra, in a TouchView sized to fit the screen, and
 * lets the user save it to the gallery or leave. onCreate shows a wait dialog and starts a
 * GetImgThread. That thread looks for the image as an SD-card copy, then as an app-cache file,
 * then downloads it. It posts exactly one message to the handler, which runs on the UI thread,
 * closes the dialog and adds the view. The back paths set downloadinterrupt, which the download
 * loop polls, and recycle the bitmap.
 */
package com.qt.qtmc.share;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.mydialog.WaitDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShareImageShow extends Activity {
    /**
     * Set only by the handler on a success message; save reads it and both back paths recycle it.
     */
    Bitmap img;
    private int imgW;
    private int imgH;
    private int imgDisplayW;
    private int imgDisplayH;
    private String url;
    private static final int  IMAGEOK01 = 2;
    private static final int  IMAGEERROR01 =3;
    private WaitDialog waitdialog;
    /**
     * Written by back and onBackPressed on the UI thread and checked by the worker after each 1 KB
     * chunk it reads.
     */
    boolean downloadinterrupt=false;
    LinearLayout imagely;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_image);
        imagely=(LinearLayout)findViewById(R.id.share_image_ly);
        // Screen size in pixels, used by the handler as the largest layout size for the image.
        imgDisplayW=this.getWindowManager().getDefaultDisplay().getWidth();
        imgDisplayH=this.getWindowManager().getDefaultDisplay().getHeight();
        // Created before the worker starts, so the handler always has a view to fill or to give
        // the placeholder.
        touchView=new TouchView(this, imgDisplayW, imgDisplayH);
        touchView.setDrawingCacheEnabled(true);
        url=this.getIntent().getStringExtra("url");
        Log.d("显示的url",url);
        waitdialog=new WaitDialog(this, "数据加载中，请稍后。。。");
        waitdialog.show();
        new GetImgThread("1",url).start();
    }
    /**
     * The checks run in order: storage mounted, a bitmap present, then hasSdcard, which repeats
     * the first check. Each failure shows its own toast and returns.
     */
    public void save(View view){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            if(img!=null){
                if(hasSdcard()){
                    // A save that succeeds closes the activity right away, so only one copy is
                    // inserted per visit.
                    String url = MediaStore.Images.Media.insertImage(getContentResolver(), img, "", "");
                    if (url == null) {
                        Toast.makeText(this,"图片保存失败！",3000).show();
                        return;
                    }
                    Log.d("保存的地方", url);
                    // Asks the media scanner to rescan the root of external storage after the
                    // insert.
                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    Toast.makeText(this,"图片已保存到系统相册！",3000).show();	
                    this.finish();
                }
                else{
                    Toast.makeText(this,"没有检测到SD卡！",3000).show();
                }
                
            }
            else{
                Toast.makeText(this,"没有可以保存的图片",2000).show();
            }
        }
        else{
            Toast.makeText(this,"没有SD卡",2000).show();
        }
    }
    public void back(View view){
        // Stops the download loop at its next chunk, so the worker ends with an error message that
        // the finishing activity ignores.
        downloadinterrupt=true;
        if(img!=null&&!img.isRecycled()){
            img.recycle();
        }
        this.finish();
    }
	@Override
	public void onBackPressed() {
	    Log.d("backshare","backshare");
	    downloadinterrupt=true;
	    if(img!=null&&!img.isRecycled()){
	        img.recycle();
	    }
	    super.onBackPressed();
	}
    /**
     * Decodes in two passes: bounds only, then pixels with a sample size, so a large image never
     * loads at full size. Width 2000 gives s = 3.33 and be = 3, about 666 px wide, which small
     * then scales to 600. Width 1000 gives s = 1.67, so be stays 1 and it scales straight to 600.
     * Width 500 is returned as decoded.
     */
    private static Bitmap convertBitmap(File file) throws IOException{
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
        Log.v("图片宽度+图片高度", width_tmp+"+"+height_tmp);
        float s=width_tmp/600f;
        // Only widths above 1200 are subsampled; the exact 600 cap always comes from small.
        if(s>2){
            be=(int) Math.floor(s);
        }
        options.inSampleSize=be;
        FileInputStream fis1 = new FileInputStream(file.getAbsolutePath());
        Bitmap bitmap1=BitmapFactory.decodeStream(fis1, null, options); 
        width_tmp=bitmap1.getWidth();
        height_tmp=bitmap1.getHeight();
        Log.v("图片宽度2+图片高度2", width_tmp+"+"+height_tmp);
        if(width_tmp>600){
            bitmap1 = small((600/(float)width_tmp), width_tmp, height_tmp, bitmap1);
        }
        fis1.close();
        return bitmap1;
    }  
    
    /**
     * Scales the whole bitmap by one factor on both axes, so w and l must be its full size;
     * 1000x800 at 0.6 gives 600x480.
     */
    private static Bitmap small(float scale,int w,int l,Bitmap bmp){
        int bmpWidth = w; 
        int bmpHeight = l; 
        Matrix matrix = new Matrix(); 
        matrix.postScale(scale, scale); 
        Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth,bmpHeight, matrix,true);
        return resizeBmp;
    }

    /**
     * Returns the file path in the DATA column of the first row for a media content URI;
     * managedQuery ties the cursor to the activity's lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    class GetImgThread extends Thread {
        private String url;
        private String strResult;
        String tag;
        /**
         * Folder on external storage where each downloaded image is kept again as a JPEG.
         */
        String FILECACHE = Environment.getExternalStorageDirectory() + "/172sns/";
        String bitmapName;
        File cacheDirs = ShareImageShow.this.getCacheDir();

        public GetImgThread(String tag,String url){
            this.tag=tag;
            this.url = url;
            // File name used in both the cache and SD folders: the text after the URL's last
            // slash, so two URLs ending the same way share a file.
            bitmapName=url.substring(url.lastIndexOf("/") + 1);
            
        }
        @Override  
        public void run() { 
            Message msg=new Message();
            msg.what = IMAGEERROR01;
            // Rebuilds the app cache directory path from its parent and name, plus the file name.
            String path=cacheDirs.getParent()+File.separator+cacheDirs.getName()+ File.separator+bitmapName;
            File cachefile=new File(path);
            if(hasSdcard()){
                File sdfile=new File(FILECACHE+ bitmapName);
                // The SD copy was already cut to 600 px wide, so it is decoded directly without
                // sampling.
                if(sdfile.exists()){
                    try {
                        // decodeFile returns null rather than throwing on an unreadable file, so
                        // this can post success with a null bitmap; the handler then adds the
                        // empty view.
                        Bitmap bitmap=BitmapFactory.decodeFile(sdfile.getAbsolutePath());
                        msg.obj=bitmap;
                        Log.d("从SD读取", "从SD");
                        msg.what = IMAGEOK01;
                        handler.sendMessage(msg);
                        return;
                    } catch (Exception e) {
                    }
                }
            }
            // A cached file that fails to decode does not end the run: control falls through to a
            // new download.
            if(cachefile.exists()){
                try {
                    Log.d("从系统目录中取得中读取","从系统目录中取得中读取");
                    Bitmap bitmap=convertBitmap(cachefile);
                    msg.obj=bitmap;
                    msg.what = IMAGEOK01;
                    handler.sendMessage(msg);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                }
            }    
            try {
                byte[] buffer = new byte[1024];
                int count = 0;
                URL myFileURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)myFileURL.openConnection();
                // The 6000 ms limit covers connecting only.
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream inputStream = conn.getInputStream();
                Log.d("下载获取图片",path);
                if(!cacheDirs.exists()){
                    cacheDirs.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(path);
                while ((count = inputStream.read(buffer)) != -1) {
                    // After a break the streams are still closed and the partial file is deleted,
                    // so decoding it fails and a later visit downloads the image again.
                    if(downloadinterrupt){
                        break;
                    }
                    fos.write(buffer, 0, count);
                }
                fos.close();
                inputStream.close();
                if(downloadinterrupt){
                    cachefile.delete();
                }
                // The SD copy is this downsampled bitmap, re-encoded as JPEG at quality 100, not
                // the original bytes.
                Bitmap bitmap= convertBitmap(new File(path));
                if(hasSdcard()){
                    File filecache=new File(FILECACHE);
                    if(!filecache.exists()){
                        filecache.mkdirs();
                    }
                    File sdfile=new File(FILECACHE+bitmapName);
                    try { 
                        FileOutputStream fosimage = new FileOutputStream(sdfile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fosimage);
                        fosimage.close();
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } 
                msg.obj=bitmap;
                // Covers an interrupt that arrives after the loop ends: the message keeps its
                // error code.
                if(!downloadinterrupt){
                    msg.what = IMAGEOK01;
                }
                else{
                    Log.d("中断","中断");
                }
                handler.sendMessage(msg);
                return;
            } catch (IOException e) {
                // A transfer that broke off leaves no partial file behind
                cachefile.delete();
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }    
            // Reached only after an exception in the download block; sends the error code set at
            // the start.
            handler.sendMessage(msg);
        }
    }    
    TouchView touchView;
    
    public static boolean hasSdcard(){
        String state = Environment.getExternalStorageState();
        // Read-only media counts as no card.
        if (state.equals(Environment.MEDIA_MOUNTED)){
            return true;
        }
        else{
            return false;
        }
    }

    
    /**
     * Built as a field while the activity is constructed, so it is bound to the main thread.
     * isFinishing drops a result that arrives after back or a save closed the screen.
     */
    Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            if(!isFinishing()){
                switch (msg.what) {  
                case IMAGEOK01:
                {
                    waitdialog.cancel();
                    img=(Bitmap) msg.obj;
                    if(img!=null){
                        imgW=img.getWidth();
                        imgH=img.getHeight();
                        // Caps each side at the screen, then rescales the other side of the longer
                        // axis to keep the aspect ratio. On 1080x1920, 1200x800 gives 1080x720;
                        // 800x2400 gives 640x1920; 600x900 stays as it is.
                        int layout_w=imgW>imgDisplayW?imgDisplayW:imgW;
                        int layout_h=imgH>imgDisplayH?imgDisplayH:imgH;
                        if(imgW>=imgH){
                            if(layout_w==imgDisplayW){
                                layout_h=(int)( imgH*((float)imgDisplayW/(float)imgW));
                            }
                        }
                        else{
                            if(layout_h==imgDisplayH){
                                layout_w=(int)( imgW*((float)imgDisplayH/(float)imgH));
                            }
                        }
    
                        touchView.setLayoutParams(new FrameLayout.LayoutParams(layout_w,layout_h ));
                        touchView.setImageBitmap(img);
                    }
                    imagely.addView(touchView);
                    break;
                }
                case IMAGEERROR01:
                {
                    waitdialog.cancel();
                    // Error case: a bundled placeholder drawable instead of the image.
                    touchView.setImageResource(R.drawable.image);
                    imagely.addView(touchView);
                    break;
                }
                }
            }
        }
    };
}
