// Replacement for the reputation service (POST /reportv2.php), which can't be had here. It
// listens on 127.0.0.1, reads the form fields app_name, resource and filename, and answers
// {"virus":"<name>"} when resource (a SHA-256) is in its list of known threats, {"virus":""}
// otherwise. The list is a text file of "sha256 name" lines, such as stubs/threats.txt.
// Start: java -cp target/classes example.api.ReportServer PORT stubs/threats.txt
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ReportServer {
	private final Map<String, String> threats = new HashMap<>();
	private final HttpServer server;

	/** Loads the threat list and starts listening; port 0 takes a free one. */
	public ReportServer(int port, Path threatList) throws IOException {
		for (String line : Files.readAllLines(threatList)) {
			String[] fields = line.trim().split("\\s+", 2);
			if (fields.length == 2) {
				threats.put(fields[0].toLowerCase(), fields[1]);
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/reportv2.php", this::report);
		server.start();
	}

	/** The value for the app's report_url setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/reportv2.php";
	}

	public void stop() {
		server.stop(0);
	}

	private void report(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String virus = threats.getOrDefault(form.getOrDefault("resource", "").toLowerCase(), "");
		byte[] body = ("{\"virus\":\"" + virus.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		ReportServer server = new ReportServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("report_url=" + server.url());
	}
}
