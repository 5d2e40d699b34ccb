/*
 * Shared JUnit base for the job tests. Before the first test of a subclass, it points the
 * program's folder and database properties at a fresh temporary directory and an in-memory H2
 * database, binds the UDP listener, starts the Spring context and seeds three users, two of them
 * with a host. Tests write input files with write, collect what the program sends with receive,
 * and compare the result against datagrams built by wire and clickNView. The root, context and DAO
 * are static, so every test in a class shares them until the last test closes them.
 */
package com.hs.alerts;

import com.hs.alerts.dao.GWServiceDAO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the program's own context with its folders and database pointed at temporary ones, and
 * listens on UDP port 7333 of this machine, where the test users' hosts point.
 */
public abstract class AlertServerTestBase {

    protected static File root;
    protected static ClassPathXmlApplicationContext context;
    protected static GWServiceDAO dao;
    private static DatagramSocket listener;

    @BeforeClass
    public static void startServer() throws Exception {
        root = Files.createTempDirectory("alerts").toFile();
        // These properties are set before the context is created, so the context already sees the
        // temporary folders and database when it starts.
        System.setProperty("not.path", root + "/not");
        System.setProperty("xml.path", root + "/xml");
        System.setProperty("eml.path", root + "/mail/eml");
        System.setProperty("not.applications", "app");
        System.setProperty("xml.applications", "app");
        // The database is named after the temporary directory, so each test class gets its own.
        // DB_CLOSE_DELAY=-1 keeps it alive when connections close, and INIT runs schema.sql on
        // connect.
        System.setProperty("jdbc.url", "jdbc:h2:mem:" + root.getName()
                + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
        // The socket is bound before the context starts, so datagrams from the first scheduled run
        // are received rather than dropped.
        listener = new DatagramSocket(7333, InetAddress.getByName("127.0.0.1"));
        context = new ClassPathXmlApplicationContext("applicationContext.xml");
        dao = context.getBean(GWServiceDAO.class);
        addUser("kim", "김철수", "kim@example.com", "localhost", "KEYKIM");
        addUser("lee", "Lee", "lee@example.com", "127.0.0.1", "KEYLEE");
        // This user has no cache row, so no host can be found for it.
        addUser("park", "Park", "park@example.com", null, null);
    }

    @AfterClass
    public static void stopServer() {
        context.close();
        listener.close();
    }

    private static void addUser(String id, String name, String email, String host, String key) {
        dao.getJdbcTemplate().update("INSERT INTO users (user_id, name, posname, deptname, email)"
                + " VALUES (?, ?, ?, ?, ?)", id, name, "Director", "HQ", email);
        // Only users with a host get a user_cache_info row, which pairs that host with the user
        // key.
        if (host != null) {
            dao.getJdbcTemplate().update("INSERT INTO user_cache_info (user_id, client_name, user_key)"
                    + " VALUES (?, ?, ?)", id, host, key);
        }
    }

    protected static File write(File file, String text) throws IOException {
        // Creates missing parent folders, so tests can write straight into nested folders such as
        // snap.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Waits for count datagrams, then a little longer for any more; returns all, sorted, each as
     * one char per byte.
     */
    protected static List<String> receive(int count) throws IOException {
        List<String> got = new ArrayList<String>();
        // There is one overall deadline of 15 seconds to reach the expected count.
        long end = System.currentTimeMillis() + 15000;
        byte[] buf = new byte[65535];
        while (true) {
            // The loop waits until the deadline while fewer than count datagrams have arrived.
            // After that it waits only 500 ms per extra datagram, so an unexpected extra one still
            // ends up in the list and fails the comparison. For example, with count 2, a third
            // datagram arriving within 500 ms is returned too.
            long wait = got.size() < count ? end - System.currentTimeMillis() : 500;
            if (wait <= 0) break;
            listener.setSoTimeout((int) wait);
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                listener.receive(packet);
            } catch (SocketTimeoutException e) {
                break;
            }
            // ISO-8859-1 maps each byte to exactly one char, so binary length bytes and UTF-8 text
            // compare exactly against wire's output.
            got.add(new String(buf, 0, packet.getLength(), "ISO-8859-1"));
        }
        // Arrival order across hosts is not fixed, so the result is sorted. sorted() puts expected
        // lists in the same order.
        Collections.sort(got);
        return got;
    }

    protected static List<String> sorted(String... datagrams) {
        // Arrays.asList is backed by the varargs array, so sorting also reorders the caller's
        // array, and the list cannot grow.
        List<String> list = Arrays.asList(datagrams);
        Collections.sort(list);
        return list;
    }

    /**
     * A datagram as the clients read it: the header, then each field, a String after its length
     * byte and a byte[] as it is.
     */
    protected static String wire(String type, Object... fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object field : fields) {
            // A String field is UTF-8 encoded and gets one length byte in front. out.write keeps
            // only the low 8 bits, so lengths above 255 wrap. A byte[] field is written raw with
            // no length.
            byte[] b = field instanceof String ? ((String) field).getBytes("UTF-8") : (byte[]) field;
            if (field instanceof String) out.write(b.length);
            out.write(b);
        }
        // The header is the body's byte count followed by the type, left-padded with zeros to ten
        // chars. For example, "hello" plus two zero bytes is 1+5+2 = 8 bytes, so type 01 gives 801
        // and then 0000000801. A header longer than ten chars makes substring throw.
        String header = out.size() + type;
        return "0000000000".substring(header.length()) + header + out.toString("ISO-8859-1");
    }

    /** A click-and-view block: two length bytes, the type, the function name and the url. */
    protected static byte[] clickNView(String type, String url) throws IOException {
        // Char 16 separates the type from the function name. The UTF-8 body length is put first as
        // a two-byte big-endian short, the default order of ByteBuffer.
        byte[] body = (type + (char) 16 + "NotifyClicknView" + url).getBytes("UTF-8");
        return ByteBuffer.allocate(body.length + 2).putShort((short) body.length).put(body).array();
    }
}
