/* Replaces the clip server at www.clipfeed.example, which can't be had: a JDK-only HTTPS server for the app's
 * calls. POST /android/clip/ajax.jsp answers on=1 (a page of clips) and on=2 (records a view, in memory); a GET of
 * any other path serves that file from the data folder. Run: java ClipServer.java <clips.json> <keystore.p12>
 * <password>; see with-server. */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ClipServer {

    private static final int PAGE = 6;
    private static final Pattern OBJECT = Pattern.compile("\\{[^}]*\\}");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /* Clips newest first; each holds its fields as they stand in the JSON data file. */
    private static final List<Map<String, String>> clips = new ArrayList<>();
    /* The post codes each user has viewed. */
    private static final Map<String, Set<String>> views = new HashMap<>();
    private static Path data;

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]).toAbsolutePath().getParent();
        Matcher object = OBJECT.matcher(Files.readString(Path.of(args[0])));
        while (object.find()) {
            Map<String, String> clip = new HashMap<>();
            Matcher field = FIELD.matcher(object.group());
            while (field.find()) {
                clip.put(field.group(1), field.group(2));
            }
            clips.add(clip);
        }
        clips.sort((a, b) -> b.get("pd").compareTo(a.get("pd")));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(args[1]), args[2].toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ClipServer::handle);
        server.start();
        System.out.println("Clip server on port 443 with " + clips.size() + " clips");
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/android/clip/ajax.jsp")) {
                Map<String, String> form = new LinkedHashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
                String answer = signed(form) ? ajax(form) : null;
                if (answer == null) {
                    exchange.sendResponseHeaders(403, -1);
                } else {
                    send(exchange, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                Path file = data.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (file.startsWith(data) && Files.isRegularFile(file)) {
                    send(exchange, Files.probeContentType(file), Files.readAllBytes(file));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* "ha" must be the lowercase hex HMAC-MD5 of the other values joined by "^" in the order sent (kept by the map). */
    private static boolean signed(Map<String, String> form) throws Exception {
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!field.getKey().equals("ha")) {
                values.append(values.length() > 0 ? "^" : "").append(field.getValue());
            }
        }
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec("com.ixmerex.clip".getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(values.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(form.get("ha"));
    }

    /* on=1: up to PAGE clips older than the pd cursor ("0": from the newest), viewed by uid (vi "1") or not
     * (vi "0"), or "0" when none is left. on=2: records that uid viewed pc. Anything else is refused. */
    private static synchronized String ajax(Map<String, String> form) {
        Set<String> viewed = views.computeIfAbsent(form.get("uid"), uid -> new HashSet<>());
        if ("2".equals(form.get("on")) && form.get("pc") != null) {
            viewed.add(form.get("pc"));
            return "1";
        }
        if (!"1".equals(form.get("on")) || form.get("pd") == null) {
            return null;
        }
        StringBuilder page = new StringBuilder();
        int count = 0;
        for (Map<String, String> clip : clips) {
            if (count < PAGE && (form.get("pd").equals("0") || clip.get("pd").compareTo(form.get("pd")) < 0)
                    && viewed.contains(clip.get("pc")) == "1".equals(form.get("vi"))) {
                page.append(count++ == 0 ? "[" : ",");
                page.append("{\"pc\":\"").append(clip.get("pc")).append("\",\"ti\":\"").append(clip.get("ti"))
                        .append("\",\"im\":\"").append(clip.get("im")).append("\",\"cl\":\"").append(clip.get("cl"))
                        .append("\",\"pd\":\"").append(clip.get("pd")).append("\"}");
            }
        }
        return count == 0 ? "0" : page.append("]").toString();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws Exception {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
