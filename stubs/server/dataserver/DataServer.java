/* Stand-in for the app's data server, which can't be had here: a small working server on the
 * JDK's HTTP server, with its users, jobs and app version from data.txt beside this file. It
 * keeps sessions, sent job lists, readings and devices in memory, and answers each path the app
 * calls in the form its caller reads. Tests and the start run it in the same JVM as the app. */
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public final class DataServer {

    /** A job as the server keeps it; the reading part is what the phone sent back. */
    public static final class Job {
        public final long id;
        public final String login, dtc, addrName, room, latit, longit;
        public boolean confirmed;
        public String metering, dtPhoto, gpsPoint, frMcR;
        public byte[] photo;

        Job(String[] f) {
            id = Long.parseLong(f[1]);
            login = f[2];
            dtc = f[3];
            addrName = f[4];
            room = f.length > 5 ? f[5] : "";
            latit = f.length > 6 && !f[6].isEmpty() ? f[6] : null;
            longit = f.length > 7 && !f[7].isEmpty() ? f[7] : null;
        }
    }

    /** A device that asked for registration: waiting until the operator registers it. */
    public static final class Device {
        public final String deviceId, phoneKey, code;
        public String login;

        Device(String deviceId, String phoneKey, String code) {
            this.deviceId = deviceId;
            this.phoneKey = phoneKey;
            this.code = code;
        }
    }

    private static final String JOB_COLUMNS = "ID, DTC, NUMPP, ID_AUTHOR, ID_EXECUTOR, ID_USER, ADDR_CODE_LATIT, "
            + "ADDR_CODE_LONGIT, ADDR_NAME, ROOM, TO_F_R, TO_F_W, TO_F_C, TO_M_W, TO_M_C";

    public String version = "";
    public final Map<String, String> users = new HashMap<>();
    public final Map<Long, Job> jobs = new LinkedHashMap<>();
    public final Map<Long, List<Long>> messages = new HashMap<>();
    public final Map<Long, Boolean> received = new HashMap<>();
    public final Map<String, Device> devices = new HashMap<>();
    /** Login to whether its session is authorised. */
    private final Map<String, Boolean> sessions = new HashMap<>();
    private final KeyPair keys;
    private final Path template;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private long nextMessageId = 1;

    private DataServer(int port, Path data, Path template) throws Exception {
        this.template = template;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (f[0].equals("version")) version = f[1];
            else if (f[0].equals("user")) users.put(f[1], f[2]);
            else if (f[0].equals("job")) jobs.put(Long.parseLong(f[1]), new Job(f));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on this machine's port with the data of the file and the app's template database. */
    public static DataServer start(int port, Path data, Path template) throws Exception {
        return new DataServer(port, data, template);
    }

    public void stop() {
        http.stop(0);
    }

    /** The operator's side: registers a waiting device for a user. */
    public synchronized void registerDevice(String piHash, String login) {
        devices.get(piHash).login = login;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String arg = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : "";
            String name = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : path;
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String login = ex.getRequestHeaders().getFirst("login");
            switch (path.equals("apk/version") ? path : name) {
                case "serveravailable":
                case "server_eho":
                    reply(ex, 200, "server on");
                    break;
                case "apk/version":
                    reply(ex, 200, version);
                    break;
                case "sessionmobclosesession":
                    sessions.remove(login);
                    reply(ex, 200, "OK");
                    break;
                case "setcryptokeys":
                    setCryptoKeys(ex, login);
                    break;
                case "serverauthorization":
                    String hash = new String(decrypt(body), StandardCharsets.UTF_8);
                    boolean auth = users.containsKey(login) && hash.equals(md5(users.get(login)));
                    if (auth) sessions.put(login, true);
                    reply(ex, 200, auth ? "Auth" : "Wrong password");
                    break;
                case "getdatabasefromserver":
                    getDatabase(ex, login);
                    break;
                case "reseptconf":
                    long messageId = Long.parseLong(ex.getRequestHeaders().getFirst("id_mobmsgout"));
                    if (messages.containsKey(messageId)) {
                        for (long id : messages.get(messageId)) jobs.get(id).confirmed = true;
                        received.put(messageId, true);
                        ex.getResponseHeaders().add("result", "ok");
                        reply(ex, 200, "ok");
                    } else {
                        ex.getResponseHeaders().add("state", "error");
                        reply(ex, 200, "");
                    }
                    break;
                case "senddatabasetoserver":
                    boolean stored = storeReadings(body);
                    ex.getResponseHeaders().add("result", stored ? "ok" : "fail");
                    reply(ex, 200, stored ? "ok" : "fail");
                    break;
                case "get_open_key":
                    reply(ex, 200, keyText(keys.getPublic()));
                    break;
                case "update_temp_devices_stack":
                    int idLength = Integer.parseInt(query.get("id_len"));
                    String deviceId = new String(decrypt(java.util.Arrays.copyOf(body, idLength)), StandardCharsets.UTF_8);
                    String phoneKey = new String(body, idLength, body.length - idLength, StandardCharsets.US_ASCII);
                    if (!md5(deviceId).equals(query.get("pi_hash"))) {
                        reply(ex, 400, "");
                        break;
                    }
                    Device device = new Device(deviceId, phoneKey, String.format("%06d", random.nextInt(1000000)));
                    devices.put(query.get("pi_hash"), device);
                    reply(ex, 200, encrypt("Заявка на регистрацию принята. Код пользователя: " + device.code, phoneKey));
                    break;
                case "is_temp_device_registration":
                    reply(ex, 200, devices.containsKey(arg) && devices.get(arg).login == null ? "1" : "0");
                    break;
                case "is_device_registration":
                    reply(ex, 200, devices.containsKey(arg) && devices.get(arg).login != null ? "1" : "0");
                    break;
                case "get_user_code":
                    if (devices.containsKey(arg)) reply(ex, 200, encrypt(devices.get(arg).code, devices.get(arg).phoneKey));
                    else reply(ex, 404, "");
                    break;
                case "download_database":
                    Device registered = devices.get(query.get("pi_hash"));
                    if (registered == null || registered.login == null) reply(ex, 403, "");
                    else sendFile(ex, deviceDatabase(registered.login));
                    break;
                default:
                    reply(ex, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "");
        }
    }

    private void setCryptoKeys(HttpExchange ex, String login) throws IOException {
        if (!users.containsKey(login)) {
            ex.getResponseHeaders().add("identification", "fail");
            reply(ex, 200, "");
        } else if (Boolean.TRUE.equals(sessions.get(login))) {
            ex.getResponseHeaders().add("session", "auth");
            reply(ex, 200, "");
        } else {
            sessions.put(login, false);
            reply(ex, 200, keyText(keys.getPublic()));
        }
    }

    /** The user's jobs not yet confirmed, in the state the phone takes them, with a new message id. */
    private void getDatabase(HttpExchange ex, String login) throws Exception {
        long messageId = nextMessageId++;
        List<Long> sent = new ArrayList<>();
        Path file = Files.createTempFile("fr_s", ".db");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            try (Statement st = db.createStatement()) {
                st.execute("CREATE TABLE T_JOBS (ID INTEGER PRIMARY KEY, DTC TEXT, NUMPP INTEGER, ID_AUTHOR INTEGER, "
                        + "ID_EXECUTOR INTEGER, ID_USER INTEGER, ADDR_CODE_LATIT TEXT, ADDR_CODE_LONGIT TEXT, ADDR_NAME TEXT, "
                        + "ROOM TEXT, TO_F_R TEXT, TO_F_W TEXT, TO_F_C TEXT, TO_M_W TEXT, TO_M_C TEXT, FR_MC_R TEXT, FR_M_C TEXT, "
                        + "TO_H_W TEXT, TO_H_C TEXT, END_VALID TEXT, END_INVALID TEXT, ID_JOBS_METERING_TYPE INTEGER, "
                        + "ID_USER_JOBS_METERING_TYPE INTEGER, ID_JOBS_ADDR_EXT INTEGER, ID_USER_JOBS_ADDR_EXT INTEGER, "
                        + "ID_JOBS_STATE_EXT INTEGER, ID_USER_JOBS_STATE_EXT INTEGER, METERING TEXT, PHOTO BLOB, DT_PHOTO TEXT, GPS_POINT TEXT)");
                st.execute("CREATE TABLE T_THIS (NAME TEXT, VALUE TEXT)");
            }
            for (Job job : jobs.values()) {
                if (job.login.equals(login) && !job.confirmed) {
                    insertJob(db, job, null);
                    sent.add(job.id);
                }
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO T_THIS (NAME, VALUE) VALUES ('id_mobmsgout', ?)")) {
                ps.setString(1, Long.toString(messageId));
                ps.executeUpdate();
            }
        }
        messages.put(messageId, sent);
        ex.getResponseHeaders().add("new_jobs", sent.isEmpty() ? "null" : "content");
        sendFile(ex, file);
    }

    /** The app's template database with the user's jobs and the user, for a registered device. */
    private Path deviceDatabase(String login) throws Exception {
        Path file = Files.createTempFile("device", ".db");
        Files.copy(template, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            for (Job job : jobs.values()) {
                if (job.login.equals(login)) insertJob(db, job, job.confirmed ? job.dtc : null);
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO T_USER (LOGIN, PASS_HASH) VALUES (?, ?)")) {
                ps.setString(1, login);
                ps.setString(2, md5(users.get(login)));
                ps.executeUpdate();
            }
        }
        return file;
    }

    private static void insertJob(Connection db, Job job, String toMC) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("INSERT INTO T_JOBS (" + JOB_COLUMNS
                + ") VALUES (?, ?, ?, 1, 1, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, job.id);
            ps.setString(2, job.dtc);
            ps.setLong(3, job.id);
            ps.setString(4, job.latit);
            ps.setString(5, job.longit);
            ps.setString(6, job.addrName);
            ps.setString(7, job.room);
            for (int i = 8; i <= 11; i++) ps.setString(i, job.dtc);
            ps.setString(12, toMC);
            ps.executeUpdate();
        }
    }

    /** Records the readings of the jobs in the phone's outgoing database. */
    private boolean storeReadings(byte[] body) throws IOException {
        Path file = Files.createTempFile("to_s", ".db");
        Files.write(file, body);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
             ResultSet rs = db.createStatement().executeQuery(
                     "SELECT ID, METERING, PHOTO, DT_PHOTO, GPS_POINT, FR_MC_R FROM T_JOBS")) {
            while (rs.next()) {
                Job job = jobs.get(rs.getLong("ID"));
                if (job == null) return false;
                job.metering = rs.getString("METERING");
                job.photo = rs.getBytes("PHOTO");
                job.dtPhoto = rs.getString("DT_PHOTO");
                job.gpsPoint = rs.getString("GPS_POINT");
                job.frMcR = rs.getString("FR_MC_R");
            }
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private byte[] decrypt(byte[] text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return cipher.doFinal(Base64.getMimeDecoder().decode(text));
    }

    private static String encrypt(String text, String publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey.trim())));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String keyText(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return map;
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        byte[] data = Files.readAllBytes(file);
        Files.deleteIfExists(file);
        send(ex, 200, data);
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (data.length > 0) out.write(data);
        }
    }
}
