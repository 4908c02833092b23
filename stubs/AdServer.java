/*
 * Stand-in for the SDK's ad servers (ad fetch, impressions, AppWall), which are outside services
 * that are not rebuilt here. It serves the ads of a JSON file on http and on https (with the
 * certificate of stubs/adserver.p12, given as the JVM's key store) and prints each request it gets.
 * Start it with the SDK's org.json on the class path (see README):
 *   java -cp <org.json jar> -Djavax.net.ssl.keyStore=stubs/adserver.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *     stubs/AdServer.java stubs/ads.json [port] [https port]
 * stubs/hosts points the server names that Globals uses at this machine.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class AdServer {
	private static Path adsFile;

	public static void main(String[] args) throws Exception {
		adsFile = Paths.get(args[0]).toAbsolutePath();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress(port), 0), https }) {
			server.createContext("/", AdServer::handle);
			server.start();
		}
		System.out.println("ad server stand-in on ports " + port + " and " + httpsPort + " (https) with the ads of " + adsFile);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
				+ exchange.getRequestURI() + (cookie != null ? " Cookie: " + cookie : ""));
		try {
			if (path.equals("/ad/fetch")) {
				respond(exchange, 200, "application/json", fetch(ads(), cookie));
			} else if (path.equals("/impression")) {
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				System.out.println("  impression " + query.get("event") + " info: " + query.get("info"));
				respond(exchange, 200, "text/plain", new byte[0]);
			} else if (path.equals("/AppWall")) {
				respond(exchange, 200, "text/html; charset=utf-8", appWall(ads()));
			} else {
				Path file = adsFile.resolveSibling(Paths.get(path).getFileName().toString());
				if (Files.isRegularFile(file))
					respond(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
				else
					respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// Read on each request that lists ads, so that edits to the file show at once
	private static JSONArray ads() throws IOException, JSONException {
		return new JSONArray(new String(Files.readAllBytes(adsFile), StandardCharsets.UTF_8));
	}

	// The ads whose Cookie is not in the request's ad_exclusions cookie
	private static byte[] fetch(JSONArray ads, String cookie) throws JSONException {
		List<String> excluded = Arrays.asList();
		if (cookie != null) {
			for (String pair : cookie.split(";\\s*")) {
				if (pair.startsWith("ad_exclusions="))
					excluded = Arrays.asList(pair.substring("ad_exclusions=".length()).split("&"));
			}
		}
		JSONArray left = new JSONArray();
		for (int i = 0; i < ads.length(); i++) {
			if (!excluded.contains(ads.getJSONObject(i).optString("Cookie")))
				left.put(ads.getJSONObject(i));
		}
		JSONObject answer = new JSONObject();
		answer.put("ResponseCode", left.length() > 0 ? 0 : 2);
		answer.put("Message", left.length() > 0 ? "OK" : "No ads left");
		answer.put("Ads", left);
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] appWall(JSONArray ads) throws JSONException {
		StringBuilder html = new StringBuilder("<html><head><title>AppWall</title></head><body>\n");
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			html.append("<p><a href=\"").append(escape(ad.optString("TapUrl"))).append("\">")
					.append(escape(ad.optString("Title"))).append("</a><br>")
					.append(escape(ad.optString("Description"))).append("</p>\n");
		}
		return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
