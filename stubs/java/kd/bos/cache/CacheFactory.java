// Stand-in for the Cosmic platform's cache factory; temporary files go to the file folder named in the settings (kd.bos.cache.CacheFactory).
package kd.bos.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.config.Settings;

public class CacheFactory {
    private static final CacheFactory FACTORY = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return FACTORY;
    }

    public TempFileCache getTempFileCache() {
        return (fileName, data, timeoutSeconds) -> {
            try {
                Path file = Paths.get(Settings.get("file.dir", "files"), "temp", fileName).toAbsolutePath();
                Files.createDirectories(file.getParent());
                Files.write(file, data);
                return file.toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
