// Stand-in for the sacco's mobile-banking server: a small working replacement on this machine
// (JDK HttpServer on 127.0.0.1, a free port) that answers the paths the app posts to from seed
// data it keeps, and changes that data as requests come.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MobileBankingServer {

    /** One request: its JSON body and the phone number its credentials were issued to. */
    static final class Request {
        final JsonObject body;
        final String caller;

        Request(JsonObject body, String caller) {
            this.body = body;
            this.caller = caller;
        }

        String text(String name) {
            return Bank.text(body, name);
        }
    }

    private final HttpServer http;
    private final Bank bank;
    private final Paths paths;
    /** api_key -> {msisdn, device_id, token} of each registerDevice. */
    private final Map<String, Map<String, String>> registrations = new HashMap<>();
    private final Map<String, List<String>> sms = new HashMap<>();

    private MobileBankingServer(JsonObject seed) throws IOException {
        bank = new Bank(seed);
        paths = new Paths(bank, this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with a fresh copy of the seed data. */
    public static MobileBankingServer start() {
        try (InputStream in = MobileBankingServer.class.getResourceAsStream("/server/seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new MobileBankingServer(seed);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The text messages the server was asked to send to this number, oldest first. */
    public synchronized List<String> smsTo(String msisdn) {
        return new ArrayList<>(sms.getOrDefault(Bank.key(msisdn), new ArrayList<>()));
    }

    public synchronized String balance(String accountNo) {
        JsonObject account = bank.account(accountNo);
        return account == null ? null : Bank.money(account.get("balance").getAsBigDecimal());
    }

    public synchronized String pin(String msisdn) {
        JsonObject member = bank.member(msisdn);
        return member == null ? null : Bank.text(member, "pin");
    }

    /** The member's loans as "loan_no:product_type:amount outstanding". */
    public synchronized List<String> loans(String msisdn) {
        List<String> list = new ArrayList<>();
        for (JsonObject loan : Bank.objects(bank.member(msisdn).getAsJsonArray("loans"))) {
            list.add(Bank.text(loan, "loan_no") + ":" + Bank.text(loan, "product_type") + ":" + Bank.money(Bank.outstanding(loan)));
        }
        return list;
    }

    public synchronized String walletBalance(String msisdn) {
        JsonElement wallet = bank.member(msisdn).get("wallet");
        return wallet.isJsonObject() ? Bank.money(wallet.getAsJsonObject().get("balance").getAsBigDecimal()) : null;
    }

    /** virtualRegistration requests as "msisdn:corporate_no:national_id". */
    public synchronized List<String> registrationRequests() {
        List<String> list = new ArrayList<>();
        for (JsonObject r : Bank.objects(bank.root.getAsJsonArray("registration_requests"))) {
            list.add(Bank.text(r, "msisdn") + ":" + Bank.text(r, "corporate_no") + ":" + Bank.text(r, "national_id"));
        }
        return list;
    }

    /** ProductDetails purchase requests as "msisdn:code:points:accountNumber:paymentMode". */
    public synchronized List<String> purchases() {
        List<String> list = new ArrayList<>();
        for (JsonObject p : Bank.objects(bank.root.getAsJsonArray("purchases"))) {
            list.add(Bank.text(p, "msisdn") + ":" + Bank.text(p, "code") + ":" + Bank.text(p, "points") + ":" + Bank.text(p, "accountNumber") + ":" + Bank.text(p, "paymentMode"));
        }
        return list;
    }

    synchronized void sendSms(String msisdn, String message) {
        sms.computeIfAbsent(Bank.key(msisdn), k -> new ArrayList<>()).add(message);
    }

    // ---- registrations and tokens

    JsonObject registerDevice(Request r) {
        if (Bank.key(r.text("msisdn")).isEmpty()) throw Paths.refuse("Phone number required");
        Map<String, String> registration = new HashMap<>();
        registration.put("msisdn", r.text("msisdn"));
        registration.put("device_id", r.text("device_id"));
        registration.put("token", UUID.randomUUID().toString());
        String apiKey = UUID.randomUUID().toString().replace("-", "");
        registrations.put(apiKey, registration);
        JsonObject reply = Paths.ok();
        reply.addProperty("api_key", apiKey);
        reply.addProperty("token", registration.get("token"));
        return reply;
    }

    /** The token it replaces stays good too, for the requests the app already has on the way. */
    JsonObject refreshToken(Map<String, String> registration) {
        registration.put("previous_token", registration.get("token"));
        registration.put("token", UUID.randomUUID().toString());
        JsonObject reply = Paths.ok();
        reply.addProperty("token", registration.get("token"));
        return reply;
    }

    /** The registration whose api_key and token the body carries in authorization_credentials, or null. */
    private Map<String, String> registration(JsonObject body) {
        if (!body.has("authorization_credentials") || !body.get("authorization_credentials").isJsonObject()) return null;
        JsonObject credentials = body.getAsJsonObject("authorization_credentials");
        Map<String, String> registration = registrations.get(Bank.text(credentials, "api_key"));
        String token = Bank.text(credentials, "token");
        return registration != null && (token.equals(registration.get("token")) || token.equals(registration.get("previous_token")))
                ? registration : null;
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        JsonObject reply;
        synchronized (this) {
            reply = answer(path, new String(raw, StandardCharsets.UTF_8).trim());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(known(path) ? 200 : 404, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private boolean known(String path) {
        return path.equals("registerDevice") || path.equals("refreshToken") || paths.has(path);
    }

    /** The body is JSON, parsed leniently: the app sends some values unquoted. */
    private JsonObject answer(String path, String text) {
        if (!known(path)) return Paths.fail("Unknown path: " + path);
        JsonObject body;
        try {
            body = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return Paths.fail("Invalid request");
        }
        try {
            if (path.equals("registerDevice")) return registerDevice(new Request(body, null));
            Map<String, String> registration = registration(body);
            if (registration == null) return Paths.fail("Unauthorized");
            Request request = new Request(body, registration.get("msisdn"));
            if (path.equals("refreshToken")) return refreshToken(registration);
            return paths.answer(path, request);
        } catch (Paths.Refused e) {
            return Paths.fail(e.getMessage());
        }
    }
}
