/*
 * Backend stand-in: a small working replacement for the company's HTTP backend, written from the app's
 * callers. It serves 127.0.0.1:80 and, with the self-signed certificate in keystore.p12, 127.0.0.1:443.
 * Every call is a form POST to /waps/<path> on whatever host; each value is RSA-encrypted to hex with the
 * public key in res/raw/encrypt, and request.key here is its private key. Replies are computed from the
 * request and the in-memory Store (seeded from seed.json) and sent as one ASCII-only line of JSON.
 * A multipart upload's file parts go into the Store's files, which any other plain GET downloads.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

	/** One endpoint: gets the decrypted params (a missing key reads as "") and the store, returns JSON text. */
	public interface Handler {
		String answer(Map<String, String> p, Store store) throws Exception;
	}

	static final String DIR = "stubs/server/";
	/** Lower-cased path after /waps/ to its handler; each area registers its own. */
	static final Map<String, Handler> ROUTES = new HashMap<String, Handler>();
	static {
		Account.register(ROUTES);
		Mbo.register(ROUTES);
		Crm.register(ROUTES);
		CrmSales.register(ROUTES);
		Share.register(ROUTES);
		Company.register(ROUTES);
		Email.register(ROUTES);
		More.register(ROUTES);
		Attention.register(ROUTES);
	}

	private static Store store;
	private static Key key;

	public static synchronized void start() {
		if (store != null) {
			return;
		}
		try {
			key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(DIR + "request.key"))));
			store = new Store(DIR + "seed.json");
			// the update download (Constants.APK_URL, .../client.apk) and the invitation's link (.../app.apk)
			// are the app's own packaged apk
			store.files.put("client.apk", Files.readAllBytes(Paths.get("target/qtmc.apk")));
			store.files.put("app.apk", store.files.get("client.apk"));
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", Backend::serve);
				s.start();
			}
		} catch (BindException e) {
			// the ports are held by an earlier start in this JVM (another class loader)
		} catch (Exception e) {
			store = null;
			throw new RuntimeException(e);
		}
	}

	public static Store store() {
		return store;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("backend stand-in on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	private static SSLContext tls() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(DIR + "keystore.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			int i = path.toLowerCase().indexOf("/waps/");
			byte[] out = null;
			if (i < 0) {
				out = store.files.get(path.substring(path.lastIndexOf('/') + 1));
			} else {
				Handler h = ROUTES.get(path.substring(i + 6).toLowerCase());
				if (h != null) {
					out = ascii(h.answer(params(ex), store)).getBytes("US-ASCII");
				}
			}
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		}
		ex.close();
	}

	/** Query and form params, each decrypted; a key sent twice keeps its last value. */
	private static Map<String, String> params(HttpExchange ex) throws Exception {
		Map<String, String> p = new HashMap<String, String>() {
			@Override
			public String get(Object k) {
				String v = super.get(k);
				return v == null ? "" : v;
			}
		};
		byte[] raw = ex.getRequestBody().readAllBytes();
		String body = new String(raw, "UTF-8");
		String query = ex.getRequestURI().getRawQuery();
		String form = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		for (String s : ((query == null ? "" : query) + "&"
				+ (form.startsWith("application/x-www-form-urlencoded") ? body : "")).split("&")) {
			int eq = s.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(s.substring(0, eq), "UTF-8"),
						decrypt(URLDecoder.decode(s.substring(eq + 1), "UTF-8")));
			}
		}
		if (form.startsWith("multipart/form-data")) {
			files(new String(raw, "ISO-8859-1"), "--" + form.substring(form.indexOf("boundary=") + 9), p);
		}
		return p;
	}

	/**
	 * Each file part of a multipart body (read one char a byte) is kept in store.files under a new
	 * name, which p then holds under the part's name.
	 */
	private static void files(String body, String boundary, Map<String, String> p) throws Exception {
		Pattern disposition = Pattern.compile("name=\"([^\"]*)\"; filename=\"([^\"]*)\"");
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = disposition.matcher(part);
			if (head > 0 && m.find() && m.start() < head && part.endsWith("\r\n")) {
				String name = (store.files.size() + 1) + "_" + m.group(2);
				store.files.put(name, part.substring(head + 4, part.length() - 2).getBytes("ISO-8859-1"));
				p.put(m.group(1), name);
			}
		}
	}

	/**
	 * Hex of 64-byte RSA blocks, each holding up to 53 bytes of UTF-8. A block may use PKCS#1 v1.5
	 * padding (00 02 nonzero-bytes 00 text) or none (text after leading zero bytes).
	 */
	static String decrypt(String hex) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < hex.length(); i += 128) {
			byte[] block = new byte[64];
			for (int j = 0; j < 64; j++) {
				block[j] = (byte) Integer.parseInt(hex.substring(i + 2 * j, i + 2 * j + 2), 16);
			}
			byte[] b = cipher.doFinal(block);
			int s = 0;
			while (s < b.length && b[s] == 0) {
				s++;
			}
			if (b.length - s == 63 && b[s] == 2) {
				while (b[s] != 0) {
					s++;
				}
				s++;
			}
			out.write(b, s, b.length - s);
		}
		return out.toString("UTF-8");
	}

	/** Compact JSON holds spaces and non-ASCII chars only inside strings, so each becomes \\uXXXX. */
	static String ascii(String json) {
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray()) {
			if (c == ' ' || c > 126) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
