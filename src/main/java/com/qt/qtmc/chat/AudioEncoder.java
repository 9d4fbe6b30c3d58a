/*
 * Records microphone audio as raw AMR-NB and saves it to a file in the qtmc folder of external
 * storage. One shared instance holds a MediaRecorder that writes into one end of a local socket
 * pair, while a background thread reads the other end and copies the bytes into the file. Callers
 * run initArmAudioEncoder, then start with a file name, then stop. Stopping, a setup failure or
 * the end of copying releases the recorder and sockets and drops the shared instance, so the next
 * getAudioEncoderInstance builds a fresh one that needs init again.
 */
package com.qt.qtmc.chat;

import android.app.Activity;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;

public class AudioEncoder {
	private MediaRecorder audioRecorder;
	private LocalSocket sender;
	private LocalSocket receiver;
	private LocalServerSocket lss;
	private boolean isAudioRecording;
	private Activity activity;
	private static AudioEncoder audioEncoder = null;
	private final static String TAG = "ArmAudioEncoder";	
	private String filepath;
	/**
	 * 单例模式，获得实例
	 * @return
	 */
	public static AudioEncoder getAudioEncoderInstance() {
		// Double-checked: the outer test skips the lock once an instance exists, and the inner
		// test stops two threads from both creating one.
		if (audioEncoder == null) {
			synchronized (AudioEncoder.class) {
				if (audioEncoder == null) {
					audioEncoder = new AudioEncoder();
				}
			}
		}
		return audioEncoder;
	}

	private AudioEncoder() {
	};

	/**
	 * AudioEncoder初始化 初始化后没有开始编码
	 * 
	 * @param activity
	 */
	public void initArmAudioEncoder(Activity activity) {
		// The activity is the context for toasts and, in start, the sign that init has run.
		this.activity = activity;
		this.isAudioRecording = false;
	}

	/**
	 * Delegates to MediaRecorder, which gives the peak amplitude sampled since the previous call;
	 * it needs the recorder that start creates.
	 */
	public int getMaxAmplitude() {
		int i = this.audioRecorder.getMaxAmplitude();
		return i ;
	}
	/**
	 * 开始音频编码，如果音频编码已经初始化，那么这个方法会被忽略
	 */
	public void start(String path) {
		if (activity == null) {
			this.showToastText("音频编码器未初始化，请先执行init方法");
		} 
		else if (isAudioRecording()) {
			this.showToastText("音频已经开始编码，无需再次编码");
		}
		 else {
			if (!this.initLocalSocket()) {
				this.showToastText("本地服务开启失败");
				releaseAll();
			} else if (!this.initAudioRecorder()) {
				this.showToastText("音频编码器初始化失败");
				releaseAll();
			}else{
				// Set before the copy thread starts, because that thread loops only while this
				// flag is true.
				this.isAudioRecording = true;
				filepath = path;
				this.startAudioRecording();
			}
		}
	}
	
	private boolean initLocalSocket() {
		boolean ret = true;
		try {
			// Closes any sockets from an earlier run before binding the same server name again.
			releaseLocalSocket();
			final String serverName = "armAudioServer";
			lss = new LocalServerSocket(serverName);
			receiver = new LocalSocket();
			// The receiver connects before accept, so accept finds a pending connection and
			// returns the server-side socket kept as sender. The recorder writes into sender and
			// the copy thread reads from receiver.
			receiver.connect(new LocalSocketAddress(serverName));
			receiver.setReceiveBufferSize(1024);
			receiver.setSendBufferSize(1024);
			sender = lss.accept();
			sender.setReceiveBufferSize(1024);
			sender.setSendBufferSize(1024);
		} catch (IOException e) {
			ret = false;
		}
		return ret;
	}

	private boolean initAudioRecorder() {
		if(this.audioRecorder!=null){
			 this.audioRecorder.reset();
			 this.audioRecorder.release();
		 }
		this.audioRecorder = new MediaRecorder();
		this.audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		this.audioRecorder.setOutputFormat(
				MediaRecorder.OutputFormat.RAW_AMR);
		this.audioRecorder.setAudioEncoder(
				MediaRecorder.AudioEncoder.AMR_NB);
		this.audioRecorder.setOutputFile(sender.getFileDescriptor());
		boolean ret = true;
		try {
			this.audioRecorder.prepare();
			this.audioRecorder.start();			
		} catch (Exception e) {
			releaseMediaRecorder();
			this.showToastText("手机不支持录音此功能");
			ret = false;
		}
		return ret;
	}

	private void startAudioRecording() {
		Thread t = new Thread(new AudioCaptureAndSendThread());
		t.start();
	}
	/**
	 * 停止音频编码 如果没有初始化，则忽略这个方法
	 */
	public void stop(){
		// Clearing the flag ends the copy thread's loop. releaseAll can then run twice, here and
		// in that thread, and each release step skips fields that are already null.
		if(this.isAudioRecording){
			this.isAudioRecording = false;
		}
		releaseAll();
	}
	
