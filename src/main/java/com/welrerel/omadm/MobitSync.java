/*
 * Runs one SyncML DM/1.1 device-management session against the server named in a Profile. The
 * constructor queues the opening client commands: an alert plus Replace commands that carry the
 * current values of management-tree nodes. execute() then repeats executeNext(). Each round builds
 * a SyncHdr and a SyncBody from the queued commands, sends them over MobitConnection, checks the
 * reply header and parses the reply body into server commands, then runs those commands. The
 * rounds share state: the three command lists, MsgID, the two authentication flags and
 * ServerMessageIncomplete. When the loop ends, postponed commands run; if an exception escapes, a
 * crash report is written and a failure code is broadcast.
 */
package com.welrerel.omadm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.utils.LogDumper;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.TimeUtils;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.exceptions.BadCredentialsException;
import com.welrerel.omadm.exceptions.ExecutionException;
import com.welrerel.omadm.exceptions.SessionException;
import com.welrerel.omadm.exceptions.SessionMaxRetriesExceeded;
import com.welrerel.omadm.exceptions.SessionTimedOutException;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.CmdClient;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.CmdUID;
import com.welrerel.omadm.protocol.SupportedCommands;
import com.welrerel.omadm.protocol.commands.Alert;
import com.welrerel.omadm.protocol.commands.Replace;
import com.welrerel.omadm.protocol.commands.Results;
import com.welrerel.omadm.protocol.commands.Status;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.smsparsers.BootStrapApn;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance serves one session: SessionID is fixed in the constructor and MsgID only ever
 * increases, and nothing here resets either, so the session's commands and counters live in this
 * object.
 */
public class MobitSync {

    private static final String TAG = "MobitSync";

    private Context context;
    private OmaTreeEngine engine;
    private MobitConnection connection;

    /**
     * Random value sent in every request header; CheckReplyHeader rejects any reply that does not
     * echo it exactly.
     */
    private int SessionID;
    /**
     * Starts at 1 and is stamped into each header and into every command's CmdUID. It is
     * incremented only when a reply carries the same MsgID, so after a reply has been accepted,
     * MsgID-1 is the message that reply answered.
     */
    private int MsgID;

    /**
     * BuildRequestHeader attaches a Cred element to every outgoing header while this is false.
     */
    public boolean ClientAuthenticated;
    /**
     * Set from the Cred element of a reply header; a reply without Cred leaves it at its previous
     * value. It chooses between the 212 and 407 header status, and it gates execution of every
     * non-Status server command.
     */
    public boolean ServerAuthenticated;

    /**
     * Value of the DevId node; it is sent as the Source LocURI and compared with the Target LocURI
     * of each reply.
     */
    protected String ClientAddress;
    protected Profile profile;

    /**
     * Commands for the next outgoing message; BuildRequestBody empties it on every round.
     */
    public LinkedList<CmdClient> ClientCommandList;
    /**
     * Sent commands other than Status and Results; executeNext keeps the session going while any
     * remain here.
     */
    public LinkedList<CmdClient> ClientCommandPendingList;

    /**
     * Commands parsed from server replies. Non-Status commands stay here across rounds while the
     * server message is incomplete.
     */
    public LinkedList<CmdServer> ServerCommandList;


    // true if no "Final" element was found in the server reply
    protected boolean ServerMessageIncomplete;
    /**
     * Makes the session-info database update happen only once, after the first reply has been
     * processed.
     */
    private boolean lastConnectionUpdated = false;
    /**
     * Records that the unenroll alert went out in this session, so the cleanup in execute() runs
     * only for a session that actually carried the request.
     */
    private boolean unenroll_request_sent = false;
    
    /**
     * Fixed file under external storage, in a folder named after the app; writeCrashLog deletes
     * and rewrites it.
     */
    private final File crash_report;
    /**
     * Captured at construction; the crash report uses it for the session start time and the
     * session duration.
     */
    private long start_time;

