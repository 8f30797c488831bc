package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class RDDI_EVENT_DETAILS {
    private final RDDI_STOP_EVENT_DETAILS stopDetails = new RDDI_STOP_EVENT_DETAILS();
    private final RDDI_RUNNING_EVENT_DETAILS runningDetails = new RDDI_RUNNING_EVENT_DETAILS();
    private final RDDI_COMMS_EVENT_DETAILS commsDetails = new RDDI_COMMS_EVENT_DETAILS();
    private final RDDI_PROCESS_TERMINATED_DETAILS processTerminatedDetails = new RDDI_PROCESS_TERMINATED_DETAILS();

    public RDDI_STOP_EVENT_DETAILS getStop_details() {
        return stopDetails;
    }

    public RDDI_RUNNING_EVENT_DETAILS getRunning_details() {
        return runningDetails;
    }

    public RDDI_COMMS_EVENT_DETAILS getComms_details() {
        return commsDetails;
    }

    public RDDI_PROCESS_TERMINATED_DETAILS getProcess_terminated_details() {
        return processTerminatedDetails;
    }
}
