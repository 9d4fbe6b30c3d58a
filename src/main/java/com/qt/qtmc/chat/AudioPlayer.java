/*
 * Plays one audio file through a shared MediaPlayer. start records the file name and launches a
 * thread that only posts a task to handler. That task runs on the thread whose looper the handler
 * was created on; it releases any previous player, then prepares and starts a new one. stop clears
 * the flag, releases the player and drops both handler and the shared instance.
 */
package com.qt.qtmc.chat;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AudioPlayer {
	private boolean 		isPlaying ;
	private long 					alreadyReadByteCount = 0 ;
	private MediaPlayer		audioPlayer ;
	private File 					cacheFile ;
	private Handler					handler = new Handler() ;
	private boolean			hasMovedTheCacheFlag ;
	private boolean			isChaingCacheToAnother ;
	private static AudioPlayer playerInstance = null ;
	private ChatMsgViewAdapter.ChatMsgViewListener	chatMsgViewListener ;
	private int cacheFileCount = 0 ;
	private String filename;
	private final static String TAG = "AudioPlayer" ;	


	public static AudioPlayer getAudioPlayerInstance(){
		if(playerInstance == null){
			synchronized(AudioPlayer.class){
				if(playerInstance == null){
					playerInstance = new AudioPlayer() ;
				}
			}
		}
		return playerInstance ;
	}
	private AudioPlayer(){}

	public void initAudioPlayer(ChatMsgViewAdapter.ChatMsgViewListener chatMsgViewListener){
		this.chatMsgViewListener = chatMsgViewListener ;
	}

	public void start(final String filename){
		this.isPlaying = true ;
		this.filename = filename;
		this.isChaingCacheToAnother = false ;
		Thread t = new Thread(new AudioPlayerThread()) ;
		t.start() ;
	}

	private class AudioPlayerThread implements Runnable{
		@Override
		public void run(){
			try{
				this.firstTimeStartPlayer() ;
			}
			catch(Exception e){
				Log.e(TAG, e.getMessage() + "从服务端接受音频失败。。。") ;
			}
		}

		private void firstTimeStartPlayer() throws Exception{
			Runnable startPlayerTask =  new Runnable(){
				@Override
				public void run() {
					try{
						// A stop() that lands between posting and running cancels playback here.
						if(!isPlaying){
							return ;
						}
						if(audioPlayer != null){
							audioPlayer.release() ;
							audioPlayer = null ;
						}
						audioPlayer = createAudioPlayer(filename) ;
						audioPlayer.start() ;
					}
					catch(Exception e){
						Log.e(TAG, (e.getMessage() + " :in firstTimeStartPlayer() fun")) ;
					}
				}
			} ;
			// Read once into a local because stop() sets handler to null; after stop, nothing is
			// posted.
			Handler h = handler ;
			if(h != null){
				h.post(startPlayerTask) ;
			}
		}

		private MediaPlayer createAudioPlayer(String filename) throws IOException{
			MediaPlayer mPlayer = new MediaPlayer() ;
			// prepare is synchronous, so the file is opened and checked before start; any error is
			// logged by the posted task.
			mPlayer.setDataSource(filename) ;
			mPlayer.prepare() ;
			return mPlayer ;
		}
		
		private void errorOperator(){
		}

	}
	
	public String FileUtils() {
		String SDPATH = Environment.getExternalStorageDirectory() + "/qtmc/";
		return SDPATH;
	}

	public void stop(){
		isPlaying =false ;
		releaseAudioPlayer() ;
		this.cacheFile = null ;
		// With handler gone, this instance can no longer play, but releaseAudioPlayer has cleared
		// playerInstance, so the next getAudioPlayerInstance call returns a new player.
		this.handler = null ;
	}

	private void releaseAudioPlayer(){
		playerInstance = null ;
		if(this.audioPlayer != null){
			try{
				if(this.audioPlayer.isPlaying()){
					this.audioPlayer.pause() ;
				}
				this.audioPlayer.release() ;
				this.audioPlayer = null ;
			}
			catch(Exception err){
			}
		}
	}

}
