package com.welrerel.omadm;

import android.util.Base64;

import com.welrerel.omadm.protocol.util.MobitUtils;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SyncML basic authentication: the Cred of a header or the Chal of a Status (Meta Format and
 * Type, Data holding "user:password" in Base64).
 */
public class Credentials {
    private String format;
    private String type;
    private String data;

    public Credentials() {
    }

    public Credentials(String format, String type) {
        this.format = format;
        this.type = type;
    }

    public void setCredentials(String user, String password) {
        data = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    /**
     * Fills cred (a Cred or Chal element) with Meta and, when credentials are set, Data.
     */
    public void toElement(Element cred) {
        Element meta = MobitUtils.doc.createElement("Meta");
        meta.appendChild(MobitUtils.BuildSimpleTag("Format", format));
        meta.appendChild(MobitUtils.BuildSimpleTag("Type", type));
        cred.appendChild(meta);
        if (data != null)
            cred.appendChild(MobitUtils.BuildSimpleTag("Data", data));
    }

    public void fromElement(Node cred) throws ParseException {
        Node meta = MobitUtils.SearchForChild(cred, "Meta");
        Node f = MobitUtils.SearchForChild(meta, "Format");
        Node t = MobitUtils.SearchForChild(meta, "Type");
        Node d = MobitUtils.SearchForChild(cred, "Data");
        format = MobitUtils.getTextContent(f);
        type = MobitUtils.getTextContent(t);
        data = MobitUtils.getTextContent(d);
        if (data != null && format != null && !format.trim().equals("b64"))
            throw new ParseException("Credentials fromElement: Bad Format " + format, 0);
    }

    /**
     * {user, password}, or an empty array when no credentials were given.
     */
    public String[] getCredentials() {
        if (data == null)
            return new String[0];
        return new String(Base64.decode(data.trim(), Base64.DEFAULT)).split(":", 2);
    }
}
