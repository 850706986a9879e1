package com.ixravan.updater;

import com.ixravan.updater.bean.AppVersion;
import com.ixravan.updater.bean.LinuxDistro;
import com.ixravan.updater.bean.action.Action;
import com.ixravan.updater.core.OKMException;
import com.ixravan.updater.core.OKMVersionException;
import com.ixravan.updater.core.SystemSecurityException;
import com.ixravan.updater.core.WarningException;
import com.ixravan.updater.util.ActionUtils;
import com.ixravan.updater.util.Console;
import com.ixravan.updater.util.EnvironmentDetector;
import com.ixravan.updater.util.MarkdownExporter;
import com.ixravan.updater.util.NetworkUtils;
import com.ixravan.updater.util.SecureStore;
import com.ixravan.updater.util.Sentry;
import com.ixravan.updater.util.TomcatUtils;
import com.ixravan.updater.util.VersionUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.UserPrincipal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.fusesource.jansi.Ansi.Color;
import org.fusesource.jansi.AnsiConsole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	private static final Logger log = LoggerFactory.getLogger(Main.class);
	private static final File logFile = new File("OKMUpdater.log");
	/**
	 * The pattern has no colons, so the formatted time can be used in a file name on Windows.
	 */
	private static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");

	public static void main(String[] args) {
		AnsiConsole.systemInstall();
		Console.setLogger(Main.class);
		Options options = new Options();
		options.addOption("m", "manual", false, "Apply actions manually");
		options.addOption("f", "force", false, "Force update");
		options.addOption("d", "dev", false, "Update development");
		options.addOption("l", "log", false, "Remove logs");
		options.addOption("v", "version", false, "Show version");
		options.addOption("h", "help", false, "Show help message");
		options.addOption("n", "no-colors", false, "Disable colors");
		options.addOption("x", "check-api", false, "Check API configuration");
		options.addOption("e", "export", true, "Export actions as <dialect>:<new-version>");
		options.addOption("t", "timeout", true, "Execution timeout in seconds");
		options.addOption("u", "url", true, "Tomcat URL");
		options.addOption("r", "no-pre", false, "Disable PRE actions");
		options.addOption("o", "no-post", false, "Disable POST actions");

		try {
			CommandLineParser parser = new DefaultParser();
			CommandLine cmd = parser.parse(options, args);

			Console.setColorful(!cmd.hasOption("n"));

			// The log is copied and then truncated rather than renamed, so OKMUpdater.log keeps
			// its path. If the copy fails, including when a copy with the same second-based name
			// already exists, the old content is not truncated.
			if (logFile.exists()) {
				String newLogFileName = "OKMUpdater_" + sdf.format(Calendar.getInstance().getTime()) + ".log";
				File newLogFile = new File(newLogFileName);
				try {
					Files.copy(logFile.toPath(), newLogFile.toPath());
					log.info("{} file renamed to {}", logFile, newLogFile);
					Files.write(logFile.toPath(), new byte[]{});
				} catch (IOException e) {
					log.info("{} could not be renamed to {}", logFile, newLogFile);
				}
			}

			if (cmd.hasOption("h")) {
				printHelp(options);
			} else if (cmd.hasOption("v")) {
				// Show update version
				showVersion();
			} else if (cmd.hasOption("x")) {
				// Show update version
				showVersion();
				// Check API configuration
				checkApi();
			} else {
				// Show update version
				showVersion();

				if (cmd.hasOption("e")) {
					Console.print("Export actions... ", Color.CYAN);
					String expValue = cmd.getOptionValue("e");
					// The value must have exactly one colon. "a:1.2.3" gives dialect "a" and
					// version "1.2.3"; "a:b:c" is rejected.
					String[] params = expValue.split(":");
					if (params.length == 2) {
						String dialect = params[0];
						String newVersion = params[1];
						new MarkdownExporter().export(dialect, newVersion,
								new File("actions-" + dialect + "-" + newVersion + ".md"));
						Console.println("Done!", Color.GREEN);
					} else {
						Console.println("Export parameter should be <dialect>:<new-version>", Color.RED);
					}
				} else {
					// Grab Tomcat directory
					File tomcatHome = new File(EnvironmentDetector.getWorkingDir());
					Console.printlnLog("Current directory: " + tomcatHome, Color.YELLOW);

					// Check system timeout
					if (cmd.hasOption("t")) {
						// A non-numeric value throws NumberFormatException. The generic handler
						// below catches it, reports it as unexpected and sends it to Sentry.
						Config.SYSTEM_EXECUTION_TIMEOUT = Integer.parseInt(cmd.getOptionValue("t"));
					}

					// Tomcat URL: overridden or detected
					String tomcatUrl;
					if (cmd.hasOption("u")) {
						tomcatUrl = cmd.getOptionValue("u");
						Console.printlnLog("Overridden Tomcat URL: " + tomcatUrl, Color.YELLOW);
					} else {
						tomcatUrl = Config.getTomcatUrl(tomcatHome);
						Console.printlnLog("Detected Tomcat URL: " + tomcatUrl, Color.YELLOW);
					}

					// Check PRE actions
					boolean execPre = !cmd.hasOption("r");

					// Check POST actions
					boolean execPost = !cmd.hasOption("o");

					// Check update manually actions
					boolean manual = cmd.hasOption("m");

					// Check force update
					boolean force = cmd.hasOption("f");

					// Check dev update
					boolean dev = cmd.hasOption("d");

					// Check remove logs
					boolean rmLogs = cmd.hasOption("l");

					// Start main process
					new Main().main(tomcatHome, tomcatUrl, execPre, execPost, manual, force, dev, rmLogs);
				}
			}
		} catch (ParseException e) {
			// On a parse error the help text is printed after the message, so the valid options
			// are shown.
			Console.println("Parse exception: " + e.getMessage(), Color.RED);
			Console.println();
			Console.reset();
			printHelp(options);
		} catch (OKMException e) {
			Console.printlnLog("ERROR: " + e.getMessage(), Color.RED);
			Console.reset();
		} catch (Exception e) {
			Console.println("Unexpected exception: " + e.getMessage(), Color.RED);
			Console.reset();
			Sentry.captureException(e);
		} finally {
			// Runs on every path so the console streams replaced by systemInstall are restored.
			AnsiConsole.systemUninstall();
		}
	}

	/**
	 * printHelp
	 */
	private static void printHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("OKMUpdater.jar <options>", options);
	}

	/**
	 * Show update version and environment
	 */
	private static void showVersion() throws IOException {
		if (EnvironmentDetector.isLinux()) {
			Console.printlnLog("Running on Linux: " + Config.APP_VERSION, Color.MAGENTA);
			LinuxDistro linuxDistro = EnvironmentDetector.getLinuxDistro();
			Console.printlnLog("Linux distro: " + linuxDistro, Color.MAGENTA);
		} else if (EnvironmentDetector.isWindows()) {
			Console.printlnLog("Running on Windows: " + Config.APP_VERSION, Color.MAGENTA);
		} else {
			Console.printlnLog("Unknown platform: " + Config.APP_VERSION, Color.MAGENTA);
		}

		try {
			InetAddress addr = InetAddress.getLocalHost();
			Console.printlnLog("Local host: " + addr.getHostName() + " (" + addr.getHostAddress() + ")", Color.MAGENTA);
		} catch (UnknownHostException e) {
			Console.printlnLog("ERROR: Unable to get local address", Color.RED);
			// Returning here skips the Java version, Docker and Supervisord lines.
			return;
		}

		Console.printlnLog("Java version: " + EnvironmentDetector.getJavaVersion(), Color.MAGENTA);

		if (EnvironmentDetector.isRunningInsideDocker()) {
			Console.printlnLog("Docker container detected", Color.MAGENTA);
		}

		if (EnvironmentDetector.hasSupervisorCtl()) {
			Console.printlnLog("Supervisord detected", Color.MAGENTA);
		}
	}

	/**
	 * Check API configuration by executing the check-api PRE actions
	 */
	private static void checkApi() throws Exception {
		// Admin user and password
		String admUser = "okmAdmin";
		String admPass = "admin";

		// Parse updates
		ActionUtils actUtils = ActionUtils.getInstance();
		// Only the classpath resource is used. A missing resource aborts before any action is
		// parsed.
		InputStream is = actUtils.getClass().getResourceAsStream("/updates/check-api.xml");
		if (is == null) {
			throw new IOException("Update description not found!");
		}

		Console.printLog("- Parse update actions... ", Color.CYAN);
		Console.flush();

		List<Action> actions = actUtils.parseActions(is);
		IOUtils.closeQuietly(is);
		Console.println("Done!", Color.GREEN);
		Console.printlnLog("- Executing PRE actions", Color.CYAN);
		actUtils.executeActions(admUser, admPass, actions, "pre", System.out);
	}

	/**
	 * Main program
	 */
	private void main(File tomcatHome, String tomcatUrl, boolean execPre, boolean execPost, boolean manual,
                      boolean force, boolean dev, boolean rmLogs) {
		// Order matters: version check, credentials, download and integrity check all happen
		// before Tomcat is stopped. Any failure before the stop leaves the running instance
		// untouched.
		try {
			ActionUtils actUtils = ActionUtils.getInstance();
			actUtils.setTomcatUrl(tomcatUrl);

			// Load configuration
			Config cfg = Config.getInstance();
			cfg.load(tomcatHome);
			Console.printlnLog("Hibernate dialect: " + Config.HIBERNATE_DIALECT, Color.YELLOW);
			Console.printlnLog("Current IxraVan version: " + Config.IXRAVAN_VERSION, Color.YELLOW);
			Console.printlnLog("REST end-point: " + actUtils.getRestEndPoint(), Color.YELLOW);

			// An unsupported current version aborts before any file is read or written.
			if (!AppVersion.checkVersion(Config.IXRAVAN_VERSION)) {
				throw new OKMVersionException("Incompatible IxraVan version");
			}

			File cfgFile = new File(".updater.cfg");
			Properties props = new Properties();

			// Read properties
			if (cfgFile.exists() && cfgFile.canRead()) {
				log.info("Read properties from: {}", cfgFile);
				try (FileReader reader = new FileReader(cfgFile)) {
					props.load(reader);
				}
			} else {
				log.info("Can't read properties from: {}", cfgFile);
				props.setProperty("admin.user", "okmAdmin");
				props.setProperty("admin.password", "");
			}

			// Version detector
			AppVersion defNewVersion = AppVersion.increaseVersion(cfg, Config.IXRAVAN_VERSION, force, dev);
			String newVersionBase = defNewVersion.getVersionBase();
			String newVersionDir = defNewVersion.getVersionDir();
			String newVersion = defNewVersion.getVersion();

			// Ask update parameters until confirmed
			boolean service;
			String admUser, admPass, resp;

			do {
				String cfgAdminUser = props.getProperty("admin.user");
				String cfgAdminPassEnc = props.getProperty("admin.password");
				// The prompts always offer the values read from the file, not the answers typed in
				// a rejected round, because props is only updated after the loop.
				String cfgAdminPass = SecureStore.decodePassword(cfgAdminPassEnc);

				// A DEV suffix forces manual mode whatever the flags say, so the PRE and POST
				// flags are then only shown, never used.
				if (Config.IXRAVAN_VERSION.getSuffix().equals("DEV")) {
					manual = true;
					Console.println();
					Console.printlnLog("A manual process is recommended in case of updating a DEV",
							Color.GREEN);
				}

				Console.println();
				Console.print("Update to version: " + newVersion, Color.BLUE);
				Console.flush();

				Console.println();
				Console.print("Configured as service? [Y/n]: ", Color.BLUE);
				Console.flush();
				// The default is "Y", so an empty answer means service; anything other than y or Y
				// means no service.
				String srv = Console.read("Y");
				service = "y".equalsIgnoreCase(srv);
				Console.print("Admin user [" + cfgAdminUser + "]: ", Color.BLUE);
				Console.flush();
				admUser = Console.read(cfgAdminUser);
				Console.print("Admin password [" + SecureStore.hidePassword(cfgAdminPass) + "]: ", Color.BLUE);
				Console.flush();
				admPass = Console.readPassword(cfgAdminPass);

				Console.println("---------------------------", Color.YELLOW);
				if (manual) {
					Console.println("- Actions executed manually", Color.YELLOW);
				} else {
					if (execPre) {
						Console.println("- Execute PRE actions", Color.YELLOW);
					} else {
						Console.println("- Disabled PRE actions", Color.YELLOW);
					}
					if (execPost) {
						Console.println("- Execute POST actions", Color.YELLOW);
					} else {
						Console.println("- Disabled POST actions", Color.YELLOW);
					}
				}
				Console.println("- Update to version: " + newVersion, Color.YELLOW);
				Console.println("- Configured as service: " + service, Color.YELLOW);
				Console.println("- Admin user: " + admUser, Color.YELLOW);
				Console.println("- Admin password: " + SecureStore.hidePassword(admPass), Color.YELLOW);
				Console.println("---------------------------", Color.YELLOW);
				Console.print("Start update process? [y/N]: ", Color.BLUE);
				Console.flush();
				// The default is "N", so only an explicit y or Y leaves the loop. Any other answer
				// asks all parameters again.
				resp = Console.read("N");
			} while (!"y".equalsIgnoreCase(resp));

			Console.println();
			log.info("Configured as service: {}", service);
			log.info("Update to version: {}", newVersion);
			log.info("Admin user: {}", admUser);
			log.info("Admin password: {}", SecureStore.hidePassword(admPass));
			log.info("Execute PRE: {}", execPre);
			log.info("Execute POST: {}", execPost);

			// Save config
			try {
				// Windows refuses to open a hidden file for writing, so the hidden attribute is
				// cleared before storing and set again afterwards.
				if (EnvironmentDetector.isWindows() && Files.exists(cfgFile.toPath())) {
					log.debug("Unhide: {}", cfgFile.getAbsolutePath());
					Files.setAttribute(cfgFile.toPath(), "dos:hidden", Boolean.FALSE, LinkOption.NOFOLLOW_LINKS);
				}

				props.setProperty("admin.user", admUser);
				String encPass = SecureStore.encodePassword(admPass);
				props.setProperty("admin.password", encPass);
				try (FileWriter writer = new FileWriter(cfgFile)) {
					props.store(writer, null);
				}
				log.info("Saved properties to: {}", cfgFile);
			} catch (IOException e) {
				Console.printlnLog("WARN: IOException storing " + e.getMessage(), Color.RED);
			}

			// The file is hidden again even if storing failed, as long as it exists.
			if (EnvironmentDetector.isWindows() && Files.exists(cfgFile.toPath())) {
				log.debug("Hide: {}", cfgFile.getAbsolutePath());
				Files.setAttribute(cfgFile.toPath(), "dos:hidden", Boolean.TRUE, LinkOption.NOFOLLOW_LINKS);
			}

			// Checked after the configuration is saved but before anything is downloaded or
			// stopped.
			if (service && !EnvironmentDetector.isAdministrator()) {
				throw new SystemSecurityException("Administration rights required to manage services");
			}

			String updateXml = newVersionBase + ".xml";
			// The update description is read from the classpath at
			// /updates/<versionDir>/<versionBase>.xml.
			InputStream is = getClass().getResourceAsStream("/updates/" + newVersionDir + "/" + updateXml);
			if (is == null) {
				throw new IOException("Update description not found: " + updateXml);
			}

			Updater upd = new Updater(cfg, tomcatHome, newVersionBase);

			// Parse updates
			Console.printLog("- Parse update actions... ", Color.CYAN);
			Console.flush();

			List<Action> actions = actUtils.parseActions(is);
			// The stream is closed only after parsing has consumed it.
			IOUtils.closeQuietly(is);
			Console.println("Done!", Color.GREEN);

			String okmUuid = "";
			try {
				Console.printLog("- Check user and password... ", Color.CYAN);
				Console.flush();

				int okmVersion = VersionUtils.detectVersion();
				log.info("okmVersion: {}", okmVersion);

				// Only when version 70 is detected are the credentials checked and the repository
				// id fetched. Otherwise okmUuid keeps its initial value, and sendLog posts that
				// value.
				if (okmVersion == 70) {
					okmUuid = actUtils.getRepositoryId(admUser, admPass);
					if (StringUtils.isEmpty(okmUuid)) {
						throw new OKMException("Error checking admin user and password!");
					} else {
						Console.println("Done!", Color.GREEN);
						Console.printlnLog("- IxraVan repository UUID: " + okmUuid, Color.CYAN);
						upd.getRemote(okmUuid);
					}
				}
			} catch (IOException e) {
				// Wrapping the IOException in an OKMException reports it as a plain ERROR and
				// keeps it out of Sentry.
				throw new OKMException("Error checking admin user and password: " + e.getMessage(), e);
			}

			// Begin update process
			upd.beginProcess();

			// Start update process
			// Download new version
			Console.printlnLog("- Downloading new version: " + newVersion, Color.CYAN);
			File appFile = upd.downloadVersion(System.out);

			// Unzip new version
			Console.printLog("- Unzipping archive... ", Color.CYAN);
			Console.flush();

			upd.unzipApp(appFile);
			Console.println("Done!", Color.GREEN);

			// Check war integrity
			Console.printLog("- Check archive integrity... ", Color.CYAN);
			Console.flush();

			String war = cfg.getIxravanWebapp() + ".war";
			upd.checkIntegrity(war, "md5sum.txt");
			Console.println("Done!", Color.GREEN);

			File patch = new File(tomcatHome, "patch");
			// A patch is optional. It is applied only when the directory and the platform's
			// prepare script both exist.
			if (patch.exists() && patch.isDirectory()) {
				File prep = new File(patch, EnvironmentDetector.isLinux() ? "prepare.sh" : "prepare.bat");
				if (prep.exists() && prep.isFile()) {
					Console.printlnLog("- Apply patch... ", Color.CYAN);
					upd.applyPatch(patch, prep);
					Console.printlnLog("- Patch applied!", Color.GREEN);
				} else {
					log.warn("No 'prepare' script: {}", prep);
				}
			} else {
				log.info("No 'patch' directory: {}", patch);
			}

			// Modify Hibernate configurations
			Console.printLog("- Modify Hibernate configuration... ", Color.CYAN);
			Console.flush();
			cfg.hibernateConfig(tomcatHome + File.separator + cfg.getIxravanConfig(), "update");
			Console.println("Done!", Color.GREEN);

			if (manual) {
				Console.println("Execute these PRE actions: ", Color.BLUE);
				Console.println("- - - - - - - - - - - - - - - - - - - - - - - - - -", Color.WHITE);
				for (Action act : actions) {
					if (act.getStage().equals("pre")) {
						actUtils.printAction(act);
					}
				}
				Console.print("Press enter when ready: ", Color.BLUE);
				Console.flush();
				Console.read("");
			} else if (execPre) {
				// PRE actions run with the admin credentials while Tomcat is still up, so they
				// must come before the stop.
				Console.printlnLog("- Executing PRE actions", Color.CYAN);
				actUtils.executeActions(admUser, admPass, actions, "pre", System.out);
			}

			// Stop service
			Console.printlnLog("- Stop Tomcat", Color.CYAN);
			TomcatUtils.stopTomcat(tomcatHome, service);

			// Wait for some seconds
			Console.printlnLog("- Wait for some seconds", Color.CYAN);
			EnvironmentDetector.wait(5);

			// Wait until the Tomcat port is released
			Console.printLog("- Wait until IxraVan is down ", Color.CYAN);
			Console.flush();

			// Polls every 5 seconds with no upper bound. The update waits here for as long as the
			// port stays in use.
			while (EnvironmentDetector.checkUsedPort(TomcatUtils.TOMCAT_PORT)) {
				EnvironmentDetector.wait(5);
			}
			System.out.println();

			// Delete old IxraVan exploded
			Console.printlnLog("- Delete old IxraVan exploded", Color.CYAN);
			File webAppDir = new File(tomcatHome, "webapps" + File.separator + cfg.getIxravanWebapp());
			// deleteDirectory does nothing for a missing directory. The exists check afterwards
			// makes sure no stale exploded copy is left to be served with the new war.
			FileUtils.deleteDirectory(webAppDir);
			if (webAppDir.exists()) {
				throw new IOException("Can't delete directory: " + webAppDir.getPath());
			}

			// Backup old IxraVan war
			Console.printlnLog("- Backup old IxraVan war", Color.CYAN);
			File okmWar = new File(tomcatHome, "webapps" + File.separator + cfg.getIxravanWebapp() + ".war");
			// The owner is read before the rename, so the new war can be given the same owner once
			// it is moved into place.
			UserPrincipal okmPrincipal = Files.getOwner(okmWar.toPath());
			// The backup goes to the Tomcat home, outside webapps, so Tomcat never deploys it.
			// With webapp X and current version 1.2.3 the backup is .war.
			File bakWar = new File(tomcatHome, cfg.getIxravanWebapp() + "-" + Config.IXRAVAN_VERSION.getVersion() + ".war");
			// renameTo reports failure by returning false instead of throwing, so the result must
			// be checked before the new war is moved over.
			if (!okmWar.renameTo(bakWar)) {
				throw new IOException("Unable to backup old IxraVan war: " + okmWar.getPath());
			}

			// Copy the new version to webapps
			Console.printlnLog("- Copy new IxraVan version", Color.CYAN);
			File newWar = new File(upd.getUpdateDir(), cfg.getIxravanWebapp() + ".war");
			// The target path is free at this point because the old war was just renamed away.
			FileUtils.moveFile(newWar, okmWar);

			// Fix permissions
			try {
				Console.printlnLog("- Fix permissions", Color.CYAN);
				// An ownership failure is only a warning, so the update continues with the war
				// under the current user.
				Files.setOwner(okmWar.toPath(), okmPrincipal);
			} catch (IOException e) {
				Console.printlnLog("WARNING: " + e.getMessage(), Color.RED);
			}

			// Remove old logs
			if (rmLogs) {
				Console.printlnLog("- Remove Tomcat logs", Color.CYAN);
				File logDir = new File(tomcatHome, "logs");
				// cleanDirectory throws when the logs directory is missing, which aborts the
				// update after the new war is already in place.
				FileUtils.cleanDirectory(logDir);
			}

			// Continue update process
			upd.continueProcess();

			// Start service
			Console.printlnLog("- Start Tomcat", Color.CYAN);
			TomcatUtils.startTomcat(tomcatHome, service);

			// Wait for some seconds
			Console.printlnLog("- Wait for some seconds", Color.CYAN);
			EnvironmentDetector.wait(15);

			// Wait until IxraVan is ready
			Console.printLog("- Wait until IxraVan is ready ", Color.CYAN);
			Console.flush();

			// POST actions need the restarted service, so they only start once checkService
			// returns.
			NetworkUtils.checkService(actUtils, admUser, admPass);

			if (manual) {
				Console.println("Execute these POST actions: ", Color.BLUE);
				Console.println("- - - - - - - - - - - - - - - - - - - - - - - - - -", Color.WHITE);

				for (Action act : actions) {
					if (act.getStage().equals("post")) {
						actUtils.printAction(act);
					}
				}
				Console.print("Press enter when ready: ", Color.BLUE);
				Console.flush();
				Console.read("");
			} else if (execPost) {
				Console.printlnLog("- Executing POST actions", Color.CYAN);
				actUtils.executeActions(admUser, admPass, actions, "post", System.out);
			}

			// Cleanup update dir
			Console.printlnLog("- Directory cleanup", Color.CYAN);
			upd.cleanUp();

			// A leftover update directory is treated as a failure, so the log is not sent.
			if (upd.getUpdateDir().exists()) {
				throw new IOException("Unable to delete: " + upd.getUpdateDir().getPath());
			}

			// Send log
			sendLog(okmUuid);
		} catch (OKMException e) {
			// Errors are caught here, so the handlers in the static main only see failures that
			// happen before this method starts.
			log.error(e.getMessage(), e);
			Console.printlnLog("ERROR: " + e.getMessage(), Color.RED);
			Console.reset();
		} catch (WarningException e) {
			log.error(e.getMessage(), e);
			Console.printlnLog(e.getMessage(), Color.RED);
			Console.reset();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Console.printlnLog("Unexpected exception: " + e.getMessage(), Color.RED);
			Console.reset();
			Sentry.captureException(e);
		}
	}

	/**
	 * Send log
	 */
	private void sendLog(String okmUuid) {
		// The whole log is read into memory as UTF-8 and posted as one form field. Failures are
		// only logged and never stop the updater.
		if (logFile.exists() && logFile.canRead()) {
			try {
				String logInfo = FileUtils.readFileToString(logFile, StandardCharsets.UTF_8);
				final OkHttpClient client = new OkHttpClient();
				RequestBody formBody = new FormBody.Builder()
						.add("okm_uuid", okmUuid)
						.add("log_info", logInfo)
						.build();
				Request request = new Request.Builder()
						.url(Config.UPDATE_URL + "/log")
						.post(formBody)
						.build();

				try (Response response = client.newCall(request).execute()) {
					int rc = response.code();
					// A status other than 200 is only logged. The update result is not affected.
					if (rc != 200) {
						log.warn("Connection error: {}", rc);
					}
				}
			} catch (IOException e) {
				log.warn("Error reading log file");
			}
		}
	}
}
