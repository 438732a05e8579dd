/*
 * STAND-IN for the SDK's pay server, which cannot be reached from here: a small JDK HTTP server
 * on loopback. It opens the request envelope with the product key and does the server's work:
 * sends (prints) and checks phone codes, records error reports, and answers a charge with a
 * check number and SMS port (SMS pay types 0 and 1), a payment code (bankcharge, 8) or a wallet
 * order (wallet, 11). Every other charge, and every wallet order, stays unpaid unless a test's
 * own call to setPaid(true) says otherwise.
 */
package com.lanrevan.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.lanrevan.data.ResultCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PayServer {
    /** The short code that SMS payments go to. */
    static final String SMS_PORT = "99887";
    /** The address the wallet app answers to. */
    static final String WALLET_SCHEMA = "lanrevanwallet://pay";

    private final HttpServer server;
    private final String productId;
    private final String productKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> walletOrders = ConcurrentHashMap.newKeySet();
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> charges = new CopyOnWriteArrayList<>();
    private volatile boolean paid;

    public PayServer(int port, String productId, String productKey) throws IOException {
        this.productId = productId;
        this.productKey = productKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** java com.lanrevan.stubs.PayServer [port] [product id] [product key] */
    public static void main(String[] args) throws IOException {
        PayServer server = new PayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : "demo-product", args.length > 2 ? args[2] : "demo-key");
        System.out.println("stand-in pay server at " + server.url());
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public String codeFor(String msisdn) {
        return codes.get(msisdn);
    }

    public List<Map<String, String>> reports() {
        return reports;
    }

    public List<Map<String, String>> charges() {
        return charges;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int http = 200;
        String answer;
        try {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8), true);
            answer = answer(exchange.getRequestURI().getPath(), form);
        } catch (SecurityException e) {
            http = 403;
            answer = json(ResultCode.ERROR, "desc", e.getMessage());
        } catch (Exception e) {
            http = 400;
            answer = json(ResultCode.ERROR, "desc", String.valueOf(e));
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(http, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String path, Map<String, String> form) throws Exception {
        switch (path) {
        case "/stat":
            reports.add(form);
            System.out.println("error report: " + form);
            return json(ResultCode.SUCCESS);
        case "/order":
            if (!walletOrders.contains(form.get("tid"))) {
                return json(ResultCode.RESULT_WITH_DESC, "desc", "no such order");
            }
            return paid ? json(ResultCode.SUCCESS, "desc", "paid") : json(ResultCode.RESULT_WITH_DESC, "desc", "unpaid");
        case "/code/send": {
            Map<String, String> request = open(form);
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(request.get("msisdn"), code);
            System.out.println("code for " + request.get("msisdn") + ": " + code);
            return json(ResultCode.SUCCESS);
        }
        case "/code/check": {
            Map<String, String> request = open(form);
            boolean right = request.get("code").equals(codes.get(request.get("msisdn")));
            return right ? json(ResultCode.SUCCESS) : json(ResultCode.RESULT_WITH_DESC, "desc", "wrong code");
        }
        case "/charge":
            return charge(open(form));
        default:
            throw new IllegalArgumentException("no such address: " + path);
        }
    }

    private String charge(Map<String, String> order) throws Exception {
        charges.add(order);
        String tid = order.get("tid");
        switch (order.get("paytype")) {
        case "0":
        case "1":
            return json(ResultCode.SUCCESS, "checkNum", digits(8), "port", SMS_PORT);
        case "8":
            return json(ResultCode.SUCCESS, "paymentCode", digits(12));
        case "11": {
            walletOrders.add(tid);
            String mid = Base64.getEncoder().encodeToString(productId.getBytes(UTF_8));
            String walletOrder = json(ResultCode.SUCCESS, "schema", WALLET_SCHEMA, "mid", mid, "tid", tid);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, md5(productKey)).doFinal(walletOrder.getBytes(UTF_8));
            return json(ResultCode.SUCCESS, "msg", Base64.getEncoder().encodeToString(sealed));
        }
        default:
            return paid ? json(ResultCode.SUCCESS, "desc", "paid") : json(ResultCode.RESULT_WITH_DESC, "desc", "unpaid");
        }
    }

    /** The envelope's inner parameters, once its product, encryption and digest check out. */
    private Map<String, String> open(Map<String, String> form) throws Exception {
        if (!productId.equals(form.get("productid"))) {
            throw new SecurityException("unknown product");
        }
        byte[] sealed = Base64.getDecoder().decode(form.get("enctext"));
        String inner = new String(cipher(Cipher.DECRYPT_MODE, productKey).doFinal(sealed), UTF_8);
        int cut = inner.lastIndexOf("&encrypt=");
        if (cut < 0 || !md5(inner.substring(0, cut) + productKey).equals(inner.substring(cut + 9))) {
            throw new SecurityException("bad digest");
        }
        return parse(inner.substring(0, cut), false);
    }

    private static Map<String, String> parse(String text, boolean urlEncoded) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                fields.put(pair.substring(0, eq), urlEncoded ? URLDecoder.decode(value, "UTF-8") : value);
            }
        }
        return fields;
    }

    private String digits(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(random.nextInt(10));
        }
        return text.toString();
    }

    private static String json(int status, String... keysAndValues) {
        StringBuilder text = new StringBuilder("{\"status\":").append(status);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            text.append(",\"").append(keysAndValues[i]).append("\":\"")
                    .append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return text.append('}').toString();
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** AES/ECB/PKCS5Padding keyed with the first 16 bytes of the key's SHA-256, as the SDK does. */
    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
        return cipher;
    }
}