    /**
     * executeNext treats a true value as outstanding work and keeps looping while it is true.
     */
    public Boolean ClientHeaderPending; // set once a request header has been built

    /**
     * A reply header must carry exactly these two strings, or CheckReplyHeader throws
     * ParseException.
     */
    private static final String VerDTD = "1.1";
    private static final String VerProto = "DM/1.1";

    /**
     * If anything in the first try block throws, a failed session completion is broadcast, but the
     * object is still built. ClientAddress stays null when the failure happens before DevId is
     * read.
     */
    public MobitSync(Context context, Profile profile) {
        this.context = context;
        engine = new OmaTreeEngine(context,this);
        connection = new MobitConnection(context);
        // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so the id is never negative and
        // prints as plain digits in the header.
        SessionID = new Random().nextInt(Integer.MAX_VALUE);
        MsgID = 1;
        ClientAuthenticated = false;
        ServerAuthenticated = false;
        this.profile = profile;
        ClientCommandList = new LinkedList<CmdClient>();
        ClientCommandPendingList = new LinkedList<CmdClient>();
        ServerCommandList = new LinkedList<CmdServer>();
        ClientHeaderPending = false;

        crash_report = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/crash_report.log");
        start_time = System.currentTimeMillis();
        unenroll_request_sent = false;
        try {
            LogUtils.trace("getting dev id","now",context);

            // Queued first, so it leads the non-Status commands in the first message;
            // BuildRequestBody keeps queue order among non-Status commands.
            Alert alert = (Alert) SupportedCommands.Alert.create(engine);
            alert.setCode(1200);
            this.ClientCommandList.add(alert);

            ActivationPreferences ap = new ActivationPreferences(context);
            // The unenroll request is a persisted preference. While it is set, every new session
            // adds an alert with code 1226 whose item is an int named after the package name plus
            // a fixed suffix, with value "1".
            if(ap.getUnenrollRequestedStatus()){
                Alert request = (Alert) SupportedCommands.Alert.create(engine);
                request.setCode(1226);
                request.setItem(new OmaTreeItem(null, "int", context.getPackageName()+":mdm.unenrollment.userrequest", "1"));
                this.ClientCommandList.add(request);
                LogUtils.d(TAG, "Alert Unenroll Request Added to Command List",context);
                unenroll_request_sent = true;
            }

            // The permission-list and whitelist values go out only when canMakeSmores holds and
            // the app is activated; the lock level goes out only when canMakeSmores holds and the
            // app is device owner.
            if(UserPermission.canMakeSmores()) {
                if(ap.getAppActivationStatus()) {
                    Replace r = (Replace) SupportedCommands.Replace.create(engine);
                    r.setItem(engine.GetNode("./TerminalSecurity/RejectedPermissions"));
                    this.ClientCommandList.add(r);
                    Replace rep = (Replace) SupportedCommands.Replace.create(engine);
                    rep.setItem(engine.GetNode("./TerminalSecurity/BatteryWhiteList"));
                    this.ClientCommandList.add(rep);
                }
                if(ProvisioningStateUtil.isDPCDeviceOwner(context)) {
                    Replace r = (Replace) SupportedCommands.Replace.create(engine);
                    r.setItem(engine.GetNode("./TerminalSecurity/DeviceLock/LockLevel"));
                    this.ClientCommandList.add(r);
                }
            }

            // Each Replace carries the node value that GetNode returns at this moment, so the
            // server sees the state the device had when the session was opened.
            Replace r = (Replace) SupportedCommands.Replace.create(engine);
            r.setItem(engine.GetNode("./DevDetail/DevTyp"));
            this.ClientCommandList.add(r);

            // Push Version and Version Code data to server
            Replace rej = (Replace) SupportedCommands.Replace.create(engine);
            rej.setItem(engine.GetNode("./Ext/DevInfo/SvnBuild"));
            this.ClientCommandList.add(rej);

            // Save Package Name
            Replace pkName = (Replace) SupportedCommands.Replace.create(engine);
            pkName.setItem(engine.GetNode("./Ext/DevInfo/PackageName"));
            this.ClientCommandList.add(pkName);

            // Device Lock Token Update
            if(ProvisioningStateUtil.isManagedByTestDPC(context) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Replace token_status = (Replace) SupportedCommands.Replace.create(engine);
                token_status.setItem(engine.GetNode("./TerminalSecurity/DeviceLock/Token/Status"));
                this.ClientCommandList.add(token_status);
            }

            // Push Token Status
            Replace fcmTokenStatus = (Replace) SupportedCommands.Replace.create(engine);
            fcmTokenStatus.setItem(engine.GetNode("./Ext/FCM/TokenStatus"));
            this.ClientCommandList.add(fcmTokenStatus);

            // Send EFRPID value to server
            Replace efrCmdRef = (Replace) SupportedCommands.Replace.create(engine);
            efrCmdRef.setItem(engine.GetNode("./TerminalSecurity/EFRPID"));
            this.ClientCommandList.add(efrCmdRef);

            // Send enrollment specific id to server
            Replace enterprise_version = (Replace) SupportedCommands.Replace.create(engine);
            enterprise_version.setItem(engine.GetNode("./DevInfo/EnrollmentSpecificId"));
            this.ClientCommandList.add(enterprise_version);

            // Read after all the commands are queued; an exception earlier in the block skips this
            // assignment.
            ClientAddress = engine.GetNode("./DevInfo/DevId").Data;
        } catch (Exception ex) {
            LogUtils.error(TAG, "Something is seriously wrong!!! Unable to open session...");
            EventsBroadcaster.broadcastSessionCompleted(context, false, 5);
        }
        String r_esdk_string = "RicaESDKV";
        LogUtils.trace(r_esdk_string, "is support knox 3? "+new ActivationPreferences(context).getKnox3Supported(), context);
        // The enterprise SDK nodes are sent when the OS supports them or when the stored flag says
        // so.
        if(BaseEnterpriseInfo.isSupportedByOS(context) || new ActivationPreferences(context).getKnox3Supported()) {
            LogUtils.trace(r_esdk_string, "is support", context);
            /*
             * Send KNOXSDKVersion to Server if available
             */
            try {
                //Send SDK Version to Server
                Replace version = (Replace) SupportedCommands.Replace.create(engine);
                // A node is queued only when GetNode returns non-null. Both Error and Exception
                // are swallowed below, so nothing in this block can stop construction.
                OmaTreeItem itemversion = engine.GetNode("./DevEnterprise/EnterpriseSdkVersion");
                if (itemversion != null) {
                    LogUtils.trace(r_esdk_string, "itemversion is not null", context);
                    version.setItem(itemversion);
                    this.ClientCommandList.add(version);
                }

                Replace manufacturer = (Replace) SupportedCommands.Replace.create(engine);
                OmaTreeItem itemmanufacturer = engine.GetNode("./DevEnterprise/EnterpriseManufacturer");
                if (itemmanufacturer != null) {
                    manufacturer.setItem(itemmanufacturer);
                    this.ClientCommandList.add(manufacturer);
                }
                } catch (Error e) {
            } catch (Exception ex){}
        } else {
            LogUtils.trace(r_esdk_string, "is not support", context);
        }

        // false makes the first message end with Final.
        ServerMessageIncomplete = false;
        // Called after all the GetNode reads above have been done.
        engine.ClearAllCache();

    }

