/*
 * Starter of the XMPP server for the app's chat: Debian's prosody (/usr/bin/prosody) run with
 * stubs/prosody/prosody.cfg.lua from the project folder, as a child of this JVM, on 127.0.0.1:5222.
 * Before it starts, each employee of seed.json gets an account through prosodyctl: user = login code,
 * password = the MD5 that the app logs in with (prefs "pwd_md5").
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;

import org.json.JSONObject;

public class Prosody {
	static final String CONFIG = "stubs/prosody/prosody.cfg.lua";
	/** The VirtualHost of the config: the address that -Dqtmc.xmpp.host gives the app. */
	static final String HOST = "127.0.0.1";
	static final File LOG = new File("target/prosody/console.log");

	/** Starts prosody unless something already serves 5222 (an earlier start in this JVM). */
	public static synchronized void start() {
		if (listening()) {
			return;
		}
		try {
			LOG.getParentFile().mkdirs();
			for (JSONObject e : new Store(Backend.DIR + "seed.json").list("employees")) {
				run("prosodyctl", "--config", CONFIG, "register", e.getString("EmployeeCode"), HOST, e.getString("pwd"));
			}
			final Process p = run("prosody", "-F", "--config", CONFIG);
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; i < 100 && !listening(); i++) {
				Thread.sleep(100);
			}
			if (!listening()) {
				throw new IllegalStateException("prosody did not start, see target/prosody/");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("prosody on " + HOST + ":5222");
		Thread.currentThread().join();
	}

	static boolean listening() {
		try (Socket s = new Socket(HOST, 5222)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Starts the command with its output in the log; a prosodyctl call is waited for. */
	static Process run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(Redirect.appendTo(LOG)).start();
		if (cmd[0].equals("prosodyctl") && p.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", cmd) + " failed, see " + LOG);
		}
		return p;
	}
}
