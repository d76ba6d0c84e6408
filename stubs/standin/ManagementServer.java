// Stand-in for the management server (activation and OMA-DM), which commands other machines and
// is not rebuilt here; see the comment on the class below.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the management server (activation server and OMA-DM server), which commands other
 * machines and is not rebuilt here. It serves on 127.0.0.1 only, over HTTPS with a self-signed
 * certificate made for the run (keytool), and knows one MSISDN with its activation code:
 * <ul>
 * <li>GET .../activate.php?msisdn&amp;activation_code&amp;imei&amp;action: "verify" answers 200,
 * 404 (unknown MSISDN) or 410 (wrong code); "get_bootstrap" answers the Base64 bootstrap message
 * (16 zero bytes, type 'A', TLV F = MSISDN, G = a temporary password made for the run).
 * "afw_account_expired" (afw_account_name) answers 490 for a managed Google Play account the
 * administrator deleted, else a new token; "afw_legacy_play_status" answers 200. For a Samsung
 * device, "whitelist" answers 404 (a Samsung exception: no licence step); it holds no Knox licence
 * key and makes none, but started with one (--knox-key KEY) it answers "whitelist" with 201 and
 * "license" with that key, which the Knox licence stand-in refuses as it refuses every key.</li>
 * <li>GET .../enrollment.php?msisdn&amp;temp_pass&amp;imei: the profile as "user_name=..;
 * user_password=..;server_id=..;server_password=..;url=..;init=1" (credentials made for the
 * run).</li>
 * <li>POST .../msisdn_activation.php?action=update_fcm_id: keeps the push id, answers 200.</li>
 * <li>POST .../dm: SyncML DM 1.1 (zlib when the content type says so). It checks the client
 * credentials, authenticates itself, answers every client command with a Status, sends the
 * commands given for the run in the first reply of each session, and records the Status and
 * Results the agent sends back.</li>
 * </ul>
 * Commands, one a line or one an argument: "Get URI", "Replace URI DATA", "Add URI DATA",
 * "Delete URI", "Exec URI"; a command with several Items gives one "URI [DATA]" per item,
 * separated by " ; " (e.g. "Add ./AP/w1 ; ./AP/w1/NAPDef/1/Name Office").
 * <p>
 * Run: java -cp target/classes standin.ManagementServer --msisdn 447700900123 --code 123456
 * [--port 8443] [--dm-port 443] [--dm-url https://127.0.0.1/dm] [--dir target/standin]
 * [--knox-key KEY] [--commands FILE] [COMMAND...]. It prints the trust store the app's JVM needs
 * (-Djavax.net.ssl.trustStore=...).
 */
public class ManagementServer {
    public static final String STORE_PASSWORD = "changeit";

    private final String msisdn;
    private final String activationCode;
    private final String dmUrl;
    private final List<String> commands;
    private String knoxKey;

    private final String tempPass = random();
    private final String clientUser = "client-" + random();
    private final String clientPass = random();
    private final String serverUser = "server-" + random();
    private final String serverPass = random();

    private final List<HttpsServer> servers = new ArrayList<HttpsServer>();
    private final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> commandsSent = new HashSet<String>();
    private final Set<String> authenticated = new HashSet<String>();
    private final Map<String, String> pushIds = new HashMap<String, String>();
    private final Set<String> deletedManagedAccounts = Collections.synchronizedSet(new HashSet<String>());
    private int dmRequests;
    private int dropFirst;
    private SSLContext serverContext;
    private File trustStore;

    public ManagementServer(String msisdn, String activationCode, String dmUrl, List<String> commands) {
        this.msisdn = msisdn;
        this.activationCode = activationCode;
        this.dmUrl = dmUrl;
        this.commands = commands;
    }

    private static String random() {
        byte[] b = new byte[6];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * The administrator deleted this managed Google Play account.
     */
    public void deleteManagedAccount(String accountName) {
        deletedManagedAccounts.add(accountName);
    }

    /**
     * The next n OMA-DM requests get no answer (HTTP 503, empty body).
     */
    public synchronized void dropNextRequests(int n) {
        dropFirst = dmRequests + n;
    }

    /**
     * Makes the certificate and key for this run in dir (keytool of the running JDK).
     */
    public void makeCertificate(File dir) throws Exception {
        dir.mkdirs();
        File keys = new File(dir, "standin-keys.p12");
        File cert = new File(dir, "standin.pem");
        trustStore = new File(dir, "standin-trust.p12");
        keys.delete();
        cert.delete();
        trustStore.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0)
            throw new IOException(String.join(" ", cmd) + ": " + new String(out));
    }

    /**
     * A client context trusting this run's certificate.
     */
    public SSLContext clientContext() throws Exception {
        return trusting(trustStore);
    }

    /**
     * A client context trusting the certificate in a stand-in's trust store (the file it printed).
     */
    public static SSLContext trusting(File trustStore) throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            ts.load(in, STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, tmf.getTrustManagers(), null);
        return c;
    }

    /**
     * {client user, client password, server user, server password} made for this run.
     */
    public String[] credentials() {
        return new String[] { clientUser, clientPass, serverUser, serverPass };
    }

    public File getTrustStore() {
        return trustStore;
    }

    /**
     * Serves every endpoint on 127.0.0.1:port (0 = a free one); returns the port.
     */
    public int listen(int port) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        s.createContext("/", this::handle);
        s.start();
        servers.add(s);
        return s.getAddress().getPort();
    }

    public void stop() {
        for (HttpsServer s : servers)
            s.stop(0);
        servers.clear();
    }

    public List<String> getRecorded() {
        synchronized (recorded) {
            return new ArrayList<String>(recorded);
        }
    }

    public synchronized int getDmRequests() {
        return dmRequests;
    }

    public synchronized String getPushId(String clientUsername) {
        return pushIds.get(clientUsername);
    }

    private void record(String line) {
        recorded.add(line);
        System.out.println("[stand-in] " + line);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.endsWith("/activate.php")) {
                reply(ex, 200, activate(q).getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (path.endsWith("/enrollment.php")) {
                reply(ex, 200, enrollment(q).getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if ("update_fcm_id".equals(q.get("action"))) {
                Map<String, String> form = query(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                boolean known = clientUser.equals(form.get("client_username")) && clientPass.equals(form.get("client_password"));
                if (known) {
                    synchronized (this) {
                        pushIds.put(clientUser, form.get("fcm_id"));
                    }
                }
                record("push id " + (known ? "stored: " + form.get("fcm_id") : "refused"));
                reply(ex, 200, (known ? "200" : "401").getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (path.endsWith("/dm")) {
                dm(ex);
            } else {
                reply(ex, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, new byte[0], "text/plain");
        }
    }

    private String activate(Map<String, String> q) {
        String action = q.get("action");
        record("activate.php action=" + action + " msisdn=" + q.get("msisdn"));
        if (!msisdn.equals(q.get("msisdn")))
            return "404";
        if ("afw_account_expired".equals(action))
            return deletedManagedAccounts.contains(q.get("afw_account_name")) ? "490" : "token-" + random();
        if ("afw_legacy_play_status".equals(action))
            return "200";
        if (!activationCode.equals(q.get("activation_code")))
            return "410";
        if ("verify".equals(action))
            return "200";
        if ("whitelist".equals(action))
            return knoxKey == null ? "404" : "201";
        if ("license".equals(action) && knoxKey != null)
            return knoxKey;
        if ("get_bootstrap".equals(action)) {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            msg.write(new byte[16], 0, 16);
            msg.write('A');
            tlv(msg, 'F', msisdn);
            tlv(msg, 'G', tempPass);
            return Base64.getEncoder().encodeToString(msg.toByteArray());
        }
        // anything else (e.g. a Knox licence key when none was given) is refused
        return "402";
    }

    private static void tlv(ByteArrayOutputStream out, char tag, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        out.write(tag);
        out.write(v.length);
        out.write(v, 0, v.length);
    }

    private String enrollment(Map<String, String> q) {
        boolean ok = msisdn.equals(q.get("msisdn")) && tempPass.equals(q.get("temp_pass"));
        record("enrollment.php msisdn=" + q.get("msisdn") + (ok ? " profile sent" : " refused"));
        if (!ok)
            return "";
        return "user_name=" + clientUser + ";user_password=" + clientPass + ";server_id=" + serverUser
                + ";server_password=" + serverPass + ";url=" + dmUrl + ";init=1";
    }

    private void dm(HttpExchange ex) throws Exception {
        synchronized (this) {
            dmRequests++;
            if (dmRequests <= dropFirst) {
                record("OMA-DM request not answered");
                reply(ex, 503, new byte[0], "text/plain");
                return;
            }
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean zlib = type != null && type.endsWith("+zlib");
        byte[] body = readAll(ex.getRequestBody());
        if (zlib)
            body = readAll(new InflaterInputStream(new ByteArrayInputStream(body)));
        Document in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element hdr = child(in.getDocumentElement(), "SyncHdr");
        Element inBody = child(in.getDocumentElement(), "SyncBody");
        String sessionId = text(child(hdr, "SessionID"));
        String msgId = text(child(hdr, "MsgID"));
        String clientAddress = text(child(child(hdr, "Source"), "LocURI"));
        String serverAddress = text(child(child(hdr, "Target"), "LocURI"));

        int hdrStatus;
        Element cred = child(hdr, "Cred");
        synchronized (this) {
            if (cred != null) {
                String[] c = new String(Base64.getDecoder().decode(text(child(cred, "Data")).trim()), StandardCharsets.UTF_8).split(":", 2);
                hdrStatus = c.length == 2 && c[0].equals(clientUser) && c[1].equals(clientPass) ? 212 : 401;
                if (hdrStatus == 212)
                    authenticated.add(sessionId);
            } else {
                hdrStatus = authenticated.contains(sessionId) ? 200 : 407;
            }
        }
        record("session " + sessionId + " message " + msgId + " from " + clientAddress + ": header " + hdrStatus);

        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element syncml = out.createElement("SyncML");
        out.appendChild(syncml);
        Element h = add(syncml, "SyncHdr", null);
        add(h, "VerDTD", "1.1");
        add(h, "VerProto", "DM/1.1");
        add(h, "SessionID", sessionId);
        add(h, "MsgID", msgId);
        add(add(h, "Target", null), "LocURI", clientAddress);
        add(add(h, "Source", null), "LocURI", serverAddress);
        Element sc = add(h, "Cred", null);
        Element meta = add(sc, "Meta", null);
        add(meta, "Format", "b64");
        add(meta, "Type", "syncml:auth-basic");
        add(sc, "Data", Base64.getEncoder().encodeToString((serverUser + ":" + serverPass).getBytes(StandardCharsets.UTF_8)));

        Element b = add(syncml, "SyncBody", null);
        int cmdId = 1;
        cmdId = status(b, cmdId, msgId, "0", "SyncHdr", hdrStatus);
        for (Node n = inBody.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || n.getNodeName().equals("Final"))
                continue;
            Element c = (Element) n;
            String name = c.getNodeName();
            if (name.equals("Status")) {
                record("Status " + text(child(c, "Cmd")) + " " + orEmpty(text(child(c, "TargetRef"))) + " -> " + text(child(c, "Data")));
            } else if (name.equals("Results")) {
                for (Node i = c.getFirstChild(); i != null; i = i.getNextSibling()) {
                    if (i.getNodeName().equals("Item"))
                        record("Results " + text(child(child((Element) i, "Source"), "LocURI")) + " = " + text(child((Element) i, "Data")));
                }
            } else {
                String item = "";
                Element it = child(c, "Item");
                if (it != null)
                    item = " " + text(child(child(it, "Source"), "LocURI")) + " = " + text(child(it, "Data"));
                else if (child(c, "Data") != null)
                    item = " " + text(child(c, "Data"));
                record(name + item);
                cmdId = status(b, cmdId, msgId, text(child(c, "CmdID")), name, hdrStatus == 401 ? 401 : 200);
            }
        }
        boolean send;
        synchronized (this) {
            send = hdrStatus != 401 && commandsSent.add(sessionId);
        }
        if (send) {
            for (String line : commands) {
                String[] items = line.trim().split(" ; ");
                String[] p = items[0].split("\\s+", 2);
                if (p.length < 2)
                    continue;
                Element c = add(b, p[0], null);
                add(c, "CmdID", "" + cmdId++);
                items[0] = p[1];
                for (String i : items) {
                    String[] u = i.trim().split("\\s+", 2);
                    Element item = add(c, "Item", null);
                    add(add(item, "Target", null), "LocURI", u[0]);
                    if (u.length > 1) {
                        add(add(item, "Meta", null), "Format", "chr");
                        add(item, "Data", u[1]);
                    }
                }
                record("sent " + line.trim());
            }
        }
        add(b, "Final", null);

        StringWriter w = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(out), new StreamResult(w));
        byte[] reply = w.toString().getBytes(StandardCharsets.UTF_8);
        if (zlib) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(reply);
            }
            reply = z.toByteArray();
        }
        reply(ex, 200, reply, zlib ? "application/vnd.syncml.dm+xml+zlib" : "application/vnd.syncml.dm+xml");
    }

    private static int status(Element body, int cmdId, String msgRef, String cmdRef, String cmd, int data) {
        Element s = add(body, "Status", null);
        add(s, "CmdID", "" + cmdId);
        add(s, "MsgRef", msgRef);
        add(s, "CmdRef", cmdRef);
        add(s, "Cmd", cmd);
        add(s, "Data", "" + data);
        return cmdId + 1;
    }

    private static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (text != null)
            e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    private static Element child(Element parent, String name) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name))
                return (Element) n;
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null || raw.isEmpty())
            return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0)
                m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        String msisdn = null, code = null, dmUrl = "https://127.0.0.1/dm", dir = "target/standin";
        String knoxKey = null;
        int port = 8443, dmPort = 443;
        List<String> commands = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--msisdn": msisdn = args[++i]; break;
                case "--code": code = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--dm-port": dmPort = Integer.parseInt(args[++i]); break;
                case "--dm-url": dmUrl = args[++i]; break;
                case "--dir": dir = args[++i]; break;
                case "--knox-key": knoxKey = args[++i]; break;
                case "--commands":
                    for (String l : Files.readAllLines(new File(args[++i]).toPath(), StandardCharsets.UTF_8))
                        if (!l.trim().isEmpty() && !l.trim().startsWith("#"))
                            commands.add(l);
                    break;
                default: commands.add(args[i]);
            }
        }
        if (msisdn == null || code == null) {
            System.err.println("usage: ManagementServer --msisdn MSISDN --code CODE [--port 8443] [--dm-port 443] [--dm-url URL] [--dir DIR] [--knox-key KEY] [--commands FILE] [COMMAND...]");
            System.exit(2);
        }
        ManagementServer s = new ManagementServer(msisdn, code, dmUrl, commands);
        s.knoxKey = knoxKey;
        s.makeCertificate(new File(dir));
        s.listen(port);
        if (dmPort != port)
            s.listen(dmPort);
        System.out.println("[stand-in] serving on https://127.0.0.1:" + port + " and :" + dmPort + ", OMA-DM at " + dmUrl);
        System.out.println("[stand-in] trust store: -Djavax.net.ssl.trustStore=" + s.getTrustStore().getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
    }
}
