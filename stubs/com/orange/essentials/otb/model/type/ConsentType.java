// Stand-in for the Orange trust badge library (com.orange.essentials.otb), which can't be had:
// the kind of content a terms section holds.
package com.orange.essentials.otb.model.type;

public enum ConsentType {
    TEXT
}
