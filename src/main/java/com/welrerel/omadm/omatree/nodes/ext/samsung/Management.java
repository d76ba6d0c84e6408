/*
 * Routes tree operations on paths below this node to a child node class chosen by the path's fifth
 * segment. getClassName turns that segment into a class name in a subpackage named after this
 * class and checks that it loads. Each operation then builds that class by reflection with this
 * node's context and engine and calls the same operation on it. A new child instance is made on
 * every call, so a child can only carry data from one call to the next in static fields. GetNode
 * answers the root path itself, listing "Security" as its only child.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung;

import android.content.Context;

import com.android.easyapi.utils.ReflectionUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

// ./Ext/Samsung/Management
// Forwards requests below this node to the node class named by the fifth path segment.
public class Management extends OmaTreeNode {

    /**
     * Stores only the inherited context and engine, which are later handed to every child it
     * creates.
     */
    public Management(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    /**
     * Returns null both for paths under five segments and for names that do not load. Example:
     * "./Ext/Samsung/Management/Security/AllowAdminRemove" splits into six tokens. Token 4 is
     * "Security", giving "com.welrerel.omadm.omatree.nodes.ext.samsung.management.Security".
     */
    private String getClassName(String locURI) {
    	
    	String[] pathTokens = locURI.split("/");
    	
    	// The root path splits into just four tokens, so it always yields null here; that is why
    	// GetNode answers the root before asking for a class.
    	if(pathTokens.length < 5) {
    		return null;
    	}
    	
	    // The middle segment comes from the runtime class, so a subclass would search a package
	    // named after its own lowercased simple name.
	    String className = String.format("%s.%s.%s", 
	    		"com.welrerel.omadm.omatree.nodes.ext.samsung", 
	    		this.getClass().getSimpleName().toLowerCase(),
	    		pathTokens[4]);
    	
	    // Loaded here only to test that the name resolves; each caller loads it again from the
	    // returned string.
	    Class<?> clazz = ReflectionUtils.loadClass(className);
    	
    	if(clazz == null) {
    		return null;
    	}
	    
	    return className;
    }
    
    /**
     * Returns the child's status as it is, or 405 when no child class matches the path.
     */
    @Override
    public int AddNode(OmaTreeItem REFitem) {

    	String className = getClassName(REFitem.LocURI);
    	if(className != null) {

    		Class<?> clazz = ReflectionUtils.loadClass(className);
    		
    		// The child is built through a constructor taking (Context, OmaTreeEngine), the same
    		// signature as this class's own.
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

    /**
     * Holds no state and does not pass the call on to any child.
     */
    @Override
    public void ClearCache() {
    }

    /**
     * Runs on a fresh child instance, not the one that served AddNode, so the child must read
     * pending data from static fields; a path with no child class is dropped without any signal.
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
     * The raw URI is passed on, so the child parses the full path itself.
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
     * Exceptions thrown by the child's GetNode reach the caller unchanged.
     */
    @Override
    public OmaTreeItem GetNode(String locURI) throws Exception {

    	// The child name is returned as the node's data.
    	if(locURI.equals("./Ext/Samsung/Management")) {
			return new OmaTreeItem(
					locURI, 
					"node", 
					null, 
					"Security");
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
		
		// An unmatched path gives null rather than a status code.
		return null;
    }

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
