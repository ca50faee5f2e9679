// Stand-in for the Cosmic platform's attachment file service (kd.bos.fileservice.FileService).
package kd.bos.fileservice;

import java.io.OutputStream;

public interface FileService {
    void download(String url, OutputStream out, String userAgent);

    /** Stores the item's stream under its path; returns the URL to download it by. */
    String upload(FileItem item);
}
