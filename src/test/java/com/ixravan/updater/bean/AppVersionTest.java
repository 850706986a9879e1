/*
 * Checks how AppVersion splits a version string, accepts only versions of the detected 7.0 line,
 * and steps a version up with the okm70 Config. The expectations show which combinations of
 * current version, suffix and the two flags let increaseVersion return 7.0.2 and which end in a
 * WarningException.
 */
package com.ixravan.updater.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravan.updater.Config;
import com.ixravan.updater.core.WarningException;

import org.junit.jupiter.api.Test;

/**
 * The working directory of the tests holds no 6.3 configuration, so the detected line is 7.0.
 */
class AppVersionTest {
	private final Config cfg = new com.ixravan.updater.okm70.Config();

	@Test
	void parseSplitsBaseDirAndSuffix() {
		AppVersion dev = AppVersion.parse("7.0.2-DEV");
		assertEquals("7.0.2", dev.getVersionBase());
		assertEquals("7.0", dev.getVersionDir());
		assertEquals("DEV", dev.getSuffix());
		// A version with no suffix gives an empty suffix, not null.
		assertEquals("", AppVersion.parse("6.3.13").getSuffix());
	}

	@Test
	void checkVersionAcceptsOnlyTheDetectedLine() {
		assertTrue(AppVersion.checkVersion(AppVersion.parse("7.0.1")));
		assertFalse(AppVersion.checkVersion(AppVersion.parse("6.3.12")));
		// A null version is rejected, not thrown on.
		assertFalse(AppVersion.checkVersion(null));
	}

	@Test
	void increaseVersionGivesTheLastVersionWhereAnUpdateApplies() throws Exception {
		assertEquals("7.0.2", AppVersion.increaseVersion(cfg, AppVersion.parse("7.0.1"), false, false).getVersion());
		// The same 7.0.2 is accepted with the first flag set, and 7.0.2-DEV with the second. The
		// next lines show each case throwing without its flag, and 7.0.10, a higher third number,
		// throwing as well.
		assertEquals("7.0.2", AppVersion.increaseVersion(cfg, AppVersion.parse("7.0.2"), true, false).getVersion());
		assertEquals("7.0.2", AppVersion.increaseVersion(cfg, AppVersion.parse("7.0.2-DEV"), false, true).getVersion());

		assertThrows(WarningException.class, () -> AppVersion.increaseVersion(cfg, AppVersion.parse("7.0.2"), false, false));
		assertThrows(WarningException.class, () -> AppVersion.increaseVersion(cfg, AppVersion.parse("7.0.2-DEV"), false, false));
		assertThrows(WarningException.class, () -> AppVersion.increaseVersion(cfg, AppVersion.parse("7.0.2"), false, true));
		assertThrows(WarningException.class, () -> AppVersion.increaseVersion(cfg, AppVersion.parse("7.0.10"), false, false));
	}
}
