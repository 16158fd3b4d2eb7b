// Stand-in for the app's server, which is not rebuilt here. It serves the app's content from the
// data files beside it and answers the app's posts from state kept in memory (users, tokens,
// scores, photos, registrations, the requests received). Paths are /<env>/<path>, env being
// prod, dev or jls (the app's "Environment" setting); all environments share one state.
//
//   java stubs/server/Server.java [port [dataDir]]     (defaults: 8385, stubs/server/data)
//
// Tests start it in-process with Server.start(port) and read GET /<env>/_log, the recent
// request lines ("METHOD /path?query body").
package com.torritor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Server {

    static final String SUCCESS = "com.pelvalia.commlib.SUCCESS";
    static final List<String> ENVIRONMENTS = Arrays.asList("prod", "dev", "jls");
    /** The user-shareable photo gallery, where posted photos go. */
    static final String USER_GALLERY = "MyPhotos";
    /** Points per app action; other actions earn DEFAULT_POINTS. Trivia: 10 per right answer. */
    static final Map<String, Integer> POINTS = new HashMap<>();
    static final int DEFAULT_POINTS = 5;
    /** GET paths answered by a data file: path prefix -> folder (key + ".json") or file. */
    static final Map<String, String> FILES = new LinkedHashMap<>();

    static {
        String[] levels = {"Beginner", "Intermediate", "Advanced"};
        for (int i = 0; i < levels.length; i++) {
            POINTS.put("CompleteMemoryMatch" + levels[i], 10 * (i + 1));
            POINTS.put("CompleteUnscrambler" + levels[i], 10 * (i + 1));
        }
        FILES.put("NavMenu/Key/", "navmenus/");
        FILES.put("ContentGallery/Key/", "contentgalleries/");
        FILES.put("ContentGallery/Template/", "contentgallerytemplates/");
        FILES.put("Poll/Key/", "polls/");
        FILES.put("OfferCollection/Key/", "offercollections/");
        FILES.put("MobileApp", "MobileApp.json");
        FILES.put("TriviaSet", "triviasets.json");
        FILES.put("PhotoGallery", "photogalleries.json");
        FILES.put("PlatformEvent", "platformevents.json");
        FILES.put("GeoFence", "geofences.json");
    }

    static Path data = Paths.get("stubs/server/data");

    static class User {
        String id, email, password, firstName, lastName, zip;
        int birthMonth, birthDay, birthYear, total, today;
        boolean optIn, partnerOptIn, terms, registered;
        LocalDate day = LocalDate.now();

        void addPoints(int points) {
            if (!day.equals(LocalDate.now())) {
                day = LocalDate.now();
                today = 0;
            }
            total += points;
            today += points;
        }

        String name() {
            return firstName == null ? "Guest " + id : firstName + (lastName == null ? "" : " " + lastName.charAt(0) + ".");
        }

        String json() {
            return "{\"Id\":" + q(id) + ",\"FirstName\":" + q(firstName) + ",\"LastName\":" + q(lastName)
                    + ",\"Email\":" + q(email) + ",\"BirthMonth\":" + birthMonth + ",\"BirthDay\":" + birthDay
                    + ",\"BirthYear\":" + birthYear + ",\"Address\":{\"Zip\":" + q(zip) + "}"
                    + ",\"CommunicationsOptIn\":" + optIn + ",\"PartnerCommunicationsOptIn\":" + partnerOptIn
                    + ",\"TermsConditionsAccepted\":" + terms + ",\"HasCompletedRegistration\":" + registered + "}";
        }
    }

    static class Reply {
        int code;
        String type;
        byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    // State, guarded by Server.class.
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, User> tokens = new HashMap<>();
    static final Map<String, User> socialLogins = new HashMap<>();
    static final Map<String, List<String>> photos = new HashMap<>();
    static final Map<String, byte[]> uploads = new HashMap<>();
    static final Map<String, String> registrations = new LinkedHashMap<>();
    static final Map<String, User> registrationOwners = new HashMap<>();
    static final Map<String, Integer> pollCounts = new HashMap<>();
    static final List<String> log = new ArrayList<>();
    static int lastId = 1000;

    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            data = Paths.get(args[1]);
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8385);
        System.out.println("Stand-in server on 127.0.0.1, data " + data.toAbsolutePath());
    }

    /** Listens on 127.0.0.1:port; stop the returned server with stop(0). */
    public static HttpServer start(int port) throws IOException {
        synchronized (Server.class) {
            if (users.isEmpty()) {
                seedUsers();
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    /** data/users.csv: Email,Password,FirstName,LastName,Total; seeds the leaderboard too. */
    static void seedUsers() throws IOException {
        List<String> lines = Files.readAllLines(data.resolve("users.csv"));
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            User user = newUser(f[0], f[1]);
            user.firstName = f[2];
            user.lastName = f[3];
            user.total = Integer.parseInt(f[4]);
            user.registered = true;
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String scoreHeader = null;
        try {
            String[] parts = exchange.getRequestURI().getRawPath().split("/", 3);
            String query = exchange.getRequestURI().getRawQuery();
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            String text = new String(body, StandardCharsets.UTF_8);
            if (parts.length < 3 || !ENVIRONMENTS.contains(parts[1])) {
                reply = text(404, "No such environment");
            } else if (parts[2].equals("_log")) {
                synchronized (Server.class) {
                    reply = text(200, String.join("\n", log));
                }
            } else {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + parts[1] + "/";
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                synchronized (Server.class) {
                    String type = exchange.getRequestHeaders().getFirst("Content-Type");
                    log.add(method + " " + exchange.getRequestURI()
                            + (type != null && type.startsWith("application/json") ? " " + text : ""));
                    if (log.size() > 500) {
                        log.remove(0);
                    }
                    User user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                    reply = answer(method, parts[2], query == null ? "" : query, text, body, user, base);
                    if (user != null) {
                        scoreHeader = Integer.toString(user.total);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, e.toString());
        }
        if (scoreHeader != null) {
            exchange.getResponseHeaders().set("MyScore", scoreHeader);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** Computes the answer to one request; user is the token's owner, or null. */
    static Reply answer(String method, String path, String query, String text, byte[] body, User user, String base) throws IOException {
        String[] p = path.split("/");
        if (method.equals("GET")) {
            for (Map.Entry<String, String> entry : FILES.entrySet()) {
                String prefix = entry.getKey();
                if (prefix.endsWith("/") ? path.startsWith(prefix) && p.length == 3 : path.equals(prefix)) {
                    String name = prefix.endsWith("/") ? entry.getValue() + p[2] + ".json" : entry.getValue();
                    return jsonFile(data.resolve(name), base);
                }
            }
            if (path.equals("Asset")) {
                String container = param(query, "container"), name = param(query, "name");
                byte[] upload = uploads.get(container + "/" + name);
                if (upload != null) {
                    return new Reply(200, "image/jpeg", upload);
                }
                return name.contains("..") ? text(404, "Not found") : file(data.resolve("assets").resolve(container).resolve(name));
            }
            if (p.length == 3 && p[0].equals("OverlayGallery") && p[1].equals("Key")) {
                Path dir = data.resolve("overlays").resolve(p[2]);
                if (!Files.isDirectory(dir)) {
                    return text(404, "No overlay gallery " + p[2]);
                }
                try (Stream<Path> files = Files.list(dir)) {
                    return json("{\"Items\":[" + files.map(f -> f.getFileName().toString().replace(".png", ""))
                            .sorted().map(id -> "{\"Id\":" + q(id) + "}").collect(Collectors.joining(",")) + "]}");
                }
            }
            if (p.length == 4 && p[0].equals("MobileAppModuleEntity") && p[1].equals("overlay") && p[3].equals("Asset")) {
                try (Stream<Path> dirs = Files.list(data.resolve("overlays"))) {
                    for (Path dir : dirs.collect(Collectors.toList())) {
                        if (Files.exists(dir.resolve(p[2] + ".png"))) {
                            return file(dir.resolve(p[2] + ".png"));
                        }
                    }
                }
                return text(404, "No overlay " + p[2]);
            }
            if (p.length == 3 && p[0].equals("PhotoGallery") && p[2].equals("PhotosPaged")) {
                List<String> all = photos(p[1]);
                if (all == null) {
                    return text(404, "No photo gallery " + p[1]);
                }
                // Private photos are found by id only.
                List<String> list = all.stream().filter(photo -> !bool(photo, "IsPrivate")).collect(Collectors.toList());
                int skip = Math.min(Integer.parseInt(param(query, "skip")), list.size());
                int take = Math.min(Integer.parseInt(param(query, "take")), list.size() - skip);
                return json("[" + String.join(",", list.subList(skip, skip + take)) + "]");
            }
            if (p.length == 3 && p[0].equals("photo") && p[2].equals("image")) {
                String photo = findPhoto(p[1]);
                return photo == null ? text(404, "No photo " + p[1])
                        : answer("GET", "Asset", "container=" + str(photo, "Container") + "&name=" + str(photo, "Name"), "", body, user, base);
            }
            if (p.length == 3 && p[0].equals("User") && p[2].equals("QRCode")) {
                return registrationOwners.values().stream().anyMatch(owner -> owner.id.equals(p[1]))
                        ? file(data.resolve("assets/events/qrcode.png")) : text(404, "No registration of user " + p[1]);
            }
            if (p.length == 2 && p[0].equals("PlatformEventRegistration")) {
                String registration = registrations.get(p[1]);
                return registration == null ? text(404, "No registration " + p[1]) : json(registration);
            }
            if (p.length == 3 && p[0].equals("Metric")) {
                Path metric = data.resolve("metrics/" + p[1] + ".json");
                if (!Files.exists(metric)) {
                    return text(404, "No metric " + p[1]);
                }
                String metricJson = new String(Files.readAllBytes(metric), StandardCharsets.UTF_8).trim();
                if (p[2].equals("Leaderboard") || p[2].equals("DailyLeaderboard")) {
                    boolean daily = p[2].equals("DailyLeaderboard");
                    List<User> ranked = new ArrayList<>(users.values());
                    ranked.removeIf(u -> (daily ? todayPoints(u) : u.total) <= 0);
                    ranked.sort((a, b) -> daily ? todayPoints(b) - todayPoints(a) : b.total - a.total);
                    return json("[" + ranked.stream().limit(10)
                            .map(u -> score(metricJson, daily ? todayPoints(u) : u.total, u.name()))
                            .collect(Collectors.joining(",")) + "]");
                }
            }
        }
        if (p[0].equals("Account")) {
            return account(path, text);
        }
        if (user == null) {
            return text(401, "Please log in");
        }
        if (method.equals("GET")) {
            if (path.equals("User")) {
                return json("[" + user.json() + "]");
            }
            if (path.equals("PlatformEventRegistration")) {
                return json("[" + registrations.keySet().stream().filter(id -> registrationOwners.get(id) == user)
                        .map(registrations::get).collect(Collectors.joining(",")) + "]");
            }
            if (path.equals("Metric/MyScores")) {
                try (Stream<Path> metrics = Files.list(data.resolve("metrics"))) {
                    List<String> scores = new ArrayList<>();
                    for (Path metric : metrics.sorted().collect(Collectors.toList())) {
                        scores.add(score(new String(Files.readAllBytes(metric), StandardCharsets.UTF_8).trim(), user.total, user.name()));
                    }
                    return json("[" + String.join(",", scores) + "]");
                }
            }
            if (p.length == 3 && p[0].equals("Metric") && p[2].equals("MyScore")) {
                return json(score(new String(Files.readAllBytes(data.resolve("metrics/" + p[1] + ".json")), StandardCharsets.UTF_8).trim(),
                        user.total, user.name()));
            }
        } else if (method.equals("POST")) {
            if (path.equals("User")) {
                user.firstName = str(text, "FirstName");
                user.lastName = str(text, "LastName");
                user.email = str(text, "Email") == null ? user.email : str(text, "Email");
                user.zip = str(text, "Zip");
                user.birthMonth = (int) num(text, "BirthMonth");
                user.birthDay = (int) num(text, "BirthDay");
                user.birthYear = (int) num(text, "BirthYear");
                user.optIn = bool(text, "CommunicationsOptIn");
                user.partnerOptIn = bool(text, "PartnerCommunicationsOptIn");
                user.terms = bool(text, "TermsConditionsAccepted");
                user.registered = true;
                return accountReply(user, false);
            }
            if (p.length == 2 && p[0].equals("AppAction")) {
                int points = POINTS.containsKey(p[1]) ? POINTS.get(p[1]) : DEFAULT_POINTS;
                user.addPoints(points);
                return json("{\"AppActionKey\":" + q(p[1]) + ",\"PointsEarned\":" + points + ",\"Total\":" + user.total + "}");
            }
            if (path.equals("TriviaSetResponseSet")) {
                int points = 10 * (int) num(text, "Score");
                user.addPoints(points);
                return json("{\"TriviaSetId\":" + q(str(text, "TriviaSetId")) + ",\"PointsEarned\":" + points + ",\"Total\":" + user.total + "}");
            }
            if (path.equals("PollResponse")) {
                String key = str(text, "PollQuestionId") + "=" + str(text, "Value");
                pollCounts.put(key, pollCounts.containsKey(key) ? pollCounts.get(key) + 1 : 1);
                return json("{\"PollQuestionId\":" + q(str(text, "PollQuestionId")) + ",\"Value\":" + q(str(text, "Value"))
                        + ",\"Count\":" + pollCounts.get(key) + "}");
            }
            if (path.equals("PlatformEventRegistration")) {
                for (String existing : registrations.keySet()) {
                    if (registrationOwners.get(existing) == user
                            && Objects.equals(str(text, "PlatformEventId"), str(registrations.get(existing), "PlatformEventId"))) {
                        return json("{\"Id\":" + q(existing) + "}");
                    }
                }
                String id = Integer.toString(++lastId);
                registrations.put(id, "{\"Id\":" + q(id) + ",\"UserId\":" + q(user.id) + ",\"CreatedDateTime\":" + q(LocalDateTime.now().toString())
                        + ",\"PlatformEventId\":" + q(str(text, "PlatformEventId"))
                        + ",\"PelvaliaEventPlatformRegCode\":" + q(base + "User/" + user.id + "/QRCode") + "}");
                registrationOwners.put(id, user);
                return json("{\"Id\":" + q(id) + "}");
            }
            if (path.equals("photo")) {
                String id = Integer.toString(++lastId);
                photos(USER_GALLERY).add(0, "{\"Id\":" + q(id) + ",\"Caption\":" + q(str(text, "Caption")) + ",\"Source\":" + q(str(text, "Source"))
                        + ",\"Latitude\":" + num(text, "Latitude") + ",\"Longitude\":" + num(text, "Longitude")
                        + ",\"Asset\":{\"Container\":\"userphotos\",\"Name\":" + q(id + ".jpg") + ",\"Description\":" + q(str(text, "Caption"))
                        + ",\"ContentType\":\"image/jpeg\"},\"Sharing\":{\"IsPrivate\":" + bool(text, "IsPrivate") + "}}");
                return text(200, id + ":photo/" + id + "/asset");
            }
            if (p.length == 3 && p[0].equals("photo") && findPhoto(p[1]) != null) {
                if (p[2].equals("asset")) {
                    uploads.put("userphotos/" + p[1] + ".jpg", body);
                    return json("{\"Id\":" + q(p[1]) + "}");
                }
                if (p[2].equals("share")) {
                    return json("{\"photoShareUrl\":" + q(base + "photo/" + p[1] + "/image") + "}");
                }
                if (p[2].equals("sharelog")) {
                    return json("{\"Id\":" + q(p[1]) + "}");
                }
            }
        } else if (method.equals("DELETE") && p.length == 2 && p[0].equals("photo")) {
            for (List<String> list : photos.values()) {
                if (list.removeIf(photo -> p[1].equals(str(photo, "Id")))) {
                    uploads.remove("userphotos/" + p[1] + ".jpg");
                    return json("{\"Id\":" + q(p[1]) + "}");
                }
            }
        }
        return text(404, "Not found: " + method + " " + path);
    }

    /** Account/SignUp, Login, ExchangeToken, GhostRegistration, ForgotPassword. */
    static Reply account(String path, String text) {
        String email = str(text, "Email"), password = str(text, "Password");
        switch (path) {
            case "Account/SignUp":
                if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
                    return text(400, "Email and password are required");
                }
                if (findUser(email) != null) {
                    return text(409, "An account with that email already exists");
                }
                return accountReply(newUser(email, password), true);
            case "Account/Login":
                User user = findUser(email);
                if (user == null || !user.password.equals(password)) {
                    return text(401, "Wrong email or password");
                }
                return accountReply(user, false);
            case "Account/ExchangeToken":
                String login = str(text, "Provider") + ":" + str(text, "Token");
                User known = socialLogins.get(login);
                if (known != null) {
                    return accountReply(known, false);
                }
                User social = newUser(null, null);
                social.email = social.id + "@social.mailhost.example";
                socialLogins.put(login, social);
                return accountReply(social, true);
            case "Account/GhostRegistration":
                User ghost = newUser(null, null);
                ghost.email = ghost.id + "@ghost.mailhost.example";
                return accountReply(ghost, true);
            case "Account/ForgotPassword":
                return json("{\"Email\":" + q(email) + ",\"Sent\":" + (findUser(email) != null) + "}");
            default:
                return text(404, "Not found: " + path);
        }
    }

    /** The answer to every account call: a new token for the user. */
    static Reply accountReply(User user, boolean isNewUser) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return json("{\"Status\":" + q(SUCCESS) + ",\"Message\":\"\",\"IsNewUser\":" + isNewUser + ",\"User\":" + user.json()
                + ",\"LocalToken2\":{\"AccessToken\":" + q(token) + ",\"TokenType\":\"Bearer\"}}");
    }

    static User newUser(String email, String password) {
        User user = new User();
        user.id = Integer.toString(++lastId);
        user.email = email;
        user.password = password;
        users.put(user.id, user);
        return user;
    }

    static User findUser(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    static int todayPoints(User user) {
        return user.day.equals(LocalDate.now()) ? user.today : 0;
    }

    static String score(String metricJson, int total, String subject) {
        return "{\"Metric\":" + metricJson + ",\"Total\":" + total + ",\"SubjectName\":" + q(subject) + "}";
    }

    /** The photos of a gallery, first read from data/photos/<id>.jsonl (one Photo a line); null if none. */
    static List<String> photos(String galleryId) throws IOException {
        if (!photos.containsKey(galleryId)) {
            Path file = data.resolve("photos/" + galleryId + ".jsonl");
            if (!Files.exists(file)) {
                return null;
            }
            List<String> list = new ArrayList<>();
            for (String line : Files.readAllLines(file)) {
                if (!line.trim().isEmpty()) {
                    list.add(line.trim());
                }
            }
            photos.put(galleryId, list);
        }
        return photos.get(galleryId);
    }

    static String findPhoto(String id) throws IOException {
        photos(USER_GALLERY);
        for (List<String> list : photos.values()) {
            for (String photo : list) {
                if (id.equals(str(photo, "Id"))) {
                    return photo;
                }
            }
        }
        return null;
    }

    static Reply jsonFile(Path file, String base) throws IOException {
        if (!Files.exists(file)) {
            return text(404, "Not found: " + data.relativize(file));
        }
        return json(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{server}", base));
    }

    static Reply file(Path file) throws IOException {
        if (!Files.exists(file)) {
            return text(404, "Not found: " + data.relativize(file));
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file));
    }

    static Reply json(String json) {
        return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int code, String message) {
        return new Reply(code, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    // Minimal JSON: the first "name": value anywhere in the text, enough for the app's flat bodies.

    static String str(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n' || c == 't' || c == 'r') {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : '\r';
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    static double num(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    static boolean bool(String json, String name) {
        return Pattern.compile("\"" + name + "\"\\s*:\\s*true").matcher(json).find();
    }

    static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
