package kr.solvevia.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import example.ExampleServer;

/** The example server with the plug-in loaded from plugin.yml, on a free loopback port. */
final class Host implements AutoCloseable {
	final ExampleServer server;
	final Path dataFolder;
	final int port;
	final List<String> logs = new CopyOnWriteArrayList<>();
	private final Handler capture = new Handler() {
		@Override
		public void publish(LogRecord record) {
			logs.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	/** Writes config.yml with a free port and the given lines unless config is null, then starts. */
	static Host start(Path folder, String config) throws Exception {
		Path dataFolder = folder.resolve("plugins/SolveViaMap");
		if (config != null) {
			Files.createDirectories(dataFolder);
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				Files.writeString(dataFolder.resolve("config.yml"), "web-port: " + free.getLocalPort() + "\n" + config);
			}
		}
		return new Host(folder, dataFolder);
	}

	private Host(Path folder, Path dataFolder) throws Exception {
		this.dataFolder = dataFolder;
		Logger.getLogger("SolveViaMap").addHandler(capture);
		server = new ExampleServer(folder.toFile());
		server.loadPlugin();
		Matcher port = Pattern.compile("web-port: (\\d+)").matcher(Files.readString(dataFolder.resolve("config.yml")));
		this.port = port.find() ? Integer.parseInt(port.group(1)) : -1;
	}

	void ticks(int count) {
		for (int tick = 0; tick < count; tick++) server.tick();
	}

	boolean logged(String part) {
		return logs.stream().anyMatch(message -> message.contains(part));
	}

	Reply get(String target) throws IOException { return request("GET", target, ""); }

	/** A request from loopback with the given header lines, each ending in CRLF. */
	Reply request(String method, String target, String headers) throws IOException {
		return send(method + " " + target + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n" + headers + "\r\n", null);
	}

	/** Sends a raw request from the given local address, or from loopback when it is null. */
	Reply send(String request, InetAddress from) throws IOException {
		try (Socket socket = new Socket()) {
			if (from != null) socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2_000);
			socket.setSoTimeout(5_000);
			OutputStream output = socket.getOutputStream();
			output.write(request.getBytes(StandardCharsets.UTF_8));
			output.flush();
			InputStream input = socket.getInputStream();
			String[] parts = new String(input.readAllBytes(), StandardCharsets.UTF_8).split("\r\n\r\n", 2);
			String[] lines = parts[0].split("\r\n");
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (int index = 1; index < lines.length; index++) {
				String[] header = lines[index].split(": ", 2);
				headers.put(header[0], header[1]);
			}
			return new Reply(Integer.parseInt(lines[0].split(" ")[1]), headers, parts.length > 1 ? parts[1] : "");
		}
	}

	/** A local address other than loopback, so that a request from it counts as remote; null if none. */
	static InetAddress remoteAddress() throws SocketException {
		return NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
			.filter(address -> address instanceof Inet4Address && !address.isLoopbackAddress()
				&& !address.isLinkLocalAddress())
			.findFirst().orElse(null);
	}

	/** A number field of the named world in a state reply. */
	static long world(String state, String name, String field) {
		Matcher matcher = Pattern.compile("\"name\":\"" + name + "\"[^}]*\"" + field + "\":(-?\\d+)").matcher(state);
		if (!matcher.find()) throw new AssertionError(name + "." + field + " not in " + state);
		return Long.parseLong(matcher.group(1));
	}

	static String uuid(String state, String name) {
		Matcher matcher = Pattern.compile("\"name\":\"" + name + "\",\"uuid\":\"([0-9a-f-]{36})\"").matcher(state);
		if (!matcher.find()) throw new AssertionError(name + " not in " + state);
		return matcher.group(1);
	}

	/** How often part occurs in text. */
	static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Override
	public void close() {
		server.shutdown();
		Logger.getLogger("SolveViaMap").removeHandler(capture);
	}

	/** Header names are matched without regard to case. */
	record Reply(int status, Map<String, String> headers, String body) {
	}
}
