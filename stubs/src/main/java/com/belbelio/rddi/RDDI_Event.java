package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public interface RDDI_Event {
    RDDI_EVENT_TYPE getEventType();

    void setEventType(RDDI_EVENT_TYPE value);

    int getDeviceNo();

    void setDeviceNo(int value);

    byte[] getMessageData();

    void setMessageData(byte[] value);

    RDDI_EVENT_DETAILS getDetails();
}
