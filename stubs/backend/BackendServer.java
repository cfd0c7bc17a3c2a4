// Stand-in, in stubs/, for the app's backend server and its VPN servers, run on 127.0.0.1 inside
// the start and the tests. POST command=initialize answers result=success with the settings of
// stubs/backend.json, the username's time_left ("0", not subscribed, unless a test's own call set
// another) and the server list, each config and xd_tunnel encrypted as the app's EasyAES undoes it
// (reversed, AES, reversed). GET /ad.png serves the placeholder ad image. Each VPN server of the
// data is a port that accepts TCP connections and echoes what it reads until the client closes.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    public final JSONObject settings;
    public final JSONArray servers;
    private final String key;
    private final Map<String, String> timeLeft = new ConcurrentHashMap<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private String address;

    public BackendServer(String dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        settings = data.getJSONObject("settings");
        servers = data.getJSONArray("servers");
        key = data.getString("aes_key");
    }

    /** Sets the username's subscription; only a test's own call does. */
    public void setTimeLeft(String username, String value) {
        timeLeft.put(username, value);
    }

    public void start(int port) throws Exception {
        address = "http://127.0.0.1:" + port;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            int vpnPort = server.has("xd_tunnel") ? server.getJSONObject("xd_tunnel").getInt("remote_port")
                    : Integer.parseInt(server.getString("config").replaceAll("(?s).*remote \\S+ (\\d+).*", "$1"));
            ServerSocket listener = new ServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress("127.0.0.1", vpnPort));
            open.add(listener);
            new Thread(() -> accept(listener)).start();
        }
    }

    /** Stops the backend and its VPN servers, closing every connection they hold. */
    public void stop() {
        if (http != null) http.stop(0);
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
    }

    private void accept(ServerSocket listener) {
        try {
            while (true) {
                Socket client = listener.accept();
                open.add(client);
                new Thread(() -> echo(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    private void echo(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        String type = "application/json";
        try {
            if (exchange.getRequestURI().getPath().equals("/ad.png")) {
                answer = Files.readAllBytes(Paths.get("stubs/ad.png"));
                type = "image/png";
            } else {
                answer = answer(form(exchange.getRequestBody())).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            answer = ("{\"result\":\"error\",\"message\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject answer(Map<String, String> form) throws Exception {
        if (!"initialize".equals(form.get("command"))) {
            return new JSONObject().put("result", "unknown command");
        }
        JSONObject json = new JSONObject(settings.toString().replace("{backend}", address));
        json.put("result", "success");
        json.put("time_left", timeLeft.getOrDefault(form.get("username"), "0"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = new JSONObject(servers.getJSONObject(i).toString());
            server.put("config", encrypt(server.getString("config")));
            if (server.has("xd_tunnel")) server.put("xd_tunnel", encrypt(server.getJSONObject("xd_tunnel").toString()));
            list.put(server);
        }
        return json.put("server_list", list);
    }

    private String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(reverse(text).getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(iv);
        bytes.write(sealed);
        return reverse(Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    private static String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return form;
    }
}