    /**
     * One request/response round trip. It returns false when the connection gives back a null
     * reply; execute() then leaves its loop and still reports success.
     */
    private boolean executeNext() throws SAXException, IOException, SessionException, ParseException {
        // The header is built before the body, so ClientHeaderPending is already true when the
        // continue test below runs.
        Element SyncML = MobitUtils.doc.createElement("SyncML");
        Element SyncHdr = BuildRequestHeader();
        SyncML.appendChild(SyncHdr);
        // The body uses ServerMessageIncomplete from the previous reply: if that reply had no
        // Final, this message leaves out Final as well.
        Element SyncBody = BuildRequestBody();
        SyncML.appendChild(SyncBody);

        // send this message to the server:
        String msg = MobitUtils.XmlEncode(SyncML);

        // and listen to the server:
        String reply = connection.sendRequest(profile.server_address, msg, BootStrapApn.load(context), 0);
        if(reply==null){
        	return false;
        }

        // Parsing checks the header, advances MsgID, queues the SyncHdr Status and fills
        // ServerCommandList; it returns true when the body had no Final.
        ServerMessageIncomplete = ParseServerReply(MobitUtils.XmlDecode(reply));

        ExecuteServerReply();

        // Runs after the first reply has been parsed and executed without an exception.
        if(!lastConnectionUpdated) {
            ActivationUtils.updateSessionInfoDB(context);
            lastConnectionUpdated = true;
        }

        // as long as there are commands to execute/send, session should go on
        if(ServerCommandList.size() != 0 || ClientCommandPendingList.size() != 0 || ClientCommandList.size() != 1 || !(ClientCommandList.get(0) instanceof Status) || ClientHeaderPending) {
            return true;
        } else {
        	return false;
        }

    }

