/*
 * Starts Main in a child JVM with the test's own classpath and a temporary directory as its
 * working directory. It checks the help text, option errors, version output, the export of actions
 * to markdown, and the copying of an old log before a new run.
 */
package com.ixravan.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs as a user starts them: Main in its own process, from a working directory.
 */
class MainTest {
	@TempDir
	File dir;

	/**
	 * Every run must exit with 0, even one that prints an error such as an unknown option.
	 * Standard error is merged into the returned text.
	 */
	private String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		return out;
	}

	@Test
	void helpListsEveryOptionAndUnknownOptionIsRejected() throws Exception {
		String help = run("-h");
		// Each option must appear after a space and before a comma, as in " -d,".
		for (String opt : new String[]{"-d", "-e", "-f", "-h", "-l", "-m", "-n", "-o", "-r", "-t", "-u", "-v", "-x"}) {
			assertTrue(help.contains(" " + opt + ","), opt);
		}

		String out = run("-q");
		// An unknown option prints the parse error first, then the usage text.
		assertTrue(out.startsWith("Parse exception: Unrecognized option: -q"), out);
		assertTrue(out.contains("usage: OKMUpdater.jar <options>"), out);
	}

	@Test
	void versionPrintsPlatformAndJava() throws Exception {
		String out = run("-v");
		assertTrue(out.contains("Java version: " + System.getProperty("java.version")), out);
		assertTrue(out.contains("Local host: "), out);
	}

	@Test
	void exportWritesTheActionsOfTheVersion() throws Exception {
		// Export takes <dialect>:<new-version> and writes actions-<dialect>-<version>.md in the
		// working directory, here actions-postgresql-7.0.2.md.
		assertTrue(run("-e", "postgresql:7.0.2").contains("Export actions... Done!"));
		String md = FileUtils.readFileToString(new File(dir, "actions-postgresql-7.0.2.md"), StandardCharsets.UTF_8);
		assertTrue(md.startsWith("# Upgrade to 7.0.2"), md);
		// The markdown must list PRE content before POST content and must not contain H2VERSION.
		assertTrue(md.indexOf("## PRE actions") < md.indexOf("SELECT version()"), md);
		assertTrue(md.indexOf("## POST actions") < md.indexOf("File name: UPDATE-7.0.2.txt"), md);
		assertFalse(md.contains("H2VERSION"), md);

		// Without the colon, the export is refused and no file is written.
		assertTrue(run("-e", "postgresql").contains("Export parameter should be <dialect>:<new-version>"));
		assertFalse(new File(dir, "actions-postgresql.md").exists());
	}

	@Test
	void startCopiesTheOldLogAsideAndLogsAnew() throws Exception {
		Path log = dir.toPath().resolve("OKMUpdater.log");
		Files.writeString(log, "old run\n");
		// Any run, even -v, first copies an existing log aside.
		run("-v");

		// The copy's name carries a date and a six-digit time. Exactly one copy must exist and
		// keep the old text, while the new log holds only this run.
		File[] copies = dir.listFiles((d, name) -> name.matches("OKMUpdater_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.log"));
		assertEquals(1, copies.length);
		assertEquals("old run\n", Files.readString(copies[0].toPath()));
		String now = Files.readString(log);
		assertFalse(now.contains("old run"), now);
		assertTrue(now.contains("Java version: "), now);
	}
}
