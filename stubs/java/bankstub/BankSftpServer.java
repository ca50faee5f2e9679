/*
 * Stands in for a bank's SFTP server that holds the receipt files (Apache MINA SSHD with SFTP).
 * It serves one local folder as "/" to one user, with a password and, optionally, the public keys
 * of an authorized_keys file; it listens on 127.0.0.1 only.
 * Usage: BankSftpServer <rootFolder> <port> <user> <password> [authorizedKeysFile]
 */
package bankstub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class BankSftpServer {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: BankSftpServer <rootFolder> <port> <user> <password> [authorizedKeysFile]");
            System.exit(2);
        }
        Path keys = args.length > 4 ? Paths.get(args[4]) : null;
        SshServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]), args[2], args[3], keys);
        System.out.println("bank SFTP serving " + Paths.get(args[0]).toAbsolutePath() + " on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /** Starts the server; port 0 picks a free port, read it back with getPort(). */
    public static SshServer start(Path root, int port, String user, String password, Path authorizedKeys) throws IOException {
        Files.createDirectories(root);
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        if (authorizedKeys != null) {
            AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(authorizedKeys);
            server.setPublickeyAuthenticator((u, key, session) -> user.equals(u) && keys.authenticate(u, key, session));
        }
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        server.start();
        return server;
    }
}
