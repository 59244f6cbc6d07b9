// Stand-in for the payment server behind the SDK's API URLs (https://payment.../sdk/api.htm) and
// its log URL (.../sdk/logv2.htm). The real server cannot be had here: this is a plain HTTP server
// on 127.0.0.1 (no Android needed) that answers the SDK's signed requests in the form the SDK
// writes and reads them. It makes its own RSA key pair (its public key is the SDK's "public_key"),
// checks each request's sign with the app's public key, authorises from the catalogue it ships
// (catalogue.json beside this class), creates orders with fresh trade ids, reports every trade
// unpaid until markPaid, records the sync and notify statuses and the log lines it is sent.
package com.brivovia.payment.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class PaymentServer {

    static final String API_PATH = "/sdk/api.htm";
    static final String LOG_PATH = "/sdk/logv2.htm";
    static final String PAY_PATH = "/sdk/pay.htm";
    static final String BACK_PATH = "/sdk/back.htm";

    private static final String AUTH = "com.9game.pay.auth";
    private static final String GW_ORDER = "com.9game.gw.order.create";
    private static final String PHONE_ORDER = "com.9game.phone.order.create";
    private static final String WAP_ORDER = "com.9game.wap.order.create";
    private static final String QUERY = "com.9game.order.query";
    private static final String SYNC = "com.9game.notify.sync";
    private static final String GW_NOTIFY = "com.9game.gw.notify";

    private final KeyPair keys;
    private final Map<String, Object> catalogue;
    /** Orders by trade id, each with the fields of the query reply. */
    private final Map<String, Map<String, Object>> orders = new HashMap<String, Map<String, Object>>();
    private final Map<String, String> syncs = new HashMap<String, String>();
    private final List<String> logs = new ArrayList<String>();
    private PublicKey appKey;
    private volatile HttpServer http;
    private int tradeCount;

    @SuppressWarnings("unchecked")
    public PaymentServer() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
            InputStream in = PaymentServer.class.getResourceAsStream("catalogue.json");
            catalogue = (Map<String, Object>) new Json(new String(readAll(in), StandardCharsets.UTF_8)).value();
        } catch (Exception e) {
            throw new IllegalStateException("Payment server cannot start: " + e, e);
        }
    }

    /** Starts it on 127.0.0.1:8123, or the port given first, e.g. {@code PaymentServer 8123 APP_PUBLIC_KEY}. */
    public static void main(String[] args) throws IOException {
        PaymentServer server = new PaymentServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        if (args.length > 1) {
            server.setAppPublicKey(args[1]);
        }
        System.out.println("Payment server at " + server.getAddress());
        System.out.println("public_key " + server.getPublicKey());
        System.out.println(args.length > 1 ? "App key set." : "No app key given (second argument): every request is refused.");
    }

    /** Listens on 127.0.0.1 at port, 0 for a free one. */
    public PaymentServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        http = server;
        return this;
    }

    /** Stops listening; the requests after it find no server. */
    public void stop() {
        HttpServer server = http;
        if (server != null) {
            server.stop(0);
        }
    }

    /** "http://127.0.0.1:PORT", the value for the SDK's payment.server setting. */
    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The server's public key, Base64 of its X.509 encoding (the SDK's "public_key"). */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** The app's public key (Base64 X.509), the pair of the "private_key" the SDK signs with. */
    public synchronized void setAppPublicKey(String base64X509) {
        try {
            appKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64X509)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not an RSA public key: " + e.getMessage(), e);
        }
    }

    /** For tests: serves a catalogue entry as given (JSON text), e.g. "pay_method_show_type", "1". */
    public synchronized void setCatalogue(String key, String json) {
        catalogue.put(key, new Json(json).value());
    }

    /** Marks a trade paid, as the payment channel would; false for an unknown trade. */
    public synchronized boolean markPaid(String tradeId) {
        Map<String, Object> order = orders.get(tradeId);
        if (order == null) {
            return false;
        }
        order.put("order_status", "00");
        order.put("finish_time", chinaTime());
        return true;
    }

    /** The status last synced or notified for the trade (notify_status, or gw_result), null if none. */
    public synchronized String getSyncedStatus(String tradeId) {
        return syncs.get(tradeId);
    }

    /** Every log line uploaded so far, oldest first. */
    public synchronized List<String> getLogs() {
        return new ArrayList<String>(logs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            boolean post = "POST".equals(exchange.getRequestMethod());
            String page = PAY_PATH.equals(path) ? payPage(query.get("trade_id")) : null;
            if (post && API_PATH.equals(path)) {
                reply(exchange, 200, "application/json", api(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8))));
            } else if (post && LOG_PATH.equals(path)) {
                String answer = uploadLogs(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                reply(exchange, answer == null ? 400 : 200, "application/json", answer == null ? "{\"status\":\"error\"}" : answer);
            } else if (page != null) {
                reply(exchange, 200, "text/html", page);
            } else if (BACK_PATH.equals(path)) {
                reply(exchange, 200, "text/html", "<html><body><p>Trade " + html(query.get("trade_id"))
                        + ": back to the game.</p></body></html>");
            } else {
                reply(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @SuppressWarnings("unchecked")
    private synchronized String api(Map<String, String> form) {
        if (!signedByApp(form)) {
            return error("1001", "sign missing or wrong");
        }
        Object parsed = Json.read(form.get("req_data"));
        if (!(parsed instanceof Map)) {
            return error("1003", "req_data is not a JSON object");
        }
        Map<String, Object> req = (Map<String, Object>) parsed;
        String service = form.get("service");
        if (AUTH.equals(service)) {
            Map<String, Object> rsp = new LinkedHashMap<String, Object>();
            for (String key : new String[]{"products", "pay_type_info", "sorted_pay_methods", "pay_method_show_type",
                    "min_run_count", "min_install_days"}) {
                rsp.put(key, catalogue.get(key));
            }
            return ok(rsp);
        } else if (GW_ORDER.equals(service) || PHONE_ORDER.equals(service) || WAP_ORDER.equals(service)) {
            return createOrder(service, req);
        }
        Map<String, Object> order = orders.get(text(req, "trade_id"));
        if (!QUERY.equals(service) && !SYNC.equals(service) && !GW_NOTIFY.equals(service)) {
            return error("1002", "unknown service " + service);
        } else if (order == null) {
            return error("3001", "unknown trade " + text(req, "trade_id"));
        } else if (QUERY.equals(service)) {
            return ok(order);
        }
        String status = text(req, SYNC.equals(service) ? "notify_status" : "gw_result");
        if (status.isEmpty()) {
            return error("1003", "status missing");
        }
        syncs.put(text(req, "trade_id"), status);
        Map<String, Object> rsp = new LinkedHashMap<String, Object>();
        rsp.put("trade_id", text(req, "trade_id"));
        return ok(rsp);
    }

    @SuppressWarnings("unchecked")
    private String createOrder(String service, Map<String, Object> req) {
        String prdId = text(req, "prd_id");
        Map<String, Object> product = null;
        for (Object each : (List<?>) catalogue.get("products")) {
            if (prdId.equalsIgnoreCase(text(each, "prd_id"))) {
                product = (Map<String, Object>) each;
            }
        }
        String amount = text(req, "order_amt");
        String payType = WAP_ORDER.equals(service) ? text(req, "pay_type") : PHONE_ORDER.equals(service) ? "SMS" : "GOOGLEWALLET";
        if (product == null) {
            return error("2001", "unknown product " + prdId);
        } else if (!amount.matches("\\d+(\\.\\d+)?") || new BigDecimal(amount).signum() <= 0) {
            return error("2002", "bad order_amt " + amount);
        } else if (payType.isEmpty()) {
            return error("1003", "pay_type missing");
        }
        String time = chinaTime();
        String tradeId = "T" + time + String.format("%04d", ++tradeCount);
        Map<String, Object> order = new LinkedHashMap<String, Object>();
        order.put("trade_id", tradeId);
        order.put("order_id", text(req, "order_id"));
        order.put("prd_id", text(product, "prd_id"));
        order.put("prd_name", text(req, "prd_name"));
        order.put("prd_type", text(req, "prd_type"));
        order.put("currency_id", text(req, "currency_id"));
        order.put("pay_type", payType);
        order.put("order_amt", amount);
        order.put("rate", text(req, "rate"));
        order.put("order_status", "01");
        order.put("finish_time", "");
        order.put("ext_info", text(req, "ext_info"));
        order.put("attach_info", text(req, "attach_info"));
        orders.put(tradeId, order);

        Map<String, Object> rsp = new LinkedHashMap<String, Object>();
        rsp.put("trade_id", tradeId);
        rsp.put("order_time", time);
        rsp.put("order_amt", amount);
        if (WAP_ORDER.equals(service)) {
            rsp.put("pay_url", getAddress() + PAY_PATH + "?trade_id=" + tradeId);
        } else if (PHONE_ORDER.equals(service)) {
            rsp.put("sms_port", text(catalogue, "sms_port"));
            rsp.put("sms_cmd", "PAY " + prdId + " " + amount + " " + tradeId);
        }
        return ok(rsp);
    }

    /** The page a WAP order's pay_url shows; its link leads back to the game. Null for an unknown trade. */
    private synchronized String payPage(String tradeId) {
        Map<String, Object> order = orders.get(tradeId);
        if (order == null) {
            return null;
        }
        return "<html><body><h1>" + html(text(order, "prd_name")) + "</h1><p>" + html(text(order, "order_amt"))
                + " " + html(text(order, "currency_id")) + " by " + html(text(order, "pay_type")) + "</p><a href=\""
                + getAddress() + BACK_PATH + "?trade_id=" + tradeId + "\">Back to the game</a></body></html>";
    }

    /** Records the "logs" array; null when the form carries none. */
    private synchronized String uploadLogs(Map<String, String> form) {
        Object lines = Json.read(form.get("logs"));
        if (!(lines instanceof List)) {
            return null;
        }
        int received = 0;
        for (Object line : (List<?>) lines) {
            if (line != null) {
                logs.add(String.valueOf(line));
                received++;
            }
        }
        return "{\"status\":\"ok\",\"received\":" + received + "}";
    }

    /** Checks the request's sign: SHA1withRSA over the sorted k=v pairs (no sign, no empty values). */
    private boolean signedByApp(Map<String, String> form) {
        String sign = form.get("sign");
        if (appKey == null || sign == null || sign.isEmpty()) {
            return false;
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<String, String>(form).entrySet()) {
            if (!field.getKey().equals("sign") && !field.getValue().isEmpty()) {
                content.append(content.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(appKey);
            signature.update(content.toString().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getMimeDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** A reply with status ok, rsp_data as JSON text and the server's sign over the three. */
    private String ok(Map<String, Object> rspData) {
        String data = Json.write(rspData);
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(("rsp_data=" + data + "&secure_mode=RSA&status=ok").getBytes(StandardCharsets.UTF_8));
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("status", "ok");
            reply.put("secure_mode", "RSA");
            reply.put("rsp_data", data);
            reply.put("sign", Base64.getEncoder().encodeToString(signature.sign()));
            return Json.write(reply);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String code, String message) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("status", "error");
        reply.put("error_code", code);
        reply.put("error_msg", message);
        return Json.write(reply);
    }

    /** The value at key as text, "" when absent. */
    private static String text(Object map, String key) {
        Object value = ((Map<?, ?>) map).get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static String chinaTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date());
    }

    private static String html(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> fields = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Just enough JSON: objects (LinkedHashMap), arrays (List), strings, numbers, true, false, null. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            if (text == null) {
                throw new IllegalArgumentException("no JSON");
            }
            this.text = text;
        }

        /** The value the text holds; null when there is none or the text is not JSON. */
        static Object read(String text) {
            try {
                return new Json(text).value();
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** The one value the text holds. */
        Object value() {
            Object value = next();
            if (skip() < text.length()) {
                throw new IllegalArgumentException("JSON goes on at " + at);
            }
            return value;
        }

        private int skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return at;
        }

        private Object next() {
            char c = text.charAt(skip());
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                at++;
                while (text.charAt(skip()) != '}') {
                    String key = (String) next();
                    expect(':');
                    map.put(key, next());
                    if (text.charAt(skip()) == ',') {
                        at++;
                    }
                }
                at++;
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                at++;
                while (text.charAt(skip()) != ']') {
                    list.add(next());
                    if (text.charAt(skip()) == ',') {
                        at++;
                    }
                }
                at++;
                return list;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            int i = "bfnrt".indexOf(ch);
                            ch = i >= 0 ? "\b\f\n\r\t".charAt(i) : ch;
                        }
                    }
                    sb.append(ch);
                }
                at++;
                return sb.toString();
            }
            int start = at;
            while (at < text.length() && "+-.0123456789eEtrufalsn".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            } else if (word.equals("null")) {
                return null;
            }
            return new BigDecimal(word);
        }

        private void expect(char c) {
            if (text.charAt(skip()) != c) {
                throw new IllegalArgumentException("JSON wants '" + c + "' at " + at);
            }
            at++;
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    sb.append(sb.length() == 0 ? "{" : ",").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return sb.length() == 0 ? "{}" : sb.append('}').toString();
            } else if (value instanceof List) {
                for (Object each : (List<?>) value) {
                    sb.append(sb.length() == 0 ? "[" : ",").append(write(each));
                }
                return sb.length() == 0 ? "[]" : sb.append(']').toString();
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                return sb.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
