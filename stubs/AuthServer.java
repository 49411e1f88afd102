// Stand-in for the auth server, which can't be had here: signs users in against stubs/users.txt
// (name password id per line) and grants no API, since the API list is the licence.
// Run from the project root: java stubs/AuthServer.java (port: auth.port of client.properties).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthServer {

	public static void main(String[] args) throws IOException {
		Properties config = new Properties();
		try (FileInputStream input = new FileInputStream("src/main/resources/client.properties")) {
			config.load(input);
		}
		int port = Integer.parseInt(config.getProperty("auth.port"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/getApisByUser", AuthServer::signIn);
		server.start();
		System.out.println("auth stand-in listening on localhost:" + port);
	}

	private static void signIn(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String usr = field(body, "usr");
		String psd = field(body, "psd");
		String answer = "{\"code\":0,\"message\":\"wrong user name or password\"}";
		for (String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
			String[] user = line.trim().split("\\s+");
			if (user.length == 3 && user[0].equals(usr) && user[1].equals(psd)) {
				String data = "{\"usrId\":" + user[2] + ",\"usrApis\":[]}";
				answer = "{\"code\":1,\"message\":\"\",\"data\":\"" + data.replace("\"", "\\\"") + "\"}";
			}
		}
		System.out.println("sign-in of " + usr + ": " + answer);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}
}
