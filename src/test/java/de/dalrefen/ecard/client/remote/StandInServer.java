/*
 * Runs a given main class in a separate JVM on the test class path, passing a free loopback port
 * as its first argument and the extra args after it. A daemon thread reads the child's merged
 * stdout and stderr into output and opens the ready latch once a line contains the ready text, or
 * when the stream ends. Callers start the server, call awaitReady before using url(), and close it
 * to end the child process.
 */
package de.dalrefen.ecard.client.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in server of stubs/ run by its main method as a program of its own (so that it can be
 * stopped) on a free localhost port. Its output is kept.
 */
final class StandInServer implements AutoCloseable {

	final int port;
	final List<String> output = new CopyOnWriteArrayList<>();
	private final Process process;
	private final CountDownLatch ready = new CountDownLatch(1);

	private StandInServer(int port, Process process) {
		this.port = port;
		this.process = process;
	}

	/** Starts main with the port and args; awaitReady() waits for the line holding readyText. */
	static StandInServer start(Class<?> main, String readyText, String... args) throws Exception {
		int port;
		// Port 0 makes the system pick a free port; the socket is closed again before the child
		// starts so that the child can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main.getName(), Integer.toString(port)));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets the one reader thread see everything, so a crash trace
		// also ends up in output and in the awaitReady error message.
		StandInServer server = new StandInServer(port, new ProcessBuilder(command).redirectErrorStream(true).start());
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(server.process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					server.output.add(line);
					if (line.contains(readyText)) {
						server.ready.countDown();
					}
				}
			} catch (IOException e) {
				server.output.add(e.toString());
			}
			// Counting down at end of stream as well keeps awaitReady from waiting the full 30
			// seconds for a child that already exited; the isAlive check there then reports it.
			server.ready.countDown();
		}, main.getSimpleName());
		// As a daemon, a reader still blocked on a live child does not keep the test JVM running.
		reader.setDaemon(true);
		reader.start();
		return server;
	}

	StandInServer awaitReady() throws Exception {
		// Fails when the ready text did not arrive within 30 seconds or the latch opened only
		// because the child died; close runs first so no child process is left behind.
		if (!ready.await(30, TimeUnit.SECONDS) || !process.isAlive()) {
			close();
			throw new IllegalStateException("server did not start: " + output);
		}
		return this;
	}

	String url() {
		return "http://localhost:" + port + "/";
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		// destroy asks for normal termination; only if the child is still running after 10 seconds
		// is it killed forcibly and awaited.
		if (!process.waitFor(10, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
	}
}
