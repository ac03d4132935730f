/*
 * Reads the data file once into records grouped by each line's first word, then opens one
 * listening socket per unit with a daemon acceptor thread, serving each connection on its own
 * daemon thread. Every command line is logged to received, which the tests poll, and is answered
 * from the records by answerVideo or answerAudio. V and A, C, O or N commands change the
 * videoRoutes and audioRoutes arrays, which all sessions share and route updates under the class
 * lock; STAT reports them. stop closes the listening sockets and open connections, which ends
 * every thread.
 */
package units;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the two matrix units the app steers, devices this machine lacks (not rebuilt):
 * the video matrix unit on TCP 9092 and the audio matrix unit on TCP 23. Each command ends in
 * "\r" or "\n"; the answer is the command echoed, "OK", then the command's rows, each line ending
 * in "\n". Names, URLs, formats, presets, macros, IR keys and channels come from a data file
 * (units.txt beside this file); the routing that V and A/C/O/N commands set is kept and reported
 * on STAT. It holds no mobile licence: no licence row that names one is ever sent.
 *
 * Run: java stubs/units/MatrixUnits.java [data file] [address] (port 23 needs root)
 */
public class MatrixUnits {
    public static final int VIDEO_PORT = 9092;
    public static final int AUDIO_PORT = 23;

    private static final Pattern VIDEO_ROUTE = Pattern.compile("V(\\d{3})(\\d{3})");
    private static final Pattern AUDIO_ROUTE = Pattern.compile("([ACON])(\\d{2})(\\d{2})");
    private static final Pattern FORMAT_QUERY = Pattern.compile("(QGETOSDF|QGETTILE)(\\d+)");
    private static final String AUDIO_BANKS = "ACON";
    private static final int[] AUDIO_BANK_OFFSETS = {0, 16, 32, 38};

