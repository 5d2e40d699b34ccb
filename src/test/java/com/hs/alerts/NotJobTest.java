/*
 * Tests the .not path. A data file, an optional .usr user list and a snap file are read either by
 * the running context or by NotExecutor directly. NotStruct parses them, and NotTransport sends
 * the data as UDP datagrams to each receiver's host. The tests also check the NotifyUtil tests
 * that decide whether a folder has work. Only the first test writes under not/app, the folder
 * named by the not properties; the others use their own folders and call the classes themselves.
 */
package com.hs.alerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.alerts.gathering.not.NotExecutor;
import com.hs.alerts.info.NotStruct;
import com.hs.alerts.transport.NotTransport;
import com.hs.alerts.util.NotifyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NotJobTest extends AlertServerTestBase {

    /**
     * Builds a .usr body in which each id is preceded by one char holding its length, so the ids
     * "ab" and "c" give "\2ab\1c". An empty id gives a single zero char.
     */
    private static String usr(String... ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) sb.append((char) id.length()).append(id);
        return sb.toString();
    }

    @Test
    public void notificationReachesEachReceiversHost() throws Exception {
        // The data file starts with a length byte, 5 for hello.
        File work = write(new File(root, "not/app/2026121712000001.not"), "\005hello");
        File users = write(new File(work.getPath() + ".usr"), usr("kim", "lee"));
        // The snap file is written last, after the files it stands for.
        File snap = write(new File(root, "not/app/snap/2026121712000001.not"), "");

        // The expected datagram is type 01, then hello with its length byte, then two zero bytes:
        // 8 body bytes in all, as the header check below confirms.
        String datagram = wire("01", "hello", new byte[2]);
        // Each of the two users with a host receives the same datagram once.
        assertEquals(Arrays.asList(datagram, datagram), receive(2));
        assertEquals("0000000801", datagram.substring(0, 10));
        // After sending, the data, user list and snap file are all gone.
        assertFalse(work.exists() || users.exists() || snap.exists());
    }

    private List<String> hostsFor(String usrData) throws Exception {
        // Every call rewrites the same data file, so each case starts from the same data.
        File work = write(new File(root, "rules/2026121712000002.not"), "\005hello");
        File users = write(new File(work.getPath() + ".usr"), usrData);
        NotStruct ns = new NotStruct();
        ns.setSendData(work);
        // parseUserList reads the .usr file beside the given path and removes it, as the next
        // assertion checks.
        ns.parseUserList(dao, work.getPath());
        assertFalse(users.exists());
        List<String> hosts = new ArrayList<String>(ns.getUserHostList());
        Collections.sort(hosts);
        return hosts;
    }

    @Test
    public void usrEntriesGiveTheirUsersHosts() throws Exception {
        assertEquals(Arrays.asList("localhost"), hostsFor(usr("kim")));
        // An empty entry between two ids is skipped, and both users' hosts are returned.
        assertEquals(Arrays.asList("127.0.0.1", "localhost"), hostsFor(usr("kim", "", "lee")));
        // A user without a host and an unknown id give an empty list rather than an error.
        assertEquals(Arrays.asList(), hostsFor(usr("park", "ghost")));
        // AllUser stands for every user with a host.
        assertEquals(Arrays.asList("127.0.0.1", "localhost"), hostsFor(usr("AllUser")));
    }

    @Test
    public void withoutUsrFileTheHostComesFromTheDataAndIsStripped() throws Exception {
        // Without a .usr file, the data holds "\2ab", then a host with its length byte 9, then
        // "\4rest". The host is taken out, and the send data keeps only the remainder followed by
        // two zero bytes.
        File work = write(new File(root, "rules/2026121712000003.not"), "\002ab\011localhost\004rest");
        NotStruct ns = new NotStruct();
        ns.setSendData(work);
        ns.parseUserList(dao, work.getPath());
        assertEquals("03", ns.getNotifyType());
        assertEquals(Arrays.asList("localhost"), ns.getUserHostList());
        assertArrayEquals("\004rest\0\0".getBytes("UTF-8"), ns.getSendData());
    }

    @Test
    public void failingFilesSendNothingAndTheNextIsStillSent() throws Exception {
        File app = new File(root, "direct/app");
        // The first snap has no data file, the second data file names only an unknown user, and
        // only the third is valid. The run must send the third and clear all snaps and data files.
        write(new File(app, "snap/2026121712000004.not"), "");
        File ghost = write(new File(app, "2026121712000005.not"), "\005ghost");
        write(new File(ghost.getPath() + ".usr"), usr("ghost"));
        write(new File(app, "snap/2026121712000005.not"), "");
        File good = write(new File(app, "2026121712000006.not"), "\004next");
        write(new File(good.getPath() + ".usr"), usr("lee"));
        write(new File(app, "snap/2026121712000006.not"), "");

        new NotExecutor(dao, app.getPath()).run();

        assertEquals(Arrays.asList(wire("06", "next", new byte[2])), receive(1));
        assertFalse(ghost.exists() || good.exists());
        assertEquals(0, new File(app, "snap").list().length);
    }

    @Test
    public void transportSkipsTheFirstSkipSizeBytes() throws Exception {
        NotTransport nt = new NotTransport();
        // A skip size of 2 drops "xy". The rest goes out raw with one zero byte added and no
        // length byte, so the body is 6 bytes.
        nt.setSendData(Arrays.asList("127.0.0.1"), "01", 2, "xyhello".getBytes("UTF-8"));
        nt.run();
        assertEquals(Arrays.asList(wire("01", "hello\0".getBytes("UTF-8"))), receive(1));
    }

    @Test
    public void snapFoldersAreFoundByTheirFileNames() throws Exception {
        File snap = new File(root, "filter/snap");
        // On a missing folder existNotify returns false but leaves the folder in place, as the
        // next assertion shows.
        assertFalse(NotifyUtil.existNotify(snap.getPath()));
        assertTrue(snap.isDirectory());
        // A fresh file with another extension does not count. Once it is backdated by 60 seconds,
        // it does.
        File other = write(new File(snap, "2026121712000001.tmp"), "");
        assertFalse(NotifyUtil.existNotify(snap.getPath()));
        other.setLastModified(System.currentTimeMillis() - 60000);
        assertTrue(NotifyUtil.existNotify(snap.getPath()));
        other.delete();
        // An upper-case .NOT name counts at once, with no age needed.
        write(new File(snap, "2026121712000001.NOT"), "");
        assertTrue(NotifyUtil.existNotify(snap.getPath()));

        File xml = new File(root, "filter/xml");
        assertFalse(NotifyUtil.existAlertSnapFile(xml.getPath()));
        // a_1.xml is not taken as an alert snap, while _1.xml, which begins with the underscore,
        // is.
        write(new File(xml, "a_1.xml"), "");
        assertFalse(NotifyUtil.existAlertSnapFile(xml.getPath()));
        write(new File(xml, "_1.xml"), "");
        assertTrue(NotifyUtil.existAlertSnapFile(xml.getPath()));

        File eml = new File(root, "filter/eml");
        // An old file named mdeli1 is not an eml snap, while a fresh DELI1 is.
        write(new File(eml, "mdeli1"), "").setLastModified(System.currentTimeMillis() - 60000);
        assertFalse(NotifyUtil.existEmlSnapFile(eml.getPath()));
        write(new File(eml, "DELI1"), "");
        assertTrue(NotifyUtil.existEmlSnapFile(eml.getPath()));
    }
}
