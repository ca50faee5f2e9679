// Stand-in for the Cosmic platform's temporary file cache (kd.bos.cache.TempFileCache).
package kd.bos.cache;

public interface TempFileCache {
    String saveAsUrl(String fileName, byte[] data, int timeoutSeconds);
}
