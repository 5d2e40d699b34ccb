/*
 * Tests the mail path. A work file in the eml folder lists recipient addresses, the message itself
 * sits in a sibling tmp folder under the same name, and an empty snap file marks it ready.
 * EmlExecutor, or the running context for mail/eml, reads the message headers, finds each
 * recipient's user and host, and sends one alert per host. An ehcache cache from the context drops
 * a second alert to the same user for the same Message-ID, unless the earlier send failed.
 */
package com.hs.alerts.gathering.eml;

import static org.junit.Assert.assertEquals;

import com.hs.alerts.AlertServerTestBase;
import com.hs.alerts.info.EmlAlertStruct;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.mail.internet.MailDateFormat;

import net.sf.ehcache.CacheManager;

import org.junit.Test;

public class EmlJobTest extends AlertServerTestBase {

    /**
     * DATE is the expected datagram form of SENT, formatted in the JVM's default time zone.
     */
    private static final Date SENT = new Date(1797503640000L);
    private static final String DATE = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(SENT);

    private static String encoded(String charset, String text) throws Exception {
        // Builds a MIME encoded-word: the charset, B for base64, then the encoded text bytes.
        return "=?" + charset + "?B?" + Base64.getEncoder().encodeToString(text.getBytes(charset)) + "?=";
    }

    /** Writes the message, its work file and, last, its snap file under the eml folder. */
    private static void deliver(File eml, String name, String id, String headers, String recipients)
            throws Exception {
        // The message is written to the sibling tmp folder with CRLF line ends, as mail text uses.
        // Its headers end at the blank line before the body.
        write(new File(eml.getParentFile(), "tmp/" + name), (headers + "Date: " + new MailDateFormat().format(SENT)
                + "\nMessage-ID: <" + id + ">\nMIME-Version: 1.0\nContent-Type: text/plain\n\nhello\n")
                .replace("\n", "\r\n"));
        write(new File(eml, name), recipients);
        write(new File(eml, "snap/" + name), "");
    }

    /**
     * The alert layout is: 0, sender, subject, Message-ID, date, a click block whose url holds the
     * Message-ID and the recipient's user key, the receiver's name, then the flag.
     */
    private static String alert(String sender, String subject, String id, String key, String name, String flag)
            throws Exception {
        return wire("02", "02", "0", sender, subject, id, DATE, clickNView("002",
                "/wma/fld.do?acton=viewmsgid&popup=true&path=INBOX&msgid=" + id + "&key=" + key), name, flag);
    }

    private static void runExecutor(File eml) {
        new EmlExecutor(dao, context.getBean(CacheManager.class).getCache("emlCache"), eml.getPath()).run();
    }

    @Test
    public void mailReachesEachRecipientsHost() throws Exception {
        File eml = new File(root, "mail/eml");
        deliver(eml, "deli001", "m1@example.com", "From: " + encoded("UTF-8", "박부장") + " <park@example.com>\n"
                + "Subject: " + encoded("UTF-8", "회의 안내") + "\nX-Mailer: Outlook\nX-Priority: 1\n",
                "kim@example.com lee@example.com\n");

        String sender = "박부장 <park@example.com>";
        // X-Priority 1 gives the flag 1. Key and name come from each recipient's database rows.
        assertEquals(sorted(alert(sender, "회의 안내", "m1@example.com", "KEYKIM", "김철수", "1"),
                alert(sender, "회의 안내", "m1@example.com", "KEYLEE", "Lee", "1")), receive(2));
        // Only the snap folder remains, so the work file is removed after sending.
        assertEquals(Arrays.asList("snap"), Arrays.asList(eml.list()));
    }

    @Test
    public void groupwareMailTakesSenderAndRecipientsFromTheDatabaseElseFromTheMail() throws Exception {
        File eml = new File(root, "direct/eml");
        // The message with a msg_recipients row is expected to reach that row's user, with the
        // sender shown as name(position) department. The other message has no row, so its
        // recipient and sender text come from the mail.
        dao.getJdbcTemplate().update("INSERT INTO msg_recipients (msg_id, user_id) VALUES (?, ?)", "m2@example.com", "lee");
        deliver(eml, "deli002", "m2@example.com", "From: Park <park@example.com>\nX-From-ID: park\n"
                + "X-Mailer: " + EmlExecutor.GROUPWARE_MAILER + "\nSubject: s\n", "kim@example.com");
        deliver(eml, "deli003", "m3@example.com", "From: Park <park@example.com>\nX-From-ID: kim\n"
                + "X-Mailer: " + EmlExecutor.GROUPWARE_MAILER + "\nSubject: s\n", "kim@example.com");

        runExecutor(eml);

        assertEquals(sorted(alert("Park(Director) HQ", "s", "m2@example.com", "KEYLEE", "Lee", "0"),
                alert("Park <park@example.com>", "s", "m3@example.com", "KEYKIM", "김철수", "0")), receive(2));
    }

