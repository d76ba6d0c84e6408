// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox.net.firewall;

/** Outcome of one firewall change. */
public class FirewallResponse {

    public enum Result { SUCCESS, NO_CHANGES, FAILED }

    private final Result result;

    FirewallResponse(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
