// Stand-in for the Cosmic platform's attachment file service factory; an attachment URL is a local file path
// (kd.bos.fileservice.FileServiceFactory); uploads go under <file.dir>/attachment.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.config.Settings;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService() {
            @Override
            public void download(String url, OutputStream out, String userAgent) {
                try {
                    Files.copy(Paths.get(url), out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public String upload(FileItem item) {
                Path root = Paths.get(Settings.get("file.dir", "files"), "attachment").toAbsolutePath().normalize();
                Path target = root.resolve(item.getPath().replaceFirst("^/+", "")).normalize();
                if (!target.startsWith(root)) {
                    throw new IllegalArgumentException("Invalid attachment path: " + item.getPath());
                }
                try {
                    Files.createDirectories(target.getParent());
                    Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return target.toString();
            }
        };
    }
}
