package com.belbelio.debug.trace.events;

import java.util.List;

/**
 * It specifies a simple encoding table for STM. It allows to specify which set of channels in which master should use a given encoding.
 *
 */
public class PortEncodingTableSTM {

    private final List<MasterChannelSet> mChannelSets;

    /**
     * Initialize a new instance of the {@link PortEncodingTableSTM} class.
     *
     * @param channelSets
     */
    public PortEncodingTableSTM(final List<MasterChannelSet> channelSets) {
        // The list is kept by reference, so later changes by the caller are seen.
        this.mChannelSets = channelSets;
    }

    /**
     * Returns encoding for the specified master and channel. This function may return null if encoding is undefined. This would make no sense in the trace stream though.
     * 
     * @param master
     * @param channel
     * @return string {@link String}
     */
    public String get(final int master, final int channel) {
        // The first set in list order that has the master and channel wins, so order matters when
        // sets overlap. Null is returned when none matches.
        for (final MasterChannelSet channelSet : this.mChannelSets) {
            if (channelSet.getMaster() == master) {
                if (channelSet.find(channel) != null) {
                    return channelSet.getEncoding();
                }
            }
        }
        return null;
    }

}
