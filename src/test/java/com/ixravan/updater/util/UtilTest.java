package com.ixravan.updater.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravan.updater.Config;
import com.ixravan.updater.bean.CmdExecutionResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

	@Test
	void passwordIsStoredEncodedAndReadBack() throws Exception {
		String enc = SecureStore.encodePassword("admin");
		assertNotEquals("admin", enc);
		assertEquals("admin", SecureStore.decodePassword(enc));
		assertEquals("", SecureStore.encodePassword(""));
		assertEquals("", SecureStore.decodePassword(""));
		assertEquals("*****", SecureStore.hidePassword("admin"));
	}

	@Test
	void pipedAnswersAreReadOneLineEachWithDefaults() throws Exception {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("n\nokmAdmin\n\ny\n".getBytes(StandardCharsets.UTF_8)));
		try {
			assertEquals("n", Console.read("Y"));
			assertEquals("okmAdmin", Console.read("admin"));
			assertEquals("secret", Console.readPassword("secret"));
			assertEquals("y", Console.read("N"));
			assertEquals("N", Console.read("N"));
		} finally {
			System.setIn(in);
		}
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void commandWritingMuchToStderrEndsWithBothOutputs() throws Exception {
		// More than a pipe holds on stderr, then a line on stdout
		CmdExecutionResult res = ExecutionUtils.runCmd(new String[]{"sh", "-c", "head -c 200000 /dev/zero | tr '\\0' x >&2; echo done"}, false);
		assertEquals(0, res.getExitValue());
		assertEquals("done\n", res.getStdout());
		assertEquals(200000, res.getStderr().length());
	}

	@Test
	void bytesPerSecondScaleBeforeDividing() {
		// 99999 bytes in 100 s is 999 B/s, not 0
		assertEquals("999 B", FormatUtil.formatBps(System.currentTimeMillis() - 100_000, 99_999));
	}

	@Test
	void exportWritesTranslatedQueriesOfTheDialect(@TempDir File dir) throws Exception {
		File out = new File(dir, "actions.md");
		new MarkdownExporter().export("oracle", "9.9.9", out);
		String md = Files.readString(out.toPath());
		assertEquals("oracle", Config.HIBERNATE_DIALECT);
		assertTrue(md.contains("```sql" + System.lineSeparator() + "UPDATE T SET A = 1" + System.lineSeparator() + "```"), md);
		assertTrue(md.contains("SELECT 1 FROM DUAL"), md);
		assertTrue(!md.contains("SELECT version()"), md);
	}
}
