package com.ixravan.updater.util;

import java.io.File;

/**
 * Detects the IxraVan line installed in the working directory.
 */
public class VersionUtils {

	/**
	 * 63 where the working directory holds the 6.3 configuration, else 70.
	 */
	public static int detectVersion() {
		return new File(EnvironmentDetector.getWorkingDir(), "IxraVan.cfg").exists() ? 63 : 70;
	}
}
