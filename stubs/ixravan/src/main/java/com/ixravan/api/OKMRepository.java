// Stand-in for the IxraVan repository API that server-side scripts call, for trying the updater on this machine; not the real server.
package com.ixravan.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class OKMRepository {
	/** Home of the stand-in server, where the repository UUID is kept. */
	public static File home = new File(".");
	private static final OKMRepository INSTANCE = new OKMRepository();

	public static OKMRepository getInstance() {
		return INSTANCE;
	}

	/** The repository UUID: made once (random) and kept in the home. */
	public synchronized String getRepositoryUuid(String token) throws IOException {
		Path file = new File(home, "repository.uuid").toPath();
		if (!Files.exists(file)) Files.writeString(file, UUID.randomUUID().toString());
		return Files.readString(file).trim();
	}
}
