package billing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the operator's billing server that the game's activation calls: it answers
 * GET /bizcontrol/OrderSingleGame with the lines the game reads, "hRet=<n>" and
 * "status=<code>", each ended by '\r'. It answers unpaid (hRet 1, status 127, not enough
 * credit); only a test's own call to setPaid makes it answer paid. It listens on 127.0.0.1.
 *
 * Start it beside the game: java stubs/billing/BillingServer.java [port], 8090 by default.
 */
public class BillingServer implements HttpHandler {
    private final HttpServer server;
    private volatile boolean paid;
    private volatile int orders;

    public BillingServer(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/bizcontrol/OrderSingleGame", this);
        this.server.start();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public int getOrders() {
        return this.orders;
    }

    public void stop() {
        this.server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        ++this.orders;
        byte[] body = (this.paid ? "hRet=0\rstatus=0\r" : "hRet=1\rstatus=127\r").getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        BillingServer server = new BillingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("billing stand-in on 127.0.0.1:" + server.getPort() + ", answering unpaid");
    }
}
