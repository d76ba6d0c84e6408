/*
 * Reads, adds and removes APN records through the Sony enterprise Configuration object held by the
 * superclass, along with the inherited admin and attributes map. getInstalledList keeps only the
 * APNs whose MCC+MNC equals the SIM operator and returns them as JSON keyed by id, or, with the
 * flag set, as slash-joined ids from getInstalledIds. get finds one APN by numeric id via
 * getApnIndex and returns one named field as a String. add builds an ApnInfo from the attributes
 * map plus the current SIM's codes, and remove deletes the APN whose id sits under
 * "idObjectToBeDeleted" on a worker thread that it waits for.
 */
package com.quavarel.sony.utils.configurationmanager;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.android.easyapi.device.functions.PhoneInfo;
import com.android.easyapi.utils.LogUtils;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.apninfo.ApnInfo;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class controls Apns through the Sony enterprise Configuration.
 * Supported OS version 24 (Nougat) ++
 *
 */
public class Apn extends ConfigurationSubFeature{
    /* Here, we create our "point of reference" for Sony Configuration inheriting clasess
     to access attributes within the "attributes" HashMap
    */
    private static final String TAG="Apn";
    /**
     * These names serve three roles: JSON keys in jsonEncodeApn, the attribute names that get
     * switches on, and the keys add reads from the attributes map. They must stay static final
     * compile-time constants, or the String switch in get no longer compiles.
     */
    private static final String	ApnName	= "ApnName";
    private static final String	AuthType	= "AuthType";
    private static final String	CarrierEnabled	= "CarrierEnabled";
    private static final String	ID	= "ID";
    private static final String	Mmsc	= "Mmsc";
    private static final String	Mnc	= "Mnc";
    private static final String	Mcc	= "Mcc";
    private static final String	MmsPort	= "MmsPort";
    private static final String	MmsProxy	= "MmsProxy";
    private static final String	Name	= "Name";
    private static final String	Password	= "Password";
    private static final String	Port	= "Port";
    private static final String	Protocol	= "Protocol";
    private static final String	Proxy	= "Proxy";
    private static final String	Server	= "Server";
    private static final String	Type	= "Type";
    private static final String	UserName	= "UserName";

    // According to flag, we return only the Ids, or the whole APN as JSON.
    private static final Boolean ReturnIDsOnly=false;

    /**
     * Kept separately from the superclass so this class can log and fetch system services with it.
     */
    private Context context;

    public Apn(ComponentName admin,Configuration sonyConfiguration,Context context){
        super(admin,sonyConfiguration,context);
        this.context = context;
    }