	/**
	 * Synchronized on the instance so the two callers do not release at once. The shared instance
	 * is cleared only if it is still this object, not a newer replacement.
	 */
	private synchronized void releaseAll(){
		releaseMediaRecorder();
		releaseLocalSocket();
		synchronized (AudioEncoder.class) {
			if (audioEncoder == this) {
				audioEncoder = null;
			}
		}
	}

	private void releaseMediaRecorder() {
		try{
			if (this.audioRecorder != null) {	
				// The recorder is stopped only while the flag is still true. An exception from
				// stop or release is logged and leaves the field set.
				if (this.isAudioRecording) {	
					this.audioRecorder.stop();
					this.isAudioRecording = false;	
				}	
				this.audioRecorder.release();	
				this.audioRecorder = null;	
			}
		}
		catch(Exception err){
			System.out.println(err);
			Log.d(TAG, err.toString());
		}
	}

	private void releaseLocalSocket() {
		try {
			if (this.sender != null) {
				this.sender.close();
			}
			if (this.receiver != null) {
				this.receiver.close();
			}
			if (this.lss != null) {
				this.lss.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Nulled even when a close throws, so the next setup never reuses these sockets.
		this.sender = null;
		this.receiver = null;
		this.lss = null;
	}


	private boolean isAudioRecording() {
		return this.isAudioRecording;
	}

	private void showToastText(String msg) {
		Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show();
	}

	private class AudioCaptureAndSendThread implements Runnable {

		@Override
		public void run() {
			try {
				sendAmrAudio();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "sendAmrAudio() 出错");
			}

		}
		/**
		 * 录音时读取socket中的数据，并写入SD卡上的文件
		 */
		private void sendAmrAudio() {				
			DatagramSocket udpSocket = null;
			DataInputStream dataInput = null;
			OutputStream output = null;
			try {
				udpSocket = new DatagramSocket();
				dataInput = new DataInputStream(
						AudioEncoder.this.receiver.getInputStream());
				int framesize[] = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
				byte[] sendBuffer = new byte[1024];
				// 本地保存路径  
				File file=creatSDFile(filepath);
				output = new FileOutputStream(file);
				// read blocks until data arrives. A -1 result writes nothing, and the loop goes on
				// until the flag is cleared.
				while ( AudioEncoder.this.isAudioRecording()) {
					if (AudioEncoder.this.isAudioRecording()) {
						int n;
						n = dataInput.read(sendBuffer, 0, sendBuffer.length);
						if(-1 != n) output.write(sendBuffer, 0, n);
					}
				}
				output.flush();
				// Also clears the shared instance, unless a newer one replaced it, once copying ends.
				releaseAll();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (output != null) output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (udpSocket != null) udpSocket.close();
				try {
					if (dataInput != null) dataInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		
		public String FileUtils() {
			// Creates only the last folder level and ignores whether mkdir succeeded. The path
			// ends with a slash so that creatSDFile can append a name, e.g. "a.amr" becomes the
			// storage root plus "/qtmc/a.amr".
			String SDPATH = Environment.getExternalStorageDirectory() + "/qtmc/";
			File file = new File(SDPATH);
			file.mkdir();
			Log.i("com.qt.qtmc", SDPATH);
			return SDPATH;
		}
		public File creatSDFile(String fileName) throws IOException
		{
			File file = new File(FileUtils()+fileName);
			file.createNewFile();
			return file;
		}
		// 跳过amr文件头
		private void skipAmrHead(DataInputStream dataInput) {
			byte[] AMR_HEAD = { 0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A };
			int state = 0, n = 0;
			try {
				while (-1 != n) {
					n = dataInput.readByte();
					if (AMR_HEAD[0] == n) {
						if (state == 0) {
							state = 1;
						} else {
							state = 0;
						}
					} else if (AMR_HEAD[1] == n) {
						if (state == 1) {
							state = 2;
						} else {
							state = 0;
						}
					} else if (AMR_HEAD[2] == n) {
						if (state == 2) {
							state = 3;
						} else {
							state = 0;
						}
					} else if (AMR_HEAD[3] == n) {
						if (state == 3) {
							state = 4;
						} else {
							state = 0;
						}
					} else if (AMR_HEAD[4] == n) {
						if (state == 4) {
							state = 5;
						} else {
							state = 0;
						}
					} else if (AMR_HEAD[5] == n) {
						if (state == 5) {
							state = 6;
						} else {
							state = 0;
						}
					}

					if (6 == state) {
						break;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "read mdat error...");
			}

		}

		private void readSomeData(byte[] buffer, int bufferOffset,
				int numOfBytesToRead, DataInputStream dataInput) {
			try {
				int numOfRead = 0;
				while (true) {
					numOfRead = dataInput.read(buffer, bufferOffset,
							numOfBytesToRead);
					if (-1 == numOfRead) {
						Log.d(TAG, "amr...no data get wait for data coming.....");
						Thread.sleep(100);
					} else {
						bufferOffset = bufferOffset + numOfRead;
						numOfBytesToRead = numOfBytesToRead - numOfRead;
						if (numOfBytesToRead <= 0) {
							break;
						}
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "amr..error readSomeData");
			}
		}

	}

}
