/*
 * Stand-in for the ad keyword server behind AdmobWrapper.KEYWORD_URL
 * (http://cms.example/keywords/q/smsc): answers GET /keywords/q/smsc with the keywords it is
 * given, or 404 when it has none. It listens on 127.0.0.1 port 80; a hosts file (stubs/hosts,
 * passed as -Djdk.net.hosts.file) points cms.example at this machine.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class KeywordServer {
	public static final String PATH = "/keywords/q/smsc";
	public static final int PORT = 80;

	private final String keywords;
	private HttpServer server;

	/** @param keywords the answer body, or null to answer 404 */
	public KeywordServer(String keywords) {
		this.keywords = keywords;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				boolean found = keywords != null && "GET".equals(ex.getRequestMethod())
						&& PATH.equals(ex.getRequestURI().getPath());
				byte[] body = found ? keywords.getBytes(StandardCharsets.UTF_8) : new byte[0];
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				ex.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Serves the keywords given as arguments, joined by spaces, until killed. */
	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.err.println("usage: KeywordServer KEYWORD...");
			System.exit(2);
		}
		new KeywordServer(String.join(" ", args)).start();
		System.out.println("keyword server on http://127.0.0.1:" + PORT + PATH);
	}
}
