// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Files addressed by path (e.g. "/rim/invoice/2024/a.pdf"); a download URL of this host (UrlService) is
 * accepted wherever a path is.
 */
public interface FileService {

    /** Stores the stream under path (replacing an existing file) and returns the path. */
    String upload(String path, InputStream in);

    /** The content of the file; throws KDException when there is no such file. */
    InputStream getInputStream(String path);

    boolean exists(String path);
}
