// Stands in for the StarTran public transit feed server: its network (route lines, stops, fleet)
// and the three JSON answers it gives, computed for a moment in time.
package transitfeed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Network {
    static final double EARTH = 6371009;

    static final class Line {
        int logNum, routeId;
        String colorRoute, colorVeh, name;
        double[][] pts;   // the loop's points, the first repeated at the end
        double[] cum;     // metres from the first point to each point
        double length() { return cum[cum.length - 1]; }
    }

    static final class Stop {
        int id;
        String name;
        double lat, lon;
        int[] routes;
        final Map<Integer, Double> along = new LinkedHashMap<>(); // route -> metres along its line
    }

    static final class Bus {
        int id, route, changeTo;
        double mps, start, in = 0, out = Double.MAX_VALUE, changeAt = Double.MAX_VALUE;
    }

    final Map<Integer, Line> lines = new LinkedHashMap<>();
    final List<Stop> stops = new ArrayList<>();
    final List<Bus> fleet = new ArrayList<>();

    Network(Path routeJson, Path data) throws IOException {
        Map<Integer, List<double[]>> points = new LinkedHashMap<>();
        Matcher route = Pattern.compile("\"(\\d+)\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL).matcher(Files.readString(routeJson));
        Pattern latLon = Pattern.compile("\"lat\"\\s*:\\s*(-?[\\d.]+)\\s*,\\s*\"lon\"\\s*:\\s*(-?[\\d.]+)");
        while (route.find()) {
            List<double[]> list = new ArrayList<>();
            for (Matcher m = latLon.matcher(route.group(2)); m.find(); )
                list.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
            points.put(Integer.parseInt(route.group(1)), list);
        }
        for (String row : Files.readAllLines(data)) {
            String[] f = row.trim().split("\\s+", 6);
            switch (f[0]) {
                case "layer": {
                    Line l = new Line();
                    l.logNum = Integer.parseInt(f[1]);
                    l.routeId = Integer.parseInt(f[2]);
                    l.colorRoute = f[3];
                    l.colorVeh = f[4];
                    l.name = f[5];
                    lines.put(l.logNum, l);
                    break;
                }
                case "line": {
                    List<double[]> list = new ArrayList<>();
                    for (String p : row.trim().split("\\s+", 3)[2].split("\\s+")) {
                        String[] ll = p.split(",");
                        list.add(new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
                    }
                    points.put(Integer.parseInt(f[1]), list);
                    break;
                }
                case "stop": {
                    Stop s = new Stop();
                    s.id = Integer.parseInt(f[1]);
                    s.lat = Double.parseDouble(f[2]);
                    s.lon = Double.parseDouble(f[3]);
                    String[] r = f[4].split(",");
                    s.routes = new int[r.length];
                    for (int i = 0; i < r.length; i++) s.routes[i] = Integer.parseInt(r[i]);
                    s.name = f[5];
                    stops.add(s);
                    break;
                }
                case "bus": {
                    Bus b = new Bus();
                    String[] g = row.trim().split("\\s+");
                    b.id = Integer.parseInt(g[1]);
                    b.route = Integer.parseInt(g[2]);
                    b.mps = Double.parseDouble(g[3]) / 3.6;
                    b.start = Double.parseDouble(g[4]);
                    for (int i = 5; i < g.length; i++) {
                        String[] kv = g[i].split("[=@]");
                        if (kv[0].equals("in")) b.in = Double.parseDouble(kv[1]);
                        if (kv[0].equals("out")) b.out = Double.parseDouble(kv[1]);
                        if (kv[0].equals("to")) { b.changeTo = Integer.parseInt(kv[1]); b.changeAt = Double.parseDouble(kv[2]); }
                    }
                    fleet.add(b);
                    break;
                }
                default: // comments and blank rows
            }
        }
        for (Line l : lines.values()) {
            List<double[]> p = new ArrayList<>(points.get(l.logNum));
            p.add(p.get(0));
            l.pts = p.toArray(new double[0][]);
            l.cum = new double[l.pts.length];
            for (int i = 1; i < l.pts.length; i++) l.cum[i] = l.cum[i - 1] + distance(l.pts[i - 1], l.pts[i]);
        }
        for (Stop s : stops) for (int r : s.routes) if (lines.containsKey(r)) s.along.put(r, project(lines.get(r), s.lat, s.lon));
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dLa = la2 - la1, dLo = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * EARTH * Math.asin(Math.sqrt(h));
    }

    /** Compass heading from a to b, 0 to 360 degrees. */
    static double heading(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dLo = Math.toRadians(b[1] - a[1]);
        double h = Math.toDegrees(Math.atan2(Math.sin(dLo) * Math.cos(la2),
                Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLo)));
        return (h + 360) % 360;
    }

    /** Metres along the line to the point on it nearest (lat, lon). */
    static double project(Line l, double lat, double lon) {
        double k = Math.cos(Math.toRadians(lat)), best = Double.MAX_VALUE, along = 0;
        for (int i = 0; i + 1 < l.pts.length; i++) {
            double[] a = l.pts[i], b = l.pts[i + 1];
            double dx = (b[1] - a[1]) * k, dy = b[0] - a[0], px = (lon - a[1]) * k, py = lat - a[0];
            double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / (dx * dx + dy * dy)));
            double d = Math.hypot(px - t * dx, py - t * dy);
            if (d < best) { best = d; along = l.cum[i] + t * (l.cum[i + 1] - l.cum[i]); }
        }
        return along;
    }

    /** Where a bus is, t seconds after the feed started: its route (0 out of service) and metres along that line. */
    static final class State {
        int route;
        Line line;
        double along;
        boolean oos;
    }

    State state(Bus b, double t) {
        State s = new State();
        s.oos = t < b.in || t >= b.out;
        double driven = Math.max(b.in, Math.min(t, b.out));
        int route = driven >= b.changeAt ? b.changeTo : b.route;
        s.line = lines.get(route);
        s.along = driven >= b.changeAt ? (driven - b.changeAt) * b.mps
                : b.start * s.line.length() + (driven - b.in) * b.mps;
        s.along %= s.line.length();
        s.route = s.oos ? 0 : route;
        return s;
    }

    /** The line's point at metres along it, with the heading of its segment there. */
    static double[] position(Line l, double along) {
        int i = 0;
        while (i + 2 < l.cum.length && l.cum[i + 1] <= along) i++;
        double[] a = l.pts[i], b = l.pts[i + 1];
        double f = (along - l.cum[i]) / (l.cum[i + 1] - l.cum[i]);
        return new double[]{a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]), heading(a, b)};
    }

    static long e5(double deg) {
        return Math.round(deg * 100000);
    }

    /** Two prediction times as the feed writes them: {"0":ms,"1":ms}, fewer if fewer are known. */
    static String times(List<Long> ms) {
        ms.sort(null);
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < Math.min(2, ms.size()); i++) sb.append(i > 0 ? "," : "").append('"').append(i).append("\":").append(ms.get(i));
        return sb.append('}').toString();
    }

    String vehicles(long now, double t) {
        StringBuilder sb = new StringBuilder("{\"VehicleArray\":[");
        for (Bus b : fleet) {
            State s = state(b, t);
            double[] p = position(s.line, s.along);
            List<Long> next = new ArrayList<>();
            if (!s.oos) for (Stop st : stops) {
                Double at = st.along.get(s.route);
                if (at != null) next.add(now + Math.round(((at - s.along + s.line.length()) % s.line.length()) / b.mps * 1000));
            }
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"vehicle\":{\"routeID\":").append(s.route).append(",\"oos\":").append(s.oos)
                    .append(",\"PredictionTimes\":").append(times(next))
                    .append(",\"CVLocation\":{\"vehicleID\":").append(b.id)
                    .append(",\"latitude\":").append(e5(p[0])).append(",\"longitude\":").append(e5(p[1]))
                    .append(",\"angle\":").append(Math.round(p[2]) % 360)
                    .append(",\"speed\":").append(s.oos ? 0 : Math.round(b.mps * 3.6)).append("}}}");
        }
        return sb.append("]}").toString();
    }

    String routeLayers() {
        StringBuilder sb = new StringBuilder("{\"RouteLayerArray\":[");
        for (Line l : lines.values()) {
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"RouteLayer\":{\"LogNum\":").append(l.logNum).append(",\"Name\":\"").append(l.name)
                    .append("\",\"RouteID\":").append(l.routeId).append(",\"ColorRoute\":\"").append(l.colorRoute)
                    .append("\",\"ColorVeh\":\"").append(l.colorVeh).append("\",\"LayerArray\":[{\"Layer\":{\"CoordArray\":[");
            for (int i = 0; i < l.pts.length; i++)
                sb.append(i > 0 ? "," : "").append("{\"Coordinate\":{\"Latitude\":").append(e5(l.pts[i][0]))
                        .append(",\"Longitude\":").append(e5(l.pts[i][1])).append("}}");
            sb.append("]}}]}}");
        }
        return sb.append("]}").toString();
    }

    String shelters(long now, double t) {
        List<State> states = new ArrayList<>();
        for (Bus b : fleet) states.add(state(b, t));
        StringBuilder sb = new StringBuilder("{\"ShelterArray\":[");
        for (Stop st : stops) {
            List<Long> next = new ArrayList<>();
            for (int i = 0; i < fleet.size(); i++) {
                State s = states.get(i);
                Double at = s.oos ? null : st.along.get(s.route);
                if (at == null) continue;
                double gap = (at - s.along + s.line.length()) % s.line.length();
                next.add(now + Math.round(gap / fleet.get(i).mps * 1000));
                next.add(now + Math.round((gap + s.line.length()) / fleet.get(i).mps * 1000));
            }
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"Shelter\":{\"ShelterId\":").append(st.id).append(",\"ShelterName\":\"").append(st.name)
                    .append("\",\"Latitude\":").append(e5(st.lat)).append(",\"Longitude\":").append(e5(st.lon))
                    .append(",\"routeLogNumbers\":[");
            for (int i = 0; i < st.routes.length; i++) sb.append(i > 0 ? "," : "").append(st.routes[i]);
            sb.append("],\"PredictionTimes\":").append(times(next)).append("}}");
        }
        return sb.append("]}").toString();
    }
}
