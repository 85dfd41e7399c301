/*
 * Stand-in for the app's server (the scripts existidcode.php and readpositions.php under
 * /WhereIamPHP/), which can't be had here. It serves both by path on loopback, from a data file
 * that it reads anew on each request, so positions can change while the app runs.
 *
 * One line a person, comma-separated: id code, id, name, figure number (0 to 3), slot of the
 * newest position (0 to 3), the 4 longitudes, the 4 latitudes. Lines starting with # are skipped.
 *
 * Start: java PositionServer.java PORT DATAFILE
 */
package com.ralrolor.whereiam_app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class PositionServer {

    private PositionServer() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[1] + " on port " + args[0]);
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // existidcode.php: ["id","name","figureNumber"]
        server.createContext("/WhereIamPHP/existidcode.php", exchange -> answer(exchange, data, 1, 4));
        // readpositions.php: ["newestSlot","lon0",...,"lon3","lat0",...,"lat3"]
        server.createContext("/WhereIamPHP/readpositions.php", exchange -> answer(exchange, data, 4, 13));
        server.start();
        return server;
    }

    /** Answers 202 with the fields from..to-1 of the id code's line, or 404 for an unknown id code. */
    private static void answer(HttpExchange exchange, Path data, int from, int to) throws IOException {
        String idCode = idCode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] person = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split(",");
            if (!line.startsWith("#") && fields.length == 13 && fields[0].trim().equals(idCode))
                person = fields;
        }
        if (person == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringBuilder body = new StringBuilder("[");
        for (int i = from; i < to; i++)
            body.append(i > from ? "," : "").append('"').append(person[i].trim()).append('"');
        byte[] bytes = body.append(']').toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(202, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The value of the form parameter idcode, or null. */
    private static String idCode(String form) {
        for (String pair : form.split("&"))
            if (pair.startsWith("idcode="))
                return URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
        return null;
    }
}
