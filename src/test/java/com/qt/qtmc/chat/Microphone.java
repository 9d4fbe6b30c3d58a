/*
 * Stands in for the device microphone and the local sockets that AudioEncoder needs under
 * Robolectric. A bound server socket is registered by name. connect creates a temporary file on
 * the server's shadow and reads from it, and accept gives the accepted socket an output stream to
 * that same file. Whatever is written to the accepted socket's descriptor therefore reaches the
 * connecting side. connect must come before accept, because accept uses the file that connect set.
 * Recorder keeps the descriptor handed to setOutputFile and writes a fixed AMR payload to it when
 * started.
 */
package com.qt.qtmc.chat;

import android.media.MediaRecorder;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's microphone for AudioEncoder, which Robolectric lacks: local sockets (a file stands for
 * the stream from the accepted end to the connecting one) and a recorder that writes AMR frames on start.
 */
public class Microphone {
	@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
	public static class LocalSocket {
		static final Map<String, LocalSocket> servers = new ConcurrentHashMap<String, LocalSocket>();
		File pending;
		InputStream in;
		FileOutputStream out;

		@Implementation
		protected void create(int type) {
		}

		@Implementation
		protected void bind(LocalSocketAddress address) {
			servers.put(address.getName(), this);
		}

		@Implementation
		protected void listen(int backlog) {
		}

		@Implementation
		protected void connect(LocalSocketAddress address, int timeout) throws IOException {
			LocalSocket server = servers.get(address.getName());
			// Assumes the address was bound first, because there is no fallback when the name is
			// missing.
			server.pending = File.createTempFile("socket", null);
			in = new FileInputStream(server.pending);
		}

		@Implementation
		protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
			((LocalSocket) Shadow.extract(accepted)).out = new FileOutputStream(pending);
		}

		@Implementation
		protected InputStream getInputStream() {
			return in;
		}

		@Implementation
		protected FileDescriptor getFileDescriptor() throws IOException {
			// Stays null until accept has run on this socket.
			return out == null ? null : out.getFD();
		}

		@Implementation
		protected void setOption(int id, Object value) {
		}

		@Implementation
		protected void close() {
			servers.values().remove(this);
		}
	}

	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		FileDescriptor fd;

		@Implementation
		protected void setOutputFile(FileDescriptor fd) {
			super.setOutputFile(fd);
			this.fd = fd;
		}

		/** "#!AMR\n" and 100 frames of 12.2 kbit/s (2 s) */
		@Implementation
		protected void start() {
			super.start();
			// A 6-byte header and 100 frames of 32 bytes give 3206 bytes, the size ChatTest waits
			// for.
			byte[] amr = new byte[6 + 100 * 32];
			System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
			for (int i = 6; i < amr.length; i += 32) {
				// Sets the first byte of each 32-byte frame to the same header value, leaving the
				// rest zero.
				amr[i] = 0x3c;
			}
			try {
				new FileOutputStream(fd).write(amr);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
