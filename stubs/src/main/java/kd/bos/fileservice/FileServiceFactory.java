// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.fileservice;

import standin.LocalFiles;

/** File services; all of them keep their files in the one folder of LocalFiles (system property "rim.files.dir"). */
public class FileServiceFactory {
    private static final FileService SERVICE = new LocalFiles();

    public static FileService getAttachmentFileService() {
        return SERVICE;
    }
}
