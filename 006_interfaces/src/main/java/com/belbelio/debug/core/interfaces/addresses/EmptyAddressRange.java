package com.belbelio.debug.core.interfaces.addresses;

import javax.annotation.Nonnull;

/**
 * Implementation of an empty IAddressRange starting at the given address.
  */
class EmptyAddressRange extends AbstractAddressRange {


    EmptyAddressRange(@Nonnull IAddress startAddress) {
        super(startAddress);
    }


    /**
     * @see com.belbelio.debug.core.interfaces.addresses.IAddressRange#getEnd()
     */
    @Override
    public IAddress getEnd() {
        // Having no end is what marks this range as empty. AbstractAddressRange then treats it as
        // holding only its start.
        return null;
    }

}