    /**
     * CmdIDs restart at 1 in every message. All Status commands come first in their queue order,
     * then the others in theirs. Example: queue [Alert, Status, Replace] gives Status=1, Alert=2,
     * Replace=3.
     */
    protected Element BuildRequestBody() {
        Element body = MobitUtils.doc.createElement("SyncBody");

        int cmd_id = 1;
        LinkedList<CmdClient> others = new LinkedList<CmdClient>();
        while(!ClientCommandList.isEmpty()) {
            CmdClient cmd = ClientCommandList.removeFirst();
            if(cmd instanceof Status) {
                this.BuildRequestBodyHelper(body,cmd,cmd_id++);
            } else {
                others.add(cmd);
            }
        }

        // "Status" commands must come first!
        while(!others.isEmpty()) {
            CmdClient cmd = others.removeFirst();
            this.BuildRequestBodyHelper(body,cmd,cmd_id++);
            // Status commands were emitted in the first loop and Results are left out here, so
            // only other command types wait for a server response.
            if(!(cmd instanceof Results)) ClientCommandPendingList.add(cmd);
        }

        // Leaving out Final tells the server that this message continues; this happens while the
        // server's own message is incomplete and the 222 alert is being sent.
        if(!ServerMessageIncomplete)
            body.appendChild(MobitUtils.doc.createElement("Final"));

        return body;
    }

    /**
     * Converts the command to XML and makes CmdID its first child. It then stamps the command with
     * the current MsgID and this CmdID, so the command can be identified by the message and the
     * command number it was sent with.
     */
    protected void BuildRequestBodyHelper(Element parent, CmdClient cmd, int cmd_id) {
        LogUtils.verbose(TAG, "cmdClient: "+cmd,context);
        Element element = cmd.toElement();
        // If the element has no children, getFirstChild() is null and DOM insertBefore appends, so
        // CmdID is still placed.
        element.insertBefore(MobitUtils.BuildSimpleTag("CmdID",""+cmd_id),element.getFirstChild());
        parent.appendChild(element);
        cmd.setUID(new CmdUID(this.MsgID,cmd_id));
    }

