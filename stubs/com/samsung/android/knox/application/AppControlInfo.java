// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox.application;

import java.util.List;

/** The entries one administrator has put on a list. */
public class AppControlInfo {
    public String adminPackageName;
    public List<String> entries;
}
