// Stand-in for the store's command queue API, on loopback only.
// Usage: java -jar queue-api-stub.jar <port> <server token> <queue file>
// The queue file holds one command a line; a line "@Name command" waits until Name is online.
package gg.dalvovik.stubs.queue;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QueueApiServer {
    private static final String QUEUE_PATH = "/v1/commands/queue";
    private static final Pattern RESULT_PATH = Pattern.compile(QUEUE_PATH + "/(\\d+)/(done|fail)");

    private final String token;
    private final List<QueuedCommand> queue = new ArrayList<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    public QueueApiServer(int port, String token, Path queueFile) throws IOException {
        this.token = token;
        for (String line : Files.readAllLines(queueFile, StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            int space = line.indexOf(' ');
            boolean waits = line.startsWith("@") && space > 0;
            queue.add(new QueuedCommand(queue.size() + 1, waits ? line.substring(1, space) : null,
                    waits ? line.substring(space + 1) : line));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(QUEUE_PATH, this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: java -jar queue-api-stub.jar <port> <server token> <queue file>");
            System.exit(2);
        }
        QueueApiServer api = new QueueApiServer(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        api.start();
        System.out.println("Queue API listening on http://127.0.0.1:" + api.port() + " with " + api.queue.size() + " commands");
    }

    public void start() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher result = RESULT_PATH.matcher(path);
        int status;
        String body = "";
        try {
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-Server-Token"))) {
                status = 401;
            } else if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
            } else if (path.equals(QUEUE_PATH + "/pull")) {
                QueuedCommand due = pull(read(exchange, PullRequest.class));
                status = due == null ? 204 : 200;
                body = due == null ? "" : gson.toJson(new PulledCommand(due.id, due.command));
            } else if (result.matches()) {
                String reason = result.group(2).equals("fail") ? read(exchange, FailureRequest.class).reason() : null;
                status = finish(Long.parseLong(result.group(1)), result.group(2).equals("done"), reason);
            } else {
                status = 404;
            }
        } catch (JsonParseException badBody) {
            status = 400;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private <T> T read(HttpExchange exchange, Class<T> type) {
        T request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), type);
        if (request == null) {
            throw new JsonParseException("empty body");
        }
        return request;
    }

    private QueuedCommand pull(PullRequest request) {
        if (request.onlineIdentifiers() == null) {
            throw new JsonParseException("onlineIdentifiers missing");
        }
        List<String> online = request.onlineIdentifiers().stream().map(name -> name.toLowerCase(Locale.ROOT)).toList();
        for (QueuedCommand command : queue) {
            if (command.state.equals("QUEUED")
                    && (command.player == null || online.contains(command.player.toLowerCase(Locale.ROOT)))) {
                command.change("HANDED_OUT", null);
                return command;
            }
        }
        return null;
    }

    private int finish(long id, boolean done, String reason) {
        if (id < 1 || id > queue.size()) {
            return 404;
        }
        QueuedCommand command = queue.get((int) id - 1);
        if (command.state.equals("DONE") || command.state.equals("FAILED")) {
            return 409;
        }
        command.change(done ? "DONE" : "FAILED", reason);
        return 200;
    }

    private static final class QueuedCommand {
        private final long id;
        private final String player;
        private final String command;
        private String state = "QUEUED";

        private QueuedCommand(long id, String player, String command) {
            this.id = id;
            this.player = player;
            this.command = command;
        }

        private void change(String newState, String reason) {
            state = newState;
            System.out.println("#" + id + " " + command + ": " + state + (reason == null ? "" : " (" + reason + ")"));
        }
    }

    private record PullRequest(List<String> onlineIdentifiers) {}

    private record PulledCommand(long id, String command) {}

    private record FailureRequest(String reason) {}
}
