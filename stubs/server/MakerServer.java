/*
 * Stands in for the maker's servers: api.a4u.example (A4U sync, app icons, front app pictures and
 * their modification times, install reports), reports.example (action and recommendation reports)
 * and api.example (recommendation concepts). Answers are built from the data file
 * stubs/server/data.json (or the file named by -Dmakerserver.data=...); the reports it receives are
 * kept in memory and listed at /server/reports (what reports() reads; answerReports(n) makes
 * the report endpoints answer result n instead of 1). It listens for HTTPS on 127.0.0.1:443
 * for all three host names, with the key and certificate of the JVM's key store
 * (-Djavax.net.ssl.keyStore, made by the build as target/makerserver.p12, which the JVM also
 * trusts); the library's URLs reach it through -Djdk.net.hosts.file=stubs/server/hosts.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakerServer implements HttpHandler {

	/** A report the server received: the host and path it was posted to and its form parameters. */
	public static class Report {
		public final String host;
		public final String path;
		public final Map<String, String> params;

		public Report(String host, String path, Map<String, String> params) {
			this.host = host;
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return host + path + " " + params;
		}
	}

	private static final String REPORTS_URL = "https://127.0.0.1/server/reports";
	private static final int FRONT_ID_OFFSET = 4096;

	private static boolean started;
	/** The "result" the report endpoints answer: 1 (kept), or what a run asked for with answerReports. */
	private static volatile int reportResult = 1;
	private static final List<Report> received = Collections.synchronizedList(new ArrayList<Report>());

	private final JSONObject data;
	private final File dataDir;

	private MakerServer(File dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
		dataDir = dataFile.getAbsoluteFile().getParentFile();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("MakerServer listening on 127.0.0.1:443");
		Thread.currentThread().join();
	}

	/**
	 * Starts the server once per JVM. If port 443 is already served by a MakerServer (started by
	 * another class loader or process) that one is used.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			final HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			http.createContext("/", new MakerServer(new File(System.getProperty("makerserver.data",
					"stubs/server/data.json"))));
			// The dispatcher thread takes the daemon flag of the thread that starts it, so started
			// from a daemon thread it does not keep the JVM alive once the app or the tests are done.
			Thread starter = new Thread(new Runnable() {
				@Override
				public void run() {
					http.start();
				}
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (BindException e) {
			if (!isMakerServerRunning()) {
				throw new IllegalStateException("127.0.0.1:443 is taken by another server", e);
			}
		} catch (Exception e) {
			throw new IllegalStateException("MakerServer did not start", e);
		}
		started = true;
	}

	/** The reports received so far, oldest first, asked from the running server. */
	public static List<Report> reports() {
		List<Report> out = new ArrayList<Report>();
		try {
			JSONArray all = new JSONArray(new String(read(new URL(REPORTS_URL).openStream()), "UTF-8"));
			for (int i = 0; i < all.length(); i++) {
				JSONObject r = all.getJSONObject(i);
				out.add(new Report(r.optString("host"), r.getString("path"), toMap(r.getJSONObject("params"))));
			}
		} catch (Exception e) {
			throw new IllegalStateException("MakerServer is not running", e);
		}
		return out;
	}

	/**
	 * Makes the report endpoints answer the given result from now on: 1 keeps the reports, any other
	 * value refuses them (nothing is kept), as a server that fails to store them.
	 */
	public static void answerReports(int result) {
		try {
			read(new URL(REPORTS_URL + "?result=" + result).openStream());
		} catch (IOException e) {
			throw new IllegalStateException("MakerServer is not running", e);
		}
	}

	private static boolean isMakerServerRunning() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(REPORTS_URL).openConnection();
			return "MakerServer".equals(c.getHeaderField("Server"));
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			Map<String, String> params = params(ex);
			if (path.equals("/mobile/sync.php")) {
				answer(ex, 200, sync(params));
			} else if (path.equals("/imgs/mtime.php")) {
				answer(ex, 200, mtime("imgs/pic" + params.get("AppId")));
			} else if (path.equals("/fa4u/mtime.php")) {
				answer(ex, 200, mtime("fa4u/pic" + params.get("AppId")));
			} else if ((path.startsWith("/imgs/pic") || path.startsWith("/fa4u/pic")) && picture(path) != null) {
				answer(ex, 200, "image/png", Files.readAllBytes(picture(path).toPath()));
			} else if (path.equals("/recom/update_exa_db.php")) {
				answer(ex, 200, exaConcepts(number(params.get("last_id"))));
			} else if (path.equals("/recom/get_concepts.php")) {
				answer(ex, 200, userConcepts(params.get("Package")));
			} else if (path.equals("/mobile/action_report.php") || path.equals("/mobile/recom_report.php")) {
				if (reportResult == 1) {
					received.add(new Report(ex.getRequestHeaders().getFirst("Host"), path, params));
				}
				answer(ex, 200, new JSONObject().put("result", reportResult));
			} else if (path.equals("/server/reports")) {
				if (params.containsKey("result")) {
					reportResult = number(params.get("result"));
				}
				answer(ex, 200, receivedReports());
			} else {
				answer(ex, 404, new JSONObject().put("error", "no such path: " + path));
			}
		} catch (JSONException e) {
			answer(ex, 500, "text/plain", ("bad data: " + e.getMessage()).getBytes("UTF-8"));
		}
	}

	/**
	 * mobile/sync.php: the host app is looked up by Package (myself=1), other apps by appid. Type 0
	 * when the caller's ver is current, type 1 with the app, its translations (AppId and
	 * AppId+4096, the front app entry) and, for the host app, its ads.
	 */
	private JSONObject sync(Map<String, String> params) throws JSONException {
		boolean host = "1".equals(params.get("myself"));
		JSONObject app = host ? find("apps", "Package", params.get("Package"))
				: find("apps", "AppId", params.get("appid"));
		JSONObject out = new JSONObject();
		if (app == null) {
			return out.put("result", new JSONObject().put("type", -1));
		}
		int id = app.getInt("AppId");
		if (number(params.get("ver")) >= app.getInt("Version")) {
			return out.put("result", new JSONObject().put("type", 0));
		}
		out.put("result", new JSONObject().put("type", 1));
		out.put("app", app);
		out.put("trans", select("trans", id, id + FRONT_ID_OFFSET));
		if (host) {
			out.put("ads", select("ads", id, id));
		}
		return out;
	}

	/** imgs/mtime.php and fa4u/mtime.php: the picture's modification time in milliseconds. */
	private JSONObject mtime(String picture) throws JSONException {
		File f = picture(picture);
		return f == null ? new JSONObject() : new JSONObject().put("mtime", f.lastModified());
	}

	/** recom/update_exa_db.php: concepts of the maker's apps newer than last_id. */
	private JSONObject exaConcepts(int lastId) throws JSONException {
		JSONArray con = new JSONArray();
		JSONArray apps = data.getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			JSONObject phrases = data.getJSONObject("concepts").optJSONObject(app.getString("Package"));
			if (app.getInt("AppId") > lastId && phrases != null) {
				Iterator<String> it = phrases.keys();
				while (it.hasNext()) {
					String phrase = it.next();
					con.put(new JSONObject().put("AppId", app.getInt("AppId")).put("AppPackage", app.getString("Package"))
							.put("Phrase", phrase).put("Relevance", phrases.get(phrase)));
				}
			}
		}
		return new JSONObject().put("con", con);
	}

	/** recom/get_concepts.php: concepts of any package the data knows (none for others). */
	private JSONObject userConcepts(String pkg) throws JSONException {
		if (pkg == null) {
			return new JSONObject().put("no_req", 1);
		}
		JSONArray con = new JSONArray();
		JSONObject phrases = data.getJSONObject("concepts").optJSONObject(pkg);
		if (phrases != null) {
			Iterator<String> it = phrases.keys();
			while (it.hasNext()) {
				String phrase = it.next();
				con.put(new JSONObject().put("Phrase", phrase).put("Relevance", phrases.get(phrase)));
			}
		}
		return new JSONObject().put("con", con);
	}

	private JSONArray receivedReports() throws JSONException {
		JSONArray out = new JSONArray();
		synchronized (received) {
			for (Report r : received) {
				out.put(new JSONObject().put("host", r.host).put("path", r.path).put("params", new JSONObject(r.params)));
			}
		}
		return out;
	}

	// Data lookups ////////////////////////

	private JSONObject find(String list, String key, String value) throws JSONException {
		JSONArray items = data.getJSONArray(list);
		for (int i = 0; i < items.length(); i++) {
			if (String.valueOf(items.getJSONObject(i).get(key)).equals(value)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** Items of the list whose AppId is id1 or id2. */
	private JSONArray select(String list, int id1, int id2) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray items = data.getJSONArray(list);
		for (int i = 0; i < items.length(); i++) {
			int id = items.getJSONObject(i).getInt("AppId");
			if (id == id1 || id == id2) {
				out.put(items.getJSONObject(i));
			}
		}
		return out;
	}

	/** The file of a picture named like its URL path ("imgs/pic2", "fa4u/pic4098"), or null. */
	private File picture(String name) throws JSONException {
		String file = data.getJSONObject("pics").optString(name.startsWith("/") ? name.substring(1) : name, null);
		return file == null ? null : new File(dataDir, file);
	}

	// HTTP ////////////////////////

	/** Query string and form body parameters. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> out = new LinkedHashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim()
				: "UTF-8";
		addParams(out, ex.getRequestURI().getRawQuery(), "UTF-8");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			addParams(out, new String(read(ex.getRequestBody()), "ISO-8859-1"), charset);
		}
		return out;
	}

	private static void addParams(Map<String, String> out, String encoded, String charset) throws IOException {
		if (encoded == null || encoded.length() == 0) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
		}
	}

	private static void answer(HttpExchange ex, int code, Object json) throws IOException {
		// Non-ASCII characters are sent as JSON escapes, so any reader's charset gets them right.
		StringBuilder text = new StringBuilder();
		for (char c : json.toString().toCharArray()) {
			text.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		answer(ex, code, "application/json", text.toString().getBytes("US-ASCII"));
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Server", "MakerServer");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> toMap(JSONObject jo) throws JSONException {
		Map<String, String> out = new LinkedHashMap<String, String>();
		Iterator<String> it = jo.keys();
		while (it.hasNext()) {
			String key = it.next();
			out.put(key, jo.getString(key));
		}
		return out;
	}
}
