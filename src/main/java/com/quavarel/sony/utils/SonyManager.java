package com.quavarel.sony.utils;

import android.text.TextUtils;

import com.android.easyapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is the SonyManager class that is the base of all the Managers.
 *
 * i. To add a Manager:
 *      - Extend this class and implement its abstract method setPathPrefix.
 *      - Add sub features through addSubFeature.
 *
 * ii. Managers are an organized collection of SubFeatures
 *
 * iii. At the Manager level, the implementer needs to ensure that all the SubFeatures inherit the PathPrefix.
 *
 */
public abstract class SonyManager {

    private String TAG=SonyManager.class.getSimpleName();
    protected String Path_Prefix;
    //The collection of subFeatures in this Manager
    HashMap<String,SubFeature>subFeatures;

    //constructor
    protected SonyManager(){
        subFeatures = new HashMap<String,SubFeature>();
        // setPathPrefix runs from the base constructor, before any subclass field initializers or
        // constructor body, so an override must set Path_Prefix without relying on subclass
        // fields.
        setPathPrefix();
    }

    //This method is used to append the subFeature to the Manager list.
    public  void addSubFeature(SubFeature subfeature){
            // The key is the prefix joined directly to the simple class name, so a second
            // SubFeature of the same class replaces the first, and lookups by path must use
            // exactly this concatenation.
            subFeatures.put(getPathPrefix()+subfeature.getClass().getSimpleName(), subfeature);
    }

    // returns leaf of path
    public  String getLeafFromPath(String path) throws IndexOutOfBoundsException{
        // With no '/', lastIndexOf gives -1 and the whole path is returned; "a/b/Apn" gives "Apn".
        return path.substring(path.lastIndexOf('/')+1);
    }

    //This method needs to be implemented by all inheriting child SonyManager classes.
    //It sets the Path_Prefix that all SubFeatures will inherit for their paths.
    protected abstract void setPathPrefix();
    public String getPathPrefix(){
        return Path_Prefix;
    }

    /*
        Method used by Managers to choose the appropriate SubFeature to invoke its method from.
     */
    public SubFeature getSubFeatureForPath(String path){
        LogUtils.e(TAG, "getSubFeatureForPath(" + path + ")\nsubfeatures are:" + subFeatures);
        return subFeatures.get(path);
    }

    /*
        This method will return the SubFeature with the class name passed as param to the method.
     */
    public SubFeature getSubFeatureOfClassName(String className){
        LogUtils.i(TAG, "getSubFeatureOfClassName(" + className + ")");
        Collection<SubFeature>subFeaturesCollection=subFeatures.values();
        LogUtils.i(TAG, "subFeaturesCollection:\n" + subFeaturesCollection);
        Iterator<SubFeature>subFeatureIterator=subFeaturesCollection.iterator();
        //look for our subFeature
        while(subFeatureIterator.hasNext()){
            SubFeature currentSubFeatureInIterator=subFeatureIterator.next();
            LogUtils.i(TAG,"printing the current subFeature's class name:" + currentSubFeatureInIterator.getClass().getSimpleName());
            // Matching ignores case, and HashMap order is unspecified, so names differing only in
            // case give no fixed winner.
            if(currentSubFeatureInIterator.getClass().getSimpleName().equalsIgnoreCase(className)){
                return currentSubFeatureInIterator;
            }
        }
        LogUtils.e(TAG,"didn't find our subFeature!");
        return null;

    }
    public Boolean hasSubFeatureForPath(String path){
        return subFeatures.containsKey(path);
    }

    public ArrayList<String> getSupportedSubFeatures(){
        ArrayList<String> supportedSubFeatures=new ArrayList<String>();
        for(Map.Entry<String, SubFeature> subFeatureEntry: subFeatures.entrySet()){
            if (subFeatureEntry.getValue().isFeatureSupported()){
                // The reported name is the text after the key's last '/', so any prefix text after
                // its own last '/' stays joined to the class name.
                supportedSubFeatures.add(getLeafFromPath(subFeatureEntry.getKey()));
            }
        }
        return supportedSubFeatures;
    }
    public String getSupportedSubFeaturesList(){
        // An empty list gives "", and the order follows HashMap iteration, so it can differ
        // between runs.
        return TextUtils.join("/", getSupportedSubFeatures());
    }
    public String getTrunkFromPath(String path){
        // With no '/', substring(0, -1) throws StringIndexOutOfBoundsException; "a/b/Apn" gives
        // "a/b".
        return path.substring(0,path.lastIndexOf("/"));
    }

}
