package com.ixravan.updater;

import com.ixravan.updater.bean.CmdExecutionResult;
import com.ixravan.updater.core.OKMException;
import com.ixravan.updater.util.ExecutionUtils;
import com.ixravan.updater.util.FormatUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import lombok.Getter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a new IxraVan version into the update directory of the Tomcat home, and checks and
 * installs what it brings.
 */
public class Updater {
	private static final Logger log = LoggerFactory.getLogger(Updater.class);
	private static final String MD5_FILE = "md5sum.txt";
	private final Config cfg;
	private final File tomcatHome;
	private final String versionBase;
	@Getter
	private final File updateDir;
	private String downloadUrl;

	public Updater(Config cfg, File tomcatHome, String versionBase) {
		this.cfg = cfg;
		this.tomcatHome = tomcatHome;
		this.versionBase = versionBase;
		this.updateDir = new File(tomcatHome, "update");
		this.downloadUrl = Config.UPDATE_URL + "/download/" + versionBase + ".zip";
	}

	/**
	 * Make the update directory anew, empty
	 */
	public void beginProcess() throws IOException {
		FileUtils.deleteDirectory(updateDir);
		FileUtils.forceMkdir(updateDir);
	}

	/**
	 * Ask the update server for the address of this repository's archive
	 */
	public void getRemote(String uuid) throws IOException {
		HttpUrl url = HttpUrl.get(Config.UPDATE_URL + "/remote").newBuilder()
				.addQueryParameter("uuid", uuid)
				.addQueryParameter("version", versionBase)
				.build();
		downloadUrl = get(url.toString()).string().trim();
		log.info("Remote: {}", downloadUrl);
	}

	/**
	 * Download the archive into the update directory, printing the progress
	 */
	public File downloadVersion(PrintStream out) throws IOException {
		File appFile = new File(updateDir, versionBase + ".zip");
		ResponseBody body = get(downloadUrl);
		long total = body.contentLength();
		long begin = System.currentTimeMillis();
		long count = 0;
		byte[] buffer = new byte[64 * 1024];

		try (InputStream is = body.byteStream(); OutputStream os = Files.newOutputStream(appFile.toPath())) {
			for (int n; (n = is.read(buffer)) != -1; ) {
				os.write(buffer, 0, n);
				count += n;
				out.print("\r  " + FormatUtil.formatSize(count) + (total > 0 ? " of " + FormatUtil.formatSize(total) : "")
						+ " at " + FormatUtil.formatBps(begin, count) + "/s   ");
			}
		}

		out.println();
		log.info("Downloaded {} ({}) in {}", appFile, FormatUtil.formatSize(count),
				FormatUtil.formatMilliSeconds(System.currentTimeMillis() - begin));
		return appFile;
	}

	/**
	 * Unzip the archive into the update directory, and delete it
	 */
	public void unzipApp(File appFile) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(appFile.toPath()))) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
				File file = new File(updateDir, entry.getName());

				if (entry.isDirectory()) {
					FileUtils.forceMkdir(file);
				} else {
					FileUtils.copyToFile(zis, file);
				}
			}
		}

		FileUtils.forceDelete(appFile);
	}

	/**
	 * Compare the MD5 of the war with the one that the MD5 file lists for it
	 */
	public void checkIntegrity(String war, String md5File) throws IOException, NoSuchAlgorithmException, OKMException {
		String expected = null;

		for (String line : FileUtils.readLines(new File(updateDir, md5File), StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split("\\s+\\*?", 2);
			if (fields.length == 2 && fields[1].equals(war)) {
				expected = fields[0];
			}
		}

		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream is = new DigestInputStream(Files.newInputStream(new File(updateDir, war).toPath()), md)) {
			IOUtils.consume(is);
		}

		String actual = String.format("%032x", new BigInteger(1, md.digest()));
		log.info("checkIntegrity({}): expected {}, actual {}", war, expected, actual);

		if (!actual.equalsIgnoreCase(expected)) {
			throw new OKMException("Integrity check failed: " + war);
		}
	}

	/**
	 * Run the prepare script in the patch directory with the update directory as its argument
	 */
	public void applyPatch(File patch, File prepare) throws IOException, InterruptedException, OKMException {
		CmdExecutionResult res = ExecutionUtils.runCmd(new String[]{prepare.getAbsolutePath(), updateDir.getAbsolutePath()}, patch);

		if (res.getExitValue() != 0) {
			throw new OKMException("Patch failed: " + prepare + " exited with " + res.getExitValue());
		}
	}

	/**
	 * Copy what the archive brought beside the war and the MD5 file over the Tomcat home
	 */
	public void continueProcess() throws IOException {
		File war = new File(updateDir, cfg.getIxravanWebapp() + ".war");
		File md5 = new File(updateDir, MD5_FILE);
		FileUtils.copyDirectory(updateDir, tomcatHome, file -> !file.equals(war) && !file.equals(md5));
	}

	public void cleanUp() {
		FileUtils.deleteQuietly(updateDir);
	}

	/**
	 * GET an address of the update server, failing on any status but 200
	 */
	private ResponseBody get(String url) throws IOException {
		Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();

		if (response.code() != 200) {
			response.close();
			throw new IOException("Update server error " + response.code() + ": " + url);
		}

		return response.body();
	}
}
