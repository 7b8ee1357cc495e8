/*
 * Builds, sends and checks a one-line message by which a backend announces a planned restart to
 * the proxy. The line has four space-separated fields: the literal tag DHMC1, the URL-encoded
 * server name, a millisecond timestamp, and a lowercase hex HMAC-SHA256 over the encoded name and
 * timestamp joined by '|'. build and verify share sign, so both sides need the same secret. send
 * writes the line and waits for a reply line starting with OK.
 */
package de.quadalix.minecraft.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Meldung über einen angekündigten Neustart eines Backends an den Proxy.
 *
 * <p>Die Meldung ist einfach gehalten: eine kurze Textzeile über TCP,
 * mit HMAC-SHA256 signiert. Kein HTTP, keine Bibliothek, keine Abhängigkeit.
 */
public final class RestartNotice {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Höchstlänge der Zeile, gegen aufgeblähte Eingaben. */
    public static final int MAX_LINE_BYTES = 512;

    private RestartNotice() {
    }

    /**
     * Baut eine signierte Meldezeile.
     *
     * @param secret geteiltes Geheimnis zwischen Backend und Proxy
     * @param server Name, unter dem das Backend beim Proxy geführt wird
     * @param nowMillis Zeitpunkt der Meldung, gegen Wiederholungen
     * @return Zeile inkl. abschließendem Zeilenumbruch
     */
    public static String build(String secret, String server, long nowMillis) {
        // URL encoding turns spaces into '+' and escapes other special characters, so the name
        // cannot break the space-separated format; the MAC covers the encoded form.
        String name = encode(server);
        String mac = sign(secret, name, nowMillis);
        return "DHMC1" + ' ' + name + ' ' + nowMillis + ' ' + mac + '\n';
    }

    /**
     * Prüft eine Zeile. Liefert den Servernamen bei gültiger Signatur,
     * sonst {@code null}. Leerraum am Anfang und Ende wird ignoriert.
     *
     * @param maxSkewMillis wie stark der Zeitstempel abweichen darf
     */
    public static String verify(String secret, String line, long nowMillis, long maxSkewMillis) {
        if (secret == null || secret.isEmpty() || line == null) {
            return null;
        }
        // Splitting on single spaces means doubled spaces produce empty fields, and the line then
        // fails the length check.
        String[] p = line.trim().split(" ");
        if (p.length != 4 || !"DHMC1".equals(p[0])) {
            return null;
        }
        long ts;
        try {
            ts = Long.parseLong(p[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        // Rejects timestamps outside the window in either direction; inside it the same line is
        // accepted again, so the window bounds how long a copied line stays usable.
        if (Math.abs(nowMillis - ts) > maxSkewMillis) {
            return null; // zu alt oder aus der Zukunft: wahrscheinlich Wiederholung
        }
        byte[] expected = sign(secret, p[1], ts).getBytes(UTF8);
        // The given MAC is lowercased to match sign's lowercase hex; MessageDigest.isEqual
        // compares the whole byte arrays, and different lengths fail.
        byte[] given = p[3].toLowerCase().getBytes(UTF8);
        if (!MessageDigest.isEqual(expected, given)) {
            return null;
        }
        // The name is decoded back from the URL-encoded form the MAC was checked against.
        return decode(p[1]);
    }

    /**
     * Schickt eine Meldung an den Proxy.
     *
     * @return null bei Erfolg, sonst eine knappe Fehlerbeschreibung
     */
    public static String send(String host, int port, String line, int timeoutMillis) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMillis);
            // The same timeout bounds both the connection setup and the wait for the reply line.
            s.setSoTimeout(timeoutMillis);
            OutputStream out = s.getOutputStream();
            out.write(line.getBytes(UTF8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF8));
            String ack = in.readLine();
            // A reply not starting with OK, or a connection closed without any reply, counts as a
            // refusal and is described in the returned text.
            if (ack == null || !ack.startsWith("OK")) {
                return "Proxy hat die Meldung abgelehnt (" + (ack == null ? "keine Antwort" : ack) + ")";
            }
            return null;
        } catch (IOException e) {
            // Some IOExceptions carry no message, so the class name keeps the result non-null and
            // therefore recognizable as a failure.
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        } finally {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    private static String sign(String secret, String encodedName, long ts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(UTF8), "HmacSHA256"));
            byte[] raw = mac.doFinal((encodedName + '|' + ts).getBytes(UTF8));
            StringBuilder sb = new StringBuilder(raw.length * 2);
            for (byte b : raw) {
                // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 MAC gives 64
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Der Algorithmus ist Teil der Java-Standardausstattung.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // Malformed escape sequences fall back to the raw text instead of failing the
            // verification.
            return s;
        }
    }
}
