// Stands in for the StarTran public transit feed server (getonboard.lincoln.ne.gov): answers
// /packet/json/vehicle, /packet/json/routelayer and /packet/json/allshelters on a local port, also
// as an HTTP proxy target (request lines with the full URL), with a clock that tests may set.
package transitfeed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Supplier;

public final class FeedServer {
    private final Network network;
    private final long start = System.currentTimeMillis();
    private long base = start, baseReal = start;
    private double rate = 1;
    private HttpServer http;

    /** Reads src/main/res/raw/route_json and stubs/transit-feed/feed-data.txt from the working
     *  directory, or the files named by -Dtransitfeed.routes and -Dtransitfeed.data. */
    public FeedServer() throws IOException {
        this(Path.of(System.getProperty("transitfeed.routes", "src/main/res/raw/route_json")),
                Path.of(System.getProperty("transitfeed.data", "stubs/transit-feed/feed-data.txt")));
    }

    public FeedServer(Path routeJson, Path data) throws IOException {
        network = new Network(routeJson, data);
    }

    /** The feed's clock, epoch milliseconds; it starts at the real time of construction. */
    public synchronized long now() {
        return base + Math.round((System.currentTimeMillis() - baseReal) * rate);
    }

    /** Feed milliseconds per real millisecond from now on: 0 stops the clock, 10 runs it ten times fast. */
    public synchronized void setRate(double rate) {
        base = now();
        baseReal = System.currentTimeMillis();
        this.rate = rate;
    }

    /** Moves the feed's clock forward by ms milliseconds. */
    public synchronized void advance(long ms) {
        base += ms;
    }

    /** Seconds of feed time since the feed started; the data file's in/out/to times count from here. */
    public double elapsed() {
        return (now() - start) / 1000.0;
    }

    /** Serves on 127.0.0.1:port (0 picks a free port, see port()). */
    public FeedServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve("/packet/json/vehicle", () -> network.vehicles(now(), elapsed()));
        serve("/packet/json/routelayer", () -> network.routeLayers());
        serve("/packet/json/allshelters", () -> network.shelters(now(), elapsed()));
        http.start();
        return this;
    }

    private void serve(String path, Supplier<String> body) {
        http.createContext(path, ex -> {
            byte[] b = body.get().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** java transitfeed.FeedServer [port [rate]] */
    public static void main(String[] args) throws IOException {
        FeedServer feed = new FeedServer();
        if (args.length > 1) feed.setRate(Double.parseDouble(args[1]));
        feed.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Transit feed stand-in on 127.0.0.1:" + feed.port());
    }
}
