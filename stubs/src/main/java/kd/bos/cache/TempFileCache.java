// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.cache;

import java.io.InputStream;

/** Temporary files reachable by URL for a limited time. */
public interface TempFileCache {

    /** Stores the stream as a file named fileName and returns its download URL, valid for timeoutSeconds. */
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);
}
