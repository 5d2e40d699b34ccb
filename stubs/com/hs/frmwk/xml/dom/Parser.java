/*
 * Stand-in for the maker's XML framework parser, which no registry serves: only the members this
 * project calls.
 */
package com.hs.frmwk.xml.dom;

import java.io.InputStream;

public interface Parser {

    void parse(InputStream in) throws Exception;

    Element getDocumentElement();
}
