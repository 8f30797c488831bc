/*
 * Describes a named section of an image by its address range.
 */
package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

public interface IExecSection {

	String getName();

	IAddressRange getAddressRange();
}
