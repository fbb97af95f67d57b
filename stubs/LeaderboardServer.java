// A plain stand-in for the game's leaderboard server, not the real one: it answers the four
// requests that LeaderboardScreen sends (createAccount, login, reportStats, getLeaderBoard) from
// what its clients sent it, kept in memory until it stops.
// Run: java stubs/LeaderboardServer.java PORT
// The emulator reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeaderboardServer {
    static class Account {
        String name;
        String secret;
        int chips;
        /** Per board, the best scores reported, one value per column. */
        Map<String, List<Integer>> best = new HashMap<>();
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Account> tokens = new HashMap<>();
    static final Pattern SCORE = Pattern.compile("\"(T-\\d+)-C-(\\d+)\":\\[(-?\\d+)\\]");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    form.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
            String path = exchange.getRequestURI().getPath();
            byte[] answer;
            synchronized (accounts) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), form).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("leaderboard stand-in on 127.0.0.1:" + args[0]);
    }

    static String rejected(int code, String message) {
        return "{\"retc\":" + code + ",\"msg\":\"" + message + "\"}";
    }

    static String answer(String request, Map<String, String> form) {
        String name = form.getOrDefault("un", "");
        if (request.equals("createAccount")) {
            if (name.isEmpty() || name.equals("null") || form.getOrDefault("fph", "").isEmpty())
                return rejected(1, "A name and a PIN are needed.");
            if (accounts.containsKey(name))
                return rejected(2, "The name " + name + " is taken.");
            Account account = new Account();
            account.name = name;
            account.secret = form.get("fph");
            accounts.put(name, account);
            return "{\"retc\":0}";
        }
        if (request.equals("login")) {
            Account account = accounts.get(name);
            if (account == null)
                return rejected(200, "There is no account " + name + ".");
            if (!account.secret.equals(form.get("pin")))
                return rejected(3, "Wrong name or PIN.");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, account);
            return "{\"retc\":0,\"tok\":\"" + token + "\"}";
        }
        Account account = tokens.get(form.get("tok"));
        if (account == null)
            return rejected(100, "The session has ended: log in again.");
        if (request.equals("reportStats")) {
            account.chips += Integer.parseInt(form.getOrDefault("chips", "0"));
            Map<String, List<Integer>> reported = new HashMap<>();
            Matcher m = SCORE.matcher(form.getOrDefault("data", ""));
            while (m.find())
                reported.computeIfAbsent(m.group(1), board -> new ArrayList<>()).add(Integer.parseInt(m.group(3)));
            reported.forEach((board, values) -> {
                List<Integer> best = account.best.get(board);
                if (best == null || values.get(0) > best.get(0))
                    account.best.put(board, values);
            });
            return "{\"retc\":0}";
        }
        if (!request.equals("getLeaderBoard"))
            return rejected(4, "Unknown request " + request + ".");
        int maxTop = Integer.parseInt(form.getOrDefault("maxtop", "10"));
        int all = 0;
        for (Account a : accounts.values())
            all += a.chips;
        StringBuilder json = new StringBuilder("{\"retc\":0,\"hotc\":\"Players: " + accounts.size() + "\",\"gchips\":"
                + all + ",\"chips\":" + account.chips);
        for (String board : form.getOrDefault("table", "").split(",")) {
            List<Account> ranked = new ArrayList<>();
            int columns = 0;
            for (Account a : accounts.values()) {
                if (a.best.containsKey(board)) {
                    ranked.add(a);
                    columns = a.best.get(board).size();
                }
            }
            ranked.sort((a, b) -> b.best.get(board).get(0) - a.best.get(board).get(0));
            json.append(",\"").append(board).append("\":");
            table(json, ranked, account, maxTop, columns, (a, c) -> String.valueOf(a.best.get(board).get(c)), board + "-C-");
        }
        List<Account> ranked = new ArrayList<>(accounts.values());
        ranked.sort((a, b) -> b.chips - a.chips);
        json.append(",\"chipsleaders\":");
        table(json, ranked, account, maxTop, 1, (a, c) -> String.valueOf(a.chips), null);
        return json.append("}").toString();
    }

    interface Cell {
        String value(Account account, int column);
    }

    /** A board: its size, the player's rank and a list of columns, each with its values top down. */
    static void table(StringBuilder json, List<Account> ranked, Account player, int maxTop, int columns, Cell cell,
            String prefix) {
        int rows = Math.min(maxTop, ranked.size());
        json.append("{\"cols\":").append(2 + columns).append(",\"rows\":").append(rows).append(",\"users\":")
                .append(ranked.size()).append(",\"userrank\":").append(ranked.indexOf(player) + 1).append(",\"table\":");
        if (rows == 0) {
            json.append("0}");
            return;
        }
        StringBuilder rank = new StringBuilder(), user = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            rank.append(r == 0 ? "" : ",").append(r + 1);
            user.append(r == 0 ? "\"" : ",\"").append(ranked.get(r).name).append("\"");
        }
        json.append("[{\"rank\":[").append(rank).append("]},{\"user\":[").append(user).append("]}");
        for (int c = 0; c < columns; c++) {
            json.append(",{\"").append(prefix == null ? "chips" : prefix + c).append("\":[");
            for (int r = 0; r < rows; r++)
                json.append(r == 0 ? "" : ",").append(cell.value(ranked.get(r), c));
            json.append("]}");
        }
        json.append("]}");
    }
}
