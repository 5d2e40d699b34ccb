/*
 * Stand-in for the maker's XML framework element, which no registry serves: only the members this
 * project calls, handing on to the JDK's org.w3c.dom.
 */
package com.hs.frmwk.xml.dom;

import org.w3c.dom.Node;

public class Element {

    private final org.w3c.dom.Element element;

    public Element(org.w3c.dom.Element element) {
        this.element = element;
    }

    /**
     * The first child element of that name, or null.
     */
    public Element getChild(String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                return new Element((org.w3c.dom.Element) n);
            }
        }
        return null;
    }

    public String getText() {
        return element.getTextContent();
    }
}
