/*
 * Drives Updater through download, unzip, integrity check, install and clean-up against a local
 * MockWebServer whose URL replaces Config.UPDATE_URL before each test. Each test gets a new
 * temporary Tomcat home whose update directory beginProcess has just emptied. Answers are queued
 * in the order Updater asks for them, and takeRequest then checks which paths it asked for.
 * Archives are built in memory, so each test controls the MD5 list that checkIntegrity compares
 * against.
 */
package com.ixravan.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravan.updater.core.OKMException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {
	@TempDir
	File home;
	private MockWebServer server;
	private Updater upd;

	@BeforeEach
	void start() throws IOException {
		server = new MockWebServer();
		server.start();
		// UPDATE_URL is static and read by the Updater constructor to fix the download address, so
		// it has to be set before the next line.
		Config.UPDATE_URL = server.url("/updater").toString();
		// With "7.0.2" as the version base, the archive is saved as update/7.0.2.zip and fetched
		// from /updater/download/7.0.2.zip.
		upd = new Updater(new com.ixravan.updater.okm70.Config(), home, "7.0.2");
		upd.beginProcess();
	}

	@AfterEach
	void stop() throws IOException {
		server.shutdown();
	}

	private static byte[] archive(String md5) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			// "lib/" with no content is a directory entry, so unzipApp's forceMkdir branch runs.
			// The two-space MD5 line splits under checkIntegrity's pattern into the digest and
			// "ixravan.war".
			for (String[] entry : new String[][]{{"ixravan.war", "new war"}, {"md5sum.txt", md5 + "  ixravan.war\n"}, {"lib/", null}, {"lib/extra.jar", "jar"}}) {
				zos.putNextEntry(new ZipEntry(entry[0]));
				if (entry[1] != null) {
					zos.write(entry[1].getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return bytes.toByteArray();
	}

	private File download(byte[] zip) throws IOException {
		server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
		// The progress lines go to a discarded buffer.
		return upd.downloadVersion(new PrintStream(new ByteArrayOutputStream()));
	}

	@Test
	void downloadUnzipCheckAndInstall() throws Exception {
		// md5sum of "new war"
		File zip = download(archive("52a113520a9edc8da452e7a458bcb56f"));
		assertEquals("/updater/download/7.0.2.zip", server.takeRequest().getPath());
		assertEquals(new File(home, "update/7.0.2.zip"), zip);

		upd.unzipApp(zip);
		// unzipApp deletes the archive once it is extracted.
		assertFalse(zip.exists());
		upd.checkIntegrity("ixravan.war", "md5sum.txt");

		upd.continueProcess();
		// The jar keeps its relative path lib/extra.jar when copied over the home.
		assertEquals("jar", Files.readString(home.toPath().resolve("lib/extra.jar")));
		assertFalse(new File(home, "md5sum.txt").exists());
		assertFalse(new File(home, "ixravan.war").exists());

		upd.cleanUp();
		assertFalse(upd.getUpdateDir().exists());
	}

	/**
	 * The MD5 list names a digest other than the war's, so the comparison in checkIntegrity fails.
	 */
	@Test
	void integrityFailsOnAnotherMd5() throws Exception {
		upd.unzipApp(download(archive("0123456789abcdef0123456789abcdef")));
		assertThrows(OKMException.class, () -> upd.checkIntegrity("ixravan.war", "md5sum.txt"));
	}

	@Test
	void remoteAddressIsUsedAndAFailedDownloadThrows() throws Exception {
		// The trailing newline checks that getRemote trims the address. The 404 is queued for the
		// download that follows.
		server.enqueue(new MockResponse().setBody(server.url("/files/abc.zip") + "\n"));
		server.enqueue(new MockResponse().setResponseCode(404));
		upd.getRemote("uuid-1");
		assertTrue(server.takeRequest().getPath().matches("/updater/remote\\?uuid=uuid-1&version=7\\.0\\.2"));
		assertThrows(IOException.class, () -> upd.downloadVersion(new PrintStream(new ByteArrayOutputStream())));
		// The failed download went to the address that getRemote returned, not to /download/.
		assertEquals("/files/abc.zip", server.takeRequest().getPath());
	}
}
