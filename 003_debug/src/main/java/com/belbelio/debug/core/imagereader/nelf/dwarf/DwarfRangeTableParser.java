package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Class for parsing the debug range table for a given DwarfCompUnit and return 
 * a sorted set of non overlapping IAddressRange.
 */
public class DwarfRangeTableParser
{
    private DwarfBuffer section;
    private final long maxAddress;
    private final int addressSize;

    /**
     * Constructor.
     *
     * @param section           Buffer from the range table section. Do not read
     *                          from it after passing to this constructor!
     * @param addressSizeInBytes Size of an address in the range table, in bytes.
     * @throws DwarfException  If the address size is not supported.
     */
    public DwarfRangeTableParser(DwarfBuffer section, int addressSizeInBytes) throws DwarfException
    {
        this.section = section;
        this.addressSize = addressSizeInBytes;

        // Only 2, 4 and 8 byte addresses are accepted; maxAddress is the all-ones value that marks
        // a base address selection entry.
        switch (addressSize)
        {
            case 2:
            {
                maxAddress = 0xffffL;
                break;
            }

            case 4:
            {
                maxAddress = 0xffffffffL;
                break;
            }

            case 8:
            {
                maxAddress = 0xffffffffffffffffL;
                break;
            }

            default:
            {
                throw new DwarfException(Messages.INVALID_ADDRESS_SIZE.format(addressSize));
            }
        }
    }

    /**
     *
     * @param offset Offset to where to start fetching the elements from the
     *               range table.
     * @param compAddress This is the base address of the DWARF compilation unit.
     * @param sectionAtZero true if the debug ranges section actually starts at 0 in memory.
     *
     * @return A sorted (non-overlapping) set of IAddressRange.
     *
     * @throws DebugException If the range table cannot be read.
     */
    public ArrayList<IAddressRange> getDebugRanges(int offset, IAddress compAddress, boolean sectionAtZero) throws DebugException
    {
        ArrayList<IAddressRange> currentRanges = new ArrayList<IAddressRange>();
        
        long first;
        long second;

        try
        {
	        // A null section gives an empty list.
	        if (section != null)
	        {
	            section.position(offset);
	
	            IAddress baseAddress = compAddress;
	
	            // Base address selection values are offsets from the section base address, not
	            // absolute addresses.
	            IAddress sectionBaseAddress = section.getBaseAddress();
	
	            while (section.hasMore())
	            {
	            	// Each entry is a pair of addressSize values; addressSize was checked in the
	            	// constructor, so the default case is not reached.
	            	switch (addressSize)
	            	{
		                case 2:
		                {
		                	first = section.read2UnsignedBytes();
		                	second = section.read2UnsignedBytes();
		                	break;
		                }
	
		                case 4:
		                {
		                    first = section.read4UnsignedBytes();
		                    second = section.read4UnsignedBytes();
		                    break;
		                }
	
		                case 8:
		                {
		                    first = section.read8UnsignedBytes();
		                    second = section.read8UnsignedBytes();
		                    break;
		                }
	
		                default:
		                {
		                    throw new DwarfException(Messages.INVALID_ADDRESS_SIZE.format(addressSize));
		                }
	                }
	            	
	                // A base address selection entry, e.g. 4-byte (0xffffffff, 0x1000), makes
	                // later ranges relative to the section base plus 0x1000.
	                if (first == maxAddress)
	                {
	                    // Base address selection.
	                    baseAddress = sectionBaseAddress.addOffset(second);
	                }
	                else
	                {
	                    // A (0, 0) pair ends the list; ranges gathered so far are sorted and
	                    // merged before returning.
	                    if (first == 0 && second == 0)
	                    {
	                        // End of list.
	                        return compressRanges(currentRanges);
	                    }
	                    else if (first == second)
	                    {
	                        // Empty range. Ignore it.
	                        continue;
	                    }
	                    else if ((!sectionAtZero) && first == 0)
	                    {
	                        // When we get a range, if the start is 0, there's
	                        // a fair certainty that it's just uninitialized
	                        // and unrelocated data! However, the range table
	                        // start might actually be set to 0 if the target
	                        // decides that it will not write the overriding
	                        // base address. We'll use the sectionAtZero flag
	                        // to determine this.

	                        // Ignore it.
	                        continue;
	                    }
	                    else
	                    {
	                        // a normal debug range entry.
	                        // start and end address are relative to the current base address.
	                        // the end address is exclusive, hence the -1.

	                        IAddress firstAddr = baseAddress.addOffset(first);
	                        // The stored range is inclusive, e.g. (0x10, 0x20) from base 0x8000
	                        // becomes 0x8010 to 0x801F.
	                        IAddress secondAddr = baseAddress.addOffset(second - 1);

	                        // A pair whose end falls below its start after adding the base is
	                        // dropped.
	                        if (firstAddr.compareTo(secondAddr) <= 0)
	                        {
	                            // address range is in the correct order.
	                            IAddressRange range = AddressRangeFactory.getAddressRange(firstAddr, secondAddr);
	                            currentRanges.add(range);
	                        }
	                    }
	                }
	            }
	        }
        }
        catch (IOException e)
        {
			throw new ImageReaderException(Messages.FAILED_READING_FROM_FILE, e);
        }

        // Reaching the end of the section without a (0, 0) terminator still returns the ranges
        // read so far.
        return compressRanges(currentRanges);
    }

    /**
     * Make sure we return a sorted (non-overlapping) set of IAddressRange.
     * @param ranges The ranges to sort; adjacent ranges are merged.
     * @return The sorted and merged ranges.
     * @throws AddressFormatException If an address cannot be computed.
     */
    private ArrayList<IAddressRange> compressRanges(ArrayList<IAddressRange> ranges) throws AddressFormatException
    {
        // Sorting first lets a single pass merge neighbours.
        Collections.sort(ranges);

        ArrayList<IAddressRange> newRanges = new ArrayList<IAddressRange>();

        IAddressRange previousRange = null;

        for (IAddressRange range : ranges)
        {
            if (previousRange != null)
            {
                // Only exactly adjacent ranges merge, e.g. 0x100-0x1FF and 0x200-0x2FF become
                // 0x100-0x2FF.
                if (previousRange.getEnd().addOffset(1).equals(range.getStart()))
                {
                    previousRange = AddressRangeFactory.getAddressRange(previousRange.getStart(),
                            range.getEnd());
                }
                else
                {
                    newRanges.add(previousRange);
                    previousRange = range;
                }
            }
            else
            {
                previousRange = range;
            }
        }

        // Empty input leaves previousRange null and gives an empty list.
        if (previousRange != null)
        {
            newRanges.add(previousRange);
        }

        newRanges.trimToSize();

        return newRanges;
    }
}
