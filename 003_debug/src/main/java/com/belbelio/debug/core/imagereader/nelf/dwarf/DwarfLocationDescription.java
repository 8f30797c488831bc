package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationNotPresent;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.expressions.ILocationFactory;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for location descriptions. Based on DWARF standard.
 */
public class DwarfLocationDescription implements ILocationDescription {

    /**
     * The constructors set exactly one of locationExpression and locationList. The other stays
     * null.
     */
    private IAddress baseAddress;
    private IDwarfExpressionCallback callbacks;
    private DwarfBuffer locationExpression;
    private List<DwarfLocationListEntry> locationList;
    /**
     * Refilled on every public evaluate call with the buffers that apply at the current program
     * address.
     */
    private List<DwarfBuffer> buffers = new ArrayList<DwarfBuffer>();
    private ILocationFactory exprLocFactory = new LocationFactory();

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.symbols.ILocationDescription#evaluate(com.belbelio.debug.core.interfaces.symbols.ISymbolContext, com.belbelio.debug.core.interfaces.symbols.ITypeSymbol)
     */
    @Override
    public IExpressionValue evaluate(ISymbolContext context, ITypeSymbol dataType) throws DebugException, TargetException {
        
        List<ILocation> locations = new ArrayList<ILocation>();
        
        IExecutionContext execContext = context.getExecutionContext();
        // Stays true only when a location list exists and no entry covers the program address.
        boolean hasLocationDescription = true ;
        buffers.clear();

        if (locationList != null) {
            //Get the program counter
            IAddress objectAddress = context.getProgramAddress();

            //Asking for the location of an object
            for (DwarfLocationListEntry entry: locationList) {
                IAddressRange range = entry.getRange();
                // Ranges are not assumed disjoint, so overlapping entries all contribute.
                if (range.contains(objectAddress)) {
                    buffers.add(entry.getBuffer()) ;
                    hasLocationDescription = false;
                }
            }            
        }else{
                // In single-expression form this buffer may be null. The private evaluate then
                // yields a not-present location.
                buffers.add(locationExpression);
            hasLocationDescription = false;
            }

        ILocation loc;
        if(!buffers.isEmpty()){
            ILocation location;
            for(DwarfBuffer dwarfBuffer : buffers){
                location = evaluate(dwarfBuffer, context, dataType);
                locations.add(location);
            }
            long totalSize = 0;
            if(locations.size() > 0)
                totalSize = locations.get(0).getSize();

            if(locations.size() == 1)
                loc = locations.get(0);
            else
                loc = exprLocFactory.createLocationList(totalSize, totalSize, 0, locations);
        }else if (hasLocationDescription){
                long dataTypeSize = dataType.getUnderlyingType().getSizeInBits(context).readTypedAsLong(execContext);
                loc = exprLocFactory.createNotAliveLocation(dataTypeSize);
            }            
        else{                
                long dataTypeSize = dataType.getUnderlyingType().getSizeInBits(context).readTypedAsLong(execContext);
                loc = exprLocFactory.createNotPresentLocation(dataTypeSize);
        }
        return new ExpressionValue(context, dataType, loc);
    }
    
    /**
     * Location Description.
     * @param op the location expression
     * @param lo the base address
     * @param callbacks the callbacks used while evaluating expressions
     */
    public DwarfLocationDescription(DwarfBuffer op, IAddress lo, IDwarfExpressionCallback callbacks) {
        baseAddress = lo;
        this.callbacks = callbacks;
        locationExpression = op; 
        locationList = null;
    }

    /**
     * Location Description.
     * @param list the location list entries
     * @param lo the base address
     * @param callbacks the callbacks used while evaluating expressions
     * @throws DebugException
     */
    public DwarfLocationDescription(List<DwarfLocationListEntry> list, IAddress lo, IDwarfExpressionCallback callbacks) throws DebugException {
        baseAddress = lo;
        this.callbacks = callbacks;
        locationList = list;
        locationExpression = null;
    }

