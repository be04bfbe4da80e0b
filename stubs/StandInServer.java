package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands for the SDK maker's server, which cannot be had: the live channel (a WebSocket, one JSON object per text
 * frame, as com.apptimize.SocketConnection speaks it) and the HTTP API (ApiClient's device registration,
 * UrlLoadHandler's loads). It listens on loopback only, at one base URL: upgrade requests become live sessions, all
 * other requests are passed on to a com.sun.net.httpserver server behind it. It records what it receives, sends what
 * it is handed, answers a POST with the body it got (registration) and serves the files it is given; nothing canned.
 * Run: java stubs/StandInServer.java [port]   (prints what it receives; each line typed is sent to live clients)
 */
public final class StandInServer {
    /** One thing received: type OPEN (a live session, target = its path), FRAME (a text frame), or an HTTP method. */
    public record Received(String type, String target, String body) {
    }

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final int requestedPort;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<Socket> live = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private HttpServer http;
    private boolean print;

    public StandInServer(int port) {
        requestedPort = port;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext("/", this::answer);
        http.start();
        server = new ServerSocket(requestedPort, 50, LOOPBACK);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String baseUrl() {
        return "http://" + LOOPBACK.getHostAddress() + ":" + getPort();
    }

    /** Serves body at path to GET requests. */
    public void serveFile(String path, byte[] body) {
        files.put(path, body);
    }

    /** Sends a text frame to every live client. */
    public void send(String message) {
        send(frame(1, message.getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes these bytes as they are (e.g. a whole frame) to every live client. */
    public void send(byte[] bytes) {
        for (Socket socket : live) {
            write(socket, bytes);
        }
    }

    /** Closes every live session at once: the clients see the connection drop. */
    public void dropConnections() {
        live.forEach(StandInServer::close);
    }

    public void stop() {
        close(server);
        http.stop(0);
        dropConnections();
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits until count things of this type are received, or the time is up; returns those of the type received. */
    public List<Received> await(String type, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                List<Received> matching = received.stream().filter(r -> r.type().equals(type)).toList();
                long left = end - System.currentTimeMillis();
                if (matching.size() >= count || left <= 0) {
                    return matching;
                }
                received.wait(left);
            }
        }
    }

    private void record(String type, String target, String body) {
        synchronized (received) {
            received.add(new Received(type, target, body));
            received.notifyAll();
        }
        if (print) {
            System.out.println(type + " " + target + " " + body);
        }
    }

    /** Reads a request head; an upgrade becomes a live session, anything else is relayed to the HTTP server. */
    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b = in.read(), last = 0; b != -1; b = in.read()) {
                head.write(b);
                last = last << 8 | b;
                if (last == 0x0d0a0d0a) {
                    break;
                }
            }
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.toLowerCase(Locale.ROOT).contains("\nupgrade: websocket")) {
                session(socket, text, new DataInputStream(in));
                return;
            }
            Socket backend = new Socket(LOOPBACK, http.getAddress().getPort());
            backend.getOutputStream().write(head.toByteArray());
            daemon(() -> pump(in, backend, socket));
            pump(backend.getInputStream(), socket, backend);
        } catch (Exception e) {
            close(socket);
        }
    }

    private static void pump(InputStream from, Socket to, Socket other) {
        try (to; other) {
            from.transferTo(to.getOutputStream());
        } catch (IOException e) {
            // one side is gone
        }
    }

    /** A live session: the WebSocket handshake, then the client's frames until close or EOF. */
    private void session(Socket socket, String head, DataInputStream in) throws Exception {
        Matcher found = Pattern.compile("(?im)^sec-websocket-key:\\s*(\\S+)").matcher(head);
        String key = found.find() ? found.group(1) : "";
        byte[] digest = MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
        write(socket, ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        live.add(socket);
        record("OPEN", head.split(" ")[1], "");
        try (socket) {
            while (true) {
                int opcode = in.readUnsignedByte() & 0x0f;
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                length = length == 126 ? in.readUnsignedShort() : length == 127 ? in.readLong() : length;
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i & 3];
                }
                if (opcode == 1) {
                    record("FRAME", "", new String(payload, StandardCharsets.UTF_8));
                } else if (opcode == 9) {
                    write(socket, frame(10, payload));
                } else if (opcode == 8) {
                    write(socket, frame(8, payload));
                    break;
                }
            }
        } finally {
            live.remove(socket);
        }
    }

    /** The HTTP side: a POST is answered with the body it brought, a GET with the file given for its path. */
    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        record(method, exchange.getRequestURI().toString(), new String(body, StandardCharsets.UTF_8));
        byte[] reply = "POST".equals(method) ? body : files.get(exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null || reply.length == 0 ? -1 : reply.length);
        if (reply != null && reply.length > 0) {
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    /** A whole unmasked (server) frame. */
    private static byte[] frame(int opcode, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x80 | opcode);
        int length = payload.length, size = length < 126 ? 0 : length < 0x10000 ? 2 : 8;
        out.write(size == 0 ? length : size == 2 ? 126 : 127);
        for (int i = size - 1; i >= 0; i--) {
            out.write((int) ((long) length >> (8 * i)));
        }
        out.write(payload, 0, length);
        return out.toByteArray();
    }

    private static void write(Socket socket, byte[] bytes) {
        synchronized (socket) {
            try {
                socket.getOutputStream().write(bytes);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "StandInServer");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.print = true;
        server.start();
        System.out.println("Stand-in server at " + server.baseUrl());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            server.send(line);
        }
        Thread.currentThread().join();
    }
}
