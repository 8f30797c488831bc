/*
 * Collects the output of an external callback. ExternalCommandHandle creates one per run, passes
 * it to the callback, then copies the infos and warnings into a DS result and wraps each error in
 * a DSException.
 */
package com.belbelio.debug.interpreter.ds.commands.external;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation
 */
public class ExternalCommandResult implements IExternalCommandResult {

    /**
     * All three lists keep insertion order and duplicates, and start empty rather than null.
     */
    private final List<String> infos;
    private final List<String> warnings;
    private final List<ExternalException> errors;

    public ExternalCommandResult() {
        this.infos = new ArrayList<String>();
        this.warnings = new ArrayList<String>();
        this.errors = new ArrayList<ExternalException>();
    }

    @Override
    public List<String> getInfos() {
        // Returns the live list, so changes made through it show up in this result.
        return infos;
    }

    @Override
    public List<String> getWarnings() {
        return warnings;
    }

    @Override
    public List<ExternalException> getErrors() {
        return errors;
    }

    @Override
    public void addInfo(String info) {
        infos.add(info);
    }

    @Override
    public void addWarning(String warning) {
        warnings.add(warning);
    }

    @Override
    public void addError(ExternalException error) {
        errors.add(error);
    }

}
