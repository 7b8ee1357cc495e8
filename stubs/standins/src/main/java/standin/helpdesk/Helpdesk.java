/*
 * Stand-in for the helpdesk's ticket endpoint (POST /api/public/v1/tickets.php), written from what
 * the plugin's TicketClient sends and reads. It listens on 127.0.0.1, accepts one API key and one
 * requester e-mail given at start, keeps its tickets while it runs and prints each create and
 * resolve. Replies: 201 with the new number, 200 with the resolved number, 401 for a wrong key,
 * 403 for another e-mail, 404 for an unknown number, 400 for a malformed body; errors as {"error"}.
 *
 * Start: java -cp stubs/standins/target/standins.jar standin.helpdesk.Helpdesk <port> <api-key> <e-mail>
 */
package standin.helpdesk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class Helpdesk implements HttpHandler {

    public static final String PATH = "/api/public/v1/tickets.php";

    private final String apiKey;
    private final String email;
    private final PrintStream out;
    private final Set<String> tickets = new HashSet<String>();
    private int lastNumber = 1000;

    public Helpdesk(String apiKey, String email, PrintStream out) {
        this.apiKey = apiKey;
        this.email = email;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        int port = new Helpdesk(args[1], args[2], System.out).start(Integer.parseInt(args[0]))
                .getAddress().getPort();
        System.out.println("Helpdesk-Stand-in: http://127.0.0.1:" + port + PATH);
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free one. */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this);
        server.start();
        return server;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject request = null;
        try {
            JsonElement parsed = JsonParser.parseString(read(exchange.getRequestBody()));
            request = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException malformed) {
            // answered with 400 below
        }
        JsonObject reply = new JsonObject();
        int code;
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            code = 401;
            reply.addProperty("error", "API-Schlüssel ungültig");
        } else if (request == null) {
            code = 400;
            reply.addProperty("error", "Kein JSON-Objekt");
        } else if (!email.equals(text(request, "email"))) {
            code = 403;
            reply.addProperty("error", "Absender nicht zugelassen");
        } else if ("resolve".equals(text(request, "action"))) {
            String number = text(request, "number");
            String message = text(request, "message");
            if (number == null || message == null) {
                code = 400;
                reply.addProperty("error", "number und message fehlen");
            } else if (!tickets.contains(number)) {
                code = 404;
                reply.addProperty("error", "Ticket " + number + " nicht gefunden");
            } else {
                code = 200;
                reply.addProperty("number", number);
                out.println("Ticket " + number + " gelöst: " + message);
            }
        } else {
            String subject = text(request, "subject");
            String message = text(request, "message");
            if (subject == null || message == null || text(request, "name") == null) {
                code = 400;
                reply.addProperty("error", "name, subject und message fehlen");
            } else {
                code = 201;
                String number = String.valueOf(++lastNumber);
                tickets.add(number);
                reply.addProperty("number", number);
                out.println("Ticket " + number + " angelegt: " + subject + ids(request));
                out.println("  " + message.replace("\n", "\n  "));
            }
        }
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    private static String ids(JsonObject request) {
        StringBuilder b = new StringBuilder();
        for (String id : new String[]{"departmentId", "priorityId", "helpTopicId"}) {
            if (request.has(id)) {
                b.append(b.length() == 0 ? " (" : ", ").append(id).append(' ').append(request.get(id));
            }
        }
        return b.length() == 0 ? "" : b.append(')').toString();
    }

    private static String text(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
