package com.cysalin.stubs;

// Stands in for the practice's servers, all on one local host: the V2 REST API (/v2/..., auth by
// the request_key query parameter), the V3 REST API (/api/v3/..., auth by the X-Auth-Token header),
// the card payment providers behind them (a plain billing service that records each sale), and,
// through PubNubRelay, the PubNub realtime service. Its state is seeded from stubs/server/seed.json
// (read relative to the working directory) and kept in public fields that tests can inspect.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final String SEED = "stubs/server/seed.json";
    // Messages in one page of GET /api/v3/messages when the request names no page_limit.
    private static final int MESSAGE_PAGE = 20;

    // Practices by practice_id, with their settings and payment_provider ("worldpay" or another).
    public final Map<String, JsonObject> practices = new ConcurrentHashMap<>();
    // Patient accounts by account_id; "password" is null until sign-up, "status" is "active" or
    // "deactivated", "connections" are the chat contacts and "cards" the V3 feed cards.
    public final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    public final List<JsonObject> providers = new CopyOnWriteArrayList<>();
    // The practices' patient records, each with its guarantor_id and practice_id.
    public final List<JsonObject> patients = new CopyOnWriteArrayList<>();
    // Intake and COVID forms by id; a PUT stores the submitted answers in "data".
    public final Map<String, JsonObject> intakeForms = new ConcurrentHashMap<>();
    public final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    public final List<JsonObject> paymentRequests = new CopyOnWriteArrayList<>();
    // Saved cards of the non-Worldpay provider, and saved Worldpay payment accounts.
    public final List<JsonObject> cards = new CopyOnWriteArrayList<>();
    public final List<JsonObject> wpAccounts = new CopyOnWriteArrayList<>();
    // Every sale the billing service made, and the payments written back to the practice.
    public final List<JsonObject> sales = new CopyOnWriteArrayList<>();
    public final List<JsonObject> paymentDetails = new CopyOnWriteArrayList<>();
    // Every email sent: {to, template, ...}.
    public final List<JsonObject> emails = new CopyOnWriteArrayList<>();
    // The last verification code sent, by the username it was asked for.
    public final Map<String, String> verificationCodes = new ConcurrentHashMap<>();
    // Uploaded chat media by file name, served at /media/{name}.
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();
    public final PubNubRelay pubnub;
    // Faults tests set up with failNext, by the start of "METHOD /path" they answer.
    private final Map<String, Reply> faults = new ConcurrentHashMap<>();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private int sequence = 1000;

    private StubServer(JsonObject seed) throws IOException {
        pubnub = new PubNubRelay(seed.getAsJsonObject("pubnub"));
        for (JsonElement e : seed.getAsJsonArray("practices")) practices.put(str(e.getAsJsonObject(), "practice_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("accounts")) accounts.put(str(e.getAsJsonObject(), "account_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("intake_forms")) intakeForms.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        addAll(providers, seed.getAsJsonArray("providers"));
        addAll(patients, seed.getAsJsonArray("patients"));
        addAll(messages, seed.getAsJsonArray("messages"));
        addAll(paymentRequests, seed.getAsJsonArray("payment_requests"));
        addAll(cards, seed.getAsJsonArray("cards"));
        addAll(wpAccounts, seed.getAsJsonArray("wp_accounts"));
        // A request seeded without an insert time was made just now, so it counts as recent.
        for (JsonObject request : paymentRequests) {
            if (str(request, "insert_datetime") == null) request.addProperty("insert_datetime", now());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static StubServer start() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
            return new StubServer(JsonParser.parseString(text).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        pubnub.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * The next request whose "METHOD /path" starts with [request] is answered, once, with [status]
     * and [body] as it is (JSON or not, "" for none) instead of its own reply; status 0 closes the
     * connection with no reply at all, as a network failure does.
     */
    public void failNext(String request, int status, String body) {
        faults.put(request, new Reply(status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The practice sends a chat message: it is stored like one the app sends, and announced on
     * PubNub on the recipient's channel, as the app announces its own to the practice.
     */
    public synchronized JsonObject sendMessage(String fromId, String toId, String text) {
        return sendMessage(fromId, toId, "text", text);
    }

    // As above, of any type: "text", or "start_consultation" / "end_consultation" for the rows
    // that mark a telehealth session.
    public synchronized JsonObject sendMessage(String fromId, String toId, String type, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        message.addProperty("created_at", System.currentTimeMillis());
        message.addProperty("channel", channel(fromId, toId));
        message.addProperty("type", type);
        message.addProperty("from_id", fromId);
        message.addProperty("to_id", toId);
        storeMessage(message);
        JsonObject notice = new JsonObject();
        notice.addProperty("type", type);
        notice.addProperty("fromId", fromId);
        notice.addProperty("channel", str(message, "channel"));
        pubnub.publish(toId, notice);
        return message;
    }

    /**
     * The practice asks the patient for a telehealth session ("practice_requested") or ends the
     * running one ("none", which posts the end_consultation row), and tells the patient's app on
     * PubNub with the status as the type.
     */
    public synchronized void consultation(String fromId, String toId, String status) {
        JsonObject connection = connection(accounts.get(toId), fromId);
        connection.addProperty("consultation_status", status);
        if ("none".equals(status)) {
            connection.add("consultation_id", JsonNull.INSTANCE);
            sendMessage(fromId, toId, "end_consultation", "");
            return;
        }
        JsonObject notice = new JsonObject();
        notice.addProperty("type", status);
        notice.addProperty("fromId", fromId);
        notice.addProperty("channel", channel(fromId, toId));
        pubnub.publish(toId, notice);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // Thrown to answer with an error status and body.
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        Failure(int status, JsonElement body) {
            super(body.toString());
            reply = Reply.json(status, body);
        }
    }

    private static final class Request {
        final String method;
        final String path;
        final String rawPath;
        final Map<String, String> query = new LinkedHashMap<>();
        final Headers headers;
        final byte[] body;
        private JsonObject json;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            rawPath = exchange.getRequestURI().getRawPath();
            headers = exchange.getRequestHeaders();
            body = exchange.getRequestBody().readAllBytes();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    // A parameter sent twice (request_key by both the caller and the interceptor)
                    // keeps its first value.
                    query.putIfAbsent(name, value);
                }
            }
        }

        JsonObject json() {
            if (json == null) {
                try {
                    json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Failure(400, v2Error("400", "Bad Request", "The request body is not a JSON object."));
                }
            }
            return json;
        }

        String field(String name) {
            return str(json(), name);
        }

        Matcher match(String method, String pattern) {
            if (!this.method.equals(method)) return null;
            Matcher m = Pattern.compile(pattern).matcher(path);
            return m.matches() ? m : null;
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = fault(request.method + " " + request.path);
            if (reply != null && reply.status == 0) {
                exchange.close();
                return;
            }
            if (reply == null) reply = pubnub.handle(request.method, request.rawPath, request.query);
            if (reply == null) {
                synchronized (this) {
                    reply = route(request);
                }
            }
        } catch (Failure f) {
            reply = f.reply;
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject body = new JsonObject();
            body.addProperty("status", "error");
            body.addProperty("message", String.valueOf(e));
            reply = Reply.json(500, body);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply fault(String request) {
        for (String key : faults.keySet()) {
            if (request.startsWith(key)) return faults.remove(key);
        }
        return null;
    }

    private Reply route(Request r) {
        Matcher m;
        // V2
        if (r.match("POST", "/v2/accounts/deactivate") != null) return deactivateAccount(r);
        if (r.match("GET", "/v2/providers") != null) return getProviders(r);
        if (r.match("GET", "/v2/patients") != null) return getPatients(r);
        if (r.match("GET", "/v2/vet_patients") != null) return getVetPatient(r);
        if (r.match("GET", "/v2/payment_requests") != null) return getPaymentRequests(r);
        if ((m = r.match("PUT", "/v2/payment_requests/([^/]+)")) != null) return updatePaymentRequest(r, m.group(1));
        if (r.match("POST", "/v2/transaction_receipts") != null) return sendTransactionReceipt(r);
        if (r.match("POST", "/v2/payment_details") != null) return postPaymentDetails(r, "sphere");
        if (r.match("POST", "/v2/wp/payment_details") != null) return postPaymentDetails(r, "worldpay");
        if (r.match("POST", "/v2/wp/payment_accounts") != null) return createWpAccount(r);
        if (r.match("GET", "/v2/wp/payment_accounts") != null) return getWpAccounts(r);
        if (r.match("PUT", "/v2/wp/payment_accounts/default") != null) return setDefaultWpAccount(r);
        if ((m = r.match("DELETE", "/v2/wp/payment_accounts/([^/]+)")) != null) return deleteWpAccount(r, m.group(1));
        if (r.match("POST", "/v2/wp/payments") != null) return wpSale(r);
        if (r.match("POST", "/v2/payment_cards") != null) return addCard(r);
        if (r.match("GET", "/v2/payment_cards") != null) return getCards(r);
        if (r.match("PUT", "/v2/payment_cards/default") != null) return setDefaultCard(r);
        if ((m = r.match("DELETE", "/v2/payment_cards/([^/]+)")) != null) return deleteCard(r, m.group(1));
        if (r.match("POST", "/v2/sales") != null) return saleBySavedCard(r);
        if (r.match("POST", "/v2/sales/card") != null) return saleByCard(r);
        // V3
        if (r.match("POST", "/api/v3/users/signin") != null) return signIn(r);
        if (r.match("POST", "/api/v3/users/patient_birthdate_signup") != null) return signUp(r);
        if (r.match("GET", "/api/v3/users/get_verification_code") != null) return sendVerificationCode(r);
        if (r.match("GET", "/api/v3/users/reset_password") != null) return resetPassword(r);
        if (r.match("POST", "/api/v3/messages") != null) return createMessage(r);
        if (r.match("GET", "/api/v3/messages") != null) return getMessages(r);
        if ((m = r.match("DELETE", "/api/v3/cards/([^/]+)")) != null) return deleteFeedCard(r, m.group(1));
        if (r.match("GET", "/api/v3/connection") != null) return getConnections(r, r.query.get("connected_account_id"));
        if (r.match("GET", "/api/v3/connections") != null) return getConnections(r, null);
        if (r.match("POST", "/api/v3/consultation_status") != null) return postConsultationStatus(r);
        if (r.match("POST", "/api/v3/send_consent_email") != null) return sendConsentEmail(r);
        if ((m = r.match("PUT", "/api/v3/intake_forms/([^/]+)")) != null) return updateIntakeForm(r, m.group(1));
        if (r.match("POST", "/api/v3/send_email") != null) return sendEmail(r);
        if ((m = r.match("GET", "/media/([^/]+)")) != null && media.containsKey(m.group(1))) {
            String name = m.group(1);
            String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            return new Reply(200, type, media.get(name));
        }
        JsonObject body = new JsonObject();
        body.addProperty("status", "error");
        body.addProperty("message", "No such endpoint: " + r.method + " " + r.path);
        return Reply.json(404, body);
    }

    // ---------------------------------------------------------------- sessions

    // A signed-in profile: the request key the sign-in issued for one profile of an account.
    private static final class Session {
        final JsonObject account;
        final JsonObject profile;

        Session(JsonObject account, JsonObject profile) {
            this.account = account;
            this.profile = profile;
        }

        String accountId() {
            return str(account, "account_id");
        }

        String practiceId() {
            return str(profile, "practice_id");
        }

        String guarantorId() {
            return str(profile, "guarantor_id");
        }
    }

    private Session session(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s != null && "active".equals(str(s.account, "status")) ? s : null;
    }

    // V2 calls carry the key as the request_key query parameter (or, failing that, in the body).
    private Session v2Session(Request r) {
        String token = r.query.get("request_key");
        if (token == null && r.body.length > 0) token = r.field("request_key");
        Session s = session(token);
        if (s == null) throw new Failure(401, v2Error("401", "Unauthorized", "The request key is missing or not valid."));
        return s;
    }

    private Session v3Session(Request r) {
        Session s = session(r.headers.getFirst("X-Auth-Token"));
        if (s == null) throw new Failure(401, v3Status("error", 401, "The auth token is missing or not valid."));
        return s;
    }

    // The patient ids a profile may see: an adult patient's own ids, else the guarantor's family.
    private List<String> family(Session s) {
        List<String> ids = new ArrayList<>();
        if (bool(s.profile, "is_adult_patient")) {
            ids.addAll(Arrays.asList(str(s.profile, "patient_id").split(",")));
        } else {
            for (JsonObject patient : patients) {
                if (s.practiceId().equals(str(patient, "practice_id")) && s.guarantorId().equals(str(patient, "guarantor_id"))) {
                    ids.add(str(patient, "patient_id"));
                }
            }
        }
        return ids;
    }

    private JsonObject accountByUsername(String username) {
        if (username == null || username.isEmpty()) return null;
        String digits = username.replaceAll("\\D", "");
        for (JsonObject account : accounts.values()) {
            if (username.equalsIgnoreCase(str(account, "email"))) return account;
            String cell = str(account, "cell");
            if (!digits.isEmpty() && cell != null && digits.equals(cell.replaceAll("\\D", ""))) return account;
        }
        return null;
    }

    // The signed-in user ("response" of sign-in and sign-up), with a new request key per profile.
    private JsonObject signedIn(JsonObject account) {
        JsonObject user = without(account, "password", "signup_code", "birthdate", "status", "connections", "cards",
                "intake_form_id", "covid_form_id", "profiles");
        JsonArray profiles = new JsonArray();
        JsonArray practiceList = new JsonArray();
        for (JsonElement e : account.getAsJsonArray("profiles")) {
            JsonObject profile = e.getAsJsonObject();
            JsonObject practice = practices.get(str(profile, "practice_id"));
            String token = UUID.randomUUID().toString();
            sessions.put(token, new Session(account, profile));
            JsonObject issued = profile.deepCopy();
            issued.addProperty("request_key", token);
            issued.addProperty("payment_provider", str(practice, "payment_provider"));
            issued.add("worldpay_enabled", practice.get("worldpay_enabled"));
            profiles.add(issued);
            practiceList.add(without(practice, "settings", "payment_provider", "worldpay_enabled"));
            if (!user.has("settings")) user.add("settings", practice.get("settings").deepCopy());
        }
        user.add("profiles", profiles);
        user.add("practices", practiceList);
        JsonObject intake = intakeForms.get(String.valueOf(str(account, "intake_form_id")));
        JsonObject covid = intakeForms.get(String.valueOf(str(account, "covid_form_id")));
        if (intake != null) user.add("intake_form", intake.deepCopy());
        if (covid != null) user.add("covid_form", covid.deepCopy());
        JsonObject response = v3Status("success", 200, null);
        response.add("response", user);
        return response;
    }

    // ---------------------------------------------------------------- V3: users

    private Reply signIn(Request r) {
        JsonObject account = accountByUsername(r.field("un"));
        if (account == null || str(account, "password") == null || !str(account, "password").equals(r.field("pw"))) {
            JsonObject error = new JsonObject();
            error.addProperty("status", "error");
            error.addProperty("error_code", 401);
            error.addProperty("massage", "Invalid username or password.");
            return Reply.json(401, error);
        }
        if (!"active".equals(str(account, "status"))) {
            JsonObject error = new JsonObject();
            error.addProperty("status", "error");
            error.addProperty("error_code", 401);
            error.add("response", v2Error("401", "Unauthorized", "This account has been deactivated."));
            return Reply.json(401, error);
        }
        return Reply.json(200, signedIn(account));
    }

    // Sign-up names no user: the emailed code and the birthdate find the account.
    private Reply signUp(Request r) {
        String code = r.field("verification_code");
        String birthdate = r.field("birthdate");
        String password = r.field("pw");
        if (password == null || password.isEmpty()) return Reply.json(400, v3Status("error", 400, "A password is required."));
        for (JsonObject account : accounts.values()) {
            if (code != null && code.equals(str(account, "signup_code")) && birthdate != null && birthdate.equals(str(account, "birthdate"))) {
                if (str(account, "password") != null) {
                    return Reply.json(409, v3Status("error", 409, "An account already exists for this patient."));
                }
                account.addProperty("password", password);
                account.addProperty("registration_date", today());
                account.addProperty("status", "active");
                return Reply.json(200, signedIn(account));
            }
        }
        return Reply.json(401, v3Status("error", 401, "Incorrect verification code or birthday."));
    }

    private Reply sendVerificationCode(Request r) {
        String username = r.query.get("un");
        JsonObject account = accountByUsername(username);
        if (account == null || str(account, "password") == null) {
            return Reply.json(200, v3Status("error", 404, "No account was found for that username."));
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        verificationCodes.put(username, code);
        JsonObject email = new JsonObject();
        email.addProperty("to", str(account, "email"));
        email.addProperty("template", "verification_code");
        email.addProperty("code", code);
        emails.add(email);
        return Reply.json(200, v3Status("success", 200, "A verification code was sent to your email."));
    }

    private Reply resetPassword(Request r) {
        String username = r.query.get("un");
        JsonObject account = accountByUsername(username);
        String code = username == null ? null : verificationCodes.get(username);
        JsonObject answer = new JsonObject();
        if (account == null || code == null || !code.equals(r.query.get("vcode")) || r.query.getOrDefault("pw", "").isEmpty()) {
            answer.addProperty("http_code", "400");
            answer.addProperty("http_code_desc", "Bad Request");
            answer.addProperty("sikka_status_code", "API4002");
            answer.addProperty("short_message", "Invalid verification code");
            answer.addProperty("long_message", "The verification code is not valid for this username.");
            return Reply.json(400, answer);
        }
        account.addProperty("password", r.query.get("pw"));
        verificationCodes.remove(username);
        answer.addProperty("http_code", "200");
        answer.addProperty("http_code_desc", "OK");
        answer.addProperty("sikka_status_code", "API4001");
        answer.addProperty("short_message", "Password reset");
        answer.addProperty("long_message", "Your password has been reset.");
        return Reply.json(200, answer);
    }

    // ---------------------------------------------------------------- V3: chat and connections

    private Reply createMessage(Request r) {
        Session s = v3Session(r);
        JsonObject message = new JsonObject();
        String contentType = String.valueOf(r.headers.getFirst("Content-Type"));
        Map<String, String> fields = new LinkedHashMap<>();
        if (contentType.startsWith("multipart/")) {
            fields.putAll(r.query);
            for (Part part : parts(r, contentType)) {
                String name = part.filename.isEmpty() ? UUID.randomUUID() + "-" + part.name : part.filename;
                media.put(name, part.content);
                String link = url() + "/media/" + name;
                if (part.name.equals("video")) message.addProperty("video_url", link);
                else if (part.name.equals("thumbnail")) message.addProperty("thumbnail_url", link);
                else message.addProperty("url", link);
            }
        } else {
            for (Map.Entry<String, JsonElement> e : r.json().entrySet()) fields.put(e.getKey(), str(r.json(), e.getKey()));
        }
        if (!s.accountId().equals(fields.get("from_id"))) {
            return Reply.json(403, v3Status("error", 403, "Messages can only be sent from your own account."));
        }
        for (String key : new String[]{"text", "channel", "type", "sub_type", "from_id", "to_id", "full_name"}) {
            if (fields.get(key) != null) message.addProperty(key, fields.get(key));
        }
        long createdAt;
        try {
            createdAt = Long.parseLong(fields.get("created_at"));
        } catch (RuntimeException e) {
            createdAt = System.currentTimeMillis();
        }
        message.addProperty("created_at", createdAt);
        if (str(message, "channel") == null || str(message, "channel").isEmpty()) {
            message.addProperty("channel", channel(fields.get("from_id"), fields.get("to_id")));
        }
        storeMessage(message);
        JsonObject response = v3Status("success", 200, null);
        response.add("response", message);
        return Reply.json(200, response);
    }

    // Oldest first; without created_at the newest page, with it the page just older than it.
    private Reply getMessages(Request r) {
        Session s = v3Session(r);
        String channel = r.query.get("channel");
        if (channel == null || !Arrays.asList(channel.split("_")).contains(s.accountId())) {
            return Reply.json(403, v3Status("error", 403, "That channel is not yours."));
        }
        long before = parseLong(r.query.get("created_at"), 0);
        long limit = parseLong(r.query.get("page_limit"), 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject message : messages) {
            long createdAt = message.get("created_at").getAsLong();
            if (channel.equals(str(message, "channel")) && (before <= 0 || createdAt < before)) found.add(message);
        }
        found.sort(Comparator.comparingLong(o -> o.get("created_at").getAsLong()));
        int size = (int) (limit > 0 ? limit : MESSAGE_PAGE);
        found = found.subList(Math.max(0, found.size() - size), found.size());
        JsonArray list = new JsonArray();
        for (JsonObject message : found) list.add(message.deepCopy());
        JsonObject response = v3Status("success", 200, null);
        response.addProperty("count", list.size());
        response.add("response", list);
        return Reply.json(200, response);
    }

    private void storeMessage(JsonObject message) {
        messages.add(message);
        // The sender's and the recipient's connection to each other show it as the last message.
        for (String[] pair : new String[][]{{str(message, "from_id"), str(message, "to_id")}, {str(message, "to_id"), str(message, "from_id")}}) {
            JsonObject connection = connection(accounts.get(String.valueOf(pair[0])), pair[1]);
            if (connection != null) {
                connection.addProperty("last_message", str(message, "text"));
                connection.addProperty("updated_at", String.valueOf(message.get("created_at").getAsLong()));
            }
        }
    }

    private Reply getConnections(Request r, String connectedAccountId) {
        Session s = v3Session(r);
        if (!s.accountId().equals(r.query.get("account_id"))) {
            return Reply.json(403, v3Status("error", 403, "That account is not yours."));
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : s.account.getAsJsonArray("connections")) {
            if (connectedAccountId == null || connectedAccountId.equals(str(e.getAsJsonObject(), "account_id"))) list.add(e.deepCopy());
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.addProperty("count", list.size());
        response.add("response", list);
        return Reply.json(200, response);
    }

    // The patient accepts ("active") or declines ("patient_declined") a telehealth session.
    private Reply postConsultationStatus(Request r) {
        Session s = v3Session(r);
        JsonObject connection = connection(s.account, r.field("provider_account_id"));
        String status = r.field("consultation_status");
        if (!s.accountId().equals(r.field("patient_account_id")) || connection == null || status == null) {
            return Reply.json(400, v3Status("error", 400, "Unknown connection or status."));
        }
        connection.addProperty("consultation_status", status);
        if ("active".equals(status) && str(connection, "consultation_id") == null) {
            connection.addProperty("consultation_id", "C-" + next());
            // The practice's side starts the session: its start row goes into the chat.
            sendMessage(r.field("provider_account_id"), s.accountId(), "start_consultation", "");
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.add("connection", connection.deepCopy());
        return Reply.json(200, response);
    }

    private Reply deleteFeedCard(Request r, String cardId) {
        Session s = v3Session(r);
        JsonArray list = s.account.getAsJsonArray("cards");
        for (int i = 0; i < list.size(); i++) {
            JsonObject card = list.get(i).getAsJsonObject();
            if (cardId.equals(str(card, "card_id")) && String.valueOf(r.query.get("card_type")).equals(str(card, "card_type"))) {
                list.remove(i);
                return Reply.json(200, v3Status("success", 200, "Card deleted."));
            }
        }
        return Reply.json(404, v3Status("error", 404, "Card not found."));
    }

    // ---------------------------------------------------------------- V3: consent, forms, email

    private Reply sendConsentEmail(Request r) {
        Session s = v3Session(r);
        String name = r.field("patient_name");
        if (!s.accountId().equals(r.field("patient_account_id")) || name == null || name.trim().isEmpty()) {
            return Reply.json(400, v3Status("error", 400, "The patient's name is required."));
        }
        s.account.addProperty("virtual_consent_given", true);
        s.account.addProperty("virtual_consent_form", str(s.account, "virtual_consent_form") + " " + name);
        JsonObject email = r.json().deepCopy();
        email.addProperty("to", str(practices.get(s.practiceId()), "email"));
        email.addProperty("template", "virtual_consent");
        emails.add(email);
        return Reply.json(200, v3Status("success", 200, "Consent recorded."));
    }

    // One path for both forms: the COVID form sends "data" as one form, the intake form as a list.
    private Reply updateIntakeForm(Request r, String id) {
        Session s = v3Session(r);
        JsonObject form = intakeForms.get(id);
        if (form == null || !s.accountId().equals(str(form, "patient_account_id"))) {
            return Reply.json(404, v3Status("error", 404, "Form not found."));
        }
        JsonElement data = r.json().get("data");
        if (data == null || data.isJsonArray() != form.get("data").isJsonArray()) {
            return Reply.json(400, v3Status("error", 400, "The form data is missing or has the wrong shape."));
        }
        form.add("data", data);
        form.addProperty("patient_id", r.field("patient_id"));
        form.addProperty("updated_at", System.currentTimeMillis());
        JsonObject response = v3Status("success", 200, null);
        response.add("response", form.deepCopy());
        return Reply.json(200, response);
    }

    private Reply sendEmail(Request r) {
        v3Session(r);
        JsonObject email = r.json().deepCopy();
        if (str(email, "provider_email") == null || str(email, "provider_email").isEmpty()) {
            return Reply.json(400, v3Status("error", 400, "No recipient."));
        }
        email.addProperty("to", str(email, "provider_email"));
        email.addProperty("template", str(email, "message_template"));
        emails.add(email);
        return Reply.json(200, v3Status("success", 200, "Email sent."));
    }

    // ---------------------------------------------------------------- V2: account, people

    private Reply deactivateAccount(Request r) {
        JsonObject account = accounts.get(String.valueOf(r.field("account_id")));
        if (account == null || account != accountByUsername(r.field("un")) || str(account, "password") == null
                || !str(account, "password").equals(r.field("pw")) || !"active".equals(str(account, "status"))) {
            return Reply.json(401, v2Error("401", "Unauthorized", "The password is not correct."));
        }
        account.addProperty("status", "deactivated");
        sessions.values().removeIf(s -> s.account == account);
        return Reply.json(200, v3Status("success", 200, "Account deactivated."));
    }

    private Reply getProviders(Request r) {
        Session s = v2Session(r);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject provider : providers) if (s.practiceId().equals(str(provider, "practice_id"))) found.add(provider);
        return Reply.json(200, page(found));
    }

    private Reply getPatients(Request r) {
        Session s = v2Session(r);
        List<String> family = family(s);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject patient : patients) {
            if (s.practiceId().equals(str(patient, "practice_id")) && family.contains(str(patient, "patient_id"))) found.add(patient);
        }
        return Reply.json(200, page(found));
    }

    private Reply getVetPatient(Request r) {
        Session s = v2Session(r);
        for (JsonObject patient : patients) {
            if (s.practiceId().equals(str(patient, "practice_id")) && s.guarantorId().equals(str(patient, "guarantor_id"))
                    && s.guarantorId().equals(r.query.get("guarantor_id"))) {
                return Reply.json(200, patient.deepCopy());
            }
        }
        return Reply.json(404, v2Error("404", "Not Found", "No patient was found for this guarantor."));
    }

    // ---------------------------------------------------------------- V2: payment requests

    private Reply getPaymentRequests(Request r) {
        Session s = v2Session(r);
        List<String> family = family(s);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject request : paymentRequests) {
            if (s.practiceId().equals(str(request, "practice_id")) && family.contains(str(request, "patient_id"))) found.add(request);
        }
        return Reply.json(200, page(found));
    }

    // A pending request becomes "completed" (with its transaction) or "declined".
    private Reply updatePaymentRequest(Request r, String id) {
        Session s = v2Session(r);
        JsonObject request = null;
        for (JsonObject candidate : paymentRequests) {
            if (id.equals(str(candidate, "id")) && s.practiceId().equals(str(candidate, "practice_id"))
                    && family(s).contains(str(candidate, "patient_id"))) request = candidate;
        }
        if (request == null) return Reply.json(404, v2Error("404", "Not Found", "No such payment request."));
        String status = r.field("transaction_status");
        if (!"completed".equals(status) && !"declined".equals(status)) {
            return Reply.json(400, v2Error("400", "Bad Request", "transaction_status must be completed or declined."));
        }
        if (!"pending".equals(str(request, "transaction_status"))) {
            return Reply.json(409, v2Error("409", "Conflict", "This payment request is no longer pending."));
        }
        request.addProperty("transaction_status", status);
        request.addProperty("update_datetime", now());
        if (status.equals("completed")) {
            for (String key : new String[]{"transaction_id", "zipcode", "card_number_masked", "card_type"}) {
                request.addProperty(key, r.field(key) == null ? "" : r.field(key));
            }
        }
        List<JsonObject> updated = new ArrayList<>();
        updated.add(request);
        return Reply.json(200, page(updated));
    }

    private Reply sendTransactionReceipt(Request r) {
        v2Session(r);
        JsonObject receipt = r.json().deepCopy();
        if (str(receipt, "email") == null || str(receipt, "email").isEmpty()) {
            return Reply.json(400, v2Error("400", "Bad Request", "No email address for the receipt."));
        }
        receipt.remove("request_key");
        receipt.addProperty("to", str(receipt, "email"));
        receipt.addProperty("template", "transaction_receipt");
        emails.add(receipt);
        JsonObject item = new JsonObject();
        item.addProperty("html", "<p>Payment of $" + str(receipt, "amount") + ", transaction " + str(receipt, "transaction_id") + "</p>");
        item.addProperty("is_email_sent", "true");
        List<JsonObject> items = new ArrayList<>();
        items.add(item);
        return Reply.json(200, page(items).get(0));
    }

    // The payment written back to the practice's ledger.
    private Reply postPaymentDetails(Request r, String provider) {
        v2Session(r);
        JsonObject detail = r.json().deepCopy();
        detail.remove("request_key");
        detail.addProperty("payment_provider", provider);
        paymentDetails.add(detail);
        List<JsonObject> items = new ArrayList<>();
        items.add(detail);
        return Reply.json(200, page(items));
    }

    // ---------------------------------------------------------------- V2: saved cards (other provider)

    private Reply addCard(Request r) {
        Session s = v2Session(r);
        String number = digits(r.field("card_number"));
        // The card number is checked only for at least 13 digits and a present expiry month and
        // year, with no checksum or expiry-date check, so numbers a real card processor would
        // refuse are saved here.
        if (number.length() < 13 || r.field("expiration_month") == null || r.field("expiration_year") == null) {
            return Reply.json(400, v2Error("400", "Bad Request", "The card number or expiry date is not valid."));
        }
        JsonObject card = new JsonObject();
        card.addProperty("billing_id", "B-" + next());
        card.addProperty("is_default", "true");
        card.addProperty("is_active", "true");
        card.addProperty("card_number_masked", mask(number, '*'));
        card.addProperty("card_logo", brand(number));
        for (String key : new String[]{"expiration_month", "expiration_year", "name", "zipcode", "address1", "city", "state",
                "email", "phone", "patient_id", "guarantor_id", "practice_id", "cust_id"}) {
            card.addProperty(key, r.field(key));
        }
        card.addProperty("provider_id", "");
        card.addProperty("guarantor_id", s.guarantorId());
        card.addProperty("practice_id", s.practiceId());
        // The new card becomes the default one.
        for (JsonObject other : cards) if (sameOwner(other, card)) other.addProperty("is_default", "false");
        cards.add(card);
        List<JsonObject> items = new ArrayList<>();
        items.add(card);
        return Reply.json(200, page(items));
    }

    private Reply getCards(Request r) {
        Session s = v2Session(r);
        String custId = r.query.get("cust_id");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject card : cards) {
            if (s.guarantorId().equals(str(card, "guarantor_id")) && s.practiceId().equals(str(card, "practice_id"))
                    && (custId == null || custId.equals(str(card, "cust_id")))) found.add(card);
        }
        return Reply.json(200, page(found));
    }

    private Reply setDefaultCard(Request r) {
        Session s = v2Session(r);
        JsonObject card = ownCard(s, r.field("billing_id"));
        if (card == null) return Reply.json(404, v2Error("404", "Not Found", "No such card."));
        for (JsonObject other : cards) if (sameOwner(other, card)) other.addProperty("is_default", "false");
        card.addProperty("is_default", "true");
        List<JsonObject> items = new ArrayList<>();
        items.add(card);
        return Reply.json(200, page(items));
    }

    private Reply deleteCard(Request r, String billingId) {
        Session s = v2Session(r);
        JsonObject card = ownCard(s, billingId);
        if (card == null) return Reply.json(404, v2Error("404", "Not Found", "No such card."));
        cards.remove(card);
        List<JsonObject> items = new ArrayList<>();
        items.add(card);
        return Reply.json(200, page(items));
    }

    private JsonObject ownCard(Session s, String billingId) {
        for (JsonObject card : cards) {
            if (String.valueOf(billingId).equals(str(card, "billing_id")) && s.guarantorId().equals(str(card, "guarantor_id"))
                    && s.practiceId().equals(str(card, "practice_id"))) return card;
        }
        return null;
    }

    private static boolean sameOwner(JsonObject a, JsonObject b) {
        return String.valueOf(str(a, "guarantor_id")).equals(str(b, "guarantor_id"))
                && String.valueOf(str(a, "practice_id")).equals(str(b, "practice_id"));
    }

    // ---------------------------------------------------------------- V2: Worldpay payment accounts

    private Reply createWpAccount(Request r) {
        Session s = v2Session(r);
        // As with addCard, only the digit count and the presence of an expiry are checked; there
        // is no checksum or expiry-date check, which a real processor makes before it stores a
        // payment account.
        String number = digits(r.field("CardNumber"));
        if (number.length() < 13 || r.field("ExpirationMonth") == null || r.field("ExpirationYear") == null) {
            return Reply.json(400, v2Error("400", "Bad Request", "The card number or expiry date is not valid."));
        }
        JsonObject account = r.json().deepCopy();
        // The full card number and the CVV are not kept.
        for (String key : new String[]{"request_key", "CardNumber", "CVV", "TransactionAmount", "TicketNumber", "ReferenceNumber"}) {
            account.remove(key);
        }
        account.addProperty("PaymentAccountID", "WPA-" + next());
        account.addProperty("TruncatedCardNumber", mask(number, 'x'));
        account.addProperty("PaymentBrand", brand(number));
        account.addProperty("guarantor_id", s.guarantorId());
        account.addProperty("practice_id", s.practiceId());
        account.addProperty("is_default", "true");
        for (JsonObject other : wpAccounts) if (sameOwner(other, account)) other.addProperty("is_default", "false");
        wpAccounts.add(account);
        return Reply.json(200, account);
    }

    private Reply getWpAccounts(Request r) {
        Session s = v2Session(r);
        String reference = r.query.get("PaymentAccountReferenceNumber");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject account : wpAccounts) {
            if (s.practiceId().equals(str(account, "practice_id")) && String.valueOf(reference).equals(str(account, "PaymentAccountReferenceNumber"))) {
                found.add(account);
            }
        }
        return Reply.json(200, page(found));
    }

    private Reply setDefaultWpAccount(Request r) {
        Session s = v2Session(r);
        JsonObject account = ownWpAccount(s, r.field("PaymentAccountID"));
        if (account == null) return Reply.json(404, v2Error("404", "Not Found", "No such payment account."));
        for (JsonObject other : wpAccounts) if (sameOwner(other, account)) other.addProperty("is_default", "false");
        account.addProperty("is_default", "true");
        List<JsonObject> items = new ArrayList<>();
        items.add(account);
        return Reply.json(200, page(items).get(0));
    }

    private Reply deleteWpAccount(Request r, String id) {
        Session s = v2Session(r);
        JsonObject account = ownWpAccount(s, id);
        if (account == null) return Reply.json(404, v2Error("404", "Not Found", "No such payment account."));
        wpAccounts.remove(account);
        List<JsonObject> items = new ArrayList<>();
        items.add(account);
        return Reply.json(200, page(items));
    }

    private JsonObject ownWpAccount(Session s, String id) {
        for (JsonObject account : wpAccounts) {
            if (String.valueOf(id).equals(str(account, "PaymentAccountID")) && s.guarantorId().equals(str(account, "guarantor_id"))
                    && s.practiceId().equals(str(account, "practice_id"))) return account;
        }
        return null;
    }

    // ---------------------------------------------------------------- V2: sales (the billing service)

    // A sale on a saved Worldpay account; answers with the transaction.
    private Reply wpSale(Request r) {
        Session s = v2Session(r);
        JsonObject account = ownWpAccount(s, r.field("PaymentAccountID"));
        if (account == null) return Reply.json(400, v2Error("400", "Bad Request", "Payment account not found."));
        String amount = r.field("TransactionAmount");
        if (!positive(amount)) return Reply.json(400, v2Error("400", "Bad Request", "The amount is not valid."));
        JsonObject sale = sale(s, "worldpay", amount, str(account, "TruncatedCardNumber"), str(account, "PaymentBrand"));
        sale.addProperty("PaymentAccountID", str(account, "PaymentAccountID"));
        JsonObject transaction = new JsonObject();
        transaction.addProperty("TransactionID", str(sale, "transaction_id"));
        // Every sale on a saved Worldpay account is answered as approved for the full amount
        // asked, whatever the account or amount, unlike a real card processor, which can decline a
        // sale.
        transaction.addProperty("TransactionStatus", "Approved");
        transaction.addProperty("TransactionStatusCode", "0");
        transaction.addProperty("TransactionType", "CreditCardSale");
        transaction.addProperty("ResponseCode", "0");
        transaction.addProperty("TransactionAmount", amount);
        transaction.addProperty("ApprovedAmount", amount);
        transaction.addProperty("TransactionDescription", r.field("TransactionDescription"));
        transaction.addProperty("PaymentAccountID", str(account, "PaymentAccountID"));
        transaction.addProperty("PaymentAccountReferenceNumber", str(account, "PaymentAccountReferenceNumber"));
        transaction.addProperty("CardNumberMasked", str(account, "TruncatedCardNumber"));
        transaction.addProperty("ReferenceNumber", r.field("ReferenceNumber"));
        transaction.addProperty("TicketNumber", r.field("TicketNumber"));
        transaction.addProperty("ExpressTransactionDate", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        transaction.addProperty("ExpressTransactionTime", new SimpleDateFormat("HHmmss", Locale.US).format(new Date()));
        transaction.addProperty("ExpressTransactionTimezone", "UTC");
        transaction.addProperty("TimeStamp", String.valueOf(System.currentTimeMillis()));
        return Reply.json(200, transaction);
    }

    // A sale on a saved card, named by billing_id.
    private Reply saleBySavedCard(Request r) {
        Session s = v2Session(r);
        JsonObject card = ownCard(s, r.field("billing_id"));
        if (card == null) return Reply.json(400, v2Error("400", "Bad Request", "The card was not found."));
        String amount = r.field("transaction_amount");
        if (!positive(amount)) return Reply.json(400, v2Error("400", "Bad Request", "The amount is not valid."));
        JsonObject sale = sale(s, "sphere", amount, str(card, "card_number_masked"), str(card, "card_logo"));
        sale.addProperty("billing_id", str(card, "billing_id"));
        sale.addProperty("name", str(card, "name"));
        sale.addProperty("zipcode", str(card, "zipcode"));
        return Reply.json(200, page(List.of(sale)));
    }

    // A one-time sale on a card that is not saved.
    private Reply saleByCard(Request r) {
        Session s = v2Session(r);
        String number = digits(r.field("card_number"));
        String amount = r.field("total_payment");
        if (number.length() < 13 || r.field("exp_month") == null || r.field("exp_year") == null || digits(r.field("cvv")).length() < 3) {
            return Reply.json(400, v2Error("400", "Bad Request", "The card details are not valid."));
        }
        if (!positive(amount)) return Reply.json(400, v2Error("400", "Bad Request", "The amount is not valid."));
        JsonObject sale = sale(s, "sphere", amount, mask(number, '*'), brand(number));
        sale.addProperty("name", r.field("name"));
        sale.addProperty("zipcode", r.field("zip"));
        sale.addProperty("email", r.field("email"));
        return Reply.json(200, page(List.of(sale)));
    }

    private JsonObject sale(Session s, String provider, String amount, String masked, String brand) {
        JsonObject sale = new JsonObject();
        sale.addProperty("transaction_id", "T-" + next());
        // Sales on the other provider are likewise always approved: sale() only appends a record
        // to sales and charges nothing, whereas a real card processor can decline.
        sale.addProperty("transaction_status", "approved");
        sale.addProperty("transaction_type", "sale");
        sale.addProperty("transaction_amount", amount);
        sale.addProperty("authorized_amount", amount);
        sale.addProperty("transaction_date", now());
        sale.addProperty("card_number_masked", masked);
        sale.addProperty("card_logo", brand);
        sale.addProperty("payment_provider", provider);
        sale.addProperty("account_id", s.accountId());
        sale.addProperty("guarantor_id", s.guarantorId());
        sale.addProperty("practice_id", s.practiceId());
        sales.add(sale);
        return sale;
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonObject without(JsonObject o, String... keys) {
        JsonObject copy = o.deepCopy();
        for (String key : keys) copy.remove(key);
        return copy;
    }

    private static void addAll(List<JsonObject> list, JsonArray array) {
        for (JsonElement e : array) list.add(e.getAsJsonObject());
    }

    private static JsonObject connection(JsonObject account, String connectedAccountId) {
        if (account == null) return null;
        for (JsonElement e : account.getAsJsonArray("connections")) {
            if (String.valueOf(connectedAccountId).equals(str(e.getAsJsonObject(), "account_id"))) return e.getAsJsonObject();
        }
        return null;
    }

    // The chat channel of two users: their ids sorted and joined with "_".
    private static String channel(String a, String b) {
        List<String> ids = new ArrayList<>(Arrays.asList(String.valueOf(a), String.valueOf(b)));
        ids.sort(null);
        return ids.get(0) + "_" + ids.get(1);
    }

    // A V2 list: [{"offset", "limit", "total_count", "execution_time", "items": [...]}].
    private static JsonArray page(List<JsonObject> items) {
        JsonArray list = new JsonArray();
        for (JsonObject item : items) list.add(item.deepCopy());
        JsonObject page = new JsonObject();
        page.addProperty("offset", "0");
        page.addProperty("limit", String.valueOf(Math.max(items.size(), 1)));
        page.addProperty("total_count", String.valueOf(items.size()));
        page.addProperty("execution_time", "0.001");
        page.add("items", list);
        JsonArray array = new JsonArray();
        array.add(page);
        return array;
    }

    // The V2 error body (the app's ErrorResponse).
    private static JsonObject v2Error(String httpCode, String description, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("http_code", httpCode);
        error.addProperty("http_code_desc", description);
        error.addProperty("error_code", "API" + httpCode);
        error.addProperty("short_message", description);
        error.addProperty("long_message", message);
        return error;
    }

    private static JsonObject v3Status(String status, int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.addProperty("status_code", code);
        if (message != null) body.addProperty("message", message);
        return body;
    }

    private synchronized int next() {
        return ++sequence;
    }

    private static long parseLong(String text, long fallback) {
        try {
            return text == null ? fallback : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean positive(String amount) {
        try {
            return amount != null && Double.parseDouble(amount) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    private static String mask(String number, char c) {
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < number.length() - 4; i++) masked.append(c);
        return masked + number.substring(number.length() - 4);
    }

    private static String brand(String number) {
        if (number.startsWith("34") || number.startsWith("37")) return "amex";
        if (number.startsWith("4")) return "visa";
        if (number.matches("^(5[1-5]|2[2-7]).*")) return "mastercard";
        // The brand is judged from leading digits alone, so every number starting with 6 is called
        // discover, though cards of other networks also start with 6.
        if (number.startsWith("6")) return "discover";
        return "card";
    }

    // Server times are "yyyy-MM-dd HH:mm:ss" in UTC.
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String today() {
        return now().substring(0, 10);
    }

    // ---------------------------------------------------------------- multipart bodies

    private static final class Part {
        final String name;
        final String filename;
        final byte[] content;

        Part(String name, String filename, byte[] content) {
            this.name = name;
            this.filename = filename;
            this.content = content;
        }
    }

    private static List<Part> parts(Request r, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!b.find()) throw new Failure(400, v3Status("error", 400, "No multipart boundary."));
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int start = indexOf(r.body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            int end = indexOf(r.body, delimiter, from);
            if (end < 0) break;
            // Each part is CRLF, headers, CRLF CRLF, content, CRLF.
            int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headerEnd > 0 && headerEnd < end) {
                String headers = new String(r.body, from, headerEnd - from, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                byte[] content = Arrays.copyOfRange(r.body, headerEnd + 4, Math.max(headerEnd + 4, end - 2));
                parts.add(new Part(name.find() ? name.group(1) : "", file.find() ? file.group(1) : "", content));
            }
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
