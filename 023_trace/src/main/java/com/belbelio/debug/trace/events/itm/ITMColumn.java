/*
 * Lists the columns of an ITM event table, each pairing a localised header and tooltip with a
 * sample string holding the largest value that column's type allows.
 */
package com.belbelio.debug.trace.events.itm;

public enum ITMColumn {
	/**
	 * Text is looked up once, when the enum is initialised, so a later Messages.refreshLocalized
	 * call does not change these names or tooltips.
	 */
	PORT(Messages.PORT_TEXT.getLocalisedValue(),
		 Messages.PORT_TOOLTIP.getLocalisedValue(),
		 "65535"),
	COMP(Messages.COMP_TEXT.getLocalisedValue(),
		 Messages.COMP_TOOLTIP.getLocalisedValue(),
		 "65535"),
	LOCAL_TIMESTAMP(Messages.LOCAL_TIMESTAMP_TEXT.getLocalisedValue(),
			 Messages.LOCAL_TIMESTAMP_TOOLTIP.getLocalisedValue(),
			 Long.toString(Long.MAX_VALUE)),
	GLOBAL_TIMESTAMP(Messages.TIMESTAMP_TEXT.getLocalisedValue(),
					 Messages.TIMESTAMP_TOOLTIP.getLocalisedValue(),
					 Long.toString(Long.MAX_VALUE)),
	/**
	 * Gives "0x7fffffff", the hex form of Integer.MAX_VALUE.
	 */
	DATA(Messages.DATA_TEXT.getLocalisedValue(),
		 Messages.DATA_TOOLTIP.getLocalisedValue(),
		 String.format("0x%s", Integer.toHexString(Integer.MAX_VALUE))),
	;

	private String mName;
	private String mToolTip;
	private String mSample;

	ITMColumn(String aName, String aToolTip, String aSample) {
		mName = aName;
		mToolTip = aToolTip;
		mSample = aSample;
	}

	public String getName() {
		return mName;
	}

	public String getToolTip() {
		return mToolTip;
	}

	public String getSample() {
		return mSample;
	}
}
