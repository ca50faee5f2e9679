/*
 * Provides singleton helpers over an already opened JSch ChannelSftp: listing a directory,
 * fetching one file, and closing. Opening the connection is left to the caller.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.Vector;

/**
 * 银行SFTP服务器文件操作（JSch）
 */
public class SFTPUtils {

    private static final SFTPUtils INSTANCE = new SFTPUtils();

    private SFTPUtils() {
    }

    public static SFTPUtils getInstance() {
        return INSTANCE;
    }

    /** 列出远程目录下的条目（ChannelSftp.LsEntry），含 . 和 .. */
    public Vector listFiles(String remoteDir, ChannelSftp sftp) throws SftpException {
        return sftp.ls(remoteDir);
    }

    /** 下载远程目录下的一个文件到已有的本地目录，同名覆盖 */
    public void downloadSingleFile(String remoteDir, String fileName, String localDir, ChannelSftp sftp) throws SftpException {
        // Adds a slash only when remoteDir lacks one, so "/in" and "/in/" both give "/in/a.pdf"
        // for a.pdf.
        String remote = remoteDir.endsWith("/") ? remoteDir + fileName : remoteDir + "/" + fileName;
        sftp.get(remote, new File(localDir, fileName).getPath());
    }

    /** 关闭通道及其会话，可传 null */
    public void close(ChannelSftp sftp) {
        if (sftp == null) {
            return;
        }
        Session session = null;
        try {
            // The session is read before the channel disconnects; getSession throws JSchException
            // when the channel has no session.
            session = sftp.getSession();
        } catch (JSchException e) {
            // 通道未连接，没有会话
        }
        // Closes the channel first, then its session.
        sftp.disconnect();
        if (session != null) {
            session.disconnect();
        }
    }
}
