// Stand-in for Spotify's Web API track search (api.spotify.com, which can't be had here): a small
// HTTP server on this machine that answers GET /v1/search?q=<text>&type=track from a short track
// list, keeping the tracks whose name or artist contains the text, in the Web API's JSON shape. It
// also serves each track's cover (/covers/<id>.png, one solid colour), its preview
// (/previews/<id>.wav, one second of silence) and its web page (/track/<id>). The app reaches it
// through the spotify_api_url setting (values/playlist.xml); the host starts it with serve().
package spotify;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * One handler answers every path from the fixed TRACKS table. Unlike Spotify's Web API, it asks
 * for no access token and ignores the type, limit and offset parameters. It also returns every
 * match on a single page that carries only items and total.
 */
public final class WebApiServer {
    /** id, name, artist, album, cover colour (RRGGBB), whether Spotify offers a preview. */
    private static final String[][] TRACKS = {
            {"0qtvals01", "Tiempo de vals", "Chayanne", "Volver a nacer", "9e7a86", "yes"},
            {"0qtnina02", "Mi niña bonita", "Chino & Nacho", "Mi niña bonita", "8a7a9b", "yes"},
            {"0qtbail03", "Bailando", "Enrique Iglesias", "Sex and Love", "a08f6a", "yes"},
            {"0qtvivi04", "Vivir mi vida", "Marc Anthony", "3.0", "7b8a6f", "no"},
            {"0qtwaka05", "Waka Waka (Esto es África)", "Shakira", "Listen Up!", "7f9a8c", "yes"},
            {"0qthips06", "Hips Don't Lie", "Shakira", "Oral Fixation Vol. 2", "9a7f95", "no"},
            {"0qtbamb07", "La Bamba", "Ritchie Valens", "Ritchie Valens", "6d7f99", "yes"},
            {"0qtdanz08", "Danza Kuduro", "Don Omar", "Meet the Orphans", "78909c", "yes"},
    };
    private static HttpServer server;

    private WebApiServer() {
    }

    /** Starts the server once per process on the port of baseUrl (e.g. http://localhost:47831). */
    public static synchronized void serve(String baseUrl) throws IOException {
        if (server != null) return;
        URI base = URI.create(baseUrl);
        try {
            server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        } catch (BindException taken) {
            return; // another process of this build already answers on that port, the same way
        }
        server.createContext("/", exchange -> answer(exchange, baseUrl));
        server.start();
    }

    private static void answer(HttpExchange exchange, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] track = path.lastIndexOf('/') > 0 ? find(path.substring(path.lastIndexOf('/') + 1).replaceAll("\\..*", "")) : null;
        if (path.equals("/v1/search")) {
            String text = parameter(exchange.getRequestURI().getRawQuery(), "q");
            if (text.trim().isEmpty()) {
                send(exchange, 400, "application/json", error(400, "No search query"));
            } else {
                send(exchange, 200, "application/json", search(text, base).toString().getBytes(StandardCharsets.UTF_8));
            }
        } else if (track != null && path.startsWith("/covers/")) {
            // The size parameter in the cover URLs is ignored here, so every listed size gets the
            // same 64×64 PNG.
            send(exchange, 200, "image/png", cover(track));
        } else if (track != null && path.startsWith("/previews/") && track[5].equals("yes")) {
            // Spotify's previews are 30-second MP3 clips. A track marked "no" gets a 404 here.
            send(exchange, 200, "audio/wav", silence());
        } else if (track != null && path.startsWith("/track/")) {
            send(exchange, 200, "text/html", ("<html><body><h1>" + track[1] + "</h1><p>" + track[2] + " · " + track[3]
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "application/json", error(404, "Not found"));
        }
    }

    /** The Web API's answer: {"tracks": {"items": [...], "total": n, ...}}. */
    private static JsonObject search(String text, String base) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        JsonArray items = new JsonArray();
        for (String[] track : TRACKS) {
            if (!track[1].toLowerCase(Locale.ROOT).contains(wanted) && !track[2].toLowerCase(Locale.ROOT).contains(wanted)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", track[0]);
            item.addProperty("name", track[1]);
            JsonObject artist = new JsonObject();
            artist.addProperty("name", track[2]);
            JsonArray artists = new JsonArray();
            artists.add(artist);
            item.add("artists", artists);
            JsonObject album = new JsonObject();
            album.addProperty("name", track[3]);
            JsonArray images = new JsonArray();
            for (int size : new int[]{640, 300, 64}) {
                JsonObject image = new JsonObject();
                image.addProperty("url", base + "/covers/" + track[0] + ".png?size=" + size);
                image.addProperty("height", size);
                image.addProperty("width", size);
                images.add(image);
            }
            album.add("images", images);
            item.add("album", album);
            if (track[5].equals("yes")) item.addProperty("preview_url", base + "/previews/" + track[0] + ".wav");
            else item.add("preview_url", null);
            JsonObject urls = new JsonObject();
            urls.addProperty("spotify", base + "/track/" + track[0]);
            item.add("external_urls", urls);
            items.add(item);
        }
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("total", items.size());
        JsonObject answer = new JsonObject();
        answer.add("tracks", page);
        return answer;
    }

    private static String[] find(String id) {
        for (String[] track : TRACKS) if (track[0].equals(id)) return track;
        return null;
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static byte[] cover(String[] track) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = Integer.parseInt(track[4], 16);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** One second of 8 kHz 8-bit mono silence as a WAV file. */
    private static byte[] silence() {
        int samples = 8000;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) wav.put((byte) 128);
        return wav.array();
    }

    private static byte[] error(int status, String message) {
        return ("{\"error\":{\"status\":" + status + ",\"message\":\"" + message + "\"}}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
