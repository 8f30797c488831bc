package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;

/**
 * Describes an address location as a function relative offset and/or an
 * uncertain best bet estimation.
 *
 */
public interface IAddressDescription {

    /**
     * Enumerated types for the location types.
     */
    public enum AddressDescriptionKind {
        /**
         * A lower quality number means a better description, ordered from the most specific kind
         * to the least.
         */
        SOURCE(0),
        FUNCTION(1),
        COMPILATION_UNIT(2),
        IMAGE(3),
        UNKNOWN(4);

        private final int quality;

        private AddressDescriptionKind(int quality) {
            this.quality = quality;
        }

        // highest quality is 0
        public int getQuality() {
            // Callers prefer the smaller value; UNKNOWN, at 4, is the weakest.
            return quality;
        }
    };

    /**
     * @return the location type
     */
    AddressDescriptionKind getLocationKind();

    /**
     * @return the source position for this location.
     */
    ISourcePosition getPos();

    /**
     * @return the name in string format.
     */
    String getName();

    /**
     * Indicates if the location description is uncertain (e.g., wrong function
     * boundaries, missing compilation unit for executable code etc).
     *
     * @return TRUE if the description is uncertain, else FALSE
     */
    boolean isUncertain();

    /**
     * @return the symbol for this description.
     */
    IAddressRangeSymbol getSymbol();
}
