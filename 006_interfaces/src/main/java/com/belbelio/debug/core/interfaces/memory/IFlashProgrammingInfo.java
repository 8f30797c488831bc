package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

/**
 * The target memory that flash programming may use for its code and its data.
 */
public interface IFlashProgrammingInfo
{
    /**
     * @return the code buffer, or null if unset
     */
    IAddressRange getCodeBuffer();

    /**
     * @return the data buffer, or null if unset
     */
    IAddressRange getDataBuffer();

    /**
     * @param range the code buffer
     */
    void setCodeBuffer(IAddressRange range);

    /**
     * Unsets the code buffer.
     */
    void unsetCodeBuffer();

    /**
     * Unsets the data buffer.
     */
    void unsetDataBuffer();
}
