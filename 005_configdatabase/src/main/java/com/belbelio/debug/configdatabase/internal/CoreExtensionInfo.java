/*
 * Carries a board id, a prefix and a replaceable flag as public mutable fields; collections of
 * these are passed to the core factory when resolving core definitions.
 */
package com.belbelio.debug.configdatabase.internal;

public class CoreExtensionInfo {
    public String boardID;
    public String prefix;
    public boolean isReplaceable;

    public CoreExtensionInfo(String boardID, String prefix, boolean isReplaceable) {
        this.boardID = boardID;
        this.prefix = prefix;
        this.isReplaceable = isReplaceable;
    }
}
