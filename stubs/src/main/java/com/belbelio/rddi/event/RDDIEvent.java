package com.belbelio.rddi.event;

import com.belbelio.rddi.RDDI_EVENT_DETAILS;
import com.belbelio.rddi.RDDI_EVENT_TYPE;
import com.belbelio.rddi.RDDI_Event;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class RDDIEvent implements RDDI_Event {
    private RDDI_EVENT_TYPE eventType;
    private int deviceNo;
    private byte[] messageData;
    private final RDDI_EVENT_DETAILS details = new RDDI_EVENT_DETAILS();

    @Override
    public RDDI_EVENT_TYPE getEventType() {
        return eventType;
    }

    @Override
    public void setEventType(RDDI_EVENT_TYPE value) {
        eventType = value;
    }

    @Override
    public int getDeviceNo() {
        return deviceNo;
    }

    @Override
    public void setDeviceNo(int value) {
        deviceNo = value;
    }

    @Override
    public byte[] getMessageData() {
        return messageData;
    }

    @Override
    public void setMessageData(byte[] value) {
        messageData = value;
    }

    @Override
    public RDDI_EVENT_DETAILS getDetails() {
        return details;
    }
}
