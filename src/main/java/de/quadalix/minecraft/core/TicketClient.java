/*
 * Posts ticket JSON to the tickets endpoint under the configured base URL and reports the outcome
 * as a TicketResult rather than an exception. create and resolve each build a body and hand it to
 * send. send checks the settings first, then writes the request, reads a size-capped reply and
 * maps the status code to a ticket number or a German error message.
 */
package de.quadalix.minecraft.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sendet Tickets per HTTP an den QuadaLix-Endpunkt.
 */
public final class TicketClient {

    /**
     * Cap on reply bytes kept; read checks it before each write, so up to one 2048-byte chunk more
     * can be kept.
     */
    private static final int MAX_RESPONSE = 64 * 1024;

    private final Settings settings;
    private final String userAgent;

    public TicketClient(Settings settings, String pluginVersion) {
        this.settings = settings;
        this.userAgent = "QuadaLix-Minecraft/" + pluginVersion;
    }

    /**
     * Optional ids are added only when positive, so 0 leaves the field out; e.g. departmentId 3
     * with the others 0 ends the body with ,"departmentId":3}. Subject and message are cut to 200
     * and 20000 chars.
     */
    public String buildBody(String subject, String message) {
        StringBuilder b = new StringBuilder("{");
        b.append("\"name\":").append(Json.quote(settings.requesterName));
        b.append(",\"email\":").append(Json.quote(settings.requesterEmail));
        b.append(",\"subject\":").append(Json.quote(clip(subject, 200)));
        b.append(",\"message\":").append(Json.quote(clip(message, 20000)));
        if (settings.departmentId > 0) {
            b.append(",\"departmentId\":").append(settings.departmentId);
        }
        if (settings.priorityId > 0) {
            b.append(",\"priorityId\":").append(settings.priorityId);
        }
        if (settings.helpTopicId > 0) {
            b.append(",\"helpTopicId\":").append(settings.helpTopicId);
        }
        return b.append('}').toString();
    }

    public String buildResolveBody(String number, String message) {
        return "{\"action\":\"resolve\",\"number\":" + Json.quote(number)
                + ",\"email\":" + Json.quote(settings.requesterEmail)
                + ",\"message\":" + Json.quote(clip(message, 2000)) + "}";
    }

    public TicketResult create(String subject, String message) {
        return send(buildBody(subject, message));
    }

    public TicketResult resolve(String number, String message) {
        return send(buildResolveBody(number, message));
    }

    private TicketResult send(String json) {
        // A settings problem stops the call before any network access; only the first problem is
        // reported, with code 0.
        List<String> problems = settings.problems();
        if (!problems.isEmpty()) {
            return TicketResult.failure(0, "Einstellungen unvollständig: " + problems.get(0));
        }

        HttpURLConnection c = null;
        try {
            URL url = new URL(settings.url + "/api/public/v1/tickets.php");
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            // Because redirects are not followed, a 3xx reaches the status handling below.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(settings.timeoutSeconds * 1000);
            c.setReadTimeout(settings.timeoutSeconds * 1000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("X-API-Key", settings.apiKey);
            c.setRequestProperty("User-Agent", userAgent);

            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            // This must come before getOutputStream; it sends Content-Length and streams the bytes
            // without buffering them.
            c.setFixedLengthStreamingMode(data.length);
            OutputStream out = c.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }

            int code = c.getResponseCode();
            // From 400 on, getInputStream would throw, so the error stream is read instead; if it
            // is null, read yields an empty body.
            String body = read(code >= 400 ? c.getErrorStream() : c.getInputStream());

            if (code == HttpURLConnection.HTTP_CREATED || code == HttpURLConnection.HTTP_OK) {
                String number = Json.ticketNumber(body);
                return number != null
                        ? TicketResult.success(number, code)
                        : TicketResult.failure(code, "Antwort ohne Ticketnummer");
            }
            String why = Json.errorMessage(body);
            // These checks run after errorMessage, so for a 3xx or a 401 this fixed hint replaces
            // the server's text.
            if (code >= 300 && code < 400) {
                why = "Weiterleitung nicht erlaubt, bitte die genaue https-Adresse von QuadaLix eintragen";
            }
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                why = "API-Schlüssel ungültig oder IP nicht freigegeben";
            }
            return TicketResult.failure(code, why != null ? why : "unbekannter Fehler");
        } catch (IOException e) {
            // Any I/O failure, including a timeout, becomes code 0 with the exception class and
            // its message, if it has one.
            String detail = e.getClass().getSimpleName()
                    + (e.getMessage() != null ? " (" + e.getMessage() + ")" : "");
            return TicketResult.failure(0, "keine Verbindung zu QuadaLix: " + detail);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            int n;
            // Reading stops at end of stream or once the cap has been reached, whichever comes
            // first.
            while ((n = in.read(chunk)) > 0 && buf.size() < MAX_RESPONSE) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Cuts by char count: a 250-char subject with max 200 keeps its first 200 chars, and shorter
     * strings come back unchanged.
     */
    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }
}
