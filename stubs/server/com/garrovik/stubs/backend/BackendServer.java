// Stand-in for the project's backend server (the app's "mp2pgapi/front-end/" API): an HTTPS server on
// localhost that answers every action the app sends, computed from its data file (BackendData) and
// from the state that earlier calls changed; statuses and times follow the clock.
package com.garrovik.stubs.backend;

import com.garrovik.stubs.HttpsStandIn;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BackendServer extends HttpsStandIn {
    public static final String API_PATH = "/mp2pgapi/front-end/";
    public static final String DEFAULT_DATA_FILE = "stubs/backend-data.json";
    public static final String KEYSTORE_FILE = "stubs/server/com/garrovik/stubs/backend/backend.p12";
    public static final String KEYSTORE_PASSWORD = "backend-stub";
    public static final String PWTOKEN_SUFFIX = "-garrovik-md5";

    public static final String INVALID_TOKEN_ERROR = "Invalid token. Please log in again";
    public static final String EMPTY_LOGIN_ERROR = "Please enter login and password";
    public static final String WRONG_LOGIN_ERROR = "Invalid login or password";
    public static final String ZONE_NOT_FOUND_ERROR = "Parking zone not found";
    public static final String SESSION_NOT_FOUND_ERROR = "Parking session not found";
    public static final String SPACE_NOT_FOUND_ERROR = "Parking space not found";
    public static final String NO_VIOLATION_ERROR = "No violation found for this plate in this zone";
    public static final String ALREADY_TICKETED_ERROR = "This parking session is already ticketed";
    public static final String TICKETING_DISABLED_ERROR = "Ticketing is disabled for your company";
    public static final String UNKNOWN_VIOLATION_ERROR = "Unknown violation type";
    public static final String PWTOKEN_ERROR = "Invalid pwtoken";
    public static final String ORGANIZATION_ERROR = "Wrong organization";
    public static final String NO_CREDENTIALS_ERROR = "No T2 credentials for this organization";
    public static final String LOG_DATA_ERROR = "Cannot read log data";
    public static final String BAD_PARAMETER_ERROR = "Bad request parameter";

    private final String dataFile;
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final Object lock = new Object();
    private BackendData data;
    private long startSeconds;
    private final Map<String, BackendData.User> tokens = new HashMap<>();
    private final List<BackendData.Ticket> tickets = new ArrayList<>();
    private final List<BackendData.PushedLog> pushedLogs = new ArrayList<>();

    public BackendServer() {
        this(DEFAULT_DATA_FILE);
    }

    public BackendServer(String dataFile) {
        super(KEYSTORE_FILE, KEYSTORE_PASSWORD);
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        BackendServer backend = new BackendServer(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        backend.start(port);
        System.out.println("Backend stand-in serving " + backend.getUrl());
        Thread.currentThread().join();
    }

    /**
     * Loads the data file afresh (all earlier state is dropped) and serves on 127.0.0.1; port 0
     * takes any free port, see getPort().
     */
    public synchronized void start(int port) throws IOException {
        synchronized (lock) {
            load();
        }
        serve(port, Map.of(API_PATH, this::handle));
    }

    public String getUrl() {
        return "https://localhost:" + getPort() + API_PATH;
    }

    public List<BackendData.Ticket> getTickets() {
        synchronized (lock) {
            return new ArrayList<>(tickets);
        }
    }

    public List<BackendData.PushedLog> getPushedLogs() {
        synchronized (lock) {
            return new ArrayList<>(pushedLogs);
        }
    }

    private void load() throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        data = gson.fromJson(json, BackendData.class);
        startSeconds = now();
        for (BackendData.ParkingSession s : data.sessions) {
            s.startedAt = startSeconds + s.startOffsetMin * 60L;
            s.endedAt = startSeconds + s.endOffsetMin * 60L;
        }
        tokens.clear();
        tickets.clear();
        pushedLogs.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The app's HttpClient form-encodes POST bodies in ISO-8859-1 without naming a charset; curl
            // sends UTF-8. Without a named charset each value is read as UTF-8 when it is valid UTF-8.
            Charset charset = charset(exchange.getRequestHeaders().getFirst("Content-Type"));
            parseForm(new String(body, StandardCharsets.ISO_8859_1), charset, params);
        }
        JsonObject reply;
        synchronized (lock) {
            try {
                reply = answer(params);
            } catch (NumberFormatException e) {
                reply = error(BAD_PARAMETER_ERROR);
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    private static String decode(String encoded, Charset charset) {
        if (charset != null) return URLDecoder.decode(encoded, charset);
        byte[] bytes = URLDecoder.decode(encoded, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static void parseForm(String form, Charset charset, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key, charset), decode(value, charset));
        }
    }

    private JsonObject answer(Map<String, String> params) {
        String action = param(params, "action");
        if (action.equals("login")) return login(params);
        BackendData.User user = tokens.get(param(params, "token"));
        if (user == null) return error(INVALID_TOKEN_ERROR);
        switch (action) {
            case "parking_zones_info":
                return zonesInfo(user, params);
            case "parking_spaces_list":
                return spacesList(user);
            case "parking_zone_status":
                return zoneStatus(user, params);
            case "registration_types":
                return dictionary(action, data.registrationTypes);
            case "vehicle_body_types":
                return dictionary(action, data.vehicleBodyTypes);
            case "violation_types":
                return dictionary(action, data.violationTypes);
            case "parking_session_info":
                return sessionInfo(user, params);
            case "clear":
                return clear(user, params);
            case "acknowledge":
                return acknowledge(user, params);
            case "ticket":
                return ticket(user, params);
            case "ilpt":
                return credentials(user, params);
            case "push_troubleshooting_logs":
                return pushLogs(user, params);
            default:
                return error("Unknown action: " + action);
        }
    }

    private JsonObject login(Map<String, String> params) {
        String login = param(params, "login");
        String password = param(params, "password");
        if (login.isEmpty() || password.isEmpty()) return error(EMPTY_LOGIN_ERROR);
        BackendData.User user = null;
        for (BackendData.User u : data.users) {
            if (u.login.equals(login)) user = u;
        }
        if (user == null || !user.password.equals(password)) return error(WRONG_LOGIN_ERROR);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JsonObject reply = ok();
        reply.addProperty("token", token);
        reply.addProperty("firstname", user.firstname);
        reply.addProperty("lastname", user.lastname);
        reply.addProperty("organization_id", Integer.toString(user.organizationId));
        reply.addProperty("phone_number", user.phoneNumber);
        reply.addProperty("send_troubleshooting_logs", user.sendTroubleshootingLogs);
        reply.addProperty("send_troubleshooting_screen_shots", user.sendTroubleshootingScreenShots);
        JsonObject companyInfo = new JsonObject();
        companyInfo.addProperty("enable_ticketing", user.companyInfo.enableTicketing);
        reply.add("company_info", companyInfo);
        return reply;
    }

    private JsonObject zonesInfo(BackendData.User user, Map<String, String> params) {
        boolean withSubZones = param(params, "with_sub_zones").equals("1");
        JsonArray zones = new JsonArray();
        for (BackendData.Zone zone : data.zones) {
            if (zone.clientId != user.organizationId) continue;
            JsonObject z = new JsonObject();
            z.addProperty("id", zone.id);
            z.addProperty("number", zone.number);
            z.addProperty("name", zone.name);
            z.addProperty("client_id", zone.clientId);
            z.addProperty("address", zone.address);
            z.addProperty("city", zone.city);
            z.addProperty("state", zone.state);
            z.addProperty("zipcode", zone.zipcode);
            z.addProperty("country", zone.country);
            z.addProperty("latitude", zone.latitude);
            z.addProperty("longitude", zone.longitude);
            z.addProperty("soon_expire", zone.soonExpire);
            if (withSubZones) {
                JsonArray subZones = new JsonArray();
                for (BackendData.SubZone subZone : zone.subZones) {
                    JsonObject sz = new JsonObject();
                    sz.addProperty("id", subZone.id);
                    sz.addProperty("name", subZone.name);
                    sz.addProperty("parking_spaces_amount", subZone.spaces.size());
                    subZones.add(sz);
                }
                z.add("sub_zones", subZones);
            }
            zones.add(z);
        }
        JsonObject reply = ok();
        reply.add("parking_zones_info", zones);
        return reply;
    }

    private JsonObject spacesList(BackendData.User user) {
        JsonArray zones = new JsonArray();
        for (BackendData.Zone zone : data.zones) {
            if (zone.clientId != user.organizationId) continue;
            JsonArray subZones = new JsonArray();
            for (BackendData.SubZone subZone : zone.subZones) {
                JsonArray spaces = new JsonArray();
                for (BackendData.Space space : subZone.spaces) {
                    JsonObject sp = new JsonObject();
                    sp.addProperty(Integer.toString(space.id), space.number);
                    spaces.add(sp);
                }
                JsonObject sz = new JsonObject();
                sz.addProperty("id", subZone.id);
                sz.add("spaces", spaces);
                subZones.add(sz);
            }
            JsonObject z = new JsonObject();
            z.addProperty("id", zone.id);
            z.add("subzones", subZones);
            zones.add(z);
        }
        JsonObject reply = ok();
        reply.add("zones", zones);
        return reply;
    }

    private JsonObject zoneStatus(BackendData.User user, Map<String, String> params) {
        BackendData.Zone zone = ownZone(user, param(params, "parking_zone"));
        if (zone == null) return error(ZONE_NOT_FOUND_ERROR);
        long now = now();
        JsonObject z = new JsonObject();
        z.addProperty("id", zone.id);
        JsonArray occupied = new JsonArray();
        JsonArray violated = new JsonArray();
        JsonArray ticketed = new JsonArray();
        JsonArray acknowledged = new JsonArray();
        for (BackendData.ParkingSession s : data.sessions) {
            if (s.zoneId != zone.id || s.cleared) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("uid", s.id);
            if (s.spaceId != null) entry.addProperty("sid", s.spaceId);
            entry.addProperty("lp", text(s.licensePlate));
            entry.addProperty("ls", text(s.licenseState));
            entry.addProperty("left", s.endedAt - now);
            if (s.ticketed) {
                ticketed.add(entry);
            } else if (s.acknowledged) {
                acknowledged.add(entry);
            } else if (now >= s.endedAt) {
                violated.add(entry);
            } else {
                occupied.add(entry);
            }
        }
        z.add("occupied", occupied);
        z.add("violated", violated);
        z.add("ticketed", ticketed);
        z.add("acknowledged", acknowledged);
        JsonArray zones = new JsonArray();
        zones.add(z);
        JsonObject reply = ok();
        reply.add("parking_zone_status", zones);
        return reply;
    }

    private JsonObject dictionary(String action, List<BackendData.DictionaryItem> items) {
        JsonObject reply = ok();
        reply.add(action, gson.toJsonTree(items));
        return reply;
    }

    private JsonObject sessionInfo(BackendData.User user, Map<String, String> params) {
        BackendData.ParkingSession s = ownSession(user, param(params, "parking_session"));
        if (s == null) return error(SESSION_NOT_FOUND_ERROR);
        BackendData.Zone zone = zone(s.zoneId);
        int parkingFee = (int) Math.round(zone.hourlyRate * (s.endOffsetMin - s.startOffsetMin) / 60.0);
        int transactionFee = parkingFee > 0 ? zone.transactionFee : 0;
        BackendData.Space space = s.spaceId == null ? null : space(zone, s.spaceId);
        JsonObject info = new JsonObject();
        info.addProperty("space_number", space == null ? "" : space.number);
        info.addProperty("license_plate", text(s.licensePlate));
        info.addProperty("license_state", text(s.licenseState));
        info.addProperty("zone_number", zone.number);
        info.addProperty("status", now() < s.endedAt ? "Valid" : "Expired");
        info.addProperty("started_at_utc", s.startedAt);
        info.addProperty("ended_at_utc", s.endedAt);
        info.addProperty("parking_fee", parkingFee);
        info.addProperty("transaction_fee", transactionFee);
        info.addProperty("total", parkingFee + transactionFee);
        JsonObject reply = ok();
        reply.add("parking_session_info", info);
        return reply;
    }

    private JsonObject clear(BackendData.User user, Map<String, String> params) {
        List<BackendData.ParkingSession> found = new ArrayList<>();
        if (!param(params, "parking_session").isEmpty()) {
            BackendData.ParkingSession s = ownSession(user, param(params, "parking_session"));
            if (s != null && !s.cleared) found.add(s);
        } else if (!param(params, "license_number").isEmpty()) {
            String zoneId = param(params, "zone_id");
            for (BackendData.ParkingSession s : data.sessions) {
                if (!s.cleared && ownZone(user, Integer.toString(s.zoneId)) != null
                        && (zoneId.isEmpty() || s.zoneId == Integer.parseInt(zoneId))
                        && samePlate(s, param(params, "license_state"), param(params, "license_number"))) {
                    found.add(s);
                }
            }
        }
        if (found.isEmpty()) return error(SESSION_NOT_FOUND_ERROR);
        long now = now();
        JsonArray cleared = new JsonArray();
        for (BackendData.ParkingSession s : found) {
            s.cleared = true;
            s.endedAt = Math.min(s.endedAt, now);
            JsonObject item = new JsonObject();
            item.addProperty("space_id", s.spaceId == null ? 0 : s.spaceId);
            item.addProperty("parking_session", s.id);
            cleared.add(item);
        }
        JsonObject reply = ok();
        reply.add("clear", cleared);
        return reply;
    }

    private JsonObject acknowledge(BackendData.User user, Map<String, String> params) {
        BackendData.Zone zone = ownZone(user, param(params, "zone_id"));
        if (zone == null) return error(ZONE_NOT_FOUND_ERROR);
        long now = now();
        boolean found = false;
        for (BackendData.ParkingSession s : data.sessions) {
            if (s.zoneId == zone.id && !s.cleared && !s.ticketed && !s.acknowledged && now >= s.endedAt
                    && samePlate(s, param(params, "license_state"), param(params, "license_number"))) {
                s.acknowledged = true;
                found = true;
            }
        }
        return found ? ok() : error(NO_VIOLATION_ERROR);
    }

    private JsonObject ticket(BackendData.User user, Map<String, String> params) {
        if (!user.companyInfo.enableTicketing) return error(TICKETING_DISABLED_ERROR);
        BackendData.Zone zone = ownZone(user, param(params, "zone_id"));
        if (zone == null) return error(ZONE_NOT_FOUND_ERROR);
        String violationType = param(params, "violation_type");
        Integer fine = data.fines.get(violationType);
        if (violationType.isEmpty() || fine == null) return error(UNKNOWN_VIOLATION_ERROR);
        String spaceId = param(params, "space_id");
        if (!spaceId.isEmpty() && space(zone, Integer.parseInt(spaceId)) == null) return error(SPACE_NOT_FOUND_ERROR);
        String plate = param(params, "license_number");
        String state = param(params, "license_state");

        BackendData.ParkingSession session = null;
        if (!param(params, "parking_session").isEmpty()) {
            session = ownSession(user, param(params, "parking_session"));
            if (session == null || session.zoneId != zone.id) return error(SESSION_NOT_FOUND_ERROR);
        } else {
            for (BackendData.ParkingSession s : data.sessions) {
                if (s.zoneId != zone.id || s.cleared) continue;
                if (!spaceId.isEmpty() ? s.spaceId != null && s.spaceId == Integer.parseInt(spaceId)
                        : !plate.isEmpty() && samePlate(s, state, plate)) {
                    session = s;
                }
            }
        }
        long now = now();
        if (session == null) {
            session = new BackendData.ParkingSession();
            for (BackendData.ParkingSession s : data.sessions) {
                session.id = Math.max(session.id, s.id);
            }
            session.id++;
            session.zoneId = zone.id;
            session.spaceId = spaceId.isEmpty() ? null : Integer.parseInt(spaceId);
            session.licensePlate = plate;
            session.licenseState = state;
            session.startOffsetMin = (int) ((now - startSeconds) / 60);
            session.endOffsetMin = session.startOffsetMin;
            session.startedAt = now;
            session.endedAt = now;
            data.sessions.add(session);
        }
        if (session.ticketed) return error(ALREADY_TICKETED_ERROR);
        session.ticketed = true;
        if ((session.licensePlate == null || session.licensePlate.isEmpty()) && !plate.isEmpty()) {
            session.licensePlate = plate;
            session.licenseState = state;
        }

        BackendData.Ticket ticket = new BackendData.Ticket();
        ticket.ticketNumber = Long.toString(data.nextTicketNumber++);
        ticket.login = user.login;
        ticket.sessionId = session.id;
        ticket.violationType = Integer.parseInt(violationType);
        ticket.fine = fine;
        ticket.issuedAt = now;
        ticket.fields = new HashMap<>(params);
        ticket.fields.remove("token");
        tickets.add(ticket);

        JsonObject reply = ok();
        reply.addProperty("ticket_number", ticket.ticketNumber);
        reply.addProperty("issued_at_utc", ticket.issuedAt);
        reply.addProperty("fine", Integer.toString(fine));
        reply.addProperty("started_at_utc", session.startedAt);
        reply.addProperty("ended_at_utc", session.endedAt);
        reply.addProperty("barcode", ticket.ticketNumber);
        return reply;
    }

    private JsonObject credentials(BackendData.User user, Map<String, String> params) {
        String datetime = param(params, "datetime");
        if (datetime.isEmpty() || !md5(datetime + PWTOKEN_SUFFIX).equalsIgnoreCase(param(params, "pwtoken"))) {
            return error(PWTOKEN_ERROR);
        }
        if (!param(params, "organization_id").equals(Integer.toString(user.organizationId))) {
            return error(ORGANIZATION_ERROR);
        }
        for (BackendData.T2Credentials c : data.t2Credentials) {
            if (c.organizationId == user.organizationId) {
                JsonObject reply = ok();
                reply.addProperty("login", c.login);
                reply.addProperty("password", c.password);
                reply.addProperty("stall_info_token", c.stallInfoToken);
                reply.addProperty("plate_info_token", c.plateInfoToken);
                reply.addProperty("api_type", c.apiType);
                return reply;
            }
        }
        return error(NO_CREDENTIALS_ERROR);
    }

    private JsonObject pushLogs(BackendData.User user, Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        boolean hasEntry = false;
        try {
            byte[] zip = Base64.getMimeDecoder().decode(param(params, "log_data"));
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    hasEntry = true;
                    text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IllegalArgumentException | IOException e) {
            return error(LOG_DATA_ERROR);
        }
        if (!hasEntry) return error(LOG_DATA_ERROR);
        BackendData.PushedLog log = new BackendData.PushedLog();
        log.login = user.login;
        log.text = text.toString();
        pushedLogs.add(log);
        return ok();
    }

    private BackendData.Zone zone(int id) {
        for (BackendData.Zone zone : data.zones) {
            if (zone.id == id) return zone;
        }
        return null;
    }

    private BackendData.Zone ownZone(BackendData.User user, String id) {
        if (id.isEmpty()) return null;
        BackendData.Zone zone = zone(Integer.parseInt(id));
        return zone != null && zone.clientId == user.organizationId ? zone : null;
    }

    private BackendData.ParkingSession ownSession(BackendData.User user, String id) {
        if (id.isEmpty()) return null;
        for (BackendData.ParkingSession s : data.sessions) {
            if (s.id == Integer.parseInt(id)) {
                return ownZone(user, Integer.toString(s.zoneId)) != null ? s : null;
            }
        }
        return null;
    }

    private static BackendData.Space space(BackendData.Zone zone, int id) {
        for (BackendData.SubZone subZone : zone.subZones) {
            for (BackendData.Space space : subZone.spaces) {
                if (space.id == id) return space;
            }
        }
        return null;
    }

    private static boolean samePlate(BackendData.ParkingSession s, String state, String plate) {
        String sessionState = s.licenseState == null ? "" : s.licenseState;
        return s.licensePlate != null && s.licensePlate.equalsIgnoreCase(plate)
                && (state.isEmpty() || sessionState.equalsIgnoreCase(state));
    }

    private static String param(Map<String, String> params, String name) {
        return text(params.get(name));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0');
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "1");
        return reply;
    }

    private static JsonObject error(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "0");
        reply.addProperty("error", text);
        return reply;
    }
}
