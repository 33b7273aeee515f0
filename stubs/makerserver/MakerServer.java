/*
 * Stand-in for the maker's server (UgoConfig.upURL), which can't be had here: a plain HTTP server on 127.0.0.1.
 * java -cp ugo.jar makerserver.MakerServer FOLDER PORT
 * FOLDER/jar/PID/N.jar are the program's versions, FOLDER/sql/PID/N.sql its database updates; update/newest answers
 * the highest N, update/file sends one. The licence is always refused (0). Every other call (web reports, checkMB)
 * is kept as a line (query and body) in FOLDER/NAME.log and answered 1.
 */
package makerserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

public class MakerServer {

	public static HttpServer start(Path dir, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			Map<String, String> p = new HashMap<>();
			for (String kv : query == null ? new String[0] : query.split("&")) {
				p.put(kv.split("=", 2)[0], kv.contains("=") ? kv.split("=", 2)[1] : "");
			}
			Path folder = dir.resolve(p.getOrDefault("type", "")).resolve(p.getOrDefault("pid", ""));
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] body;
			if (name.equals("newest")) {
				int max = 0;
				if (Files.isDirectory(folder)) {
					try (Stream<Path> files = Files.list(folder)) {
						max = files.map(f -> f.getFileName().toString().replaceAll("\\..*", "")).filter(n -> n.matches("\\d+"))
								.mapToInt(Integer::parseInt).max().orElse(0);
					}
				}
				body = String.valueOf(max).getBytes();
			} else if (name.equals("file")) {
				body = Files.readAllBytes(folder.resolve(p.get("n") + "." + p.get("type")));
			} else if (name.equals("licenca")) {
				body = "0".getBytes();
			} else {
				Files.writeString(dir.resolve(name + ".log"), query + " " + new String(ex.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				body = "1".getBytes();
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Path.of(args[0]), Integer.parseInt(args[1]));
	}
}