    /**
     * Yields not present for a null buffer, for unrelocated data, for vendor opcodes and for
     * implicit values. It also yields not present when the final location is too small for the
     * symbol.
     */
    private ILocation evaluate(DwarfBuffer data, ISymbolContext context, ITypeSymbol dataType) throws DebugException, TargetException {
        // Default case is NOT present
        ILocation location = new LocationNotPresent(SymbolUtil.getSymbolSize(dataType, context));
        try {
            if (data == null) {
                return location;
            }
            if(data.containsUnrelocatedData())
                return location;
            // Start the location description from beginning
            data.position(0);
            List<ILocation> locationPieces = null ;
            loop:while (data.hasMore()) {
                // Read the DWARF symbol code
                short symbolCode = data.readUnsignedByte();
                // Switch on the symbol code
                switch (symbolCode) {
                    // Location of a next piece
                    // DW_OP_piece ULEB128_UnsignedInteger Multi-byte value
                    // LEB128 unsigned value is used referring to size of the
                    // piece in bytes
                    case 0x93:
                    // 0x93 is DW_OP_piece, with a size in bytes. 0x9d is DW_OP_bit_piece, with a
                    // size and an offset in bits. The location built so far becomes the piece.
                    case 0x9d: {
                        if(locationPieces == null)
                            locationPieces = new ArrayList<ILocation>();
                        execPiece(data, symbolCode, context, dataType, locationPieces, location);
                        // We overwrite the result here as no other symbol exists
                        // that is the
                        // sole owner of the DW_OP pieces. They are always
                        // composite when used.
                        location =  new LocationNotPresent(SymbolUtil.getSymbolSize(dataType, context));
                        break;
                    }
                    // DW_OP_regx: the register number follows as an unsigned LEB128.
                    case 0x90: {
                        location = execRegX(data, context, dataType);
                        break;
                    }
                    // DW_OP_reg0-31 0x50-0x6f: location in register 0-31
                    case 0x50:
                    case 0x51:
                    case 0x52:
                    case 0x53:
                    case 0x54:
                    case 0x55:
                    case 0x56:
                    case 0x57:
                    case 0x58:
                    case 0x59:
                    case 0x5a:
                    case 0x5b:
                    case 0x5c:
                    case 0x5d:
                    case 0x5e:
                    case 0x5f:
                    case 0x60:
                    case 0x61:
                    case 0x62:
                    case 0x63:
                    case 0x64:
                    case 0x65:
                    case 0x66:
                    case 0x67:
                    case 0x68:
                    case 0x69:
                    case 0x6a:
                    case 0x6b:
                    case 0x6c:
                    case 0x6d:
                    case 0x6e:
                    case 0x6f:
                    {
                        // DW_OP_reg0 to DW_OP_reg31: the register number is encoded in the opcode
                        // itself.
                        location = execRegN(symbolCode, context, dataType);
                        break;
                    }
                    // Useless opcode, skip to save some time
                    case 0x96: {
                        break;
                    }
                    // DW_OP_implicit_value 0x9e (DWARF 4) ULEB128 length followed by
                    // a block of that length; the block is skipped and the value
                    // reported as not present.
                    case (short)0x9e: {
                        // The block must still be read so the following opcodes start at the right
                        // position.
                        long len = data.readUnsignedLEB128();
                        data.readBlock(len);
                        location = new LocationNotPresent(SymbolUtil.getSymbolSize(dataType, context));
                        break;
                    }
                    // Vendor-specific opcodes are not understood, so stop parsing
                    case 0xe0: case 0xe1: case 0xe2: case 0xe3: case 0xe4: case 0xe5: case 0xe6: case 0xe7: case 0xe8: case 0xe9:
                    case 0xea: case 0xeb: case 0xec: case 0xed: case 0xee: case 0xef: case 0xf0: case 0xf1: case 0xf2: case 0xf3:
                    case 0xf4: case 0xf5: case 0xf6: case 0xf7: case 0xf8: case 0xf9: case 0xfa: case 0xfb: case 0xfc: case 0xfd:
                    case 0xfe: case 0xff: {
                        location = new LocationNotPresent(SymbolUtil.getSymbolSize(dataType, context));
                        break loop;
                    }
                    // Anything else is evaluated as a DWARF expression
                    default: {
                        // Push back symbol code
                        data.position(data.position() - 1);
                        // these are defaults for all the dwarf expressions and not for any other  
                        DwarfExpressions de = new DwarfExpressions(baseAddress, context.getConnection(), callbacks, context.getStackFrame());                        
                        de.evaluate(data);
                        
                        // See if the next opcode is the one we care about.
                        if (data.hasMore()) {
                            short peek = data.readUnsignedByte();
                            // DW_OP_stack_value means the result is the value itself, not an
                            // address. Only symbol sizes of 8, 16, 32 and 64 bits can be encoded.
                            // Any other size gives not present. The result is truncated to that
                            // width, so 0x100000005 stored as 32 bits becomes 5.
                            if (peek == DwarfOpCode.DW_OP_stack_value) {
                                long size = SymbolUtil.getSymbolSize(dataType, context);
                                byte [] value = null ;
                                long longValue = de.getResult().longValue();
                                switch ((int)size) {
                                case 8:
                                    value = new byte [] { (byte)longValue};
                                    break;
                                case 16:
                                    value = ByteManipulator.bytesFromShort((short)longValue);
                                    break;
                                case 32:
                                    value = ByteManipulator.bytesFromInt((int)longValue);
                                    break;
                                case 64:
                                    value = ByteManipulator.bytesFromLong(longValue);
                                }
                                if (value == null)
                                    location = exprLocFactory.createNotPresentLocation(size);
                                else
                                    location = exprLocFactory.createValueLocation(size, size, 0, value);
                                break;
                            }
                            else 
                                // restore the file position
                                data.position(data.position() - 1);
                        }
                        // Keep the result
                        long value = de.getResult().longValue();
                        
                        // Consider the value as an address
                        IAddress address = baseAddress.getAddressSpace().getZeroAddress()
                            .addOffset(value);
                        
                        long size = SymbolUtil.getSymbolSize(dataType, context);
                        // Create the location AT address
                        location = exprLocFactory.createAddressLocation(
                                context.getExecutionContext(),
                                context.getConnection(), 
                                size, 
                                size, 
                                0, 
                                address);
                    }
                }
            }
            // Assembled pieces replace whatever location the loop ended with. They also bypass the
            // size check below.
            if(locationPieces != null){
                /*
                 *  We have some pieces to put together  
                 */
                location = exprLocFactory.createPieceLocation(context.getExecutionContext(), context.getConnection(), SymbolUtil.getSymbolSize(dataType, context), locationPieces);
                return location;
            }

            // A location smaller than the symbol cannot hold it
            if ( SymbolUtil.getSymbolSize(dataType, context) > location.getContainerSize() + location.getOffset()) {
                location = new LocationNotPresent(SymbolUtil.getSymbolSize(dataType, context));
            }

            return location;
        } catch (IOException e) {
            throw new DebugException(Messages.DWARF_UNABLE_EVAL_EXPR, e);
        }
    }

