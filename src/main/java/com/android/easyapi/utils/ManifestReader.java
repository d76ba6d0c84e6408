package com.android.easyapi.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads an APK's AndroidManifest.xml: {@link #decodeToFile} turns the binary (compiled) XML into
 * a plain XML file, which the reader then parses.
 */
public class ManifestReader {

    private static final int CHUNK_STRING_POOL = 0x0001;
    private static final int CHUNK_START_NAMESPACE = 0x0100;
    private static final int CHUNK_START_TAG = 0x0102;
    private static final int CHUNK_END_TAG = 0x0103;
    private static final int TYPE_REFERENCE = 0x01;
    private static final int TYPE_STRING = 0x03;
    private static final int TYPE_INT_HEX = 0x11;
    private static final int TYPE_BOOLEAN = 0x12;

    private final Document document;

    public ManifestReader(File xmlFile) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        this.document = factory.newDocumentBuilder().parse(xmlFile);
    }

    /** The attribute of the first element of that tag, or null (attributes are read unprefixed too). */
    public String getAttribute(String attribute, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        if (nodes.getLength() == 0)
            return null;
        Element element = (Element) nodes.item(0);
        if (element.hasAttribute(attribute))
            return element.getAttribute(attribute);
        if (element.hasAttribute("android:" + attribute))
            return element.getAttribute("android:" + attribute);
        return null;
    }

    /** Decodes a binary XML stream into a temporary plain XML file. */
    public static File decodeToFile(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        ByteBuffer data = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);

        File file = File.createTempFile("manifest", ".xml");
        Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        boolean decoded = false;
        try {
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            String[] strings = new String[0];
            Map<String, String> prefixes = new HashMap<>();
            StringBuilder namespaceDecls = new StringBuilder();
            int pos = data.getShort(2) & 0xffff;
            while (pos + 8 <= data.limit()) {
                int type = data.getShort(pos) & 0xffff;
                int size = data.getInt(pos + 4);
                if (size <= 0)
                    throw new IOException("Bad binary XML chunk at " + pos);
                if (type == CHUNK_STRING_POOL) {
                    strings = readStringPool(data, pos);
                } else if (type == CHUNK_START_NAMESPACE) {
                    String prefix = strings[data.getInt(pos + 16)];
                    String uri = strings[data.getInt(pos + 20)];
                    prefixes.put(uri, prefix);
                    namespaceDecls.append(" xmlns:").append(prefix).append("=\"").append(escape(uri)).append('"');
                } else if (type == CHUNK_START_TAG) {
                    out.write('<' + strings[data.getInt(pos + 20)]);
                    out.write(namespaceDecls.toString());
                    namespaceDecls.setLength(0);
                    int attrStart = pos + 16 + (data.getShort(pos + 24) & 0xffff);
                    int attrSize = data.getShort(pos + 26) & 0xffff;
                    int attrCount = data.getShort(pos + 28) & 0xffff;
                    for (int i = 0; i < attrCount; i++) {
                        int a = attrStart + i * attrSize;
                        int ns = data.getInt(a);
                        String name = strings[data.getInt(a + 4)];
                        if (ns != -1 && prefixes.containsKey(strings[ns]))
                            name = prefixes.get(strings[ns]) + ':' + name;
                        out.write(' ' + name + "=\"" + escape(attributeValue(data, a, strings)) + '"');
                    }
                    out.write(">\n");
                } else if (type == CHUNK_END_TAG) {
                    out.write("</" + strings[data.getInt(pos + 20)] + ">\n");
                }
                pos += size;
            }
            decoded = true;
        } finally {
            try {
                out.close();
            } finally {
                if (!decoded)
                    file.delete();
            }
        }
        return file;
    }

    private static String attributeValue(ByteBuffer data, int a, String[] strings) {
        int raw = data.getInt(a + 8);
        int valueType = data.get(a + 15) & 0xff;
        int value = data.getInt(a + 16);
        if (raw != -1)
            return strings[raw];
        switch (valueType) {
            case TYPE_STRING:
                return strings[value];
            case TYPE_REFERENCE:
                return String.format("@%08x", value);
            case TYPE_INT_HEX:
                return String.format("0x%08x", value);
            case TYPE_BOOLEAN:
                return value != 0 ? "true" : "false";
            default:
                return Integer.toString(value);
        }
    }

    private static String[] readStringPool(ByteBuffer data, int pos) {
        int count = data.getInt(pos + 8);
        boolean utf8 = (data.getInt(pos + 16) & 0x100) != 0;
        int stringsStart = pos + data.getInt(pos + 20);
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            int p = stringsStart + data.getInt(pos + (data.getShort(pos + 2) & 0xffff) + i * 4);
            if (utf8) {
                p += (data.get(p) & 0x80) != 0 ? 2 : 1; // length in characters
                int length = data.get(p) & 0xff;
                if ((length & 0x80) != 0) {
                    length = ((length & 0x7f) << 8) | (data.get(p + 1) & 0xff);
                    p++;
                }
                byte[] b = new byte[length];
                for (int j = 0; j < length; j++)
                    b[j] = data.get(p + 1 + j);
                strings[i] = new String(b, StandardCharsets.UTF_8);
            } else {
                int length = data.getShort(p) & 0xffff;
                if ((length & 0x8000) != 0) {
                    length = ((length & 0x7fff) << 16) | (data.getShort(p + 2) & 0xffff);
                    p += 2;
                }
                char[] c = new char[length];
                for (int j = 0; j < length; j++)
                    c[j] = data.getChar(p + 2 + j * 2);
                strings[i] = new String(c);
            }
        }
        return strings;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
