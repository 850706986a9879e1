/*
 * Splits a version string into its full text, the base before the first dash, the suffix after it,
 * and a directory made of the first two numbers. Static helpers compare bases number by number to
 * decide whether an installation belongs to the detected line and whether an update to that line's
 * last version applies.
 */
package com.ixravan.updater.bean;

import com.ixravan.updater.Config;
import com.ixravan.updater.core.WarningException;

import lombok.Data;

/**
 * An IxraVan version, such as 7.0.2 or 7.0.2-DEV
 */
@Data
public class AppVersion {
	private String version;
	private String versionBase;
	private String versionDir;
	private String suffix;

	public static AppVersion parse(String version) {
		AppVersion ver = new AppVersion();
		// Only the first dash splits: 7.0.2-DEV-1 gives base 7.0.2 and suffix DEV-1. Without a
		// dash the suffix is empty, not null.
		int dash = version.indexOf('-');
		ver.setVersion(version);
		ver.setVersionBase(dash < 0 ? version : version.substring(0, dash));
		ver.setSuffix(dash < 0 ? "" : version.substring(dash + 1));
		String[] numbers = ver.getVersionBase().split("\\.");
		// 7.0.2 gives versionDir 7.0, and a base of one number such as 7 gives 7.
		ver.setVersionDir(numbers[0] + (numbers.length > 1 ? "." + numbers[1] : ""));
		return ver;
	}

	/**
	 * True where the version belongs to the line of the detected installation.
	 */
	public static boolean checkVersion(AppVersion current) {
		return current != null && current.getVersionDir().equals(parse(Config.getInstance().getLastVersion()).getVersionDir());
	}

	/**
	 * The last version of the line, where an update applies.
	 */
	public static AppVersion increaseVersion(Config cfg, AppVersion current, boolean force, boolean dev) throws WarningException {
		AppVersion last = parse(cfg.getLastVersion());

		// current must not be null. Bases compare as numbers, so 7.0.9 is below 7.0.10. When dev
		// is set, a DEV build of the newest base still updates.
		if (force || compare(current.getVersionBase(), last.getVersionBase()) < 0 || (dev && "DEV".equals(current.getSuffix()))) {
			return last;
		}

		throw new WarningException("IxraVan is already up to date: " + current.getVersion());
	}

	private static int compare(String base, String other) {
		String[] a = base.split("\\.");
		String[] b = other.split("\\.");

		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A missing part counts as 0, so 7.0 equals 7.0.0. A part that is not a number throws
			// NumberFormatException.
			int diff = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}

		return 0;
	}

	@Override
	public String toString() {
		return version;
	}
}
