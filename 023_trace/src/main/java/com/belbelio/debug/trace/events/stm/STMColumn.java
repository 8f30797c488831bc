/*
 * Defines the columns of the STM trace table, each with a heading, tooltip, sample text and width.
 * Headings and tooltips are resolved through Messages when this enum first initialises, in
 * whatever default locale is current then.
 */
package com.belbelio.debug.trace.events.stm;

public enum STMColumn {

    // @formatter:off         Heading                                                                    Tooltip                                           Example                                                                                                                                                                                                           Width
    //                  --------------------------------------------------------------------------- --------------------------------------------------- ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------- ----

    MASTER(        Messages.MASTER_TEXT.getLocalisedValue(),        Messages.MASTER_TOOLTIP.getLocalisedValue(),                                                    "128",                                                                                                                                                                                                 0),
    /**
     * The sample "65535" matches the largest unsigned 16-bit channel value.
     */
    CHANNEL(    Messages.CHANNEL_TEXT.getLocalisedValue(),    Messages.CHANNEL_TOOLTIP.getLocalisedValue(),                                                 "65535",                                                                                                                                                                                                 0),
    /**
     * Long.toString(Long.MAX_VALUE) is 19 digits, the longest non-negative long.
     */
    TIMESTAMP(Messages.TIMESTAMP_TEXT.getLocalisedValue(), Messages.TIMESTAMP_TOOLTIP.getLocalisedValue(), Long.toString(Long.MAX_VALUE),                                                                                                                                                                                                 0),
    SIZE(          Messages.SIZE_TEXT.getLocalisedValue(),          Messages.SIZE_TOOLTIP.getLocalisedValue(),                                                      "64",                                                                                                                                                                                                 0),
    /**
     * ICON is the only column without a heading or sample and the only one with a non-zero width
     * (18). Callers of getName and getSample must handle null here.
     */
    ICON(                          null,           Messages.ICON_TOOLTIP.getLocalisedValue(),                                                       null,                                                                                                                                                                                                 18),
    /**
     * The sample is "0x" followed by a long run of F digits, the widest hex text shown in the
     * Example column.
     */
    DATA(          Messages.DATA_TEXT.getLocalisedValue(),          Messages.DATA_TOOLTIP.getLocalisedValue(),            "0xFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",  0);
    // @formatter:on

    private STMColumn(String name, String toolTip, String sample, int size) {
        this.mName = name;
        this.mToolTip = toolTip;
        this.mSample = sample;
        this.mSize = size;
    }

    /**
     * These fields are set only in the constructor and have no setters.
     */
    private String mName;
    private String mToolTip;
    private String mSample;
    /**
     * Zero for every column except ICON.
     */
    private int mSize;

    public String getName() {
        return mName;
    }

    public String getToolTip() {
        return mToolTip;
    }

    public String getSample() {
        return mSample;
    }

    public int getSize() {
        return mSize;
    }
}
