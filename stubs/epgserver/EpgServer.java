// Stand-in for the live programme guide (EPG) server that PlayerData.epgData points at
// (getScheduleUrl, getProgramUrl). It serves POST /schedule and POST /program on 127.0.0.1 and
// computes its answers from a schedule data file: {"channels": [{"id", "image", "programs":
// [{"id", "titleFull", "date", "time", "duration"}]}]}. "date" is "yyyy-MM-dd" or a day offset
// from the server's today ("+0", "+1", "-1"), so a sample file stays current. Times are in the
// server's default zone.
// System properties: epg.port (default 8090, 0 = any free port; see port()), epg.data (default
// stubs/epg-schedule.json).
package epgserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EpgServer {

    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final class Program {
        int id;
        String title, time, duration;
        LocalDate date;
        LocalDateTime start, end;
    }

    private final Map<Integer, String> images = new HashMap<>();
    private final Map<Integer, List<Program>> schedules = new HashMap<>();
    private final Map<Integer, Program> programs = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public EpgServer(int port, Path data) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            root = new Gson().fromJson(reader, JsonObject.class);
        }
        LocalDate today = LocalDate.now();
        for (JsonElement c : root.getAsJsonArray("channels")) {
            JsonObject channel = c.getAsJsonObject();
            int channelId = channel.get("id").getAsInt();
            images.put(channelId, channel.get("image").getAsString());
            List<Program> list = new ArrayList<>();
            for (JsonElement e : channel.getAsJsonArray("programs")) {
                JsonObject o = e.getAsJsonObject();
                Program p = new Program();
                p.id = o.get("id").getAsInt();
                p.title = o.get("titleFull").getAsString();
                p.time = o.get("time").getAsString();
                p.duration = o.get("duration").getAsString();
                String date = o.get("date").getAsString();
                p.date = date.matches("[+-]\\d+") ? today.plusDays(Integer.parseInt(date.replace("+", ""))) : LocalDate.parse(date);
                p.start = p.date.atTime(LocalTime.parse(p.time));
                String[] hm = p.duration.split(":");
                p.end = p.start.plusHours(Integer.parseInt(hm[0])).plusMinutes(Integer.parseInt(hm[1]));
                list.add(p);
                programs.put(p.id, p);
            }
            list.sort(Comparator.comparing(p -> p.start));
            schedules.put(channelId, list);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/schedule", ex -> handle(ex, this::schedule));
        http.createContext("/program", ex -> handle(ex, this::program));
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server with the epg.port and epg.data system properties. */
    public static EpgServer start() throws IOException {
        return new EpgServer(Integer.getInteger("epg.port", 8090),
                Paths.get(System.getProperty("epg.data", "stubs/epg-schedule.json")));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url(String endpoint) {
        return "http://127.0.0.1:" + port() + "/" + endpoint;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private interface Endpoint {
        JsonObject answer(Map<String, String> form);
    }

    private static void handle(HttpExchange ex, Endpoint endpoint) throws IOException {
        int status = 200;
        JsonObject body;
        String auth = ex.getRequestHeaders().getFirst("authorization");
        if (!"POST".equals(ex.getRequestMethod())) {
            status = 405;
            body = error("POST only");
        } else if (auth == null || auth.isEmpty()) {
            status = 401;
            body = error("authorization header missing");
        } else {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            try {
                body = endpoint.answer(form);
            } catch (RuntimeException e) {
                status = 400;
                body = error("bad request: " + e);
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static LocalDateTime at(String epochSeconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(epochSeconds.trim())), ZoneId.systemDefault());
    }

    /**
     * Per listed channel, the days from the day of the programme airing at start_date (start_date's
     * own day when none airs) to end_date's day; the first day starts with that programme.
     */
    private JsonObject schedule(Map<String, String> form) {
        LocalDateTime from = at(form.get("start_date"));
        LocalDate lastDay = at(form.get("end_date")).toLocalDate();
        JsonArray channels = new JsonArray();
        for (String idText : form.get("channel_list").split(",")) {
            if (idText.trim().isEmpty()) continue;
            int channelId = Integer.parseInt(idText.trim());
            if (!schedules.containsKey(channelId)) continue;
            Program first = null;
            for (Program p : schedules.get(channelId)) {
                if (p.end.isAfter(from)) {
                    first = p;
                    break;
                }
            }
            LocalDate firstDay = first != null && !first.start.isAfter(from) ? first.date : from.toLocalDate();
            JsonArray dates = new JsonArray();
            for (LocalDate day = firstDay; !day.isAfter(lastDay); day = day.plusDays(1)) {
                JsonArray list = new JsonArray();
                for (Program p : schedules.get(channelId)) {
                    if (p.date.equals(day) && first != null && !p.start.isBefore(first.start)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", p.id);
                        o.addProperty("time", p.time);
                        o.addProperty("duration", p.duration);
                        list.add(o);
                    }
                }
                JsonObject date = new JsonObject();
                date.addProperty("date", day.toString());
                date.add("programs", list);
                dates.add(date);
            }
            JsonObject channel = new JsonObject();
            channel.addProperty("id", channelId);
            channel.addProperty("image", images.get(channelId));
            channel.add("dates", dates);
            channels.add(channel);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("localTime", LocalDateTime.now().format(LOCAL_TIME));
        answer.add("channels", channels);
        return answer;
    }

    private JsonObject program(Map<String, String> form) {
        JsonArray list = new JsonArray();
        for (String idText : new LinkedHashSet<>(List.of(form.get("program").split(",")))) {
            Program p = idText.trim().isEmpty() ? null : programs.get(Integer.parseInt(idText.trim()));
            if (p != null) {
                JsonObject o = new JsonObject();
                o.addProperty("id", p.id);
                o.addProperty("titleFull", p.title);
                list.add(o);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("program", list);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        EpgServer server = start();
        System.out.println("EPG server: " + server.url("schedule") + " and " + server.url("program"));
    }
}
