// Stand-in for the host (kd.bos): the temp-file store behind downloads. A file is kept in a temp
// directory (setting host.files) and its url is a file: url; a view opens such a url only once a
// download permission was granted for it. An uploaded file is given by its url or local path.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Host;

public class TempFileCache {
	private final Set<String> permitted = ConcurrentHashMap.newKeySet();

	/** Keeps the content under the name; the timeout (seconds) is not enforced by the stand-in. */
	public String saveAsUrl(String name, InputStream in, int timeout) {
		try {
			Path dir = Path.of(Host.setting("host.files", System.getProperty("java.io.tmpdir") + "/iscb-files"), UUID.randomUUID().toString());
			Files.createDirectories(dir);
			Path file = dir.resolve(name);
			Files.copy(in, file);
			return file.toUri().toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public InputStream getInputStream(String url) {
		try {
			return Files.newInputStream(url.startsWith("file:") ? Path.of(URI.create(url)) : Path.of(url));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void addDownloadPermission(String formId, String url, String appId) {
		permitted.add(url);
	}

	/** Whether a view may open the url: any url but an ungranted temp file. */
	public boolean canDownload(String url) {
		return !url.startsWith("file:") || permitted.contains(url);
	}
}
