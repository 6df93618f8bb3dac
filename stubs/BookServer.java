// Stand-in for the book's licence server (Config.BASE_URL), which can't be had here. It has issued
// no licence and always refuses: activate answers 403 invalid_code, every other /api/book/* call
// 401 invalid_token. No code or token is ever accepted and no content key is handed out.
// Start: java stubs/BookServer.java 8765   (then run the app with -Dfizika.base_url=http://127.0.0.1:8765)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BookServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/book/", BookServer::refuse);
        server.start();
        System.out.println("BookServer: http://127.0.0.1:" + port);
    }

    static void refuse(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        boolean activate = ex.getRequestURI().getPath().equals("/api/book/activate");
        String body = activate
            ? "{\"ok\":false,\"error\":\"invalid_code\",\"message\":\"Bu kod etibarsızdır və ya tapılmadı.\"}"
            : "{\"ok\":false,\"error\":\"invalid_token\",\"message\":\"Sessiya etibarsızdır. Yenidən aktivləşdirin.\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(activate ? 403 : 401, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
