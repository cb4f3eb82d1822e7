// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.fileservice.path;

import java.io.InputStream;

/** This stand-in stores paths and files in plain form, so decoding gives back its input. */
public class DecodeFileFactory {
    private static final DecodeFileService SERVICE = new DecodeFileService() {
        @Override
        public String getDecodeFilePath(String path) {
            return path;
        }

        @Override
        public InputStream getDecodeFileStream(InputStream in) {
            return in;
        }
    };

    public static DecodeFileService getDecodeService() {
        return SERVICE;
    }
}
