/*
 * Stand-in for the WDB ("Wissensdatenbank") server, which cannot be had here: a small HTTP server
 * on this machine only, serving from the data in stubs/wdb (on the class path as wdb/):
 *   ?mode_LoginStatus        the login status of usernameCms/passwordUser, checked against users.properties
 *   ?mode_Wissensbasis       wissensbasis.xml, with ${BASE} replaced by the address asked for
 *   ?mode_DownloadBaustein   the file "datei" from dateien/, only with valid credentials
 *   ?mode_Vorschaubild, ?mode_Verweis   the file "datei" from dateien/
 * Any path works as a database address, e.g. http://localhost:18765/wdb.
 * Start: mvn -q exec:java [-Dexec.args=PORT]
 */
package wdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Each request's query is decoded into key-value pairs, and the first matching branch answers it,
 * in this order: login status, then knowledge base, then 404 for a missing or path-like file name,
 * then 403 for a download without valid credentials, else the file's bytes. Because the 404 check
 * comes first, an unknown file gets 404 even with wrong credentials. The account list is loaded
 * once per start, and each exchange is closed after its answer, even when answering throws.
 */
public class WdbServer {

	public static final int DEFAULT_PORT = 18765;

	public static HttpServer start(int port) throws IOException {
		final Properties users = new Properties();
		try (InputStream in = resource("users.properties")) {
			users.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, users);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Properties users) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String user = query.get("usernameCms");
		boolean valid = user != null && users.containsKey(user) && users.getProperty(user).equals(query.get("passwordUser"));
		String file = query.get("datei");

		if (query.containsKey("mode_LoginStatus")) {
			send(exchange, HttpURLConnection.HTTP_OK, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><LOGINSTATUS ok=\"" + valid + "\" />").getBytes(StandardCharsets.UTF_8));
		} else if (query.containsKey("mode_Wissensbasis")) {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
			String xml = new String(read("wissensbasis.xml"), StandardCharsets.UTF_8).replace("${BASE}", base);
			send(exchange, HttpURLConnection.HTTP_OK, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
		} else if (file == null || file.contains("/") || file.contains("..") || WdbServer.class.getClassLoader().getResource("wdb/dateien/" + file) == null) {
			send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Nicht gefunden".getBytes(StandardCharsets.UTF_8));
		} else if (query.containsKey("mode_DownloadBaustein") && !valid) {
			send(exchange, HttpURLConnection.HTTP_FORBIDDEN, "text/plain", "Zugangsdaten fehlerhaft".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, HttpURLConnection.HTTP_OK, "application/octet-stream", read("dateien/" + file));
		}
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> result = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static InputStream resource(String name) {
		return WdbServer.class.getClassLoader().getResourceAsStream("wdb/" + name);
	}

	private static byte[] read(String name) throws IOException {
		try (InputStream in = resource(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("WDB stand-in listening on http://localhost:" + port + "/wdb");
	}
}
