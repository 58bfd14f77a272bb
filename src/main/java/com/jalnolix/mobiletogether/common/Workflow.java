/*
 * Holds the state a workflow needs to resume its client session. That state is the top page's
 * scroll position, tab and selection text, a stack of earlier page states, the last cookie and
 * URL, a location provider id, two NFC flags and optional media player attributes. The constructor
 * loads it from XML through parseXml, and toXml writes it back in the same element layout, so the
 * two must change together. Callers push and pop page states as pages change and read or set the
 * other values directly.
 */
package com.jalnolix.mobiletogether.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity.PageInfo;

public class Workflow {
    /**
     * Stays -1 until set or read from a ClientLocation element.
     */
    private long provider = -1;
    private String lastCookie;
    private String lastUrl;
    private String server;
    private boolean nfcStart = false;
    private boolean nfcReceive = false;
    /**
     * Null means no MediaPlayer element is written.
     */
    private HashMap<String, String> mediaPlayer = null;

    /**
     * Logs when no server was given but still returns null, so callers must handle it.
     */
    String getServer() {
        if (server == null) {
            MobileTogetherActivityBase.LogE("MobileTogetherWorkflow", "This WorkFlow object was not instantiated with a server");
        }
        return server;
    }

    private Stack<PageInfo> pageStack = new Stack<>();
    /**
     * parseXml passes ScrollY as the first constructor argument and ActiveTab as the second, and
     * toXml reads them back through getScrollY and getActiveTab. Both methods must stay in step.
     */
    private PageInfo topPage = new PageInfo(-1, 0, "", 0, 0);

    /**
     * xml must not be null; an empty string keeps every default, including the initial top page.
     */
    public Workflow(String server, String xml) {
        this.server = server;
        if (!xml.isEmpty()) {
            parseXml(xml);
        }
    }

