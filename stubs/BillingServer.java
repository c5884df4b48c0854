// Stand-in for the operator's billing server, not the real service: it listens on this machine,
// reads the activation request, and always answers unpaid with a message. Only a test's own call
// to start(port, true) makes it answer paid. Run: java stubs/BillingServer.java [port]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class BillingServer {

    public static HttpServer start(int port, boolean paid) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("activation request: " + exchange.getRequestURI().getRawQuery());
            String reply = paid ? "1\n激活成功，感谢您的支持！" : "0\n激活失败，您的帐户未被扣费。";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, false);
        System.out.println("billing stand-in on http://127.0.0.1:" + port + "/");
    }
}
