/*
 * Stand-in for the ticketing server that the point of sale calls at
 * http://<serverIP>:20130/api/TicketingSystem/<call> (httpthread). It keeps its records in memory, seeded
 * from the data files in stubs/src/main/resources/server/ (stations, fares, sellers, machines), and answers
 * every call with one line holding a JSON array, as httpthread reads it. Each call is logged to standard
 * output. With it, main and the host set-up start two real servers from Maven Central: a static file server
 * (Jetty) on port 80 for the update files in stubs/www (or the folder that the system property www.dir
 * names), and an FTP server (Apache FtpServer) on 127.0.0.1:21 for the log upload, with the user and
 * password that ftp.java has and its home in the folder that ftp.dir names. Run alone: see the README.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketServer {
    public static final int PORT = 20130;
    private static final String BASE = "/api/TicketingSystem/";

    public final JSONArray stations;
    public final JSONArray fares;
    /** Sellers by id: id, name and the password hash that LoginActivity.md5 makes. */
    public final Map<String, JSONObject> sellers = new LinkedHashMap<>();
    /** Machines by id (the machine's Wi-Fi MAC address). */
    public final Map<String, JSONObject> machines = new LinkedHashMap<>();
    /** Tickets sold, by ticket id, each as TicketInsert sent it, with "cancelled" once refunded. */
    public final Map<String, JSONObject> tickets = new LinkedHashMap<>();
    /** Every request body received, by call name, in order. */
    public final Map<String, List<JSONObject>> calls = new LinkedHashMap<>();

    private final HttpServer http;

    public TicketServer(int port) throws IOException, JSONException {
        stations = seed("stations.json");
        fares = seed("fares.json");
        JSONArray s = seed("sellers.json");
        for (int i = 0; i < s.length(); i++) {
            sellers.put(s.getJSONObject(i).getString("id"), s.getJSONObject(i));
        }
        JSONArray m = seed("machines.json");
        for (int i = 0; i < m.length(); i++) {
            machines.put(m.getJSONObject(i).getString("id"), m.getJSONObject(i));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(BASE, this::handle);
    }

    public TicketServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<JSONObject> calls(String name) {
        return new ArrayList<>(calls.getOrDefault(name, new ArrayList<>()));
    }

    private static JSONArray seed(String name) throws IOException, JSONException {
        try (InputStream in = TicketServer.class.getResourceAsStream(name)) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(BASE.length());
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("TicketServer " + exchange.getRequestMethod() + " " + call
                + (query == null ? "" : "?" + query) + " " + (call.equals("Login") ? "" : body));
        String answer;
        int code = 200;
        try {
            answer = answer(call, query == null ? "" : URLDecoder.decode(query, "UTF-8"), body).toString();
        } catch (JSONException | RuntimeException e) {
            code = 400;
            answer = "[{\"ReturnCode\":-1,\"ReturnMessage\":" + JSONObject.quote(String.valueOf(e)) + "}]";
        }
        byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONArray answer(String call, String query, String body) throws JSONException {
        if (body.startsWith("{")) {
            calls.computeIfAbsent(call, k -> new ArrayList<>()).add(new JSONObject(body));
        }
        switch (call) {
            case "TicketFare":
                return fares;
            case "StationsAvail":
                return stations;
            case "AllSeller":
                return new JSONArray(sellers.values());
            case "MachineDetails": {
                JSONObject machine = machines.get(param(query, "id"));
                return new JSONArray().put(machine != null ? machine : result(-1, "查無此機台"));
            }
            case "Login": {
                JSONObject in = new JSONObject(body);
                JSONObject seller = sellers.get(in.getString("id"));
                if (seller == null) {
                    return one(result(-3, "帳號不存在"));
                }
                if (!seller.getString("password").equals(in.getString("password"))) {
                    return one(result(-2, "密碼錯誤"));
                }
                return one(result(1, "成功").put("id", seller.getString("id")).put("name", seller.getString("name")));
            }
            case "Logout":
            case "MachineStatus":
                return one(result(1, "成功"));
            case "MachineChangeStation": {
                JSONObject in = new JSONObject(body);
                JSONObject machine = machines.get(in.getString("id"));
                if (machine == null) {
                    return one(result(-2, "查無此機台"));
                }
                machine.put("sta_id", in.getString("sta_id")).put("agency", in.getBoolean("agency"));
                for (int i = 0; i < stations.length(); i++) {
                    if (stations.getJSONObject(i).getString("id").equals(in.getString("sta_id"))) {
                        machine.put("station_name", stations.getJSONObject(i).getString("full_name"));
                    }
                }
                return one(result(1, "成功"));
            }
            case "ModifyPassword": {
                JSONObject in = new JSONObject(body);
                JSONObject seller = sellers.get(in.getString("id"));
                if (seller == null || !seller.getString("password").equals(in.getString("old_password"))) {
                    return one(result(-2, "舊密碼錯誤"));
                }
                seller.put("password", in.getString("new_password"));
                return one(result(1, "成功"));
            }
            case "TicketInsert": {
                JSONArray in = new JSONArray(body);
                for (int i = 0; i < in.length(); i++) {
                    calls.computeIfAbsent(call, k -> new ArrayList<>()).add(in.getJSONObject(i));
                    tickets.put(in.getJSONObject(i).getString("ticket_id"), in.getJSONObject(i));
                }
                return one(result(1, "成功"));
            }
            case "TicketQuery": {
                JSONObject ticket = tickets.get(param(query, "ticket_id"));
                if (ticket == null) {
                    return one(new JSONObject().put("ReturnCode", "-449").put("ReturnMessage", "查無此票"));
                }
                JSONObject out = new JSONObject().put("ReturnCode", "1");
                for (String key : new String[] {"ticket_type", "price", "sta1_id", "sta2_id", "route_id"}) {
                    out.put(key, ticket.get(key));
                }
                return one(out);
            }
            case "TicketCancel": {
                JSONObject in = new JSONObject(body);
                JSONObject ticket = tickets.get(in.getString("ticket_id"));
                if (ticket == null) {
                    return one(new JSONObject().put("ReturnCode", "-449").put("ReturnMessage", "查無此票"));
                }
                if (ticket.optBoolean("cancelled")) {
                    return one(new JSONObject().put("ReturnCode", "-450").put("ReturnMessage", "此票已退票"));
                }
                ticket.put("cancelled", true);
                return one(new JSONObject().put("ReturnCode", "1").put("ReturnMessage", "退票成功"));
            }
            default:
                throw new IllegalArgumentException("unknown call " + call);
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static JSONObject result(int code, String message) throws JSONException {
        return new JSONObject().put("ReturnCode", code).put("ReturnMessage", message);
    }

    private static JSONArray one(JSONObject object) {
        return new JSONArray().put(object);
    }

    /** Starts the stand-in on its port, the update file server on port 80 and the FTP server on port 21. */
    public static TicketServer startAll() throws Exception {
        TicketServer server = new TicketServer(PORT).start();
        Server www = new Server(80);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResourceAsString(System.getProperty("www.dir",
                System.getProperty("stubs.dir", "stubs") + "/www"));
        www.setHandler(files);
        www.start();

        File home = new File(System.getProperty("ftp.dir", "target/ftp")).getAbsoluteFile();
        home.mkdirs();
        FtpServerFactory ftp = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        ftp.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("FTP_USER");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        ftp.getUserManager().save(user);
        ftp.createServer().start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        startAll();
        System.out.println("TicketServer on 127.0.0.1:" + PORT + BASE + ", update files on port 80, FTP on port 21");
    }
}
