/*
 * Holds the optional code and data buffer address ranges for flash programming. Each getter
 * returns null until its setter is called, and again after its unset method clears it.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.memory.IFlashProgrammingInfo;

public class FlashProgrammingInfo implements IFlashProgrammingInfo
{
	private IAddressRange codeBuffer;
	private IAddressRange dataBuffer;

	@Override
	public IAddressRange getCodeBuffer()
	{
		return codeBuffer;
	}
	@Override
	public IAddressRange getDataBuffer()
	{
		return dataBuffer;
	}
	@Override
	public void setCodeBuffer(IAddressRange range)
	{
		this.codeBuffer = range;
	}
	public void setDataBuffer(IAddressRange range)
	{
		this.dataBuffer = range;
	}
	@Override
	public void unsetCodeBuffer()
	{
		this.codeBuffer = null;
	}
	@Override
	public void unsetDataBuffer()
	{
		this.dataBuffer = null;
	}
}
