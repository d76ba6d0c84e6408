// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox;

/** An application named by its package and, optionally, its signature. */
public class AppIdentity {

    public AppIdentity(String packageName, String signature) {
    }
}