    @Override
    public void setFeature(){
        // Stores the enterprise feature this subfeature controls in the inherited feature field.
        feature= EnterpriseSupport.Feature.CONTROL_APN;
    }
    /**
     * The method that checks if Control APN is supported on specific device
     *
     * @return <code>true</code> if the Control APN is supported by the
     *         service API and the device. <code>false</code> if the Control
     *         APN is not supported.
     */
    @Override
    public boolean isFeatureSupported() {
        // Both conditions must hold, so an API 23 device reports false even if the service
        // supports APN control.
        return super.isFeatureSupported() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);

    }
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public String getInstalledList() {
        LogUtils.log(TAG, "APN getInstalledList(): begin", context);
        // getSystemService(Class) exists only from API 23, which is why this method is marked
        // RequiresApi(M).
        TelephonyManager tm=context.getSystemService(TelephonyManager.class);

        //checking for sim
        if(tm.getSimState()!=TelephonyManager.SIM_STATE_READY){
            // An unready SIM yields an empty string, not "{}", so callers can tell "no SIM" from
            // "no matching APNs".
            LogUtils.log(TAG, "getInstalledList(): sim state is not ready!", context);
            return "";
        }
        LogUtils.log(TAG, "APN getInstalledList(): sim state is ready", context);
        // Returns the slash-joined id list instead of JSON; the SIM check above has already run.
        if(ReturnIDsOnly){
            return getInstalledIds();
        }
        List<ApnInfo> apnList=sonyConfiguration.getApnList();
        // The operator string is the MCC followed by the MNC, for example "310260".
        String deviceTelecomOperator=tm.getSimOperator();
        JSONObject installedApn = new JSONObject();
        for(ApnInfo ai: apnList){
            // Both getters return Strings, so this concatenates them: Mcc "310" and Mnc "260" give
            // "310260", which is compared with the SIM operator.
            String apnInfoTeleCom=String.valueOf(ai.getMcc()+ai.getMnc());
            if(deviceTelecomOperator.equals(apnInfoTeleCom)) {
                try {
                    // Keys are ids as text, so two APNs with the same id leave only the later one.
                    // A JSONException for one APN is logged and the loop goes on with the rest.
                    installedApn.put(String.valueOf(ai.getId()), this.jsonEncodeApn(ai));
                } catch (JSONException e) {
                    LogUtils.log(TAG,"Failed to add apn to the list", context);
                    e.printStackTrace();
                }
            }
        }
        LogUtils.log(TAG, "APN getInstalledList(): end", context);
        LogUtils.log(TAG, "The APN ids are:" + installedApn.names(), context);
        return installedApn.toString();
    }
    /**
     * Get only the installed Ids (instead of details about each Apn) for the Apns which are
     * installed for the current network operator (from the SIM card)... As a String.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public String getInstalledIds() {
        // Unlike getInstalledList this does no SIM-state check; it matches MCC+MNC the same way
        // and returns, for example, "3/7" for ids 3 and 7, or an empty string when nothing
        // matches.
        LogUtils.log(TAG, "APN getInstalledList(): begin", context);
        List<ApnInfo> apnList=sonyConfiguration.getApnList();
        ArrayList<String>installedApnIds=new ArrayList<String>();
        TelephonyManager tm=context.getSystemService(TelephonyManager.class);

        String deviceTelecomOperator=tm.getSimOperator();
        for(ApnInfo ai: apnList){
            String apnInfoTeleCom=String.valueOf(ai.getMcc()+ai.getMnc());
            if(deviceTelecomOperator.equals(apnInfoTeleCom)) {
                installedApnIds.add(String.valueOf(ai.getId()));
            }
        }
        LogUtils.log(TAG, "APN getInstalledList(): end", context);

        return TextUtils.join("/",installedApnIds);
    }

    /**
     * Copies seventeen fields into a JSON object. If one put throws, the fields after it are
     * skipped and the partial object is still returned. With org.json, putting a null value
     * removes the key, so null fields are simply absent.
     */
    protected JSONObject jsonEncodeApn(ApnInfo api){
        JSONObject apiJson=new JSONObject();
        try {
            apiJson.put(ApnName,api.getApn());
            apiJson.put(AuthType,api.getAuthType());
            apiJson.put(CarrierEnabled, api.getCarrierEnabled());
            apiJson.put(ID, api.getId());
            apiJson.put(Mmsc, api.getMmsc());
            apiJson.put(Mnc,api.getMnc());
            apiJson.put(Mcc,api.getMcc());
            apiJson.put(MmsPort,api.getMmsport());
            apiJson.put(MmsProxy, api.getMmsproxy());
            apiJson.put(Name, api.getName());
            apiJson.put(Password,api.getPassword());
            apiJson.put(Port,api.getPort());
            apiJson.put(Protocol,api.getProtocol());
            apiJson.put(Proxy,api.getProxy());
            apiJson.put(Server, api.getServer());
            apiJson.put(Type,api.getType());
            apiJson.put(UserName,api.getUser());

        } catch (JSONException e) {
            LogUtils.log(TAG,"Failed to add apn field to the apn json object", context);
            e.printStackTrace();
        }
        return apiJson;

    }
    /*
        The signature of this method must be identical to that of the ConfigurationSubFeature class.

        Id is required, hence we will be more specific and throw an IllegalArgumentException.
     */
    @Override
    public String get(String id,String attribute) throws IllegalArgumentException{
        // A non-numeric id makes Integer.valueOf in getApnIndex throw NumberFormatException, which
        // is an IllegalArgumentException, so it reaches the caller like the not-found case. A null
        // attribute throws NullPointerException at the switch.
        LogUtils.log(TAG,"APN Configuration subfeature:get()", context);
        List<ApnInfo> apnList=sonyConfiguration.getApnList();
        int indexApn=getApnIndex(apnList,id);
        LogUtils.log(TAG, "get(): returned apnIndex: " + indexApn, context);


        if(indexApn==-1){
            LogUtils.log(TAG, "get(): didn't find apn Index", context);
            throw new IllegalArgumentException("Id not found among installed Apn list:"+id);
        }
        ApnInfo apnInfo=apnList.get(indexApn);

        LogUtils.log(TAG, "get(): got apnInfo, will switch on attributeName:" + attribute, context);
        // Despite its name, this holds whichever field was asked for.
        String apnName;
        // Matching is case-sensitive; an unknown name such as "apnname" falls to default and
        // returns an empty string rather than throwing.
        switch (attribute) {
            case ApnName:
                apnName = apnInfo.getApn();
                break;
            case AuthType:
                    apnName=apnInfo.getAuthType();
                break;
            case ID:
                    apnName=String.valueOf(apnInfo.getId());
                break;
            case CarrierEnabled:
                apnName=String.valueOf(apnInfo.getCarrierEnabled());
                break;
            case Mmsc:
                apnName=apnInfo.getMmsc();
                break;
            case Mnc:
                apnName=apnInfo.getMnc();
                break;
            case Mcc:
                apnName=apnInfo.getMcc();
                break;
            case MmsPort:
                apnName=apnInfo.getMmsport();
                break;
            case MmsProxy:
                apnName=apnInfo.getMmsproxy();
                break;
            case Name:
                apnName=apnInfo.getName();
                break;
            case Password:
                apnName=apnInfo.getPassword();
                break;
            case Port:
                apnName=apnInfo.getPort();
                break;
            case Protocol:
                apnName=apnInfo.getProtocol();
                break;
            case Proxy:
                apnName=apnInfo.getProxy();
                break;
            case Server:
                apnName=apnInfo.getServer();
                break;
            case Type:
                apnName=apnInfo.getType();
                break;
            case UserName:
                apnName=apnInfo.getUser();
                break;
            default:
                apnName = "";
                break;
        }
        // The password value is masked in the log, but it is still returned as-is.
        LogUtils.log(TAG, "get(): will return the value:" + (Password.equals(attribute) ? "****" : apnName) + " for the attribute: " + attribute, context);
        return apnName;
    }

    /**
     * @param apns the list of apns
     * @param id id of the apn to be searched for
     * @return returns index of apn in list, -1 otherwise.
     */
    public int getApnIndex(List<ApnInfo> apns, String id) {
        // Linear scan that compares ids as numbers, so "07" finds id 7. Once a match is set, the
        // next pass breaks, so the first match wins. An empty list returns -1 without parsing id
        // at all.
        LogUtils.log(TAG,"getApnIndex(apnList,id="+id+")", context);
        int index=-1;
        for(int i=0;i<apns.size();i++){
            if(index!=-1){
                break;
            }
            ApnInfo apn=apns.get(i);
            if (Integer.valueOf(apn.getId()).intValue()==Integer.valueOf(id).intValue()) {
                index=i;
            }
        }
        LogUtils.log(TAG, "will return index:" + index, context);
        return index;
    }

    @Override
    public boolean add(){
        // Unsupported devices fail fast with false before any ApnInfo is built.
        LogUtils.log(TAG, "addApn() started...", context);
        if(!isFeatureSupported()){
            LogUtils.log(TAG, "adding APN is not supported", context);
            return false;
        }
        LogUtils.log(TAG, "adding APN is supported", context);
        ApnInfo apn= new ApnInfo();
        printAttributes();

        try {
            // Only keys present in the map are applied; absent ones leave the ApnInfo defaults in
            // place.
            if(attributes.get(ApnName)!=null) {
                apn.setApn(attributes.get(ApnName));
            }
            if(attributes.get(AuthType)!=null) {
                apn.setAuthType(attributes.get(AuthType));
            }
            if(attributes.get(CarrierEnabled)!=null) {
                // CarrierEnabled must be an integer string such as "1". Anything else throws
                // NumberFormatException, which the IllegalArgumentException handler below catches,
                // so add returns false.
                apn.setCarrierEnabled(Integer.parseInt(attributes.get(CarrierEnabled)));
            }
            if(attributes.get(Mmsc)!=null) {
                apn.setMmsc(attributes.get(Mmsc));
            }
            if(attributes.get(MmsPort)!=null) {
                apn.setMmsport(attributes.get(MmsPort));
            }
            if(attributes.get(MmsProxy)!=null) {
                apn.setMmsproxy(attributes.get(MmsProxy));
            }
            if(attributes.get(Name)!=null) {
                apn.setName(attributes.get(Name));
            }

            if(attributes.get(Password)!=null) {
                apn.setPassword(attributes.get(Password));
            }

            if(attributes.get(Port)!=null) {

                apn.setPort(attributes.get(Port));
            }
            if(attributes.get(Protocol)!=null) {
                apn.setProtocol(attributes.get(Protocol));
            }
            if(attributes.get(Proxy)!=null) {
                apn.setProxy(attributes.get(Proxy));
            }
            if(attributes.get(Server)!=null) {
                apn.setServer(attributes.get(Server));
            }
            if(attributes.get(Type)!=null) {
                apn.setType(attributes.get(Type));
            }
            if(attributes.get(UserName)!=null) {
                apn.setUser(attributes.get(UserName));
            }

            // MCC and MNC always come from the current SIM through PhoneInfo; Mcc and Mnc in the
            // attributes map are never read here. If either code is empty, none of these operator
            // fields are set.
            PhoneInfo phoneInfo = new PhoneInfo(context);
            if(!"".equals(phoneInfo.getMcc()) && !"".equals(phoneInfo.getMnc())){
                String Mcc = phoneInfo.getMcc();
                String Mnc = phoneInfo.getMnc();
                apn.setMcc(Mcc);
                apn.setMnc(Mnc);
                // Numeric is the same concatenation getInstalledList matches against, for example
                // "310"+"260" giving "310260". MVNO matching uses type "SPN" with the SIM's
                // service provider name.
                apn.setNumeric(Mcc+Mnc);
                apn.setMvnoType("SPN");
                apn.setMvnoMatchData(phoneInfo.getSpn());
            }


            LogUtils.log(TAG, "just before adding apn", context);

            // A result of 0 counts as success; any other code is logged and add returns false.
            int resultOfAddingApn=sonyConfiguration.addApn(admin, apn);
            LogUtils.log(TAG, "just after adding apn", context);

            if(resultOfAddingApn==0) {
                return true;
            }else{
                LogUtils.log(TAG, "Failed to add Apn, obtained result: " + String.valueOf(resultOfAddingApn), context);
                return false;
            }
        } catch(IllegalArgumentException e){
            LogUtils.log(TAG,"Admin null: Failed to add Apn!!", context);
            e.printStackTrace();
            return false;
        } catch (SecurityException e){
            LogUtils.log(TAG,"Non-owner user trying to use this method: Failed to add APN!", context);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            LogUtils.log(TAG,"Exception while adding APN !!", context);
            e.printStackTrace();
            return false;
        }


    }
    @Override
    public boolean remove(){
        LogUtils.trace(TAG,"removeAPN() started...", context);
        if(!isFeatureSupported()){
            LogUtils.log(TAG, "removing APN is not supported", context);
            return false;
        }
        printAttributes();
        // The id to delete is taken only from the "idObjectToBeDeleted" attribute, not from an
        // argument.
        LogUtils.log(TAG,"APN to be removed is:"+attributes.get("idObjectToBeDeleted"),context);

        // The id is read before the thread starts. A null or non-numeric id throws
        // NumberFormatException, caught as IllegalArgumentException, and the APN is not removed.
        final String id = attributes.get("idObjectToBeDeleted");
        // A one-element array lets the anonymous Runnable write a result that this method reads.
        // join below makes the worker's write visible to this thread.
        final boolean[] removed = {false};
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                try {
                    sonyConfiguration.removeApn(admin,Integer.valueOf(id));
                    // Set only if removeApn returns without throwing; each exception path leaves
                    // it false.
                    removed[0] = true;

                } catch(IllegalArgumentException e){
                    LogUtils.log(TAG,"Admin is null / id < 1: failed to remove APN!!", context);
                    e.printStackTrace();
                } catch (SecurityException e){
                    LogUtils.log(TAG,"Non-owner user trying to remove APN: Failed to remove APN!!", context);
                    e.printStackTrace();
                } catch(Exception e){
                    LogUtils.log(TAG,"Failed to remove APN!!", context);
                    e.printStackTrace();
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
        // waits for the removal, so the caller is told whether the APN was removed
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it; the result is false even
            // though the worker may go on to remove the APN.
            Thread.currentThread().interrupt();
            return false;
        }
        return removed[0];
    }

}
