package com.belbelio.eclipse.targetregistereditor.core.convert;

/*
 * Stand-in for the IDE's register-file converter, which this machine lacks: a failed conversion.
 */
public class TargetConfigurationEditorException extends Exception {

    private static final long serialVersionUID = 1L;

    public TargetConfigurationEditorException(String message, Throwable cause) {
        super(message, cause);
    }
}
