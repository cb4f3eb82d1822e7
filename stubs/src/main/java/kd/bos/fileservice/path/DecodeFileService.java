// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.fileservice.path;

import java.io.InputStream;

/** Undoes the at-rest encoding of stored paths and file content. */
public interface DecodeFileService {

    String getDecodeFilePath(String path);

    InputStream getDecodeFileStream(InputStream in);
}
