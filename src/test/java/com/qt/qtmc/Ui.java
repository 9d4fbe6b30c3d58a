package com.qt.qtmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.qt.qtmc.services.OraService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Test helper shared by the areas: waits on the app's threads, opens the screen started next, reads and fills views. */
public class Ui {

	/** Runs the main looper until done holds (the app's threads post their results to it); fails after 10 s. */
	public static void until(Callable<Boolean> done) throws Exception {
		until(Duration.ZERO, done);
	}

	/** The same, the main looper's clock moving on by tick a round: for what the app posts to run later. */
	public static void until(Duration tick, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(tick);
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
		}
	}

	/** The screen that from started last, built from the Intent it started. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** The screen started with that Intent, set up as the system would. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	public static void type(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	public static void type(Activity a, int id, String s) {
		type(a.getWindow().getDecorView(), id, s);
	}

	/** Rows the list holds, header and footer rows left out. */
	public static int rows(ListView l) {
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The row map at a list position, header rows counted as the screens count them. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> row(ListView l, int pos) {
		return (Map<String, String>) l.getAdapter().getItem(pos);
	}

	/** The row view at a list position, as the list makes it. */
	public static View view(ListView l, int pos) {
		return l.getAdapter().getView(pos, null, l);
	}

	/** The device binds MainTabActivity to the running OraService, as the system would. */
	public static void bindOraService() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OraService.class),
				Robolectric.buildService(OraService.class).create().get().onBind(null));
	}

	/**
	 * An image's address on a one-shot server of this machine whose reply breaks off: a first part, then,
	 * once go is counted down, a second part and the connection closes before the end.
	 */
	public static String brokenImage(String name, CountDownLatch go) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = server; Socket c = s.accept(); OutputStream out = c.getOutputStream()) {
				c.getInputStream().read(new byte[4096]);
				out.write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes());
				out.write("400\r\n".getBytes());
				out.write(new byte[1024]);
				out.write("\r\n".getBytes());
				out.flush();
				go.await();
				out.write("400\r\n".getBytes());
				out.write(new byte[1024]);
				out.write("\r\n".getBytes());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		return "http://localhost:" + server.getLocalPort() + "/" + name;
	}

	/** Puts a plain w by h PNG among the stand-in server's files, so that any of its hosts serves it under name. */
	public static void servePng(String name, int w, int h) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Backend.store().files.put(name, png.toByteArray());
	}

	/** From now on the gallery takes no image: every insert into the media store fails, as on a full device. */
	public static void galleryRefuses() {
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] columns, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}
}
