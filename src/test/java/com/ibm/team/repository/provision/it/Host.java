package com.ibm.team.repository.provision.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Starts the framework as the README's start command does (the host that the build gathers in
 * target/host, its config.ini and the sample users file), in a configuration folder of its own,
 * with extra settings given as -D options. Talks to it over HTTP and through its Gogo console.
 */
public class Host implements AutoCloseable {

	static final File HOST_DIR = new File(System.getProperty("host.dir", "target/host"));
	static final String USERS = System.getProperty("users.file", "../stubs/users.properties");

	final File configuration;
	private final String[] settings;
	int port;
	private Process process;
	private OutputStream console;
	private final StringBuffer output = new StringBuffer();

	public static Host start(String... settings) throws Exception {
		return new Host(Files.createTempDirectory("host").toFile(), settings);
	}

	private Host(File configuration, String... settings) throws Exception {
		this.configuration = configuration;
		this.settings = settings;
		Files.copy(new File(HOST_DIR, "configuration/config.ini").toPath(), new File(configuration, "config.ini").toPath(), StandardCopyOption.REPLACE_EXISTING);
		launch();
	}

	private void launch() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Dorg.osgi.service.http.port=" + port, "-Dstubs.signin.users=" + new File(USERS).getAbsolutePath()));
		command.addAll(Arrays.asList(settings));
		command.addAll(Arrays.asList("-jar", new File(HOST_DIR, "org.eclipse.osgi.jar").getAbsolutePath(), "-configuration", configuration.getAbsolutePath(), "-console"));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		console = process.getOutputStream();
		final InputStream in = process.getInputStream();
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[4096];
			int n;
			try {
				while ((n = in.read(buffer)) != -1)
					output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
			} catch (IOException e) {
				// the framework has gone
			}
		});
		reader.setDaemon(true);
		reader.start();
		long deadline = System.currentTimeMillis() + 60000;
		while (output.indexOf("g! ") < 0 || !answers()) {
			if (System.currentTimeMillis() > deadline || !process.isAlive())
				throw new IllegalStateException("The framework did not start:\n" + output);
			Thread.sleep(200);
		}
	}

	/**
	 * The Activator registers the identity servlets last; they answer 200, or 302 in delegated mode.
	 */
	private boolean answers() {
		try {
			int status = get("/secure/authenticated/identity", "user:user").status;
			return status == 200 || status == 302;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs a Gogo command and returns what it printed before the next prompt.
	 */
	public synchronized String console(String command) throws Exception {
		int mark = output.length();
		console.write((command + "\n").getBytes(StandardCharsets.UTF_8));
		console.flush();
		long deadline = System.currentTimeMillis() + 120000;
		int prompt;
		while ((prompt = output.indexOf("g! ", mark)) < 0) {
			if (System.currentTimeMillis() > deadline)
				throw new IllegalStateException("No answer to " + command + ":\n" + output.substring(mark));
			Thread.sleep(50);
		}
		return output.substring(mark, prompt).trim();
	}

	/**
	 * Stops the framework from its console, as a user would, and starts it again on the same
	 * configuration folder.
	 */
	public void restart() throws Exception {
		console.write("stop 0\n".getBytes(StandardCharsets.UTF_8));
		console.flush();
		long deadline = System.currentTimeMillis() + 60000;
		while (answers() && System.currentTimeMillis() < deadline)
			Thread.sleep(200);
		Thread.sleep(500);
		process.destroyForcibly().waitFor();
		output.setLength(0);
		launch();
	}

	public Response get(String path, String user, String... headers) throws IOException {
		return request("GET", path, user, null, null, headers);
	}

	/**
	 * One HTTP request, redirects not followed; user is "name:password" for Basic sign-in, or null.
	 */
	public Response request(String method, String path, String user, String contentType, byte[] body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		for (int i = 0; i < headers.length; i += 2)
			c.addRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body);
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		r.headers = c.getHeaderFields();
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(bytes);
		r.body = bytes.toString(StandardCharsets.UTF_8);
		return r;
	}

	public void close() {
		process.destroyForcibly();
	}

	public static class Response {
		public int status;
		public String body;
		public Map<String, List<String>> headers;

		public String header(String name) {
			List<String> values = headers.get(name);
			return values == null ? null : String.join("\n", values);
		}

		@Override
		public String toString() {
			return status + " " + headers + "\n" + body;
		}
	}
}
