// Stand-in for the vendor's web server, which these machines cannot reach.
// It serves the update check's version file (GET /app/<name>, read from <dir>/<name>) and takes the
// formmail posts of the feedback dialog and the error-log upload (POST /scripts/formmail/formmail.asp):
// each form is stored as <dir>/form-<time>.txt and answered with "soltevan success." as the dialog expects.
// Run: java stubs/VendorServer.java [port] [dir]   (defaults 8765 and stubs/data)
// Then start a program with -Dsoltevan.server=http://127.0.0.1:8765
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorServer {
	
	private static Path dir;
	
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		dir = Paths.get(args.length > 1 ? args[1] : "stubs/data").toAbsolutePath();
		Files.createDirectories(dir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/", VendorServer::versionFile);
		server.createContext("/scripts/formmail/formmail.asp", VendorServer::formmail);
		server.start();
		System.out.println("Vendor server stand-in on http://127.0.0.1:"+port+", data in "+dir);
	}
	
	private static void versionFile(HttpExchange ex) throws IOException {
		String name = Paths.get(ex.getRequestURI().getPath()).getFileName().toString();
		Path file = dir.resolve(name);
		System.out.println("GET "+ex.getRequestURI());
		if(Files.isRegularFile(file)) {
			reply(ex, 200, Files.readAllBytes(file));
		} else {
			reply(ex, 404, "<html>Not Found</html>".getBytes(StandardCharsets.UTF_8));
		}
	}
	
	private static void formmail(HttpExchange ex) throws IOException {
		if(!ex.getRequestMethod().equals("POST")) {
			reply(ex, 405, "<html>POST only</html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder text = new StringBuilder();
		for(String pair : form.split("&")) {
			int i = pair.indexOf('=');
			if(i < 0) continue;
			text.append(pair.substring(0, i)).append(":\n")
				.append(URLDecoder.decode(pair.substring(i+1), StandardCharsets.UTF_8)).append("\n\n");
		}
		Path file = dir.resolve("form-"+System.currentTimeMillis()+".txt");
		Files.writeString(file, text.toString());
		System.out.println("POST "+ex.getRequestURI()+" stored in "+file);
		reply(ex, 200, "soltevan success.".getBytes(StandardCharsets.UTF_8));
	}
	
	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		try(OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
