/*
 * STAND-IN, not the real thing: the track server that the app's playlist names
 * (http://127.0.0.1:18089/) is an outside server that can't be had here. This small server takes
 * its place on this machine: /tracks/1.wav to /tracks/3.wav are short WAV tones that it makes, /
 * is an HTML index of them, and anything else is 404.
 */
package trackserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TrackServer {
    public static final int PORT = 18089;
    private static final int TRACKS = 3;
    private static final Pattern TRACK = Pattern.compile("/tracks/(\\d+)\\.wav");

    private TrackServer() {
    }

    /** Starts the server on 127.0.0.1; stop it with stop(0). */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Matcher track = TRACK.matcher(path);
            byte[] body;
            if ("/".equals(path)) {
                StringBuilder page = new StringBuilder("<html><body>");
                for (int i = 1; i <= TRACKS; i++) {
                    page.append("<a href=\"/tracks/").append(i).append(".wav\">Track ").append(i).append("</a><br>");
                }
                body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
            } else if (track.matches() && Integer.parseInt(track.group(1)) >= 1 && Integer.parseInt(track.group(1)) <= TRACKS) {
                body = wav(Integer.parseInt(track.group(1)));
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, body.length);
            } else {
                body = new byte[0];
                exchange.sendResponseHeaders(404, -1);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A quarter second of 8-bit mono sound at 8000 Hz, its pitch rising with the track number. */
    public static byte[] wav(int track) {
        int rate = 8000;
        byte[] samples = new byte[rate / 4];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 220 * track * i / rate));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeInt(out, 36 + samples.length, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeInt(out, samples.length, 4);
        out.write(samples, 0, samples.length);
        return out.toByteArray();
    }

    /** Writes the low bytes of a value, least significant first. */
    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
