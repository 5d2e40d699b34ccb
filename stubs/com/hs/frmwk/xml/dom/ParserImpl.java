/*
 * Stand-in for the maker's XML framework parser, which no registry serves: it hands on to the
 * JDK's own parser (javax.xml.parsers), which reads the document's declared encoding.
 */
package com.hs.frmwk.xml.dom;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class ParserImpl implements Parser {

    private Element documentElement;

    public void parse(InputStream in) throws Exception {
        documentElement = null;
        documentElement = new Element(
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
    }

    public Element getDocumentElement() {
        return documentElement;
    }
}
