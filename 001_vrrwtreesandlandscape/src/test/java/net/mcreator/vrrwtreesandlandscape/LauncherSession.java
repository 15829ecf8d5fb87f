package net.mcreator.vrrwtreesandlandscape;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import hostlauncher.HostLauncher;

/** Starts the mod once per test JVM in the host launcher, as the README's start command does, and runs commands. */
final class LauncherSession {
	/**
	 * One launcher and one output buffer serve the whole JVM, so the world and its config carry
	 * over between tests.
	 */
	private static HostLauncher launcher;
	private static ByteArrayOutputStream output;
	static Path gameDir;

	static String run(String commands) throws Exception {
		return run(false, commands);
	}

	/** The same on the client (./launch --client). */
	static String client(String commands) throws Exception {
		return run(true, commands);
	}

	/**
	 * Synchronized because every call shares the launcher and the buffer. Only the first call's
	 * client flag takes effect.
	 */
	private static synchronized String run(boolean client, String commands) throws Exception {
		if (launcher == null) {
			gameDir = Files.createTempDirectory("vrrw-game");
			output = new ByteArrayOutputStream();
			launcher = new HostLauncher(client, gameDir, new PrintStream(output, true, StandardCharsets.UTF_8));
			launcher.start();
		}
		// Cleared so the result holds only this batch's output.
		output.reset();
		launcher.run(new StringReader(commands));
		return output.toString(StandardCharsets.UTF_8);
	}
}