    /**
     * Children are added in a fixed order: VerDTD, VerProto, SessionID, MsgID, Target, Source,
     * Meta, then Cred while the client is not authenticated.
     */
    protected Element BuildRequestHeader() {
        Element header = MobitUtils.doc.createElement("SyncHdr");
        
        header.appendChild(MobitUtils.BuildSimpleTag("VerDTD", VerDTD));
        header.appendChild(MobitUtils.BuildSimpleTag("VerProto", VerProto));
        header.appendChild(MobitUtils.BuildSimpleTag("SessionID",""+SessionID));
        header.appendChild(MobitUtils.BuildSimpleTag("MsgID",""+MsgID));

        
        Element target = MobitUtils.doc.createElement("Target");
        target.appendChild(MobitUtils.BuildSimpleTag("LocURI",profile.server_address));
        header.appendChild(target);
        
        Element source = MobitUtils.doc.createElement("Source");
        source.appendChild(MobitUtils.BuildSimpleTag("LocURI", ClientAddress));
        header.appendChild(source);
        
        Element meta = MobitUtils.doc.createElement("Meta");
        meta.appendChild(MobitUtils.BuildSimpleTag("MaxMsgSize","50000"));
        header.appendChild(meta);

        // Basic authentication with b64 encoding, built from the profile's client username and
        // password.
        if(!ClientAuthenticated) {
            Credentials c = new Credentials("b64","syncml:auth-basic");
            c.setCredentials(profile.client_username, profile.client_password);
            LogUtils.log(TAG, "client_username: "+profile.client_username);
            LogUtils.log(TAG, "client_password: <hidden>");
            Element cred = MobitUtils.doc.createElement("Cred");
            c.toElement(cred);
            header.appendChild(cred);
        }

        ClientHeaderPending = true;
        return header;
    }

    /**
     * Checks each header element in turn and throws ParseException at the first mismatch.
     * Integer.parseInt failures escape as unchecked exceptions. On success it queues a Status
     * answering the header.
     */
    protected void CheckReplyHeader(Node header) throws ExecutionException, ParseException {
        Node VerDTDs = MobitUtils.SearchForChild(header,"VerDTD");
        if(VerDTDs == null || !MobitUtils.getTextContent(VerDTDs).equals(VerDTD))
            throw new ParseException("CheckReplyHeader: Bad VerDTD",0);

        Node VerProtos = MobitUtils.SearchForChild(header,"VerProto");
        if(VerProtos == null || !MobitUtils.getTextContent(VerProtos).equals(VerProto))
            throw new ParseException("CheckReplyHeader: Bad VerProto",0);

        Node SessionIDs = MobitUtils.SearchForChild(header,"SessionID");
        if(SessionIDs == null || Integer.parseInt(MobitUtils.getTextContent(SessionIDs)) != SessionID)
            throw new ParseException("CheckReplyHeader: Bad SessionID",0);

        Node MsgIDs = MobitUtils.SearchForChild(header,"MsgID");
        // Example: a request sent with MsgID 3 needs a reply with MsgID 3; MsgID then becomes 4.
        // Because the increment happens here, a later Target, Source or Cred failure still leaves
        // MsgID advanced.
        if(MsgIDs == null || Integer.parseInt(MobitUtils.getTextContent(MsgIDs)) != MsgID) {
            LogUtils.trace(TAG, "MsgID: " + MsgID, context);
            LogUtils.trace(TAG, "getTextContent(MsgID): "+MobitUtils.getTextContent(MsgIDs), context);
            LogUtils.trace(TAG, "ServerMsgID: " + MsgID, context);
            throw new ParseException("CheckReplyHeader: Bad MsgID",0);
        } else {
            LogUtils.trace("Ricalock", "MsgID before increment" + MsgID, context);
            MsgID++; // success => increase MsgID
            LogUtils.trace("Ricalock", "MsgID after increment" + MsgID, context);
        }

        Node Targets = MobitUtils.SearchForChild(header,"Target");
        if(Targets == null)
            throw new ParseException("CheckReplyHeader: Bad Target",0);
        Node TargetLocURIs = MobitUtils.SearchForChild(Targets,"LocURI");
        if(TargetLocURIs == null || !MobitUtils.getTextContent(TargetLocURIs).equals(ClientAddress)) {
            // without owner rights a mismatching target is tolerated from Android 10 on
            if(ProvisioningStateUtil.isDPCDeviceOwner(context) || ProvisioningStateUtil.isProfileOwner(context)){
                throw new ParseException("CheckReplyHeader: Bad Target LocURI: "+MobitUtils.getTextContent(TargetLocURIs)+"??"+ClientAddress,0);
            } else {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    throw new ParseException("CheckReplyHeader: Bad Target LocURI: "+MobitUtils.getTextContent(TargetLocURIs)+"??"+ClientAddress,0);
                }
            }

        }