    @Test
    public void eachUserIsAlertedOncePerMessage() throws Exception {
        File eml = new File(root, "direct/eml");
        deliver(eml, "deli004", "m4@example.com", "From: a@example.com\nSubject: s\n", "kim@example.com");
        runExecutor(eml);
        assertEquals(1, receive(1).size());

        // The same Message-ID arrives again, with the recipients separated by '|'. Only the user
        // not yet alerted for it is sent an alert.
        deliver(eml, "deli005", "m4@example.com", "From: a@example.com\nSubject: s\n", "kim@example.com|lee@example.com");
        runExecutor(eml);
        assertEquals(Arrays.asList(alert("a@example.com", "s", "m4@example.com", "KEYLEE", "Lee", "0")), receive(1));
    }

    @Test
    public void headersWithKoreanCharsetNamesAndJoinedWordsAreDecoded() throws Exception {
        File eml = new File(root, "direct/eml");
        // Two adjacent encoded words inside quotes must join without a space, and a ks_c_5601-1987
        // label on EUC-KR bytes must decode.
        deliver(eml, "deli006", "m6@example.com", "From: \"" + encoded("UTF-8", "박") + encoded("UTF-8", "부장")
                + "\" <park@example.com>\nSubject: " + encoded("EUC-KR", "회의").replace("EUC-KR", "ks_c_5601-1987")
                + "\n", "lee@example.com");
        runExecutor(eml);
        assertEquals(Arrays.asList(alert("박부장 <park@example.com>", "회의", "m6@example.com", "KEYLEE", "Lee", "0")),
                receive(1));
    }

    @Test
    public void missingMessageFileSendsNothingAndTheNextIsStillSent() throws Exception {
        File eml = new File(root, "direct/eml");
        // This work file and snap have no message file. It is moved to error, and the next message
        // is still sent.
        write(new File(eml, "deli007"), "kim@example.com");
        write(new File(eml, "snap/deli007"), "");
        deliver(eml, "deli008", "m8@example.com", "From: a@example.com\nSubject: s\n", "kim@example.com");

        runExecutor(eml);

        assertEquals(Arrays.asList(alert("a@example.com", "s", "m8@example.com", "KEYKIM", "김철수", "0")), receive(1));
        assertEquals(Arrays.asList("deli007"), Arrays.asList(new File(eml, "error").list()));
        // Both the snap folder and the tmp folder are left empty.
        assertEquals(0, new File(eml, "snap").list().length + new File(root, "direct/tmp").list().length);
    }

    @Test
    public void aFailedSendIsRetriedWhenTheMessageComesAgain() throws Exception {
        File eml = new File(root, "direct/eml");
        // The .invalid host cannot resolve, so the first send fails. After the host is fixed, the
        // same Message-ID is sent exactly once, so a failed send is not recorded as done.
        dao.getJdbcTemplate().update("INSERT INTO user_cache_info (user_id, client_name, user_key)"
                + " VALUES ('park', 'nohost.invalid', 'KEYPARK')");
        deliver(eml, "deli009", "m9@example.com", "From: a@example.com\nSubject: s\n", "park@example.com");
        runExecutor(eml);
        dao.getJdbcTemplate().update("UPDATE user_cache_info SET client_name = '127.0.0.1' WHERE user_id = 'park'");
        deliver(eml, "deli010", "m9@example.com", "From: a@example.com\nSubject: s\n", "park@example.com");
        runExecutor(eml);
        assertEquals(Arrays.asList(alert("a@example.com", "s", "m9@example.com", "KEYPARK", "Park", "0")), receive(1));
    }

    @Test
    public void priorityFlagRule() {
        EmlAlertStruct eas = new EmlAlertStruct();
        // isHighPriority returns the int 1 for 1, for 1 (Highest) and for High. It returns 0 for
        // null, empty, 3 and low.
        for (String flag : new String[] {"1", "1 (Highest)", "High"}) {
            eas.setFlag(flag);
            assertEquals(flag, 1, eas.isHighPriority());
        }
        for (String flag : new String[] {null, "", "3", "low"}) {
            eas.setFlag(flag);
            assertEquals(flag, 0, eas.isHighPriority());
        }
    }
}
