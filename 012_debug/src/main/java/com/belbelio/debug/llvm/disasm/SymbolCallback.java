/*
 * Extends the native callback base with a one-shot text suffix and a list of extra resources
 * released on close.
 */
package com.belbelio.debug.llvm.disasm;

import com.belbelio.debug.llvm.swig.SymbolCallBackBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around the disassembler callback.
 */
public class SymbolCallback extends SymbolCallBackBase implements AutoCloseable {

    private String suffix = "";
    private List<AutoCloseable> resources;

    /**
     * Returns the pending suffix and resets it to empty, so each suffix is read once.
     */
    public String consumeSuffix() { String suffix = this.suffix; this.suffix = ""; return suffix; }
    protected void setSuffix(String suffix) { this.suffix = suffix; }

    protected void addResource(AutoCloseable ac) {
        if(resources == null) {	resources = new ArrayList<>(1); }
        resources.add(ac);
    }

    @Override
    public void close() {
        // Frees the native peer first, then closes each resource, ignoring their exceptions so one
        // failure does not stop the rest.
        super.delete();
        if(resources != null) {
            for(AutoCloseable ac : resources) {
                try { ac.close(); } catch(Exception _ignore) { }
            }
        }
    }
}
