/*
 * Stand-in for the app's servers (not part of the app): serves stubs/server/<host>/<path> by the
 * Host header over HTTP and HTTPS on 127.0.0.1, for the sandbox that stubs/server/start.sh runs in.
 * GET and HEAD, "Range: bytes=N-", Last-Modified; a missing file answers 404, unless
 * <path>.redirect exists: then 302 to the URL it holds. The PHP-style endpoints in SCRIPTS answer
 * the URL of the data file their parameter names, beside the script, or 404 when there is none.
 *
 * Run: java Server.java ROOT KEYSTORE PASSWORD (KEYSTORE a PKCS12 file with the server's key).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

	/** Script name -> { parameter, data file beside the script (%s = the parameter's value) }. */
	private static final Map<String, String[]> SCRIPTS = Map.of(
			"get_recovery_manifest.php", new String[] { "device", "manifests/%s.js" },
			"get_description_url.php", new String[] { "id", "descriptions/%s.html" });

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	private static Path sRoot;

	public static void main(String[] args) throws Exception {
		sRoot = Paths.get(args[0]).toRealPath();
		char[] password = args[2].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https }) {
			server.createContext("/", Server::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("Serving " + sRoot + " on 127.0.0.1:80 and :443");
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code;
		try {
			code = answer(ex);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(code = 500, -1);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
				+ ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Range") + " -> " + code);
		ex.close();
	}

	private static int answer(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
		String path = ex.getRequestURI().getPath();
		Path file = sRoot.resolve(host).resolve("." + path).normalize();
		boolean get = ex.getRequestMethod().equals("GET");
		if (!file.startsWith(sRoot.resolve(host)) || !get && !ex.getRequestMethod().equals("HEAD")) {
			return send(ex, 400, -1);
		}
		String[] script = SCRIPTS.get(file.getFileName().toString());
		if (script != null) {
			String value = query(ex.getRequestURI().getRawQuery(), script[0]);
			String data = String.format(script[1], value);
			if (value.isEmpty() || value.contains("/") || !Files.isRegularFile(file.resolveSibling(data))) {
				return send(ex, 404, -1);
			}
			String scheme = ex instanceof HttpsExchange ? "https" : "http";
			byte[] body = (scheme + "://" + host + path.substring(0, path.lastIndexOf('/') + 1) + data)
					.getBytes(StandardCharsets.UTF_8);
			send(ex, 200, body.length);
			if (get) ex.getResponseBody().write(body);
			return 200;
		}
		if (!Files.isRegularFile(file)) {
			Path redirect = file.resolveSibling(file.getFileName() + ".redirect");
			if (!Files.isRegularFile(redirect)) {
				return send(ex, 404, -1);
			}
			ex.getResponseHeaders().set("Location", Files.readString(redirect).trim());
			return send(ex, 302, -1);
		}
		long length = Files.size(file);
		long start = 0;
		int code = 200;
		Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (range.matches()) {
			start = Long.parseLong(range.group(1));
			if (start >= length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				return send(ex, 416, -1);
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
			code = 206;
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Last-Modified", http.format(new Date(Files.getLastModifiedTime(file).toMillis())));
		String type = URLConnection.guessContentTypeFromName(file.toString());
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		send(ex, code, length - start);
		if (get) {
			try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
				in.skip(start);
				in.transferTo(out);
			}
		}
		return code;
	}

	/** Sends the headers for a body of the given length (-1: none); HEAD gets the length alone. */
	private static int send(HttpExchange ex, int code, long length) throws IOException {
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head && length >= 0) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(length));
		}
		ex.sendResponseHeaders(code, head ? -1 : length);
		return code;
	}

	private static String query(String query, String name) {
		for (String pair : String.valueOf(query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}
}
