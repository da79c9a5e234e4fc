// Stand-in for the SDK's location server, which cannot be had here. Run:
//   java stubs/LocServer.java PORT [Loc-Name=value ...]
// Listens on 127.0.0.1:PORT. A POST's body is kept and answered 200 with Loc-Current-Time (this
// clock, in seconds) and the Loc-* settings given; a GET answers the bodies so far, a JSON array.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocServer {
    public static void main(String[] args) throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] answer = new byte[0];
            if (exchange.getRequestMethod().equals("POST")) {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.getResponseHeaders().add("Loc-Current-Time", "" + System.currentTimeMillis() / 1000);
                for (int i = 1; i < args.length; i++) {
                    String[] setting = args[i].split("=", 2);
                    exchange.getResponseHeaders().add(setting[0], setting[1]);
                }
            } else {
                answer = ("[" + String.join(",", bodies) + "]").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("LocServer listening on 127.0.0.1:" + args[0]);
    }
}
