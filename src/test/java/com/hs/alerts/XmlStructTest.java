/*
 * Checks how XmlStruct.setXmlData copies element fields into the shared alert properties.
 * szClientIP becomes the single host, szMsgType the notify type and szUrl the click-and-view
 * value. A missing emergency type reads as empty, and tTime is parsed with yyyy.MM.dd HH:mm. A
 * time in any other form makes the call throw ParseException.
 */
package com.hs.alerts;

import static org.junit.Assert.assertEquals;

import com.hs.alerts.info.XmlStruct;
import com.hs.frmwk.xml.dom.Element;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Test;

public class XmlStructTest {

    /**
     * The element is built through XmlJobTest.element with fixed fields, varying only tTime.
     */
    private static XmlStruct fill(String time) throws Exception {
        Element el = XmlJobTest.element("<szUserID>kim</szUserID><szSenderName>김철수</szSenderName>"
                + "<szClientIP>localhost</szClientIP><szMsgType>02</szMsgType><szSubject>제목</szSubject>"
                + "<szUrl>/u</szUrl><szReceiverName>Lee</szReceiverName><szReceiverID>lee</szReceiverID>"
                + "<nFlag>1</nFlag><tTime>" + time + "</tTime>");
        XmlStruct xs = new XmlStruct();
        xs.setXmlData(el);
        return xs;
    }

    @Test
    public void fillsAnAlertFromAnXmlElement() throws Exception {
        XmlStruct xs = fill("2026.12.17 09:05");
        assertEquals(Arrays.asList("kim", "김철수", "02", "제목", "/u", "Lee", "lee", "", "1"),
                Arrays.asList(xs.getSenderId(), xs.getSender(), xs.getNotifyType(), xs.getSubject(),
                        xs.getClickNView(), xs.getReceiver(), xs.getReceiverId(), xs.getEmergencyType(), xs.getFlag()));
        assertEquals(Arrays.asList("localhost"), xs.getUserHostList());
        assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm").parse("2026.12.17 09:05"), xs.getDate());
    }

    @Test(expected = ParseException.class)
    public void malformedTimeThrows() throws Exception {
        fill("17/12/2026");
    }
}