    /**
     * Searches direct element children only and returns the first whose tag matches exactly; a
     * null parent or name, or no match, gives null.
     */
    private Element FindChild(Element parent, String name) {
        if (parent == null || name == null) {
            return null;
        }
        Node child = parent.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return (Element) child;
            }
            child = child.getNextSibling();
        }
        return null;
    }

    private Stack<PageInfo> getPageStack() {
        return pageStack;
    }

    PageInfo getTopPage() {
        return topPage;
    }

    boolean isStackEmpty() {
        return getPageStack().isEmpty();
    }

    /**
     * Returns null on an empty stack instead of throwing.
     */
    PageInfo popPage() {
        return getPageStack().isEmpty() ? null : getPageStack().pop();
    }

    /**
     * Index 0 is the oldest, bottom entry; out-of-range indexes give null.
     */
    PageInfo getPage(int index) {
        if (index < 0 || index >= getPageStack().size())
            return null;

        return getPageStack().elementAt(index);
    }

    void pushPage(PageInfo info) {
        getPageStack().push(info);
    }

    /**
     * Builds a DOM tree and serializes it with a default Transformer; a configuration or transform
     * error is logged and yields an empty string. Children are written without whitespace between
     * them, which parseXml relies on when it casts the root's first child.
     */
    String toXml() {
        String result = "";
        DocumentBuilder builder;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();

            Element root = doc.createElement("Root");
            doc.appendChild(root);

            Element topPageEl = doc.createElement("TopPageState");
            root.appendChild(topPageEl);
            // The top page stores no selection bounds; parseXml restores them as 0.
            topPageEl.setAttribute("ActiveTab", String.valueOf(topPage.getActiveTab()));
            topPageEl.setAttribute("ScrollY", String.valueOf(topPage.getScrollY()));
            // A null SelText becomes a missing attribute, which parseXml reads back as null, not
            // an empty string.
            if (topPage.getSelText() != null) {
                topPageEl.setAttribute("SelText", topPage.getSelText());
            }
            Element pageStackEl = doc.createElement("PageStateStack");
            root.appendChild(pageStackEl);

            // Iteration runs bottom to top, and parseXml pushes in document order, so the stack
            // comes back in the same order.
            for (PageInfo pageInfo : pageStack) {

                Element pageEl = doc.createElement("PageState");
                pageStackEl.appendChild(pageEl);
                pageEl.setAttribute("ActiveTab", String.valueOf(pageInfo.getActiveTab()));
                pageEl.setAttribute("ScrollY", String.valueOf(pageInfo.getScrollY()));
                pageEl.setAttribute("SelStart", String.valueOf(pageInfo.getSelStart()));
                pageEl.setAttribute("SelEnd", String.valueOf(pageInfo.getSelEnd()));
                if (pageInfo.getSelText() != null) {
                    pageEl.setAttribute("SelText", pageInfo.getSelText());
                }
            }

            // Always written, even with no attributes, because parseXml reads it without a null
            // check.
            Element cookieEl = doc.createElement("Cookie");
            root.appendChild(cookieEl);
            if (lastCookie != null) {
                cookieEl.setAttribute("Last", lastCookie);
            }
            if (lastUrl != null) {
                cookieEl.setAttribute("LastUrl", lastUrl);
            }

            Element locationEl = doc.createElement("ClientLocation");
            root.appendChild(locationEl);
            locationEl.setAttribute("Provider", String.valueOf(provider));

            Element nfcEl = doc.createElement("NFC");
            root.appendChild(nfcEl);
            nfcEl.setAttribute("Start", String.valueOf(nfcStart));
            nfcEl.setAttribute("Receive", String.valueOf(nfcReceive));

            if (mediaPlayer != null) {
                Element mpEl = doc.createElement("MediaPlayer");
                root.appendChild(mpEl);

                // Each key becomes an attribute name, so keys must be legal XML names; otherwise
                // setAttribute throws a DOMException, which neither catch clause handles.
                for (String key : mediaPlayer.keySet()) {
                    String value = mediaPlayer.get(key);
                    mpEl.setAttribute(key, value);
                }
            }

            StringWriter writer = new StringWriter();
            StreamResult sr = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            javax.xml.transform.Transformer transformer = tf.newTransformer();
            DOMSource domSource = new DOMSource(doc);
            transformer.transform(domSource, sr);
            result = writer.toString();
        } catch (ParserConfigurationException | TransformerConfigurationException e) {
            MobileTogetherActivityBase.LogE("MobileTogetherWorkflow.ToString", "Error creating XML");
        } catch (TransformerException e) {
            MobileTogetherActivityBase.LogE("MobileTogetherWorkflow.ToString", "Error creating XML");
        }
        return result;
    }

    void setLastCookie(String lastCookie) {
        this.lastCookie = lastCookie;
    }

    String getLastCookie() {
        return lastCookie;
    }

    String getLastUrl() {
        return lastUrl;
    }

    void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }

    void setTopPage(PageInfo ci) {
        topPage = ci;
    }

    void setProvider(long provider) {
        this.provider = provider;
    }

    long getProvider() {
        return provider;
    }

    void setNfc(boolean startCapable, boolean receiveCapable) {
        nfcStart = startCapable;
        nfcReceive = receiveCapable;
    }

    boolean isNfcReceive() {
        return nfcReceive;
    }

    boolean isNfcStart() {
        return nfcStart;
    }

    void setMediaPlayer(HashMap<String, String> map) {
        mediaPlayer = map;
    }

    HashMap<String, String> getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Replaces the state from XML in toXml's layout. A string that fails to parse stops in
     * builder.parse before any field changes, so the old state stays. After a successful parse, a
     * missing numeric attribute, PageStateStack or Cookie ends in an uncaught runtime exception,
     * possibly after earlier fields were updated.
     */
    void parseXml(String xml) {

        DocumentBuilder builder;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            builder = factory.newDocumentBuilder();

            ByteArrayInputStream s = new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8")));
            Document document = null;

            try {
                document = builder.parse(s);

                Element root = document.getDocumentElement();
                Element pageStackEl = null;
                // Assumes TopPageState is the root's first node; a leading whitespace text node
                // would fail the cast.
                Element topPageEl = (Element) root.getFirstChild();
                String activeTabStr = topPageEl.getAttribute("ActiveTab");
                String scrollYStr = topPageEl.getAttribute("ScrollY");
                String text = topPageEl.hasAttribute("SelText") ? topPageEl.getAttribute("SelText") : null;
                topPage = new PageInfo(Integer.parseInt(scrollYStr), Integer.parseInt(activeTabStr), text, 0, 0);

                pageStackEl = FindChild(root, "PageStateStack");

                NodeList nodes = pageStackEl.getChildNodes();
                int length = nodes.getLength();

                // Cleared only after TopPageState has parsed, then refilled in document order so
                // the last PageState ends on top.
                pageStack.clear();
                for (int i = 0; i < length; i++) {

                    // Every child of PageStateStack must be an element.
                    Element pageEl = (Element) nodes.item(i);

                    activeTabStr = pageEl.getAttribute("ActiveTab");
                    scrollYStr = pageEl.getAttribute("ScrollY");
                    String startStr = pageEl.getAttribute("SelStart");
                    String endStr = pageEl.getAttribute("SelEnd");
                    text = pageEl.hasAttribute("SelText") ? pageEl.getAttribute("SelText") : null;

                    PageInfo ci = new PageInfo(Integer.parseInt(scrollYStr), Integer.parseInt(activeTabStr), text, Integer.parseInt(startStr), Integer.parseInt(endStr));
                    pageStack.push(ci);
                }

                Element cookieEl = FindChild(root, "Cookie");
                // Reset first, so an absent attribute clears any previous value.
                lastCookie = null;
                lastUrl = null;
                if (cookieEl.hasAttribute("Last")) {
                    lastCookie = cookieEl.getAttribute("Last");
                }

                if (cookieEl.hasAttribute("LastUrl")) {
                    lastUrl = cookieEl.getAttribute("LastUrl");
                }

                Element locationEl = FindChild(root, "ClientLocation");
                // ClientLocation, NFC and MediaPlayer are optional; when absent, the current field
                // values are kept.
                if (locationEl != null) {
                    provider = Long.parseLong(locationEl.getAttribute("Provider"));
                }

                Element nfcEl = FindChild(root, "NFC");
                if (nfcEl != null) {
                    // parseBoolean treats anything but a case-insensitive "true" as false.
                    nfcStart = Boolean.parseBoolean(nfcEl.getAttribute("Start"));
                    nfcReceive = Boolean.parseBoolean(nfcEl.getAttribute("Receive"));
                }

                Element mpEl = FindChild(root, "MediaPlayer");
                if (mpEl != null) {
                    // A new map replaces the old one, holding each attribute as name to value.
                    mediaPlayer = new HashMap<>();

                    NamedNodeMap nnm = mpEl.getAttributes();
                    for (int i = 0; i < nnm.getLength(); i++) {
                        Attr attr = (Attr) nnm.item(i);
                        mediaPlayer.put(attr.getName(), attr.getValue());
                    }
                }
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
}
