// Stand-in for the MagicSMS web server, which can't be had. It keeps each account's free SMS and
// each cookie's captcha code in memory, "delivers" a message by printing it, and draws captcha
// codes as PNG images. Start: java stubs/SmsServer.java [port]  (serves http://localhost:port/sms)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;

public class SmsServer {

    static final Map<String, Integer> quotas = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>();
    static final Set<String> passed = new HashSet<>();
    static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sms", SmsServer::handle);
        server.start();
        System.out.println("listening on http://localhost:" + port + "/sms");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equal = pair.indexOf('=');
            if (equal > 0) {
                form.put(decode(pair.substring(0, equal)), decode(pair.substring(equal + 1)));
            }
        }
        String com = form.getOrDefault("com", "");
        String cookie = form.getOrDefault("cookies", "");
        if (com.equals("send")) {
            reply(exchange, 200, "text/html; charset=UTF-8", send(form, cookie).getBytes(StandardCharsets.UTF_8));
        } else if (com.equals("captcha") && codes.containsKey(cookie)) {
            reply(exchange, 200, "image/png", png(codes.get(cookie)));
        } else {
            reply(exchange, com.equals("captcha") ? 404 : 400, "text/plain", new byte[0]);
        }
    }

    static String send(Map<String, String> form, String cookie) {
        String acc = form.getOrDefault("acc", "");
        int quota = quotas.computeIfAbsent(acc, a -> 10);
        String ntv = form.getOrDefault("ntv", "");
        String msg = form.getOrDefault("msg", "");
        if (ntv.isEmpty() || msg.isEmpty()) {
            // "Thiếu số nhận hoặc tin nhắn", tone marks decomposed
            return tag("quota", quota) + tag("info", "Thiê\u0301u sô\u0301 nhâ\u0323n hoă\u0323c tin nhă\u0301n");
        }
        if (!passed.contains(cookie)) {
            String code = codes.get(cookie);
            if (code != null && code.equals(form.get("captcha"))) {
                passed.add(cookie);
            } else {
                if (code == null) {
                    cookie = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                }
                code = String.format("%04d", random.nextInt(10000));
                codes.put(cookie, code);
                System.out.println("captcha " + cookie + " " + code);
                return tag("captcha", "true") + tag("cookies", cookie) + tag("quota", quota);
            }
        }
        if (quota == 0) {
            // "Bạn đã hết tin nhắn miễn phí", tone marks decomposed
            return tag("quota", 0) + tag("info", "Ba\u0323n đa\u0303 hê\u0301t tin nhă\u0301n miê\u0303n phi\u0301");
        }
        System.out.println("sms service=" + form.get("service") + " to=" + ntv + " acc=" + acc + " msg=" + msg);
        quotas.put(acc, --quota);
        return tag("captcha", "false") + tag("cookies", cookie) + tag("quota", quota) + tag("info", "Ok");
    }

    static String tag(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static byte[] png(String code) throws IOException {
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.fillRect(0, 0, 80, 30);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        g.drawString(code, 10, 22);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
