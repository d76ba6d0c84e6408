// Stand-in for the Orange trust badge library (com.orange.essentials.otb), which can't be had:
// whether the user has granted a consent.
package com.orange.essentials.otb.model.type;

public enum ConsentState {
    GRANTED,
    NOT_GRANTED
}
