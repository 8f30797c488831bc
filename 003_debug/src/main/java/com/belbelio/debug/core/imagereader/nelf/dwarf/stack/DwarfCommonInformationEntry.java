/*
 * Holds the values parsed from one DWARF Common Information Entry: version, augmentation string,
 * address size, code and data alignment factors, return address register and the buffer of initial
 * call frame instructions. The constructor sets every field, and the getters only read them back.
 * DwarfStackFrameDecoder passes an instance, together with a DwarfFrameDescriptionEntry, to
 * DwarfStackFrameEvaluator.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.stack;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;

public class DwarfCommonInformationEntry
{

    private final int version;
    private final String augmentation;
    private short addressSizeInBytes;
    /**
     * Factor that DWARF call frame instructions multiply their advance-location deltas by.
     */
    private final long codeAlignmentFactor;
    /**
     * Factor that DWARF call frame instructions multiply their register offsets by; it is signed
     * in DWARF and so may be negative here.
     */
    private final long dataAlignmentFactor;
    /**
     * DWARF register number whose rule column gives the return address.
     */
    private final long returnAddressRegister;
    /**
     * Call frame instructions shared by every FDE that points at this entry, which set the
     * starting register rules before the FDE's own instructions run.
     */
    private final DwarfBuffer initialInstructions;

    /**
     * constructor
     *
     * @param version
     * @param augmentation
     * @param addressSizeInBytes
     * @param codeAlignmentFactor
     * @param dataAlignmentFactor
     * @param returnAddressRegister
     * @param initialInstructions
     */
    public DwarfCommonInformationEntry(
            int version,
            String augmentation,
            short addressSizeInBytes,
            long codeAlignmentFactor,
            long dataAlignmentFactor,
            long returnAddressRegister,
            DwarfBuffer initialInstructions)
    {
        this.version = version;
        this.augmentation = augmentation;
	this.addressSizeInBytes = addressSizeInBytes;
        this.codeAlignmentFactor = codeAlignmentFactor;
        this.dataAlignmentFactor = dataAlignmentFactor;
        this.returnAddressRegister = returnAddressRegister;
        this.initialInstructions = initialInstructions;
    }

    /**
     * Gets the version.
     *
     * @return
     */
    public int getVersion()
    {
        return this.version;
    }

    /**
     * Gets the augmentation.
     *
     * @return
     */
    public String getAugementation()
    {
        return this.augmentation;
    }

    /**
     * Gets the codealignment.
     *
     * @return
     */
    public long getCodeAlignmentFactor()
    {
        return this.codeAlignmentFactor;
    }

    /**
     * Gets the dataalignment.
     *
     * @return
     */
    public long getDataAlignmentFactor()
    {
        return this.dataAlignmentFactor;
    }

    /**
     * Gets the return address register.
     *
     * @return
     */
    public long getReturnAddressRegister()
    {
        return this.returnAddressRegister;
    }

    /**
     * Gets the initial instructions buffer.
     *
     * @return
     */
    public DwarfBuffer getInitialInstructions()
    {
        return this.initialInstructions;
    }

    /**
     * Lists version, augmentation, alignment factors and return register; the address size is not
     * printed.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("CIE[ version=");
        buffer.append(this.getVersion());
        buffer.append(", Augmentation=\"");
        buffer.append(this.getAugementation());
        buffer.append("\", Code Alignment=");
        buffer.append(this.getCodeAlignmentFactor());
        buffer.append(", Data Alignment=");
        buffer.append(this.getDataAlignmentFactor());
        buffer.append(", Return Register=");
        buffer.append(this.getReturnAddressRegister());
        buffer.append(" ]");

        return buffer.toString();
    }

    /**
     * @return address size in bytes
     */
    public short getAddressSizeInBytes(){
	    return this.addressSizeInBytes;
    }

}
