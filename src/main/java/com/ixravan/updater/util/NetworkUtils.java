/*
 * Polls the repository through the REST client until it answers or the configured timeout passes.
 */
package com.ixravan.updater.util;

import com.ixravan.updater.Config;
import com.ixravan.updater.core.OKMException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {
	private static final Logger log = LoggerFactory.getLogger(NetworkUtils.class);

	/**
	 * Wait until IxraVan answers, printing a dot every 5 seconds, for SYSTEM_EXECUTION_TIMEOUT seconds at most
	 */
	public static void checkService(ActionUtils actUtils, String user, String password) throws OKMException {
		// The deadline is fixed once, so time spent in slow calls counts toward it.
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Config.SYSTEM_EXECUTION_TIMEOUT);

		while (true) {
			try {
				// Success ends the line of progress dots with a newline. Any IOException only
				// means the repository is not ready yet.
				log.info("Repository: {}", actUtils.getRepositoryId(user, password));
				System.out.println();
				return;
			} catch (IOException e) {
				log.debug("Not ready: {}", e.getMessage());
			}

			// The deadline is checked after a failed attempt, so at least one attempt is made even
			// with a timeout of 0.
			if (System.currentTimeMillis() >= end) {
				throw new OKMException("IxraVan not ready after " + Config.SYSTEM_EXECUTION_TIMEOUT + " seconds");
			}

			System.out.print(".");
			System.out.flush();

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				throw new OKMException("Interrupted waiting for IxraVan", e);
			}
		}
	}
}