    /**
     * The piece is the caller's current location object, modified in place. The caller must
     * therefore start a new location after each piece. Sizes end up in bits, so DW_OP_piece 4
     * gives a 32-bit piece at bit offset 0.
     */
    private void execPiece(DwarfBuffer data, short symbol_code, ISymbolContext context, ISymbol symbol, List<ILocation> pieces, ILocation location) throws IOException, TargetException, PropertyException, DebugException {
        // Pick the size
        long bit_offset = 0 ;
        long bit_size = data.readUnsignedLEB128() ;
        if (symbol_code == 0x9d) bit_offset = data.readUnsignedLEB128() ;
        else                     bit_size *= Byte.SIZE ;
        ILocation piece = location ;
        piece.setOffset(bit_offset);
        piece.setSize(bit_size);
        pieces.add(piece);
    }

    private ILocation execRegN(short symbol_code, ISymbolContext context, ITypeSymbol dataType) throws DebugException {
        // 0x50 - 0x6f
        long regno = (long) symbol_code - 80;
        return getRegister(context, dataType, regno);
    }

    private ILocation execRegX(DwarfBuffer data, ISymbolContext context, ITypeSymbol dataType) throws IOException, DebugException {
        // 0x90 DW_OP_regx: the DW_OP_regx operation has a single unsigned
        // LEB128 literal operand that represents a register number.
        //
        // Get the register number
        long regno = data.readUnsignedLEB128();
        return getRegister(context, dataType, regno);
    }

    private ILocation getRegister(ISymbolContext context, ITypeSymbol dataType, long regno) throws DebugException {
        // Map the DWARF register number to a register name
        IArchtitecturalDwarfRegisterNameProvider provider = callbacks.getArchRegisterNameProvider();
        // A DWARF number the current frame has no register for raises an exception rather than
        // yielding a not-present location.
        IRegisterName reg_name = provider.lookupName(regno);
        // Look for a register
        IRegister reg = context.getStackFrame().findRegister(reg_name);
        // If there is not register throw an exception
        if (reg == null) throw new DebugException(Messages.DWARF_CANT_FIND_REGISTER.format(reg_name));
        long dataTypeSize = SymbolUtil.getSymbolSize(dataType, context);
        long regContainerSize = reg.getSize() ;
        // The data sits at the top of the register: container size minus data size. For example, 8
        // bits of data in a 32-bit register give offset 24.
        return exprLocFactory.createRegisterLocation(regContainerSize, dataTypeSize, regContainerSize-dataTypeSize, true, true, reg);
        
    }

}