    private final Map<String, List<String>> records = new HashMap<>();
    private final int[] videoRoutes;
    private final int[] audioRoutes;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public MatrixUnits(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] kindAndFields = line.split("\\s+", 2);
            records.computeIfAbsent(kindAndFields[0], k -> new ArrayList<>()).add(kindAndFields[1]);
        }
        videoRoutes = new int[records("video.sink").size() + 1];
        audioRoutes = new int[records("audio.sink").size() + 1];
    }

    public static void main(String[] args) throws Exception {
        MatrixUnits units = new MatrixUnits(Paths.get(args.length > 0 ? args[0] : "stubs/units/units.txt"));
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        units.start(address, VIDEO_PORT, AUDIO_PORT);
        System.out.println("Matrix unit stand-ins listening on " + address + " ports " + VIDEO_PORT + " and " + AUDIO_PORT);
        Thread.currentThread().join();
    }

    public void start(String address, int videoPort, int audioPort) throws IOException {
        listen(address, videoPort, true);
        listen(address, audioPort, false);
    }

    public void stop() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    /** Every command either unit has received, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void listen(String address, int port, boolean video) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        servers.add(server);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    Thread session = new Thread(() -> serve(client, video));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket client, boolean video) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder command = new StringBuilder();
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c != '\r' && c != '\n') {
                    command.append((char) c);
                    continue;
                }
                if (command.length() == 0) {
                    continue;
                }
                String text = command.toString();
                command.setLength(0);
                received.add(text);
                StringBuilder reply = new StringBuilder(text).append("\nOK\n");
                for (String row : video ? answerVideo(text) : answerAudio(text)) {
                    reply.append(row).append('\n');
                }
                out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException closed) {
            // the app or stop() closed the connection
        } finally {
            clients.remove(client);
        }
    }

    List<String> answerVideo(String command) {
        List<String> rows = new ArrayList<>();
        Matcher route = VIDEO_ROUTE.matcher(command);
        Matcher format = FORMAT_QUERY.matcher(command);
        if (route.matches()) {
            route(videoRoutes, Integer.parseInt(route.group(1)), Integer.parseInt(route.group(2)));
        } else if (format.matches()) {
            boolean tiles = format.group(1).equals("QGETTILE");
            List<String> formats = records(tiles ? "video.tile" : "video.osd");
            int number = Integer.parseInt(format.group(2));
            String regions = number >= 1 && number <= formats.size() ? part(formats.get(number - 1), 1) : "";
            for (String region : regions.split(";")) {
                if (!region.isBlank()) {
                    rows.add(region.trim());
                }
            }
            pad(rows, tiles ? 16 : 1, "0 0 0 0");
        } else if (command.equals("STAT")) {
            for (int sink = 1; sink < videoRoutes.length; sink++) {
                rows.add(String.format("V%03d%03d", sink, videoRoutes[sink]));
            }
        } else if (command.equals("QGETSDURL")) {
            List<String> sources = records("video.source");
            for (int i = 0; i < sources.size(); i++) {
                rows.add((i + 1) + " " + part(sources.get(i), 1));
            }
        } else if (command.equals("QSINKIR")) {
            rows.addAll(parts(records("video.sink"), 1));
        } else if (command.equals("QSRCIR")) {
            rows.addAll(parts(records("video.source"), 2));
        } else if (command.equals("QOSDNAME") || command.equals("QTILENAME")) {
            rows.addAll(parts(records(command.equals("QOSDNAME") ? "video.osd" : "video.tile"), 0));
            pad(rows, 8, "Unused 1");
        } else if (command.equals("QPSETNAME")) {
            rows.addAll(records("video.preset"));
            pad(rows, 16, "Unused 1");
        } else if (command.equals("QCHECKLICENSE")) {
            for (String licence : records("video.license")) {
                if (!licence.toLowerCase().contains("mobile")) {
                    rows.add(licence);
                }
            }
        } else {
            rows.addAll(listing("video", command));
        }
        return rows;
    }

    List<String> answerAudio(String command) {
        Matcher route = AUDIO_ROUTE.matcher(command);
        if (route.matches()) {
            int bank = AUDIO_BANKS.indexOf(route.group(1));
            route(audioRoutes, AUDIO_BANK_OFFSETS[bank] + Integer.parseInt(route.group(2)), Integer.parseInt(route.group(3)));
            return new ArrayList<>();
        }
        if (command.equals("STAT")) {
            List<String> rows = new ArrayList<>();
            for (int sink = 1; sink < audioRoutes.length; sink++) {
                rows.add(String.format("A%02d%02d", sink, audioRoutes[sink]));
            }
            return rows;
        }
        return listing("audio", command);
    }

    /** The name queries and the version, the same on both units; any other command only gets "OK". */
    private List<String> listing(String unit, String command) {
        switch (command) {
            case "QSTATVER": return records(unit + ".version");
            case "QSINKNAME": return parts(records(unit + ".sink"), 0);
            case "QSRCNAME": return parts(records(unit + ".source"), 0);
            case "QSTATHDHRLUP": return records(unit + ".channel");
            case "QMACRONAME": return records(unit + ".macro");
            default: return new ArrayList<>();
        }
    }

    /** Sink 0 routes every sink. */
    private static synchronized void route(int[] routes, int sink, int source) {
        for (int i = 1; i < routes.length; i++) {
            if (sink == 0 || sink == i) {
                routes[i] = source;
            }
        }
    }

    private List<String> records(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, Collections.emptyList()));
    }

    private static String part(String record, int index) {
        String[] parts = record.split("\\|");
        return index < parts.length ? parts[index].trim() : "";
    }

    private static List<String> parts(List<String> records, int index) {
        List<String> parts = new ArrayList<>();
        for (String record : records) {
            parts.add(part(record, index));
        }
        return parts;
    }

    private static void pad(List<String> rows, int count, String filler) {
        while (rows.size() < count) {
            rows.add(filler);
        }
    }
}
