// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.url.UrlService;

/**
 * File service on this machine: the file with path P is  root + P, where root is the system property
 * "rim.files.dir" (default: java.io.tmpdir/rim-files). Paths may not leave the root. Temp files
 * (TempFileCache.saveAsUrl) are stored under "/tempfile/<random>/<name>" and vanish after their timeout.
 */
public class LocalFiles implements FileService {
    private static final Map<String, Long> TEMP_EXPIRY = new ConcurrentHashMap<>();

    private static Path root() {
        String dir = System.getProperty("rim.files.dir");
        if (dir == null || dir.trim().isEmpty()) {
            dir = Paths.get(System.getProperty("java.io.tmpdir"), "rim-files").toString();
        }
        return Paths.get(dir.trim()).toAbsolutePath().normalize();
    }

    /** Normalised stored path ("/a/b.pdf") of a path or a download URL of this host. */
    private static String toPath(String pathOrUrl) {
        String p = UrlService.getPathFromUrl(pathOrUrl);
        if (p == null || p.trim().isEmpty()) {
            throw new KDException(new ErrorCode("bos.file.path", "empty file path"));
        }
        p = p.trim().replace('\\', '/');
        return p.startsWith("/") ? p : "/" + p;
    }

    private static Path file(String pathOrUrl) {
        String p = toPath(pathOrUrl);
        Path root = root();
        Path f = root.resolve(p.substring(1)).normalize();
        if (!f.startsWith(root) || f.equals(root)) {
            throw new KDException(new ErrorCode("bos.file.path", "file path outside the file folder: %s"), p);
        }
        Long expiresAt = TEMP_EXPIRY.get(p);
        if (expiresAt != null && System.currentTimeMillis() >= expiresAt) {
            TEMP_EXPIRY.remove(p);
            try {
                Files.deleteIfExists(f);
            } catch (IOException e) {
                // left on disk; it is no longer served
            }
        }
        return f;
    }

    /** Stores a temp file and returns its download URL (valid timeoutSeconds; 0 or less: no limit). */
    public static String saveTemp(String fileName, InputStream in, int timeoutSeconds) {
        String name = fileName == null || fileName.trim().isEmpty() ? "file" : fileName.trim();
        name = name.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            name = "file";
        }
        String path = "/tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        new LocalFiles().upload(path, in);
        if (timeoutSeconds > 0) {
            TEMP_EXPIRY.put(path, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
        return UrlService.getAttachmentFullUrl(path);
    }

    @Override
    public String upload(String path, InputStream in) {
        Path f = file(path);
        try {
            Files.createDirectories(f.getParent());
            Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("bos.file.io", "cannot store file %s: %s"), path, e.getMessage());
        }
        return toPath(path);
    }

    @Override
    public InputStream getInputStream(String path) {
        Path f = file(path);
        if (!Files.isRegularFile(f)) {
            throw new KDException(new ErrorCode("bos.file.notfound", "file not found: %s"), toPath(path));
        }
        try {
            return Files.newInputStream(f);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("bos.file.io", "cannot read file %s: %s"), path, e.getMessage());
        }
    }

    @Override
    public boolean exists(String path) {
        return Files.isRegularFile(file(path));
    }
}