        Node Sources = MobitUtils.SearchForChild(header,"Source");
        if(Sources == null)
            throw new ParseException("CheckReplyHeader: Bad Source",0);
        Node SourceLocURIs = MobitUtils.SearchForChild(Sources,"LocURI");
        // The Source LocURI must equal the profile's server address exactly.
        if(SourceLocURIs == null || !MobitUtils.getTextContent(SourceLocURIs).equals(profile.server_address))
            throw new ParseException("CheckReplyHeader: Bad Source LocURI",0);

        int data;
        Node cred = MobitUtils.SearchForChild(header,"Cred");
        // Cred is optional. When it is present, both the username and the password must match the
        // profile, otherwise the reply is rejected.
        if(cred != null) {
            Credentials c = new Credentials();
            c.fromElement(cred);
            String[] creds = c.getCredentials();

            ServerAuthenticated = creds.length == 2 && creds[0].equals(profile.server_username) && creds[1].equals(profile.server_password);
            if(!ServerAuthenticated) {
                LogUtils.trace(TAG,"cred.length == 2: "+(creds.length==2),context);
                LogUtils.trace(TAG,"cred[0]: "+creds[0],context);
                LogUtils.trace(TAG,"profile.server_username: "+profile.server_username,context);
                LogUtils.trace(TAG,"cred[1]: <hidden>",context);
                LogUtils.trace(TAG,"profile.server_password: <hidden>",context);

                throw new ParseException("CheckReplyHeader: Bad Server Credentials",0);
            }

        }

