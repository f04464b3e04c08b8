package crashreport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the crash-report server, which can't be had here: a small collector that takes the
 * form-encoded POSTs at /app/stacktrace, decodes their fields by name, prints each report and keeps
 * it for a caller in the same process, and answers 200.
 * Run: java -cp target/classes crashreport.CrashReportCollector [port]
 */
public class CrashReportCollector {
    private final HttpServer server;
    private final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();

    public CrashReportCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/stacktrace", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = new TreeMap<>();
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            System.out.println("Crash report:");
            fields.forEach((name, value) -> System.out.println("  " + name + " = " + value));
            reports.add(fields);
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/stacktrace";
    }

    /** The next report received, or null when none comes within the timeout. */
    public Map<String, String> next(long timeoutMillis) throws InterruptedException {
        return reports.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CrashReportCollector collector = new CrashReportCollector(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Collecting crash reports at " + collector.url());
    }
}
