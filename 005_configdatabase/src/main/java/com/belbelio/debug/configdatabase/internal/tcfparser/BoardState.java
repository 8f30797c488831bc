package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32Physical;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import org.xml.sax.Attributes;

/*
* The Board element contains a Peripherals element, which has categories and
* peripherals.  This parser also parses any Memory elements defined.
*
* <board colorName="blue">
* 	<memory access="RW" colorName="blue" name="Data SRAM" offset="0xe0000000" size="0x6000"/>
* 	<memory access="RO" colorName="blue" name="Code ROM" offset="0x0" size="0x1000"/>
*       <category group="System control space (SCS)">
* 		<peripheral group="System control space (SCS)" name="System control block (SCB)" offset="0xe000e008" ur="/scs/common/scb.htm">
*			<description>
*				<![CDATA[The System control block (SCB) contains information about the processor.
*					For more information, see
*					<a href="/scs/scb.htm#id2534813">About the System control block (SCB)</a>.]]>
*			</description>
* 			<memory access="RW" colorName="blue" name="My CPU Data SRAM" offset="0xa0000000" size="0x6000"/>
*			<memory access="RO" colorName="blue" name="My CPU Code ROM" offset="0x0" size="0x1000"/>
*			<register access="RO" guiLayout="1" hexLayout="0" name="AUXCR" reset="0" size="4" ur="/scs/scb/cpy/_auxcr.htm">
*				<description>
*					<![CDATA[Auxiliary Control Register]]>
*				</description>
*				<bitField access="RO" lsb="0" msb="1" name="EXTCLK3">
* ...
*/

class BoardState extends TCFParserState
{
    private static Log m_log = LogFactory.getLog(BoardsState.class);

    public BoardState(StateContext context)
    {
        super(context);
        // Cached once and may be null, in which case addresses are built as 32-bit ARM physical
        // addresses.
        addressSpace = context.addressSpace;
    }

    @Override
    void startElement(String qName, Attributes attributes)
    {
        if (qName.equals(Elements.category.toString()))
        {
            context.pushState(new CategoryState(context));
        }
        else if (qName.equals(Elements.peripheral.toString()))
        {
            context.pushState(new PeripheralState(context));
            context.setPeripheralID(attributes.getValue(AttributeNames.name.toString()));
            context.setPeripheralBaseAddress(getBaseAddress(attributes));
        }
        else if (qName.equals(Elements.memory.toString()))
        {
            try
            {
                // MemoryState rejects bad memory attributes by throwing; the element is then
                // logged and handed to the base handling instead of being pushed.
                context.pushState(new MemoryState(context, attributes));
            } catch (ConfigDatabaseException e)
            {
                m_log.warn(e.getFormattedMessage());
                super.startElement(qName, attributes);
            }
        }
        else if (qName.equals(Elements.enumeration.toString()))
        {
            String id = attributes.getValue(AttributeNames.name.toString());
            String values = attributes.getValue(AttributeNames.values.toString());
            context.pushState(new EnumerationState(context, id));
            // The values attribute is optional; without it the enumeration is built from its
            // enumItem children.
            if (values != null)
            {
                context.setEnumerationValues(values);
            }
        }
        else if (qName.equals(Elements.view.toString()))
        {
            context.pushState(new ViewState(context, attributes));
        }
        else
        {
            super.startElement(qName, attributes);
        }
    }

    /**
     * Resolves a peripheral's address. The offset attribute defaults to address 0 and stays 0 if
     * it cannot be parsed. From schema version 1 on, base_addr names a memory region and the
     * result is that region's start plus the offset, e.g. start 0x40000000 with offset 0x100 gives
     * 0x40000100. With an unknown region or schema version 0, only the offset is returned.
     */
    private IAddress getBaseAddress(Attributes attributes)
    {
        String baseAddressString = attributes.getValue(AttributeNames.base_addr.toString());
        String addressOffsetString = attributes.getValue(AttributeNames.offset.toString());
        IAddress offset = null;
        // Offset needed because peripheral layer expects all the offsets into
        // a single memory range
        try
        {
            // Built first so an absent or unparsable offset attribute still yields address 0.
            offset = getAddressForValue(0);
        }
        catch (AddressFormatException e)
        {
            m_log.error(e);
        }
        catch (DebugException e)
        {
            m_log.error(e);
        }
        try
        {
            if (addressOffsetString != null)
            {
                offset = getAddressForString(addressOffsetString);
            }
        }
        catch (AddressFormatException e)
        {
            m_log.error(e);
        }
        catch (DebugException e)
        {
            m_log.error(e);
        }

        // In NOCS, the base_addr attribute refers to a memory region
        if (baseAddressString != null && context.getSchemaVersion() > 0)
        {
            IMemoryRegion region = context.getMemoryMap().getMemoryRegion(baseAddressString);
            if (region != null)
            {
                return region.getStartAddress().addOffset(offset.getAddress());
            }
        }

        return offset;
    }

    /**
     * Builds the address in the target's address space when there is one, otherwise as a 32-bit
     * ARM physical address.
     */
    private IAddress getAddressForValue(long address) throws DebugException
    {
        IAddress offset;
        if (addressSpace == null)
        {
            offset = new AddressARM32Physical(address);
        }
        else
        {
            offset = addressSpace.createAddress(address);
        }
        return offset;
    }

    /**
     * String form of getAddressForValue; parsing the text is left to the address space or to
     * AddressARM32Physical.
     */
    private IAddress getAddressForString(String address) throws DebugException
    {
        IAddress offset;
        if (addressSpace == null)
        {
            offset = new AddressARM32Physical(address);
        }
        else
        {
            offset = addressSpace.createAddress(address);
        }
        return offset;
    }

    @Override
    void endElement(String qName)
    {
        if (qName.equals(getXMLElementName()))
        {
            // Marked before popping so that BoardsState ignores any later board element.
            context.setBoardParsed(true);
            context.popState();
        }
    }

    @Override
    void characters(char[] ch, int start, int length)
    {

    }

    @Override
    public String getXMLElementName()
    {
        return Elements.board.toString();
    }

    private IAddressSpace addressSpace;
}
