package com.belbelio.debug.service.address.descriptions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.service.ICompilationUnit;
import com.belbelio.debug.service.IFunction;
import com.belbelio.debug.service.IImage;
import com.belbelio.debug.service.ISourceLocation;
import com.belbelio.util.HexNumberHelper;

/**
 * Holder of the parts found for one address. Every part except the address may be null.
 */
public class AddressInformation
implements IAddressInformation
{
    private final IImage image;
    private final ICompilationUnit compilationUnit;
    private final IFunction function;
    private final ISourceLocation source;
    // offset from the start of the function
    private final Long offset;
    private final IAddress address;

    /**
     * Construct the IAddressInformation  instance.
     * 
     * @param address The address associated with this data.
     * @param offset The offset from the start of the function (if found) or 0
     * @param image The image for the address.
     * @param compilationUnit The compilation unit for the address.
     * @param function The function holding the address.
     * @param source The source location for the address.
     */
    public AddressInformation(IAddress address, Long offset, IImage image, 
                              ICompilationUnit compilationUnit,
                              IFunction function, ISourceLocation source)
    {
        this.address = address;
        this.offset = offset;
        this.image = image;
        this.compilationUnit = compilationUnit;
        this.function = function;
        this.source = source;
    }

    @Override
    public IFunction getFunction()
    {
        return function;
    }

    @Override
    public IImage getImage()
    {
        return image;
    }

    @Override
    public ISourceLocation getSourceLocation()
    {
        return source;
    }

    @Override
    public ICompilationUnit getCompilationUnit()
    {
        return compilationUnit;
    }

    @Override
    public String getSymbolicAddress()
    {
        if (function != null)
        {
            // offset is unboxed here, so it must not be null. The adapter starts it at 0 and only
            // replaces it once a function address is known.
            if (offset == 0)
            {
                return function.getFullyQualifiedName();
            }
            
            // For example, function main with offset 0x10 gives main, a plus sign, then 0x10 as
            // formatted by HexNumberHelper.
            return function.getFullyQualifiedName() + "+" + HexNumberHelper.longToHexString(offset);
        }

        // Without a function the plain address text is returned, even when an image or compilation
        // unit is known.
        return address.toString();
    }
}
