/*
 * A plain stand-in for the bingo hall's server, written for this project so that the app runs and is tested here;
 * it is not the hall's server. One small program on the JDK's HTTP server: it routes by path whatever the host (the
 * app reaches it through the JVM's http.proxyHost and http.proxyPort settings), keeps users, balances, recharge
 * codes, cards and the room in memory, and computes every answer from the request.
 * Run alone: java -Dhall.codes=QR100:100 stubs/hall/HallServer.java
 * Settings: hall.port (8085), hall.countdown (seconds before a game, 30), hall.draw (ms between balls, 3000),
 * hall.balls (balls a game, 75), hall.cost (coins a card, 5), hall.codes (recharge codes, CODE:amount,...).
 */
package hall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HallServer {

    static class User {
        String name = "", pass, tarjeta = "";
        int saldo, coin, puntos, puntaje, ganados;
        final Map<Integer, Integer> cards = new HashMap<>(); // session -> cards held for it
    }

    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,{}\\s]+))");

    final Map<String, User> users = new HashMap<>();
    final Map<String, Integer> codes = new HashMap<>(); // recharge codes not used yet, and their amounts
    final long countdown, draw;
    final int balls, cost;
    final HttpServer server;
    int sesion = 0;
    long start = System.currentTimeMillis();
    List<Integer> order = new ArrayList<>();
    List<String> patterns = Arrays.asList("p3001", "p3002", "p3003", "p3004");

    public HallServer(int port, long countdown, long draw, int balls, int cost, String codes) throws IOException {
        this.countdown = countdown;
        this.draw = draw;
        this.balls = balls;
        this.cost = cost;
        for (String code : codes.split(",")) {
            String[] c = code.split(":");
            if (c.length == 2) this.codes.put(c[0], Integer.parseInt(c[1]));
        }
        for (int n = 1; n <= 75; n++) order.add(n);
        nextSession();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        HallServer hall = new HallServer(Integer.getInteger("hall.port", 8085), Long.getLong("hall.countdown", 30) * 1000,
                Long.getLong("hall.draw", 3000), Integer.getInteger("hall.balls", 75), Integer.getInteger("hall.cost", 5),
                System.getProperty("hall.codes", ""));
        System.out.println("Bingo hall stand-in on 127.0.0.1:" + hall.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> in = new HashMap<>();
        Matcher m = FIELD.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) in.put(m.group(1), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
        String out = path.endsWith("/init.php") ? init(in.get("op"), in.get("user"), in)
                : path.endsWith("/recargar.php") ? recargar(users.get(in.get("user")), in.get("QRString"))
                : path.endsWith("/service.php") && query != null && query.startsWith("u=") ? room(query.substring(2))
                : null;
        byte[] body = (out == null ? "{}" : out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(out == null ? 404 : 200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    String init(String op, String user, Map<String, String> in) {
        User u = users.get(user);
        if ("registro".equals(op)) {
            if (empty(in.get("name")) || empty(user) || empty(in.get("pass"))) return json("profile", "status", false, "mess", "Complete todos los campos");
            if (u != null) return json("profile", "status", false, "mess", "El usuario " + user + " ya existe");
            u = new User();
            u.name = in.get("name");
            u.pass = in.get("pass");
            u.tarjeta = String.valueOf(1000 + users.size());
            users.put(user, u);
            return json("profile", "status", true, "mess", "Usuario " + user + " registrado");
        }
        if ("login".equals(op)) {
            boolean ok = u != null && u.pass.equals(in.get("pass"));
            if (!ok) u = new User();
            return json("profile", "usuario", ok ? user : "", "status", ok, "name", u.name, "tarjeta", u.tarjeta, "puntos", u.puntos,
                    "coin", u.coin, "saldo", u.saldo, "mess", ok ? "Bienvenido " + u.name : "Usuario o clave incorrectos");
        }
        if (u == null) return json("value", "estado", false, "mensaje", "Usuario desconocido", "mess", "Usuario desconocido");
        if ("GetValores".equals(op) || "QueryValue".equals(op)) return json("value", "puntos", u.puntos, "saldo", u.saldo, "coin", u.coin);
        if ("GetSaldo".equals(op)) { // coins bought with saldo, one for one
            int val = Integer.parseInt(in.get("val"));
            boolean ok = val > 0 && u.saldo >= val;
            if (ok) {
                u.saldo -= val;
                u.coin += val;
            }
            return json("value", "estado", ok, "mensaje", ok ? "Compraste " + val + " coins" : "Saldo insuficiente",
                    "puntos", u.puntos, "coin", u.coin, "saldo", u.saldo);
        }
        if ("GetCart".equals(op)) { // cards for the coming game: this session while it counts down, else the next
            int cant = Integer.parseInt(in.get("cant")), price = cant * cost, target = sesion + (playing() ? 1 : 0);
            boolean ok = cant > 0 && u.coin >= price;
            if (ok) {
                u.coin -= price;
                u.cards.merge(target, cant, Integer::sum);
            }
            return json("value", "estado", ok, "mess", ok ? cant + " cartones para la sesion " + target : "Coins insuficientes: " + price + " necesarios");
        }
        return json("value", "estado", false, "mensaje", "Operacion desconocida", "mess", "Operacion desconocida");
    }

    String recargar(User u, String code) {
        Integer amount = u == null ? null : codes.remove(code);
        if (amount == null) return json("profile", "mess", "Codigo invalido o ya usado");
        u.saldo += amount;
        return json("profile", "mess", "Recarga de " + amount + " acreditada");
    }

    // The room's clock: each session counts down, then draws one ball every `draw` ms, then the next one begins
    boolean playing() {
        long cycle = countdown + draw * balls;
        while (System.currentTimeMillis() - start >= cycle) {
            start += cycle;
            nextSession();
        }
        return System.currentTimeMillis() - start >= countdown;
    }

    void nextSession() {
        sesion++;
        Collections.shuffle(order);
        Collections.shuffle(patterns);
    }

    String room(String user) {
        boolean playing = playing();
        User u = users.containsKey(user) ? users.get(user) : new User();
        long t = System.currentTimeMillis() - start;
        int drawn = playing ? (int) Math.min(balls, (t - countdown) / draw + 1) : 0;
        int now = u.cards.getOrDefault(sesion, 0), next = u.cards.getOrDefault(sesion + 1, 0), jugadores = 0, premio = 0;
        for (User p : users.values()) {
            if (p.cards.containsKey(sesion)) {
                jugadores++;
                premio += p.cards.get(sesion) * cost; // the coins paid for this session's cards
            }
        }
        List<Object> f = new ArrayList<>(Arrays.asList("nombre", u.name, "sesion", sesion, "puntos", u.puntos, "sala", "Clasica",
                "inicia", playing ? 0 : (countdown - t + 999) / 1000, "premio", premio, "coin", u.coin,
                "tombola", ball(drawn), "sesionActiva", now > 0 || playing && next > 0, "sesionEsperar", playing && now == 0 && next > 0,
                "patrones", 3, "estado", playing ? 3 : 2, "costoCarton", cost, "tips", "Compra tus cartones antes de que inicie el juego",
                "cartones", now, "puntaje", u.puntaje, "ganados", u.ganados, "coinCompra", now * cost, "saldo", u.saldo,
                "jugadores", jugadores));
        for (int h = 1; h <= 6; h++) f.addAll(Arrays.asList("h" + h, ball(drawn - h + 1)));
        for (int p = 1; p <= 3; p++) f.addAll(Arrays.asList("idPatron" + p, patterns.get(p - 1)));
        return json("profile", f.toArray());
    }

    // The name of the n-th ball drawn this session (B1..O75), or "ball" for none yet
    String ball(int n) {
        if (n < 1) return "ball";
        int b = order.get(n - 1);
        return "BINGO".charAt((b - 1) / 15) + String.valueOf(b);
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("btnfr".indexOf(c) >= 0) {
                    c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    // {"key":{"k1":"v1",...}}, every value as a string
    static String json(String key, Object... kv) {
        StringBuilder b = new StringBuilder("{\"" + key + "\":{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i == 0 ? "\"" : ",\"").append(kv[i]).append("\":\"");
            for (char c : String.valueOf(kv[i + 1]).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            b.append('"');
        }
        return b.append("}}").toString();
    }
}
