/*
 * Declares the control surface of an embedded logic analyzer in four groups: global settings
 * (enable, register reset, timestamp and trace modes), status reads of the running trigger state,
 * counter, action and captured transaction, programming of each trigger state by its index, and
 * reads of the trace RAM. Every call that touches the hardware declares DTSLException; only
 * isEnabled and getNumTriggerStates declare none. The signal mask and compare setters each have an
 * int[] and a long[] overload for the same trigger state.
 */
package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

/**
 * An embedded logic analyzer: trigger states that watch signals and a trace RAM that records
 * them.
 */
public interface IELA
{
    void setEnable(boolean enable) throws DTSLException;

    boolean isEnabled();

    void resetRegisters() throws DTSLException;

    /**
     * Takes the enable flag together with both counter values and the interval, so all four
     * settings are given in one call.
     */
    void setTimestamp(boolean enable, int counter0, int counter1, int interval) throws DTSLException;

    void setIndependentTrace(boolean enable) throws DTSLException;

    void setPreTriggerAction(int value) throws DTSLException;

    boolean hasStopped() throws DTSLException;

    long getCurrentTriggerState() throws DTSLException;

    long getCurrentCounterValue() throws DTSLException;

    long getCurrentActionValue() throws DTSLException;

    long getCapturedTransactionID() throws DTSLException;

    /**
     * Gives the number of trigger states, which bounds the triggerState index passed to the
     * per-state setters below.
     */
    int getNumTriggerStates();

    // Per trigger state settings

    void setSignalSelect(int triggerState, int value) throws DTSLException;

    void setTriggerControl(int triggerState, int value) throws DTSLException;

    void setNextState(int triggerState, int value) throws DTSLException;

    void setAltNextState(int triggerState, int value) throws DTSLException;

    void setAltAction(int triggerState, int value) throws DTSLException;

    void setCounterCompare(int triggerState, long value) throws DTSLException;

    void setExternalMask(int triggerState, long value) throws DTSLException;

    void setExternalCompare(int triggerState, int value) throws DTSLException;

    void setSignalMask(int triggerState, int[] values) throws DTSLException;

    void setSignalMask(int triggerState, long[] values) throws DTSLException;

    void setSignalCompare(int triggerState, int[] values) throws DTSLException;

    void setSignalCompare(int triggerState, long[] values) throws DTSLException;

    // Trace RAM

    void resetTraceRAMWritePosition() throws DTSLException;

    long getTraceRAMWritePosition() throws DTSLException;

    int[] readTraceRAMRecords(int address, int count) throws DTSLException;

    int[] readScrambledTraceRAM(int address, int count, long expertMask, int eshift) throws DTSLException;

    int[] readTraceRAM(int address, int count) throws DTSLException;
}
