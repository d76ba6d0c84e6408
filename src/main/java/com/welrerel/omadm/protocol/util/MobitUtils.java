package com.welrerel.omadm.protocol.util;

import android.content.Context;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.exceptions.ExecutionException;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.Command;
import com.welrerel.omadm.protocol.SupportedCommands;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * SyncML helpers: the document every outgoing element is made from, XML in and out, reading
 * server commands, commands held until the end of a session, and Wi-Fi value quoting.
 */
public class MobitUtils {
    private static final String TAG = MobitUtils.class.getSimpleName();

    public static final Document doc = newBuilder().newDocument();

    private static final LinkedList<Runnable> postponed = new LinkedList<Runnable>();

    private static DocumentBuilder newBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Element BuildSimpleTag(String name, String text) {
        Element e = doc.createElement(name);
        e.appendChild(doc.createTextNode(text == null ? "" : text));
        return e;
    }

    public static String XmlEncode(Element e) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(e), new StreamResult(w));
            return w.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static Document XmlDecode(String xml) throws SAXException, IOException {
        return newBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * First child of parent named name, or null (also for a null parent).
     */
    public static Node SearchForChild(Node parent, String name) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name))
                return n;
        }
        return null;
    }

    public static String getTextContent(Node n) {
        return n == null ? null : n.getTextContent();
    }

    /**
     * The command the element holds, read for message msgRef; null for a command this client does
     * not run.
     */
    public static CmdServer ParseServerCommand(OmaTreeEngine engine, Element e, int msgRef) throws ParseException, ExecutionException {
        SupportedCommands type;
        try {
            type = SupportedCommands.valueOf(e.getNodeName());
        } catch (IllegalArgumentException ex) {
            LogUtils.log(TAG, "Ignoring unsupported command " + e.getNodeName());
            return null;
        }
        Command cmd = type.create(engine);
        if (!(cmd instanceof CmdServer))
            return null;
        ((CmdServer) cmd).fromElement(e, msgRef);
        return (CmdServer) cmd;
    }

    public static void addPostponedCommand(Runnable r) {
        synchronized (postponed) {
            postponed.add(r);
        }
    }

    public static void executePostponedCommands() {
        LinkedList<Runnable> list;
        synchronized (postponed) {
            list = new LinkedList<Runnable>(postponed);
            postponed.clear();
        }
        for (Runnable r : list)
            r.run();
    }

    public static String quote(String s) {
        return "\"" + s + "\"";
    }

    public static String unquote(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1);
        return s;
    }

    /**
     * A WEP key of 10, 26 or 58 hex digits is kept as it is; any other key is an ASCII one and is
     * quoted.
     */
    public static String processWepKey(String key) {
        int l = key.length();
        if ((l == 10 || l == 26 || l == 58) && key.matches("[0-9A-Fa-f]+"))
            return key;
        return quote(key);
    }

    public static String unprocessWepKey(String key) {
        return unquote(key);
    }

    /**
     * Appends data to file (made if missing); the file, or null when it could not be written.
     */
    public static File AppendToFile(Context context, File file, byte[] data) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file, true);
            os.write(data);
            return file;
        } catch (IOException ex) {
            LogUtils.logException(ex);
            return null;
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (IOException ignored) {
            }
        }
    }
}
