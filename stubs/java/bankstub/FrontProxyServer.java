/*
 * Stands in for the customer's front-machine proxy program (前置机代理程序), which gives the
 * receipt module the bank's receipt files kept on the front machine. It serves one local folder
 * as "/" over HTTP on 127.0.0.1 only. Every request is a POST whose body is one JSON object:
 *   {type:"listByPath", path, fileType:"path"|"file", pageNo?, pageSize?, filterType?, filterName?}
 *        sub-folders (fileType "path") or files (fileType "file", paged, filtered by name with the
 *        filter types 1 contains, 2 not contains, 3 equal, 4 not equal, 5 starts, 6 ends, 7 empty, 8 not empty)
 *   {type:"listMD5ByPath", path, name}        the file with its MD5
 *   {type:"downloadFile", path, name}         the file's bytes (a JSON answer only on failure)
 *   {type:"listReceipts", path?, accNo, transDate}
 *        the receipts of an account and day: folder <path>/<accNo>/<yyyyMMdd>/ with the files and
 *        receipts.json (an array: file, accNo, oppAccNo, transDate, amount, cdFlag, serialNo, custom fields)
 * Answers: {code:"000"|"001", message, num, files:[{fileName, path, parentPath, size (KB), editTime, fileType, MD5?}], receipts?}.
 * Usage: FrontProxyServer <rootFolder> <port>
 */
package bankstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.apache.commons.codec.digest.DigestUtils;

public class FrontProxyServer {

    private final Path root;

    private FrontProxyServer(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: FrontProxyServer <rootFolder> <port>");
            System.exit(2);
        }
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("front proxy serving " + Paths.get(args[0]).toAbsolutePath() + " on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 picks a free port, read it back with getAddress().getPort(). */
    public static HttpServer start(Path root, int port) throws IOException {
        FrontProxyServer proxy = new FrontProxyServer(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", proxy::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject req;
            try (InputStream in = exchange.getRequestBody()) {
                req = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String type = req == null ? null : req.getString("type");
            if ("listByPath".equals(type)) {
                send(exchange, listByPath(req));
            } else if ("listMD5ByPath".equals(type)) {
                Path file = file(req);
                JSONObject info = info(file);
                info.put("MD5", DigestUtils.md5Hex(Files.readAllBytes(file)));
                send(exchange, answer(List.of(info), 1));
            } else if ("downloadFile".equals(type)) {
                byte[] bytes = Files.readAllBytes(file(req));
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } else if ("listReceipts".equals(type)) {
                send(exchange, listReceipts(req));
            } else {
                send(exchange, fail(PropertiesConstantsUtils.getValue("UN_KNOW_REQUEST_TYPE")));
            }
        } catch (Exception e) {
            send(exchange, fail(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private JSONObject listByPath(JSONObject req) throws IOException {
        Path dir = resolve(req.getString("path"));
        if (!Files.isDirectory(dir)) {
            return fail("path not found: " + req.getString("path"));
        }
        boolean folders = "path".equals(req.getString("fileType"));
        String name = req.getString("filterName");
        Predicate<String> filter = filter(req.getIntValue("filterType"), name == null ? "" : name);
        List<Path> found;
        try (Stream<Path> children = Files.list(dir)) {
            found = children.filter(p -> folders == Files.isDirectory(p))
                    .filter(p -> filter.test(p.getFileName().toString()))
                    .sorted(Comparator.comparing(Path::getFileName))
                    .collect(Collectors.toList());
        }
        Integer pageNo = req.getInteger("pageNo");
        Integer pageSize = req.getInteger("pageSize");
        Stream<Path> page = found.stream();
        if (pageNo != null && pageSize != null && pageSize > 0) {
            page = page.skip((long) (Math.max(pageNo, 1) - 1) * pageSize).limit(pageSize);
        }
        return answer(page.map(this::info).collect(Collectors.toList()), found.size());
    }

    private JSONObject listReceipts(JSONObject req) throws IOException {
        String day = String.valueOf(req.getString("transDate")).replace("-", "");
        Path dir = resolve(req.getString("path"), req.getString("accNo"), day);
        List<JSONObject> files = List.of();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> children = Files.list(dir)) {
                files = children.filter(Files::isRegularFile)
                        .filter(p -> !"receipts.json".equals(p.getFileName().toString()))
                        .sorted().map(this::info).collect(Collectors.toList());
            }
        }
        JSONObject answer = answer(files, files.size());
        Path receipts = dir.resolve("receipts.json");
        answer.put("receipts", Files.isRegularFile(receipts)
                ? JSON.parseArray(Files.readString(receipts, StandardCharsets.UTF_8)) : List.of());
        return answer;
    }

    private static Predicate<String> filter(int filterType, String name) {
        switch (filterType) {
            case 1: return n -> n.contains(name);
            case 2: return n -> !n.contains(name);
            case 3: return n -> n.equals(name);
            case 4: return n -> !n.equals(name);
            case 5: return n -> n.startsWith(name);
            case 6: return n -> n.endsWith(name);
            case 7: return String::isEmpty;
            case 8: return n -> !n.isEmpty();
            default: return n -> true;
        }
    }

    private Path file(JSONObject req) throws IOException {
        Path file = resolve(req.getString("path"), req.getString("name"));
        if (!Files.isRegularFile(file)) {
            throw new IOException("file not found: " + req.getString("name"));
        }
        return file;
    }

    /** The folder or file at path below the root, then below it the names; never outside the root. */
    private Path resolve(String path, String... names) throws IOException {
        String relative = path == null ? "" : path.replace('\\', '/').replaceAll("^/+", "");
        Path resolved = root.resolve(relative);
        for (String name : names) {
            resolved = resolved.resolve(name);
        }
        resolved = resolved.normalize();
        if (!resolved.startsWith(root)) {
            throw new IOException("path outside the root folder: " + path);
        }
        return resolved;
    }

    private String remote(Path p) {
        return "/" + root.relativize(p).toString().replace('\\', '/');
    }

    private JSONObject info(Path p) {
        try {
            JSONObject info = new JSONObject();
            info.put("fileName", p.getFileName().toString());
            info.put("path", remote(p));
            info.put("parentPath", remote(p.getParent()));
            boolean folder = Files.isDirectory(p);
            info.put("fileType", folder ? "path" : "file");
            info.put("size", folder ? "0" : String.valueOf((Files.size(p) + 1023) / 1024));
            info.put("editTime", Files.getLastModifiedTime(p).toMillis());
            return info;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject answer(List<JSONObject> files, int num) {
        JSONObject answer = new JSONObject();
        answer.put("code", "000");
        answer.put("message", "");
        answer.put("num", num);
        answer.put("files", files);
        return answer;
    }

    private static JSONObject fail(String message) {
        JSONObject answer = answer(List.of(), 0);
        answer.put("code", "001");
        answer.put("message", message);
        return answer;
    }

    private static void send(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
