package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class RDDI_COMMS_EVENT_DETAILS {
    private int channelID;

    /**
     * @return the channel that the message or data of the event came on
     */
    public int getChannelID() {
        return channelID;
    }
}
