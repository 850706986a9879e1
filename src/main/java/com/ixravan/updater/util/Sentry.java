package com.ixravan.updater.util;

import com.ixravan.updater.Config;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error reports, sent where the environment names a DSN (SENTRY_DSN)
 */
public class Sentry {
	private static final Logger log = LoggerFactory.getLogger(Sentry.class);

	public static void captureException(Exception e) {
		log.error(e.getMessage(), e);
		String dsn = System.getenv("SENTRY_DSN");

		if (StringUtils.isNotEmpty(dsn)) {
			io.sentry.Sentry.init(options -> {
				options.setDsn(dsn);
				options.setRelease(Config.APP_VERSION);
			});
			io.sentry.Sentry.captureException(e);
			// The program ends right after, so the event is sent before returning.
			io.sentry.Sentry.flush(5000);
		}
	}
}
