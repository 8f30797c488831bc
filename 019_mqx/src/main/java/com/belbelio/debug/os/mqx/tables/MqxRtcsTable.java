package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelField;

/**
 * Base class for RTCS related tables.
 */
public class MqxRtcsTable extends MqxGenericTable {

    /**
     * Constructs an RTCS table.
     *
     * @param id:          The ID of the table.
     * @param title:       The title of the table.
     * @param description: The description of the table.
     * @param help:        The hover over help.
     * @param fields:      The table fields.
     */
    public MqxRtcsTable(String id, String title, String description, String help, IDataModelField... fields) {
        super(id, title, description, help, fields);
    }

    /**
     * Returns whether the component is installed in the running MQX.
     *
     * @param debugSession: The debug session.
     * @return Always false for the base class.
     * @throws DebugSessionException
     */
    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
        // The base table is never reported as installed; subclasses replace this with a symbol
        // check.
        return false;
    }

    /**
     * Returns the data for a table
     *
     * @param debugSession: The debug session.
     * @return null; subclasses provide the data.
     * @throws DebugSessionException
     */
    @Override
    public Data getData(IDebugSession debugSession) throws DebugSessionException {
        return null;
    }

    /**
     * Is address valid
     *
     * @param address: The unsigned pointer value
     * @return True if address is valid
     */
    protected boolean isAddressValid(long address) {
        // Both zero and the 32-bit all-ones pointer are rejected; every other value is accepted.
        if (address == 0xffffffffL)
            return false;
        else if (address == 0)
            return false;
        return true;
    }

    /**
     * Converts an 32 bit integer into text string representation for IP address
     *
     * @param iValue: The 32 bit integer value to be converted
     * @return IP address in text format
     */
    protected String convertToIpAddress(int iValue) {
        if (iValue == 0)
            return "INADDR_ANY";
        else
            return String.format("%d.%d.%d.%d", (iValue >> 24) & 255, (iValue >> 16) & 255, (iValue >> 8) & 255, (iValue >> 0) & 255);
    }

    /**
     * Converts MAC address represented as 64 bit integer into text representation
     *
     * @param value: 64 bit representation of the MAC address
     * @return text representation of MAC address
     */
    protected String formatMacAddress(long value) {
        // Only the low 48 bits are used, most significant byte first; 0x001122334455 gives
        // 00:11:22:33:44:55.
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", (value >> 40) & 255, (value >> 32) & 255, (value >> 24) & 255, (value >> 16) & 255, (value >> 8) & 255, (value >> 0) & 255);
    }
}
