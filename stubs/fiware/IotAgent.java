/*
 * Stand-in for the FIWARE IoT agent's southbound HTTP (UltraLight 2.0): on 127.0.0.1 it prints
 * each request it gets (method, path with query, body) and answers 200.
 * Arguments: [port, default 7896]
 */
package fiware;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class IotAgent {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7896;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("IoT agent stand-in on http://127.0.0.1:" + port + "/iot/d");
	}
}
