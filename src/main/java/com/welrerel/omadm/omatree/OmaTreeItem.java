package com.welrerel.omadm.omatree;

import com.welrerel.omadm.protocol.util.MobitUtils;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents an <Item> in the SyncML DM specification.
 */
public class OmaTreeItem {
    public String LocURI;
    public String Format;
    public String Type;
    public String Data;
    public boolean DataIncomplete;

    /**
     * Default constructor leaving all fields to null and DataIncomplete to false.
     */
    public OmaTreeItem() {
        LocURI = null;
        Format = null;
        Type = null;
        Data = null;
        DataIncomplete = false;
    }

    /**
     * Constructor that leaves the field DataIncomplete to false
     * @param uri the URI of the item
     * @param format the Format of the data
     * @param type the Type of the data
     * @param data the Data of the item
     */
    public OmaTreeItem(String uri, String format, String type, String data) {
        DataIncomplete = false;
        LocURI = uri;
        Format = format;
        Type = type;
        Data = data;
    }

    /**
     * Constructor leaving all fields as they are specified.
     * @param uri the URI of the item
     * @param format the Format of the data
     * @param type the Type of the data
     * @param data the Data of the item
     * @param dataIncomplete indicates whether there is more data on the server
     */
    public OmaTreeItem(String uri, String format, String type, String data, boolean dataIncomplete) {
        LocURI = uri;
        Format = format;
        Type = type;
        Data = data;
        DataIncomplete = dataIncomplete;
    }

    /**
     * An item is usually received as XML from a SyncML document.
     * Convert back to java class.
     * Fields whose child element is missing are set to null (DataIncomplete to false).
     * @param e an <Item> Element
     * @throws ParseException if the element can't be parsed
     */
    public void fromElement(Node e) throws ParseException {
        // The node name must be exactly "Item".
        if (!e.getNodeName().equals("Item"))
            throw new ParseException("Item fromElement: Not an Item", 0);
        // Target and its LocURI are required. Every ParseException here reports offset 0.
        Node target = MobitUtils.SearchForChild(e, "Target");
        if (target == null)
            throw new ParseException("Item fromElement: Bad Target", 0);
        Node locuri = MobitUtils.SearchForChild(target, "LocURI");
        if (locuri == null)
            throw new ParseException("Item fromElement: Bad LocURI", 0);
        // Format and Type are read only from under Meta.
        Node meta = MobitUtils.SearchForChild(e, "Meta");
        // meta is optional
        Node format = MobitUtils.SearchForChild(meta, "Format");
        Node type = MobitUtils.SearchForChild(meta, "Type");
        Node data = MobitUtils.SearchForChild(e, "Data"); // data is optional
        Node more_data = MobitUtils.SearchForChild(e, "MoreData"); // more data is optional
        LocURI = MobitUtils.getTextContent(locuri);
        Format = (format == null) ? null : MobitUtils.getTextContent(format);
        Type = (type == null) ? null : MobitUtils.getTextContent(type);
        Data = (data == null) ? null : MobitUtils.getTextContent(data);
        // The presence of MoreData alone sets DataIncomplete, whatever its content.
        DataIncomplete = (more_data != null);
    }

    /**
     * Makes a valid Item element that corresponds to the Item fields
     *
     * @return the Item element, ready to be inserted in a SyncML document
     */
    public Element toElement() {
        // LocURI is written under Source, while fromElement reads it from Target. Output from this
        // method therefore does not parse back through fromElement.
        Element result = MobitUtils.doc.createElement("Item");
        Element source = MobitUtils.doc.createElement("Source");
        source.appendChild(MobitUtils.BuildSimpleTag("LocURI", LocURI));
        result.appendChild(source);
        // Meta is emitted only when Format or Type is set.
        if (Format != null || Type != null) {
            Element meta = MobitUtils.doc.createElement("Meta");
            if (Format != null)
                meta.appendChild(MobitUtils.BuildSimpleTag("Format", Format));
            if (Type != null)
                meta.appendChild(MobitUtils.BuildSimpleTag("Type", Type));
            result.appendChild(meta);
        }
        // Data is always emitted, even when the field is null.
        result.appendChild(MobitUtils.BuildSimpleTag("Data", Data));
        // An empty MoreData element marks the data as incomplete.
        if (DataIncomplete)
            result.appendChild(MobitUtils.BuildSimpleTag("MoreData", ""));
        return result;
    }
}
