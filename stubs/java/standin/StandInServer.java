package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the outside services the app calls, which can't be reached here:
 * <ul>
 * <li>the patch servers http://app.patchserver.example/admin/ and
 * http://app.download-server.example/admin/ (selectTotalVersionCheck.do, fileDownload.do), serving
 * the patches added with addPatch;</li>
 * <li>the sign-in API https://www.learning-portal.example/api/member/security/&lt;id&gt;/&lt;pw&gt;/json,
 * answering from the members in stubs/members.txt.</li>
 * </ul>
 * The JVM reaches it as its HTTP and HTTPS proxy on 127.0.0.1 (system properties set in pom.xml):
 * plain requests come with absolute URIs, HTTPS comes as CONNECT, after which this server is the
 * TLS end, with the key store made by keytool at build time.
 */
public final class StandInServer {

    /** One patch zip, known by its index, level and quality. */
    static final class Patch {
        final int idx;
        final int level;
        final int quality;
        final byte[] zip;

        Patch(int idx, int level, int quality, byte[] zip) {
            this.idx = idx;
            this.level = level;
            this.quality = quality;
            this.zip = zip;
        }
    }

    private static StandInServer running;

    /** When set, patches are sent chunked, with no Content-Length, as some servers and proxies do. */
    public volatile boolean chunked;

    private final List<Patch> patches = new ArrayList<>();
    private final Map<String, String[]> members = new HashMap<>();
    private ServerSocket serverSocket;
    private SSLContext tls;

    /** Starts the stand-in on the proxy port, or returns the one already running. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer();
            running.listen();
        }
        return running;
    }

    /** Stops listening: the services are unreachable until start() is called again. */
    public static synchronized void stop() throws IOException {
        if (running != null) {
            running.serverSocket.close();
            running = null;
        }
    }

    private StandInServer() throws IOException {
        File file = new File(System.getProperty("stubs.dir", "stubs"), "members.txt");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 3 && !line.startsWith("#")) {
                members.put(fields[0], new String[] {fields[1], fields[2]});
            }
        }
    }

    public synchronized void addPatch(int idx, int level, int quality, byte[] zip) {
        patches.add(new Patch(idx, level, quality, zip));
        patches.sort((a, b) -> Integer.compare(a.idx, b.idx));
    }

    private void listen() throws IOException {
        int port = Integer.parseInt(System.getProperty("standin.port", "18080"));
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket), "stand-in connection");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            Request request = Request.read(plain.getInputStream());
            if (request == null) {
                return;
            }
            if (request.method.equals("CONNECT")) {
                OutputStream out = plain.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                try (SSLSocket secure = (SSLSocket) tls().getSocketFactory()
                        .createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), false)) {
                    secure.setUseClientMode(false);
                    Request inner = Request.read(secure.getInputStream());
                    if (inner != null) {
                        answer(secure.getOutputStream(), "https://" + request.target.replace(":443", "") + inner.target, inner);
                    }
                }
            } else {
                answer(plain.getOutputStream(), request.target, request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            char[] password = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.store"))) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
        }
        return tls;
    }

    private void answer(OutputStream out, String url, Request request) throws IOException {
        Map<String, String> form = request.form();
        if (url.startsWith("http://app.patchserver.example/admin/") || url.startsWith("http://app.download-server.example/admin/")) {
            if (url.endsWith("/selectTotalVersionCheck.do")) {
                respond(out, 200, "application/json", versionCheck(form).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (url.endsWith("/fileDownload.do")) {
                Patch patch = patch(form.get("version"));
                if (patch != null && chunked) {
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked"
                            + "\r\nConnection: close\r\n\r\n" + Integer.toHexString(patch.zip.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(patch.zip);
                    out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return;
                }
                if (patch != null) {
                    respond(out, 200, "application/octet-stream", patch.zip);
                    return;
                }
            }
        } else if (url.startsWith("https://www.learning-portal.example/api/member/security/") && url.endsWith("/json")) {
            String[] path = url.split("/");
            String id = URLDecoder.decode(path[path.length - 3], "UTF-8");
            String password = URLDecoder.decode(path[path.length - 2], "UTF-8");
            respond(out, 200, "application/json", ("{\"resultCode\":" + signIn(id, password) + "}\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        respond(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    /** 0 for an active member whose password matches, 1102 for a member who may not sign in, else 5000. */
    private int signIn(String id, String password) {
        String[] member = members.get(id);
        if (member == null || !member[0].equals(password)) {
            return 5000;
        }
        return member[1].equals("active") ? 0 : 1102;
    }

    /**
     * level0..level3: the newest patch of that level and quality above the index sent, or LATEST;
     * totalIdx: every such patch, in order; totalSize: their bytes in all.
     */
    synchronized String versionCheck(Map<String, String> form) {
        StringBuilder levels = new StringBuilder();
        StringBuilder totalIdx = new StringBuilder();
        long totalSize = 0;
        for (int level = 0; level <= 3; level++) {
            String newest = "LATEST";
            String sent = form.get("idx" + level);
            if (sent != null) {
                int since = Integer.parseInt(sent);
                int quality = Integer.parseInt(form.getOrDefault("quality" + level, "0"));
                for (Patch patch : patches) {
                    if (patch.level == level && patch.quality == quality && patch.idx > since) {
                        newest = String.valueOf(patch.idx);
                        totalIdx.append(totalIdx.length() == 0 ? "" : ",").append("{\"idx\":\"").append(patch.idx).append("\"}");
                        totalSize += patch.zip.length;
                    }
                }
            }
            levels.append("\"level").append(level).append("\":\"").append(newest).append("\",");
        }
        return "{" + levels + "\"totalIdx\":[" + totalIdx + "],\"totalSize\":\"" + totalSize + "\"}";
    }

    private synchronized Patch patch(String idx) {
        for (Patch patch : patches) {
            if (String.valueOf(patch.idx).equals(idx)) {
                return patch;
            }
        }
        return null;
    }

    private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** One HTTP request: its method, target, headers and body. */
    static final class Request {
        String method;
        String target;
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        /** Reads byte by byte up to the blank line, so nothing after it (a TLS handshake) is taken. */
        static Request read(InputStream in) throws IOException {
            String line = line(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            Request request = new Request();
            String[] parts = line.split(" ");
            request.method = parts[0];
            request.target = parts[1];
            while ((line = line(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            int length = Integer.parseInt(request.headers.getOrDefault("content-length", "0"));
            request.body = new byte[length];
            for (int read = 0; read < length; ) {
                int n = in.read(request.body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return request;
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != '\n') {
                if (c < 0) {
                    return bytes.size() == 0 ? null : bytes.toString("UTF-8");
                }
                if (c != '\r') {
                    bytes.write(c);
                }
            }
            return bytes.toString("UTF-8");
        }

        Map<String, String> form() throws IOException {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return form;
        }
    }
}
