package com.belbelio.eclipse.targetregistereditor.core.xml;

/*
 * Stand-in for the IDE's register-file converter, which this machine lacks: a warning of a
 * conversion.
 */
public class ConversionStatusMsg {

    private final String mMessage;

    public ConversionStatusMsg(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
