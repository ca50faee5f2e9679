// Stand-in for the Cosmic platform's attachment file service factory; an attachment URL is a local file path (kd.bos.fileservice.FileServiceFactory).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return (url, out, userAgent) -> {
            try {
                Files.copy(Paths.get(url), out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
