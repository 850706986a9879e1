/*
 * Stops or starts Tomcat by picking one command from the service flag and the platform. It fails
 * when that command exits with a non-zero value.
 */
package com.ixravan.updater.util;

import com.ixravan.updater.bean.CmdExecutionResult;
import com.ixravan.updater.core.OKMException;

import java.io.File;
import java.io.IOException;

/**
 * Stops and starts Tomcat, as a service or by its own scripts
 */
public class TomcatUtils {
	/**
	 * Port that Config.getTomcatUrl uses where conf/server.xml names no usable HTTP connector.
	 */
	public static final int TOMCAT_PORT = 8080;

	public static void stopTomcat(File tomcatHome, boolean service) throws IOException, InterruptedException, OKMException {
		control(tomcatHome, service, "stop", "shutdown");
	}

	public static void startTomcat(File tomcatHome, boolean service) throws IOException, InterruptedException, OKMException {
		control(tomcatHome, service, "start", "startup");
	}

	private static void control(File tomcatHome, boolean service, String action, String script)
			throws IOException, InterruptedException, OKMException {
		CmdExecutionResult res;

		// The order matters: supervisorctl comes before the Windows net command and the service
		// command. With service false, the bin script runs, for example bin/shutdown.bat on
		// Windows or bin/startup.sh elsewhere.
		if (service && EnvironmentDetector.hasSupervisorCtl()) {
			res = EnvironmentDetector.callSupervisorCtl(action, "tomcat");
		} else if (service && EnvironmentDetector.isWindows()) {
			res = ExecutionUtils.runCmd(new String[]{"net", action, "Tomcat"});
		} else if (service) {
			res = ExecutionUtils.runCmd(new String[]{"service", "tomcat", action});
		} else {
			String ext = EnvironmentDetector.isWindows() ? ".bat" : ".sh";
			res = ExecutionUtils.runCmd(new String[]{new File(tomcatHome, "bin" + File.separator + script + ext).getPath()});
		}

		// Only the exit value is checked here. The captured output is not read.
		if (res.getExitValue() != 0) {
			throw new OKMException("Tomcat " + action + " failed with exit value " + res.getExitValue());
		}
	}
}