        // CmdRef 0 and Cmd "SyncHdr" address the reply header itself; MsgRef is MsgID-1 because
        // MsgID was already incremented above. With 407, a basic-auth b64 challenge is attached.
        Status s = (Status)SupportedCommands.Status.create(engine);
        s.MsgRef = MsgID-1;
        s.CmdRef = 0;
        s.Cmd = "SyncHdr";
        s.TargetRef = ClientAddress;
        s.SourceRef = profile.server_address;
        if(ServerAuthenticated)
            data = 212; // Authentication Accepted
        else {
            data = 407; // Authentication required
            s.Chal = new Credentials("b64","syncml:auth-basic");
        }
        s.Data = data;
        this.ClientCommandList.add(s);
    }

    /**
     * Status commands run at once, in the order received. The rest wait: while the server message
     * is incomplete they stay queued, and later replies append more commands to them.
     */
    protected void ExecuteServerReply() throws ExecutionException {
        // Status commands are executed first, the others once the message is complete

        LinkedList<CmdServer> others = new LinkedList<CmdServer>();
        while(!ServerCommandList.isEmpty()) {
            CmdServer c = ServerCommandList.removeFirst();
            if(c instanceof Status) {
                c.executeCommandOnClient(this);
            } else {
                others.add(c);
            }
        }
        // Swapping in the remaining list keeps the non-Status commands in their original order for
        // the branch below or for a later round.
        ServerCommandList = others;

        if(ServerMessageIncomplete) {
            // send Alert code 222 - nextMessage
            Alert alert = (Alert)SupportedCommands.Alert.create(engine);
            alert.setCode(222);
            this.ClientCommandList.add(alert);
        } else if(!ServerAuthenticated) {
            // management commands are only executed once the server has authenticated
            LogUtils.d(TAG, "Server not authenticated, " + ServerCommandList.size() + " command(s) not executed", context);
            // The skipped commands are dropped, not kept for a later round.
            ServerCommandList.clear();
        } else {
            while(!ServerCommandList.isEmpty()) {
                CmdServer c = ServerCommandList.removeFirst();
                c.executeCommandOnClient(this);
            }
        }
    }

    /**
     * The header is checked before the body, so commands are parsed with MsgID-1, the id of the
     * message this reply answers.
     */
    protected Boolean ParseServerReply(Document d) throws ParseException, ExecutionException {
        // Find root node:
        Element root = d.getDocumentElement();
        if(!root.getNodeName().equals("SyncML"))
            throw new ParseException("ParseServerReply: Bad SyncML",0);

        Node SyncHdr = MobitUtils.SearchForChild(root,"SyncHdr");
        if(SyncHdr == null)
            throw new ParseException("ParseServerReply: Bad SyncHdr",0);
        CheckReplyHeader(SyncHdr);

        Node SyncBody = MobitUtils.SearchForChild(root,"SyncBody");
        if(SyncBody == null)
            throw new ParseException("ParseServerReply: Bad SyncBody",0);
        NodeList nl_body = SyncBody.getChildNodes();

        // Starts as true, so a body without a Final element (even an empty body) counts as
        // incomplete.
        boolean msgIncomplete = true;

        for(int i = 0;i < nl_body.getLength();i++) {
            // Scanning stops at Final, so elements after it are ignored. Non-element children such
            // as whitespace text are skipped. A null result from ParseServerCommand drops that
            // element.
            if(nl_body.item(i).getNodeName().equals("Final")) {
                msgIncomplete = false;
                break;
            } else if(nl_body.item(i) instanceof Element) {
                CmdServer cs = MobitUtils.ParseServerCommand(engine,(Element)nl_body.item(i),MsgID-1);
                if(cs != null) ServerCommandList.add(cs);
            }
        }
        return msgIncomplete;
    }

    /**
     * Called between rounds to log the size of each command queue.
     */
    public void PrintDebugInfo() {
    	LogUtils.d(TAG, "############################",context);
        LogUtils.d(TAG, "ClientCommandList has " + ClientCommandList.size() + " element(s)",context);
        LogUtils.d(TAG, "ClientCommandPendingList has " + ClientCommandPendingList.size() + " element(s)",context);
        LogUtils.d(TAG, "ServerCommandList has " + ServerCommandList.size() + " element(s)",context);
        LogUtils.d(TAG, "############################",context);
    }

    /**
     * Runs rounds until executeNext returns false, then runs the postponed commands and broadcasts
     * success with -1. Any exception becomes a failure broadcast whose code depends on the
     * exception type, followed by a crash report; the finally block runs on both paths.
     */
    public boolean execute() {
        boolean success;
        try {

            EventsBroadcaster.broadcastSessionStarted(context);

            LogUtils.d(TAG, "========== SESSION STARTED ==========",context);

            while (this.executeNext()) {
                PrintDebugInfo();
            }

            // execute commands that must be executed at the end
            MobitUtils.executePostponedCommands();

            EventsBroadcaster.broadcastSessionCompleted(context,true, -1);
            
            LogUtils.d(TAG, "========== SESSION FINISHED SUCCESSFULLY ==========",context);
            connection.close();

            success = true;
        } catch (Exception ex) {
            LogUtils.logException(ex);
            LogUtils.trace("Crash log message", ((ex.getMessage()!=null)?ex.getMessage():"Error message is null"), context);
            LogUtils.trace("Crash log string", ((ex.getCause()!=null)?ex.getCause().toString():"Error cause is null"), context);

            // Bad credentials also deactivate the app before the failure is broadcast.
            if(ex instanceof BadCredentialsException) {
                LogUtils.d(TAG, "Bad Credentials!", context);
                ActivationUtils.deactivate(context);
                EventsBroadcaster.broadcastSessionCompleted(context, false, 6);
            } else if(ex instanceof SessionTimedOutException)
            	EventsBroadcaster.broadcastSessionCompleted(context,false,4);
            else if(ex instanceof SessionMaxRetriesExceeded)
            	EventsBroadcaster.broadcastSessionCompleted(context,false,0);
            else
                EventsBroadcaster.broadcastSessionCompleted(context,false,5);
            
            LogUtils.d(TAG, "========== SESSION FAILED ==========",context);
            writeCrashLog();

            success = false;
        } finally {
            // The connection is closed here on every path, including after the close in the
            // success path.
            try{
                connection.close();
                ActivationPreferences prefs = new ActivationPreferences(context);
                // A reset happens only when the preference is still set, this session sent the
                // unenroll alert, and device admin is no longer active.
                if(prefs.getUnenrollRequestedStatus()){
                    if(unenroll_request_sent){
                        LogUtils.d(TAG, "User Unenroll Request: Service Suspension Cleanup!",context);
                        DeviceAdminController enable = new DeviceAdminController(context, DeviceAdminReceiver.class);
                        if (!enable.isAdminActive()) {
                            LogUtils.d(TAG, "User Unenroll Request:admin has been disabled, resetting...",context);
                            ActivationUtils.reset(context);
                        }
                    }

                }
            }catch(Exception ex){
                LogUtils.logException(ex);
            }
        }

        return success;
    }

    public String getClientAddress() {
        return ClientAddress;
    }

    public File getCrashReport(){
        return crash_report;
    }

    /**
     * After a reply has been accepted this already holds the id of the next outgoing message.
     */
    public int getMsgId() {
        return MsgID;
    }

    public OmaTreeEngine getOmaEngine() {
        return engine;
    }

    public Profile getProfile() {
        return profile;
    }
    
    /**
     * Deletes any old report, logs the package, version, device and timing details, then calls
     * LogDumper.dump on the report file. Any exception, such as a failing package lookup, is
     * logged and broadcast as an unsuccessful crash report.
     */
    public void writeCrashLog(){
    	try{
    		EventsBroadcaster.broadcastCrashReportStarted(context);
    		
        	LogUtils.d(TAG, "===== writing crash report =====",context);

        	if(crash_report.exists())
        		crash_report.delete();
        	
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        	
        	LogUtils.d(TAG, "***********************************************************",context);
        	LogUtils.d(TAG, "Package name: " + context.getPackageName(),context);
        	LogUtils.d(TAG, "Application name: " + context.getString(R.string.app_name),context);
        	LogUtils.d(TAG, "----",context);
        	LogUtils.d(TAG, "Version code: " + packageInfo.versionCode,context);
        	LogUtils.d(TAG, "Version name: " + packageInfo.versionName,context);
        	LogUtils.d(TAG, "----",context);
        	LogUtils.d(TAG, "First install time: " + packageInfo.firstInstallTime,context);
        	LogUtils.d(TAG, "Last update time: " + packageInfo.lastUpdateTime,context);
        	LogUtils.d(TAG, "----",context);
        	LogUtils.d(TAG, "Manufacturer: " + Build.MANUFACTURER,context);
        	LogUtils.d(TAG, "Device: " + Build.DEVICE,context);
        	LogUtils.d(TAG, "Model: " + Build.MODEL,context);
        	LogUtils.d(TAG, "OS sdk: " + Build.VERSION.SDK_INT,context);
        	LogUtils.d(TAG, "----",context);
        	LogUtils.d(TAG, "Session start time: " + TimeUtils.formatDate("dd/MM/yy - HH:mm:ss", start_time),context);
        	LogUtils.d(TAG, "Crash reported: " + TimeUtils.formatDate("dd/MM/yy - HH:mm:ss", System.currentTimeMillis()),context);
        	// Duration is the current time minus start_time, in milliseconds, passed to
        	// formatDuration.
        	LogUtils.d(TAG, "Session duration: " + TimeUtils.formatDuration(System.currentTimeMillis()-start_time),context);
        	LogUtils.d(TAG, "***********************************************************",context);

        	LogDumper.dump(crash_report);

        	EventsBroadcaster.broadcastCrashReportCompleted(context,true);
        	
        	LogUtils.d(TAG, "===== writing crash report was completed =====",context);
	    } catch (Exception ex) {
            LogUtils.logException(ex);
            EventsBroadcaster.broadcastCrashReportCompleted(context,false);
            LogUtils.d(TAG, "===== error while writing crash report =====",context);
	    }
    }


}
