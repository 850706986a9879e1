package com.ixravan.updater.util;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves DTDs from a local folder instead of downloading them.
 */
public class LocalResolver implements EntityResolver {
	private static final Logger log = LoggerFactory.getLogger(LocalResolver.class);
	private final Hashtable<String, Path> dtds = new Hashtable<>();

	/**
	 * Register available DTDs
	 */
	public LocalResolver(final URI dtdBase) throws IOException {
		log.info("new LocalResolver({})", dtdBase);
		final Path dtdBasePath;
		// A jar URI needs its own zip FileSystem, and the DTDs must sit under /dtd inside it.
		// FileSystems.newFileSystem throws if one is already open for that jar, so each jar URI
		// supports only one resolver.
		if (dtdBase.getScheme().equals("jar")) {
			final FileSystem fileSystem = FileSystems.newFileSystem(dtdBase, Collections.emptyMap());
			dtdBasePath = fileSystem.getPath("/dtd");
		} else {
			// Any other scheme must be one that Paths.get accepts, such as file.
			dtdBasePath = Paths.get(dtdBase);
		}
		Files.walkFileTree(dtdBasePath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(final Path dtdFilePath, final BasicFileAttributes attrs) {
				String fileName = dtdFilePath.getFileName().toString();
				if (fileName.endsWith(".dtd")) {
					// The public id is built from the file name: "property-groups-2.0.dtd" becomes
					// "-//IxraVan//DTD Property Groups 2.0//EN". It must match the DOCTYPE public
					// id exactly.
					final StringBuilder fpi = new StringBuilder().append("-//IxraVan//DTD ");
					fileName = fileName.replaceAll("\\.dtd", "");
					boolean isFirst = true;
					for (final String token : fileName.split("-")) {
						final char capLetter = Character.toUpperCase(token.charAt(0));
						final String toBeCapped = capLetter + token.substring(1);
						if (isFirst) {
							isFirst = false;
						} else {
							fpi.append(" ");
						}
						fpi.append(toBeCapped);
					}
					fpi.append("//EN");
					// If two files produce the same id, the one visited last replaces the other.
					registerDTD(fpi.toString(), dtdFilePath);
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Register a DTD. Useful for XML catalogs.
	 */
	private void registerDTD(final String publicId, final Path dtdPath) {
		log.info("registerDTD({}, {})", publicId, dtdPath);
		dtds.put(publicId, dtdPath);
	}

	/**
	 * Resolve an entity.
	 * 
	 * Try to resolve DTD using the registered catalog. If not possible, return null.
	 */
	@Override
	public InputSource resolveEntity(final String publicId, final String systemId) {
		final Path dtdPath = dtds.get(publicId);
		log.info("resolveEntity(publicId={}, systemId={}) => {}", publicId, systemId,
				dtdPath == null ? "NULL" : dtdPath);
		if (dtdPath != null) {
			try {
				// A null return makes the SAX parser fall back to its default resolution using the
				// systemId. The same happens for unregistered ids or files that cannot be opened.
				return new InputSource(Files.newInputStream(dtdPath));
			} catch (final Exception e) {
				return null;
			}
		}
		return null;
	}
}
