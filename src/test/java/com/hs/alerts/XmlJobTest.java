/*
 * Tests the XML path. Each alert document sits in its own file with an empty "_" snap file beside
 * it, and is read by the running context or by XmlExecutor. Its szNotifyType picks a transport
 * from NotifyClientTransportFactory, and that transport turns the element into one datagram per
 * receiver host. Expected datagrams are built with wire and clickNView, so each assertion fixes
 * the exact byte layout of one type.
 */
package com.hs.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hs.alerts.gathering.xml.XmlExecutor;
import com.hs.alerts.transport.NotifyClientTransport;
import com.hs.alerts.transport.NotifyClientTransportFactory;
import com.hs.alerts.transport.XmlBBSNCTransport;
import com.hs.alerts.transport.XmlCommonNCTransport;
import com.hs.alerts.transport.XmlKMSNCTransport;
import com.hs.alerts.transport.XmlMailNCTransport;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class XmlJobTest extends AlertServerTestBase {

    /**
     * This time text is passed through unchanged into every expected datagram.
     */
    private static final String TIME = "2026.12.17 12:00";

    /**
     * Builds an alert document in which only the type, the ';'-separated receivers, the flag and
     * the body vary.
     */
    private static String alert(String type, String receivers, String flag, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><alert><szNotifyType>" + type
                + "</szNotifyType><szReceiverID>" + receivers + "</szReceiverID>"
                + "<szSenderName>홍길동</szSenderName><szSubject>회의 안내</szSubject><tTime>" + TIME
                + "</tTime><szUrl>/bbs/7</szUrl><nFlag>" + flag + "</nFlag><szBBSName>공지</szBBSName>"
                + "<szBBS_ID>B1</szBBS_ID><szBody>" + body + "</szBody><szReceiverName>Kim</szReceiverName></alert>";
    }

    @Test
    public void eachAlertTypeReachesItsReceiversHosts() throws Exception {
        File app = new File(root, "xml/app");
        // Receivers are given as user ids for types 1 and 9 and as mail addresses for types 2 and
        // 10.
        write(new File(app, "1.xml"), alert("1", "kim;lee", "3", ""));
        write(new File(app, "2.xml"), alert("2", "kim@example.com;lee@example.com", "1", ""));
        write(new File(app, "9.xml"), alert("9", "kim;lee", "", "본문"));
        write(new File(app, "10.xml"), alert("10", "kim@example.com;lee@example.com", "", "본문"));
        // Each "_name.xml" snap file marks its alert as ready to be read.
        for (String name : new String[] {"1", "2", "9", "10"}) write(new File(app, "_" + name + ".xml"), "");

        // The board layout is: sender, board name, subject, board id, time, a click block of type
        // 001, one zero byte, then the flag.
        String bbs = wire("01", "01", "1", "홍길동", "공지", "회의 안내", "B1", TIME,
                clickNView("001", "/bbs/7"), new byte[1], "3");
        // The mail layout carries a fixed 00000 field and the receiver's name before the flag.
        String mail = wire("02", "02", "2", "홍길동", "회의 안내", "00000", TIME,
                clickNView("002", "/bbs/7"), "Kim", "1");
        // Type 9 is expected with type code 10. It packs board name, time and body into TEXT
        // lines, and icon, subject and sender into a second block. When szIcon is absent the icon
        // is BBSAVI.AVI.
        String kms = wire("10", "10", "10", "TEXT2:공지\nTEXT3:" + TIME + "\nTEXT4:본문",
                "ICON:BBSAVI.AVI\nHEADER:회의 안내\nTEXT1:홍길동\n", TIME, clickNView("010", "/bbs/7"), "2");
        // The common layout has only sender, body and time.
        String common = wire("10", "10", "10", "홍길동", "본문", TIME);
        // Four alerts to two hosts each give eight datagrams.
        assertEquals(sorted(bbs, bbs, mail, mail, kms, kms, common, common), receive(8));
        // Both the alert files and their snap files are removed after sending.
        assertEquals(0, app.list().length);
    }

    static Element element(String children) throws Exception {
        Parser parser = new ParserImpl();
        parser.parse(new ByteArrayInputStream(("<alert>" + children + "</alert>").getBytes("UTF-8")));
        return parser.getDocumentElement();
    }

    private static String payload(NotifyClientTransport transport, String children) throws Exception {
        // No host list is given, so only the built payload is checked. A null sendData means the
        // transport refused the element.
        transport.setSendData(element("<szSubject>s</szSubject><tTime>t</tTime>" + children), null);
        return transport.sendData == null ? null : new String(transport.sendData, "ISO-8859-1");
    }

    @Test
    public void flagAndBodyRulesOfEachTransport() throws Exception {
        byte[] bbsCv = clickNView("001", "/u");
        String bbs = "<szSenderName>a</szSenderName><szBBSName>b</szBBSName><szBBS_ID>c</szBBS_ID><szUrl>/u</szUrl>";
        // A blank flag gives two zero bytes and no flag field.
        assertEquals(wire("01", "01", "1", "a", "b", "s", "c", "t", bbsCv, new byte[2]),
                payload(new XmlBBSNCTransport(), bbs + "<nFlag> </nFlag>"));
        // The flag 007 is sent as 7, after one zero byte.
        assertEquals(wire("01", "01", "1", "a", "b", "s", "c", "t", bbsCv, new byte[1], "7"),
                payload(new XmlBBSNCTransport(), bbs + "<nFlag>007</nFlag>"));
        // A flag that is not a number yields no payload at all.
        assertNull(payload(new XmlBBSNCTransport(), bbs + "<nFlag>high</nFlag>"));

        // A mail alert needs a flag, and 0 is enough. A missing sender becomes empty text, and a
        // missing url gives two zero bytes in place of the click block.
        assertNull(payload(new XmlMailNCTransport(), "<nFlag></nFlag>"));
        assertEquals(wire("02", "02", "2", "", "s", "00000", "t", new byte[2], "", "0"),
                payload(new XmlMailNCTransport(), "<nFlag>0</nFlag>"));

        // szIcon replaces the default icon, and the final field is 2 here as well.
        assertEquals(wire("10", "10", "10", "TEXT2:\nTEXT3:t\nTEXT4:", "ICON:my.avi\nHEADER:s\nTEXT1:\n", "t",
                new byte[2], "2"), payload(new XmlKMSNCTransport(), "<szIcon>my.avi</szIcon>"));

        // A body of only a space is sent as empty text.
        assertEquals(wire("10", "10", "10", "", "s", "t"), payload(new XmlCommonNCTransport(), "<szBody> </szBody>"));
    }

    @Test
    public void factoryKnowsFourTypeCodes() {
        assertTrue(NotifyClientTransportFactory.getTransport("1") instanceof XmlBBSNCTransport);
        assertTrue(NotifyClientTransportFactory.getTransport("2") instanceof XmlMailNCTransport);
        // The code 09 selects KMS just as 9 did in the first test. The unknown code 4 and an empty
        // code get no transport.
        assertTrue(NotifyClientTransportFactory.getTransport("09") instanceof XmlKMSNCTransport);
        assertTrue(NotifyClientTransportFactory.getTransport("10") instanceof XmlCommonNCTransport);
        assertNull(NotifyClientTransportFactory.getTransport("4"));
        assertNull(NotifyClientTransportFactory.getTransport(""));
    }

    @Test
    public void unknownTypeAndBadXmlGoToTheErrorFolderAndTheNextIsStillSent() throws Exception {
        File app = new File(root, "direct/app");
        // An unknown type and malformed XML both end up in an error folder, and the good file
        // after them is still sent.
        write(new File(app, "unknown.xml"), alert("3", "kim", "", "x"));
        write(new File(app, "bad.xml"), "<alert><szNotifyType>10</alert>");
        write(new File(app, "good.xml"), alert("10", "lee", "", "ok"));
        write(new File(app, "_unknown.xml"), "");
        write(new File(app, "_bad.xml"), "");
        write(new File(app, "_good.xml"), "");

        new XmlExecutor(dao, app.getPath()).run();

        assertEquals(Arrays.asList(wire("10", "10", "10", "홍길동", "ok", TIME)), receive(1));
        // Only the error folder is left, so all snap files and the good file are gone.
        assertEquals(new HashSet<String>(Arrays.asList("error")), new HashSet<String>(Arrays.asList(app.list())));
        assertEquals(new HashSet<String>(Arrays.asList("bad.xml", "unknown.xml")),
                new HashSet<String>(Arrays.asList(new File(app, "error").list())));
    }
}
