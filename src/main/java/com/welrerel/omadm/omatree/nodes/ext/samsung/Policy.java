/*
 * Dispatches tree operations below this node to node classes in the policy subpackage, choosing
 * the class from the fifth path segment, e.g. Apns for any path under .../Policy/Apns. Each call
 * loads and constructs that class anew with the shared context and engine and returns its answer.
 * When nothing loads, add, delete, execute and replace fall back to 405 and GetNode to null.
 * GetNode answers the root directly with a fixed list of child names. Nothing is stored here
 * between calls, so an add that spans AddNode and CommitAdd depends on the child keeping its draft
 * in static fields.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung;

import android.content.Context;

import com.android.easyapi.utils.ReflectionUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Policy extends OmaTreeNode {

    /**
     * Only stores context and engine; no child is looked up until a request arrives.
     */
    public Policy(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    /**
     * Example: "./Ext/Samsung/Policy/Apns/LastAddedId" gives token 4 "Apns" and the name
     * "com.welrerel.omadm.omatree.nodes.ext.samsung.policy.Apns". "./Ext/Samsung/Policy/Apns"
     * already has five tokens, so a child's own root is forwarded too. Shorter paths and unloadable
     * names give null.
     */
    private String getClassName(String locURI) {
    	
    	String[] pathTokens = locURI.split("/");
    	
    	// Fewer than five tokens means the root or a shorter path, which no child class handles.
    	if(pathTokens.length < 5) {
    		return null;
    	}
    	
	    // The segment is used with its exact case, so ".../Policy/apns/..." would look for a class
	    // named apns and not find Apns.
	    String className = String.format("%s.%s.%s", 
	    		"com.welrerel.omadm.omatree.nodes.ext.samsung", 
	    		this.getClass().getSimpleName().toLowerCase(),
	    		pathTokens[4]);
    	
	    Class<?> clazz = ReflectionUtils.loadClass(className);
    	
    	// A segment with no loadable class is treated the same as a short path.
    	if(clazz == null) {
    		return null;
    	}
	    
	    return className;
    }
    
    /**
     * The child's status is passed back unchanged, so for example the codes for APN adds come from
     * Apns.
     */
    @Override
    public int AddNode(OmaTreeItem REFitem) {

    	String className = getClassName(REFitem.LocURI);
    	if(className != null) {

    		Class<?> clazz = ReflectionUtils.loadClass(className);
    		
    		OmaTreeNode instance = (OmaTreeNode) ReflectionUtils
    				.newInstance(
    						clazz, 
    						new Class[] {
    							Context.class, 
    							OmaTreeEngine.class
    						}, 
    						new Object[] {
    							context, 
    							engine
    						});
    		
    		return instance.AddNode(REFitem);
    	}
        return 405;
    }

    @Override
    public void ClearCache() {
    }

    /**
     * CommitAdd has no result, so an unmatched path is ignored silently.
     */
    @Override
    public void CommitAdd(OmaTreeItem REFitem) {

    	String className = getClassName(REFitem.LocURI);
    	if(className != null) {

    		Class<?> clazz = ReflectionUtils.loadClass(className);
    		
    		OmaTreeNode instance = (OmaTreeNode) ReflectionUtils
    				.newInstance(
    						clazz, 
    						new Class[] {
    							Context.class, 
    							OmaTreeEngine.class
    						}, 
    						new Object[] {
    							context, 
    							engine
    						});
    		
    		instance.CommitAdd(REFitem);
    	}
    }

    /**
     * The child receives the full URI and decides itself which depth it accepts.
     */
    @Override
    public int DeleteNode(String locURI) {
    	
    	String className = getClassName(locURI);
    	if(className != null) {

    		Class<?> clazz = ReflectionUtils.loadClass(className);
    		
    		OmaTreeNode instance = (OmaTreeNode) ReflectionUtils
    				.newInstance(
    						clazz, 
    						new Class[] {
    							Context.class, 
    							OmaTreeEngine.class
    						}, 
    						new Object[] {
    							context, 
    							engine
    						});
    		
    		return instance.DeleteNode(locURI);
    	}
        return 405;
    }

    /**
     * For Apns this is the route by which PreferredApn/<id> executions reach the APN adapter.
     */
    @Override
    public int ExecuteNode(String locURI) {

    	String className = getClassName(locURI);
    	if(className != null) {

    		Class<?> clazz = ReflectionUtils.loadClass(className);
    		
    		OmaTreeNode instance = (OmaTreeNode) ReflectionUtils
    				.newInstance(
    						clazz, 
    						new Class[] {
    							Context.class, 
    							OmaTreeEngine.class
    						}, 
    						new Object[] {
    							context, 
    							engine
    						});
    		
    		return instance.ExecuteNode(locURI);
    	}
        
        return 405;
    }

    /**
     * Exceptions from the child's GetNode propagate to the caller.
     */
    @Override
    public OmaTreeItem GetNode(String locURI) throws Exception {

        // Checked before getClassName because the root splits into only four tokens and would
        // otherwise give null.
        if (locURI.equals("./Ext/Samsung/Policy")){
        	
	        // The names are joined with "/" into the node's data; each name is resolved to a class
	        // only when a path below it is requested.
	        return new OmaTreeItem(
	        		locURI, 
	        		"node", 
	        		null,
	        		"Apns"
	        		+ "/ApplicationControl"
	        		+ "/Browser"
	        		+ "/DeviceSettings"
	        		+ "/Emails"
	        		+ "/ExchangeEmail"
	        		+ "/Firewall"
	        		+ "/Password"
	        		+ "/Restrictions"
	        		+ "/Roaming"
	        		+ "/Vpns"
	        		+ "/WifiControl");
        }
        
    	String className = getClassName(locURI);
    	if(className != null) {

    		Class<?> clazz = ReflectionUtils.loadClass(className);
    		
    		OmaTreeNode instance = (OmaTreeNode) ReflectionUtils
    				.newInstance(
    						clazz, 
    						new Class[] {
    							Context.class, 
    							OmaTreeEngine.class
    						}, 
    						new Object[] {
    							context, 
    							engine
    						});
    		
    		return instance.GetNode(locURI);
    	}
        // An unmatched path yields null.
        return null;
    }

    /**
     * A Replace on an APN leaf still reaches Apns, which refuses it with its own 405.
     */
    @Override
    public int ReplaceNode(OmaTreeItem REFitem) {

    	String className = getClassName(REFitem.LocURI);
    	if(className != null) {

    		Class<?> clazz = ReflectionUtils.loadClass(className);
    		
    		OmaTreeNode instance = (OmaTreeNode) ReflectionUtils
    				.newInstance(
    						clazz, 
    						new Class[] {
    							Context.class, 
    							OmaTreeEngine.class
    						}, 
    						new Object[] {
    							context, 
    							engine
    						});
    		
    		return instance.ReplaceNode(REFitem);
    	}
        return 405;
    }
}
