/*
 * Stand-in for the karaoke player program that runs on the PC and that the app remote-controls;
 * that program can't be had here. It plays the PC's part of the protocol that RemoteConnection
 * and the activities speak, on this machine only, over its own small catalogue (catalogue.txt
 * beside it), and prints each command it gets with what it did.
 *
 *   java stubs/karaoke-player/KaraokePlayer.java [options]      (from the project's folder)
 *
 *   --host ADDRESS      address to listen on and to announce to (127.0.0.1)
 *   --youtube --soundcloud --music-pro --records --busy --icon-cycle --youtube-mode
 *                       the handshake flags: what the player offers
 *   --passcode N        the handshake asks for passcode N
 *   --prompt-passcode N 2 s after connecting, the player asks again for passcode N ('T')
 *   --language N        2 s after connecting, the player changes its language to N (op 39)
 *   --waiting           announce "Waiting Smart Karaoke Player" (the player is starting)
 *   --split             a slow link: every reply's byte arrays reach the app in two packets,
 *                       300 ms apart
 *   --no-suggestions    the suggestion file is missing (404)
 *   --cut-thumbnails    song thumbnails stop halfway through their announced length
 *
 * Ports: TCP 6789 commands and replies, HTTP 6768 song thumbnails by id and the suggestion file,
 * HTTP 6770 the records' .jpg and .mp4 and the pictures of the YouTube and Music Pro items; UDP
 * announcements to the app's discovery port 1122.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class KaraokePlayer {

    static final int COMMAND_PORT = 6789, HTTP_PORT = 6768, PICTURE_PORT = 6770, DISCOVERY_PORT = 1122;
    /** Queue entries of items outside the song index get ids from here on, as the app expects. */
    static final int EXTERNAL_ID_BASE = 1000000;

    record Song(int id, String title, String singer, String category, boolean audio) {}

    record Item(String id, String title, String detail) {}

    // options
    String host = "127.0.0.1";
    Map<Character, Integer> flags = new LinkedHashMap<>();
    int passcode = -1, promptPasscode = -1, language = -1;
    boolean waiting, split, noSuggestions, cutThumbnails;

    // catalogue
    final List<Song> songs = new ArrayList<>();
    final Map<String, List<Item>> items = new LinkedHashMap<>();
    final List<String> records = new ArrayList<>();
    final List<String> suggestions = new ArrayList<>();

    // player state
    final List<String> queue = new ArrayList<>();   // SongEntry lines
    String playing;                                 // SongEntry line, or null
    boolean isPlaying;
    int mic = 1, volume = 50, tone = 100, positionMs, externalIds;
    final Set<String> downloaded = new HashSet<>();
    volatile int downloadId, cancelledDownload = -1;
    final int suggestionsVersion = 1;

    DataOutputStream out;

    public static void main(String[] args) throws Exception {
        KaraokePlayer player = new KaraokePlayer();
        player.parse(args);
        player.load(Path.of("stubs/karaoke-player/catalogue.txt"));
        player.start();
    }

    void parse(String[] args) {
        for (char f : "=GL6< V".toCharArray()) flags.put(f, 0);
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--host" -> host = args[++i];
                case "--youtube" -> flags.put('=', 1);
                case "--soundcloud" -> flags.put('G', 1);
                case "--icon-cycle" -> flags.put('L', 1);
                case "--records" -> flags.put('6', 1);
                case "--busy" -> flags.put('<', 1);
                case "--music-pro" -> flags.put(' ', 1);
                case "--youtube-mode" -> flags.put('V', 1);
                case "--passcode" -> passcode = Integer.parseInt(args[++i]);
                case "--prompt-passcode" -> promptPasscode = Integer.parseInt(args[++i]);
                case "--language" -> language = Integer.parseInt(args[++i]);
                case "--waiting" -> waiting = true;
                case "--split" -> split = true;
                case "--no-suggestions" -> noSuggestions = true;
                case "--cut-thumbnails" -> cutThumbnails = true;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
    }

    void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "song" -> songs.add(new Song(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5].equals("A")));
                case "record" -> records.add(f[1]);
                case "suggest" -> suggestions.add(f[1]);
                default -> items.computeIfAbsent(f[0], k -> new ArrayList<>()).add(new Item(f[1], f[2], f[3]));
            }
        }
    }

    /** The search form the index carries: lower case, no accents, no spaces, no Khmer signs. */
    static String searchForm(String text) {
        String s = Normalizer.normalize(text.toLowerCase().replace("đ", "d"), Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            boolean mark = Character.getType(c) == Character.NON_SPACING_MARK && (c < 0x1780 || c > 0x17FF);
            if (!mark && !Character.isWhitespace(c) && !(c >= 0x17B6 && c <= 0x17DF)) sb.append(c);
        }
        return Normalizer.normalize(sb, Normalizer.Form.NFC);
    }

    /** The index file the app's native library reads (format in the README). */
    byte[] indexFile() {
        StringBuilder sb = new StringBuilder();
        for (Song s : songs) {
            sb.append(s.id).append('\t').append(s.title).append('\t').append(s.singer).append('\t')
              .append(searchForm(s.title)).append('\t').append(searchForm(s.singer)).append('\t')
              .append(s.category).append('\t').append(s.audio ? 'A' : 'V').append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    byte[] suggestionFile() {
        StringBuilder sb = new StringBuilder();
        for (String s : suggestions) sb.append(s).append('\t').append(searchForm(s)).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    void start() throws Exception {
        startHttp(HTTP_PORT);
        startHttp(PICTURE_PORT);
        Thread announcer = new Thread(this::announce);
        announcer.setDaemon(true);
        announcer.start();
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, COMMAND_PORT));
            log("listening on " + host + ":" + COMMAND_PORT + ", " + songs.size() + " songs");
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    /** Tells the app's discovery where the player is, a few times a second. */
    void announce() {
        byte[] message = ((waiting ? "Waiting " : "") + "Smart Karaoke Player").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(host))) {
            while (true) {
                socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(host), DISCOVERY_PORT));
                Thread.sleep(250);
            }
        } catch (Exception e) {
            log("announcements stopped: " + e);
        }
    }

    void startHttp(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handleHttp);
        http.start();
    }

    void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/suggestions.txt")) {
            if (!noSuggestions) body = suggestionFile();
        } else if (path.startsWith("/records/")) {
            String name = path.substring(9, path.lastIndexOf('.'));
            if (records.contains(name)) body = path.endsWith(".mp4") ? video(name) : picture(name, "jpg");
        } else if (path.startsWith("/items/")) {
            body = picture(path.substring(7), "png");
        } else if (path.matches("/\\d+")) {
            // audio songs have no video frame, so the player has no thumbnail for them
            int id = Integer.parseInt(path.substring(1));
            for (Song s : songs) if (s.id == id && !s.audio) body = picture(s.title, "png");
        }
        boolean cut = cutThumbnails && body != null && path.matches("/\\d+");
        log("http " + path + (body == null ? " -> 404" : " -> " + body.length + " bytes") + (cut ? ", cut" : ""));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        if (body != null) os.write(body, 0, cut ? body.length / 2 : body.length);
        os.flush();
        exchange.close();
    }

    /** A picture in a colour of its own for each name. */
    static byte[] picture(String name, String format) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.6f, 0.8f));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }

    /** The recording's bytes: a long run made from its name, so a download takes some reads. */
    static byte[] video(String name) {
        byte[] seed = name.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[256 * 1024];
        for (int i = 0; i < data.length; i++) data[i] = seed[i % seed.length];
        return data;
    }

    // ---- the command connection ----

    void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int first = in.read();
            if (first != '=') {
                // the app's address scan probes with a single byte 15, then closes
                log("probe " + first + ", closed");
                return;
            }
            in.readFully(new byte[8]);
            synchronized (this) {
                out = new DataOutputStream(split ? new SplitStream(socket.getOutputStream()) : socket.getOutputStream());
                handshake(in);
            }
            schedulePlayerMessages();
            while (true) {
                int command = in.read();
                if (command < 0 || command == 15) {
                    log("cmd " + command + " disconnect");
                    return;
                }
                command(command, in);
            }
        } catch (EOFException e) {
            log("connection closed");
        } catch (IOException e) {
            log("connection error: " + e);
        }
    }

    void handshake(DataInputStream in) throws IOException {
        for (Map.Entry<Character, Integer> flag : flags.entrySet()) {
            char op = flag.getKey();
            if (op == 'V') {
                out.write('T');
                out.write(passcode >= 0 ? 1 : 0);
                out.writeInt(Math.max(passcode, 0));
            }
            out.write(op);
            out.write(flag.getValue());
        }
        out.write(0);
        out.writeInt(songs.size());
        out.flush();
        byte[] index = indexFile();
        int request = in.read();
        if (request == 40 && in.readInt() == index.length) {
            out.write(40);
            out.writeInt(index.length);
            out.writeInt(1);
            log("handshake " + flags + ", index cached (" + index.length + " bytes)");
        } else {
            out.write(1);
            out.writeInt(index.length);
            out.writeInt(1);
            out.write(index);
            log("handshake " + flags + ", index sent (" + index.length + " bytes)");
        }
        byte[] favourites = (songs.get(0).id + "\t" + songs.get(1).id).getBytes(StandardCharsets.UTF_8);
        out.writeInt(favourites.length);    // favourites the player keeps
        out.write(favourites);
        out.writeInt(1);            // karaoke on
        out.writeInt(mic);
        out.flush();
    }

    void schedulePlayerMessages() {
        if (promptPasscode < 0 && language < 0) return;
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                if (promptPasscode >= 0) {
                    send('T', () -> { out.write(1); out.writeInt(promptPasscode); });
                    log("asked for passcode " + promptPasscode);
                }
                if (language >= 0) {
                    send(39, () -> out.write(language));
                    log("language changed to " + language);
                }
            } catch (Exception e) {
                log("player message failed: " + e);
            }
        }).start();
    }

    /** A slow link: each write of a byte array goes out in two halves, 300 ms apart. */
    static final class SplitStream extends java.io.FilterOutputStream {
        SplitStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len / 2);
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(b, off + len / 2, len - len / 2);
        }
    }

    interface Body {
        void write() throws IOException;
    }

    /** One reply: its op, then its body, written whole so replies from two threads don't mix. */
    synchronized void send(int op, Body body) throws IOException {
        out.write(op);
        body.write();
        out.flush();
    }

    void sendText(int op, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        send(op, () -> { out.writeInt(bytes.length); out.write(bytes); });
    }

    static String readText(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    void command(int command, DataInputStream in) throws IOException {
        switch (command) {
            case 0 -> { log("cmd 0 status"); sendPosition(); }
            case 2, 3 -> {
                int id = in.readInt();
                Song song = songById(id);
                if (song == null) { log("cmd " + command + " unknown song " + id); return; }
                enqueue(command == 3, id + ";" + song.title + ";" + song.singer + ";;" + id);
                log("cmd " + command + " add" + (command == 3 ? " first " : " ") + id + " -> queue " + queueIds());
                sendQueue();
            }
            case 4, 5 -> {
                boolean starting = command == 4 && playing == null;
                if (starting) next(); else isPlaying = command == 4;
                log("cmd " + command + (isPlaying ? " play " : " pause ") + playing);
                if (starting) { sendPlaying(); sendQueue(); }
                send(31, () -> out.write(isPlaying ? 1 : 0));
            }
            case 7 -> { next(); log("cmd 7 next -> playing " + playing); sendPlaying(); sendQueue(); send(31, () -> out.write(isPlaying ? 1 : 0)); }
            case 8 -> { mic = in.read(); log("cmd 8 mic " + mic); send(19, () -> out.write(mic)); }
            case 11, 12, 13 -> {
                int position = in.readInt();
                if (position >= 0 && position < queue.size()) {
                    String entry = queue.remove(position);
                    if (command == 11) queue.add(Math.max(position - 1, 0), entry);
                    if (command == 12) queue.add(0, entry);
                }
                log("cmd " + command + (command == 11 ? " move up " : command == 12 ? " move first " : " remove ") + position + " -> queue " + queueIds());
                sendQueue();
            }
            case 16, 17 -> { volume = Math.max(0, Math.min(100, volume + (command == 16 ? 5 : -5))); log("cmd " + command + " volume " + volume); }
            case 18 -> { int seconds = in.readInt(); log("cmd 18 message for " + seconds + " s: " + readText(in)); }
            case 20 -> { positionMs = 0; log("cmd 20 replay"); sendPosition(); }
            case 21 -> { tone = in.read(); log("cmd 21 tone " + tone); send(23, () -> out.writeInt(tone)); }
            case 22 -> { byte[] file = new byte[in.readInt()]; in.readFully(file); log("cmd 22 picture of " + file.length + " bytes shown"); }
            case 23 -> { log("cmd 23 queue status"); sendQueue(); send(23, () -> out.writeInt(tone)); }
            case 27 -> { log("cmd 27 song status"); sendPlaying(); send(31, () -> out.write(isPlaying ? 1 : 0)); send(19, () -> out.write(mic)); }
            case 39 -> { log("cmd 39 playlist"); sendQueue(); }
            case 53 -> { positionMs = in.readInt(); log("cmd 53 seek " + positionMs); sendPosition(); }
            case 62 -> search("youtube", '>', readText(in));
            case 0x21 -> search("musicpro", '!', readText(in));
            case 72 -> search("soundcloud", 'H', readText(in));
            case 77 -> search("mixcloud", 'M', readText(in));
            case 65, 66, 0x22, 0x23, 78, 79 -> {
                String[] entry = readText(in).split(";", -1);
                boolean first = command == 66 || command == 0x23 || command == 79;
                enqueue(first, entry[0] + ";" + entry[1] + ";" + entry[2] + ";" + entry[3] + ";" + (EXTERNAL_ID_BASE + externalIds++));
                log("cmd " + command + " add" + (first ? " first " : " ") + entry[1] + " -> queue " + queueIds());
                sendQueue();
            }
            case 75 -> {
                String[] entry = readText(in).split(";", -1);
                playing = entry[0] + ";" + entry[1] + ";" + entry[2] + ";" + entry[3] + ";" + (EXTERNAL_ID_BASE + externalIds++);
                isPlaying = true;
                log("cmd 75 play " + entry[1]);
                sendPlaying();
            }
            case 74 -> log("cmd 74 download " + readText(in).split(";")[1]);
            case 55 -> download(readText(in).split(";")[0]);
            case 56 -> { cancelledDownload = in.readInt(); log("cmd 56 stop download " + cancelledDownload); }
            case 59 -> { String id = readText(in).split(";")[0]; downloaded.remove(id); log("cmd 59 delete download " + id); }
            case 49 -> log("cmd 49 play record " + readText(in).split(";")[1]);
            case 50 -> { log("cmd 50 records " + records); sendRecords(); }
            case 51 -> { String name = readText(in).split(";")[1]; records.remove(name); log("cmd 51 delete record " + name + " -> " + records); }
            case 80, 81, 82, 83 -> log("cmd " + command + " details");
            case 84 -> log("cmd 84 passcode wrong");
            case 85 -> log("cmd 85 passcode ok");
            case 87 -> {
                log("cmd 87 search history");
                String url = "http://" + host + ":" + HTTP_PORT + "/suggestions.txt";
                byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
                send('W', () -> { out.writeInt(suggestionsVersion); out.writeInt(bytes.length); out.write(bytes); });
            }
            default -> log("cmd " + command + " unknown");
        }
    }

    Song songById(int id) {
        for (Song s : songs) if (s.id == id) return s;
        return null;
    }

    void enqueue(boolean first, String entry) {
        if (first) queue.add(0, entry); else queue.add(entry);
    }

    void next() {
        playing = queue.isEmpty() ? null : queue.remove(0);
        positionMs = 0;
        isPlaying = playing != null;
    }

    static int entryId(String entry) {
        return Integer.parseInt(entry.substring(entry.lastIndexOf(';') + 1));
    }

    List<Integer> queueIds() {
        List<Integer> ids = new ArrayList<>();
        for (String entry : queue) ids.add(entryId(entry));
        return ids;
    }

    /** The queue as ids (op 14) while it holds only indexed songs, else as entries (op 63). */
    void sendQueue() throws IOException {
        List<Integer> ids = queueIds();
        if (ids.stream().allMatch(id -> id < EXTERNAL_ID_BASE)) {
            StringBuilder sb = new StringBuilder();
            for (int id : ids) sb.append(sb.length() > 0 ? " " : "").append(id);
            sendText(14, sb.toString());
        } else {
            sendText(63, String.join("\n", queue));
        }
    }

    /** An indexed song by its id (op 38), anything else as an entry (op 64). */
    void sendPlaying() throws IOException {
        if (playing != null && entryId(playing) < EXTERNAL_ID_BASE) {
            send(38, () -> out.writeInt(entryId(playing)));
        } else {
            sendText(64, playing == null ? "" : playing);
        }
    }

    void sendPosition() throws IOException {
        if (playing == null) return;
        send('4', () -> { out.writeInt(positionMs); out.writeInt(240000); });
    }

    void sendRecords() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < records.size(); i++) {
            String name = records.get(i);
            // not on 6768, where the app reads the last part of a url as a song id
            String url = "http://" + host + ":" + PICTURE_PORT + "/records/" + name.replace(" ", "%20") + ".jpg";
            sb.append(sb.length() > 0 ? "\n" : "").append("rec-").append(i).append(';').append(name).append(";;").append(url).append(";-1");
        }
        sendText('2', sb.toString());
    }

    /** Items whose title or detail holds every word of the query (accents and case aside). */
    void search(String kind, char op, String query) throws IOException {
        List<String> words = new ArrayList<>();
        for (String w : query.trim().split("\\s+")) if (!w.isEmpty()) words.add(searchForm(w));
        StringBuilder sb = new StringBuilder();
        int found = 0;
        String label = Map.of("youtube", "[YouTube] ", "musicpro", "[Music Pro] ", "soundcloud", "[SoundCloud] ", "mixcloud", "[MixCloud] ").get(kind);
        for (Item item : items.getOrDefault(kind, List.of())) {
            String form = searchForm(item.title + " " + item.detail);
            if (!words.stream().allMatch(form::contains)) continue;
            String picture = kind.equals("youtube") || kind.equals("musicpro") ? "http://" + host + ":" + PICTURE_PORT + "/items/" + item.id : "";
            int state = downloaded.contains(item.id) ? -2 : -1;
            sb.append(found++ > 0 ? "\n" : "").append(item.id).append(';').append(label).append(item.title).append(';')
              .append(item.detail).append(';').append(picture).append(';').append(state);
        }
        log("search " + kind + " \"" + query + "\" -> " + found + " items");
        sendText(op, sb.toString());
    }

    /** Progress on ':' every 300 ms, up to 100 when done, unless the app stops it (56). */
    void download(String id) throws IOException {
        int thisDownload = ++downloadId;
        log("cmd 55 download " + id + " as " + thisDownload);
        new Thread(() -> {
            try {
                for (int percent = 20; percent <= 100; percent += 20) {
                    Thread.sleep(300);
                    if (cancelledDownload == thisDownload) { log("download " + thisDownload + " stopped"); return; }
                    if (percent == 100) downloaded.add(id);
                    int p = percent;
                    send(':', () -> { out.writeInt(p); out.writeInt(thisDownload); });
                }
                log("download " + thisDownload + " done");
            } catch (Exception e) {
                log("download failed: " + e);
            }
        }).start();
    }

    static void log(String line) {
        System.out.println("[player] " + line);
        System.out.flush();
    }
}
