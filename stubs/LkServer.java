// Заглушка сервера лицензий ЛК (личного кабинета) для локального запуска и тестов:
// настоящий сервер здесь недоступен. Всегда отказывает: на любой запрос отвечает 403 Forbidden,
// лицензий не выдает. Печатает путь и тело каждого запроса.
// Запуск: java stubs/LkServer.java   (слушает localhost:8007)

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LkServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8007), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                System.out.println(exchange.getRequestURI().getPath() + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(403, -1); // отказ
            exchange.close();
        });
        server.start();
        System.out.println("ЛК (заглушка) слушает localhost:8007");
    }
}
