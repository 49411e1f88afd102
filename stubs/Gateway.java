// Stand-in for the gateway, which can't be had here: answers resources from the files of
// stubs/data (gzip-compressed when the params ask zip=Gzip) and prints the heartbeats it gets.
// Run from the project root: java stubs/Gateway.java (port 80, as HttpClientNetty uses).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

public class Gateway {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
		server.createContext("/heartbeat", Gateway::heartbeat);
		server.createContext("/", Gateway::resource);
		server.start();
		System.out.println("gateway stand-in listening on localhost:80");
	}

	private static void heartbeat(HttpExchange exchange) throws IOException {
		System.out.println("heartbeat: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		answer(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
	}

	private static void resource(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getRawPath().split("/");
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		Path file = null;
		boolean zip = false;
		if (parts.length == 3 && (parts[1].equals("file") || parts[1].equals("feed"))) {
			file = Paths.get("stubs/data", parts[2]);
		} else if (parts.length == 4 && parts[1].matches("base|flow|feed|db")) {
			file = Paths.get("stubs/data", parts[2] + ".json");
			zip = ("&" + parts[3] + "&").contains("&zip=Gzip&");
		}
		if (file == null || !Files.isRegularFile(file)) {
			answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = Files.readAllBytes(file);
		if (zip) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
				gzip.write(body);
			}
			body = packed.toByteArray();
		}
		answer(exchange, 200, body);
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
