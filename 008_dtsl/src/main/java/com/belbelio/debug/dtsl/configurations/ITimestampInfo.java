/*
 * Holds a timestamp clock frequency, paired getter and setter, as returned by
 * IConfiguration.getTimestampInfo.
 */
package com.belbelio.debug.dtsl.configurations;

public interface ITimestampInfo
{
    int getClockFrequency();

    void setClockFrequency(int value);
}
