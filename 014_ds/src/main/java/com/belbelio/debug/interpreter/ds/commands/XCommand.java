package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.symbols.CodeObjectSymbolResolver;
import com.belbelio.debug.core.engine.symbols.SymbolQuality;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSIntParser;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.output.DSOutputStyler;
import com.belbelio.debug.output.OutputFormatter;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Platform;

import java.io.CharArrayWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>x</code> implementation
 */
public class XCommand extends AbstractDSCommand
{
    /**
     * Pattern to match the formatting of the command flags
     */
    private static Pattern FMT_PATTERN = java.util.regex.Pattern.compile("\\/(\\d*)(\\w*)");

    /*
     * Cache of basetype relating to different size of integer
     */
    private static ITypeSymbol INT_BASE_TYPE = null;
    /**
     * These caches are static, so they are shared by every x command; they are cleared whenever
     * a different symbol context is used.
     */
    private static ITypeSymbol LONG_LONG_BASE_TYPE = null;
    private static ITypeSymbol SHORT_BASE_TYPE = null;
    private static ITypeSymbol CHAR_BASE_TYPE = null;

    private static ITypeSymbol UNSIGNED_INT_BASE_TYPE = null;
    private static ITypeSymbol UNSIGNED_LONG_LONG_BASE_TYPE = null;
    private static ITypeSymbol UNSIGNED_SHORT_BASE_TYPE = null;
    private static ITypeSymbol UNSIGNED_CHAR_BASE_TYPE = null;

    /**
     * Symbol context the cached base types were looked up in
     */
    private static ISymbolContext CACHE_CONTEXT = null;

    /**
     * Options for memory width
     */
    private static String WIDTH_OPTONS = "bhwg";

    /**
     * Number of units to print; if null use default
     */
    private Integer count = null;

    /**
     * Expression parameter; if null default to the saved address
     */
    private String expression;

    /**
     * Expression evaluator
     */
    private final IExpressionEvaluator evaluator;

    /**
     * Width of one unit; if null default to last width
     */
    private Integer width = null;

    /**
     * Width of a line in units; Initialised from width
     */
    private int lineWidth = 0;

    /**
     * The formatter to use for displaying the values
     */
    private final IExpressionValueFormatter formatter;

    /**
     * Number of bytes to read: count multiplied by width
     */
    private int size;

    /**
     * Output styler configuration
     */
    private OutputStylerConfiguration stylerConfig;

    /**
     * Flag to indicate memory should be disassembled
     */
    private boolean disassemble = false;

    /**
     * Printer that is responsible for formatting output
     *
     * @param pe
     *            Parsed Command Expression
     */
    public XCommand
    (
        ParsedCommand pe         ,
        ICommandHandle handle
    )
    throws ExpressionEvalException
    {
        super(pe, handle);
        formatter = OutputFormatter.create(OutputFormatter.Kind.DS);
        // A C evaluator gives the type and container size of the address expression.
        evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");

        // Override the width calculation, the widths are different for
        // different sizes in the x command.
        formatter.setOutputValueStyler(new DSOutputStyler()
        {
            @Override
            protected Integer getWidth(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style) throws DebugException
            {
                // Every unit is padded by the x command's own rule for the current width and
                // style, not by the styler's type-based width.
                return XCommand.this.getPaddedWidth();
            }
        });
    }

    /**
     * Calculates the padded output width of one unit for the current style
     * option and width.
     *
     * @return the padded width
     */
    private int getPaddedWidth()
    {
        // Any style not listed below keeps a padding of 1.
        int paddingWidth = 1;
        String opt = getStyleOption();

        if(opt.equals("/x"))
        {
            // Hex uses two digits per byte, so width 4 pads to 8.
            paddingWidth = width * 2;
        }
        else if(opt.equals("/t"))
        {
            // Binary uses eight digits per byte, so width 2 pads to 16.
            paddingWidth = width * 8;
        }
        else if(opt.equals("/d") || opt.equals("/s"))
        {
            paddingWidth = 1;
        }
        else if(opt.equals("/o"))
        {
            paddingWidth = 1;
        }

        return  paddingWidth;
    }

    /**
     * Will return the relevant style option.
     *
     * @return relevant style option.
     */
    private String getStyleOption()
    {
        // Requires stylerConfig to be set with at least one option; execute sets it before any
        // value is formatted.
        return stylerConfig.getOptions().get(0);
    }

    @Override
    public ICommandResult execute
    (
        IConnection context,
        IExecutionContext execContext,
        DSInternalState state
    )
    throws DSException
    {
        /*
         * When x is repeated without options, reuse the previous settings.
         */
        if (count == null)
        {
            // With no count given, the previous x count is reused; a given count is stored for
            // later repeats. Width below follows the same rule.
            count = state.getMemoryDumpCount();
        }
        else
        {
            state.setMemoryDumpCount(count);
        }

        if (width == null)
        {
            width = state.getLastMemoryDumpWidth();
        }
        else
        {
            state.setLastMemoryDumpWidth(width);
        }

        // Total bytes to read, e.g. /8xw gives 8 * 4 = 32.
        size = count * width;

        // Units per line: 8 for byte, halfword and giant widths, 4 otherwise. Word width therefore
        // prints 16 bytes per line, giant 64.
        switch (width)
        {
        case 1:
            lineWidth = 8;
            break;
        case 2:
            lineWidth = 8;
            break;
        case 8:
            lineWidth = 8;
            break;
        default:
            lineWidth = 4;
            break;
        }

        IAddress address = null;
        long valueSize = 0;
        ITypeSymbol ptrType;

        /* If x command supplied an [address]
         *      - Calculate ptrType from given expression
         * else
         *  If the outputted x command exists
         *      - Calculate ptrType = pointer[type:'x']
         *  Else
         *      - Calculate ptrType[type:'x'][:'int'] from execution state
         */

        if (expression != null)
        {
            try
            {
                // if we have an address expression use it
                address = parseAddress(state.getSymbolContext(execContext),
                                       expression);

                // The expression is evaluated a second time, here for its type and container size,
                // which make the pointer type saved for the next repeat.
                IExpressionValue value = evaluator.evaluate(expression, state.getSymbolContext(execContext));
                ptrType = SymbolUtil.getPointer(value.getTypeSymbol(), state.getSymbolContext(execContext)); // ptr[type:'x']
                valueSize = value.getLocation().getContainerSize();
            }
            catch (DebugException e)
            {
                throw new DSException(Messages.INVALID_ADDRESS_PARAMETER.format(expression), e);
            }
        }
        else
        {
            try
            {
                // no address
                IExpressionValue value = state.getLastPrintedAddress();

                if (value != null) // x has previously been issued
                {
                    // The saved value holds the address to continue from: the one after the last
                    // unit that x printed, or the address that print or memory set last named.
                    address = value.readTypedAsAddress(execContext);
                    ptrType = SymbolUtil.getPointer(value.getTypeSymbol(), state.getSymbolContext(execContext)); // ptr[type:'x']
                    valueSize = value.getLocation().getContainerSize();
                }
                else
                {
                    // use the execution address for the target
                    // and return a pointer to an int
                    address = context.getExecutionState().getExecutionAddress(execContext);
                    ptrType = SymbolUtil.getPointer(getType(state.getSymbolContext(execContext), false), state.getSymbolContext(execContext)); // ptr[type:'int']
                    // With no previous x, the saved value is treated as a 32-bit int pointer.
                    valueSize = 32; // 32 bits
                }
            }
            catch (TargetException e)
            {
                throw new DSException(Messages.VALUE_NOT_AVAILABLE, e);
            }
            catch (DebugException e)
            {
                throw new DSException(Messages.VALUE_NOT_AVAILABLE, e);
            }
        }

        // The output style follows the same rule as count and width: reuse the saved one if none
        // was given, otherwise save the new one.
        if (stylerConfig == null)
        {
            stylerConfig = state.getOutputStyleConfig();
        }
        else
        {
            state.setOutputStyleConfig(stylerConfig);
        }

        formatter.setStyle(stylerConfig);

        try
        {
            // Check for overflow
            if ((size > 0) && address.compareTo(address.addOffset(size - 1)) > 0)
            {
                throw new DSException(Messages.READ_OFF_END_OF_MEMORY.format(size, address));
            }

            if (disassemble)
            {
                disassembleMemory(context, execContext, address, state);
            }
            else
            {
                byte[] data = context.getDataMemoryAccess().readMemory(execContext, address, size);

                printMemory(context.getSymbolContext(execContext), address, data, state);
            }

            // Ptr value to be output in next address
            long nextAddrVal = address.offsetFrom(context.getAddressFactory().createAddress(address.getAddressSpace(), 0L)) + size;
            byte[] nextAddrBA = valueSize > 32 ? ByteManipulator.bytesFromLong(nextAddrVal) : ByteManipulator.bytesFromInt((int) nextAddrVal);
            // Stored with the pointer type so that a bare repeated x can read it back as an
            // address.
            IExpressionValue nextAddr = new ExpressionLocationFactory().createValueLocation(context.getSymbolContext(execContext), ptrType, valueSize, valueSize, 0L, nextAddrBA);
            state.setLastPrintedAddress(nextAddr);
        }
        catch (DSException ge)
        {
            // Rethrown unchanged so its own message is not replaced by the generic read error
            // below.
            throw ge;
        }
        catch (DebugException de)
        {
            throw new DSException(Messages.UNABLE_TO_READ_FROM_MEMORY, de);
        }

        return getCommandResult();
    }


    private void disassembleMemory
    (
        IConnection context,
        IExecutionContext execContext,
        IAddress address,
        DSInternalState state
    )
    throws DebugException
    {
        StringBuilder buffer = new StringBuilder();
        String separator = "";

        int byteCount = 0;

        // Here count means instructions, not units. The address advances by each decoded
        // instruction's size, so variable-length instructions are stepped correctly.
        for (int printedCount = 0; printedCount < count; ++printedCount)
        {
            buffer.append(separator);

            IAddress currentAddress = address.addOffset(byteCount);
            buffer.append(currentAddress.toString());
            buffer.append(" ");
            String symString = addressToPrevSymbolString(currentAddress, context.getSymbolContext(execContext));
            if(symString != null)
            {
                buffer.append("<");
                buffer.append(symString);
                buffer.append(">");
            }

            buffer.append(": ");

            IInstructionDisassembler disassembler = context.getDisassembler();
            IInstructionSet instSet = state.getArmMode(currentAddress);
            IDisassemblyDetails info;

            // With no known instruction set, the disassembler reads and decodes by itself.
            // Otherwise the maximum instruction size is read in the byte order that applies at
            // that address.
            if (instSet == null)
            {
                info = disassembler.disassemble(execContext, new CodeObjectSymbolResolver(context), null, null, 0, currentAddress, false, false);
            }
            else
            {
                ByteOrder endian = context.getMemoryContext().getMemoryByteOrder(execContext, currentAddress);
                byte[] data = context.getCodeMemoryAccess().readMemory(execContext, currentAddress, instSet.getMaximumInstructionSize(), 0, true);

                info = disassembler.disassemble(execContext, new CodeObjectSymbolResolver(context), instSet, endian, currentAddress, data, false);
            }

            byteCount += info.getInstructionSize();

            buffer.append(info.getDisassembly());

            // The separator goes before every entry but the first, so the output has no trailing
            // line break.
            separator = Platform.LS;
        }

        getCommandResult().addInfo(new UnlocalisedMessage(buffer.toString()));
    }


    private String addressToPrevSymbolString(IAddress address, ISymbolContext context) throws DebugException
    {
        StringBuilder buffer = new StringBuilder();
        List<IAddressRangeSymbol> symbols = context.getSymbolTable().findNearestSymbolsByAddress(address, SymbolFilterFactory.getFilter(SymbolKinds.CODE_OBJECT));

        symbols = SymbolQuality.getBestSymbols(symbols);

        // With no matching symbol, the caller prints no label.
        if(symbols.size() == 0)
        {
            return null;
        }

        // The last of the best-quality symbols is used.
        ISymbol symbol = symbols.get(symbols.size() - 1);
        buffer.append(symbol.getName());

        IAddress symbolAddress = SymbolUtil.getAddress(symbol, context);
        // An offset is added only when the address is past the symbol's start, e.g. main+12; at
        // the start itself, only the name is shown.
        if(symbolAddress != null && address.compareTo(symbolAddress) > 0)
        {
            long diff = address.offsetFrom(symbolAddress);
            buffer.append("+");
            buffer.append(diff);
        }

        return buffer.toString();
    }


    private void printMemory
    (
        ISymbolContext context,
        IAddress address,
        byte[] data,
        DSInternalState state
    )
    throws DebugException
    {
        StringBuilder buffer = new StringBuilder();

        IAddress lastAddress = address;
        String separator = "";

        // Steps one line of bytes at a time. The inner loop also stops at size, so the last line
        // can be short: count 10 at word width gives lines of 4, 4 and 2 units.
        for(int lineOffset = 0; lineOffset < size; lineOffset += (width * lineWidth))
        {
            buffer.append(separator);
            printLineStart(context, address, buffer, lineOffset);

            boolean first = true;
            for(int columnOffset = 0; (columnOffset < ((width * lineWidth)) && (lineOffset + columnOffset < size)); columnOffset += width)
            {
                if (!first)
                {
                    buffer.append("\t");
                }
                else
                {
                    first = false;
                }
                // pos is a byte offset into data and is always a multiple of width.
                printValue(context, buffer, formatter, address, lineOffset + columnOffset, data);
                lastAddress = lastAddress.addOffset(width);
            }

            separator = Platform.LS;
        }

        getCommandResult().addInfo(new UnlocalisedMessage(buffer.toString()));
    }

    private void printLineStart
    (
        ISymbolController     context,
        IAddress              address,
        StringBuilder         buffer,
        int                   lineOffset
    )
    throws DebugException
    {
        IAddress currentAddress = address.addOffset(lineOffset);
        String currentSymbol = SymbolUtil.getSymbolNameAtAddress(context, currentAddress);

        buffer.append(currentAddress.toString());

        if (currentSymbol != null)
        {
            // The symbol label appears only when a symbol starts exactly at the line's first
            // address.
            buffer.append(new StringBuilder(" <") //$NON-NLS-1$
                                  .append(currentSymbol).append(">"). //$NON-NLS-1$
                                  toString());
        }
        buffer.append(":  "); //$NON-NLS-1$
    }


    private void printValue
    (
        ISymbolContext context,
        StringBuilder              buffer,
        IExpressionValueFormatter  formatter,
        IAddress                   address,
        int                        pos,
        byte[]                     data
    )
    throws DebugException
    {
        CharArrayWriter caw = new CharArrayWriter();

        IExpressionValue value = getValue(context, address, pos, data);

        formatter.write(context.getExecutionContext(), caw, value, ""); //$NON-NLS-1$
        buffer.append(caw.toString());
    }

    /**
     * Returns a type depending on the width of the selected option and whether
     * or not one of the signed options was set.
     *
     * @param context
     * @param useSigned
     *            true - signed type false - unsigned type
     * @return a type depending on the width of the selected option and whether
     *         or not one of the signed options was set
     * @throws TargetException
     * @throws PropertyException
     * @throws DebugException
     */
    public ITypeSymbol getType(ISymbolContext context, boolean useSigned) throws TargetException, PropertyException, DebugException
    {
        // Returns null for any width other than 1, 2, 4 or 8. Each width and signedness pair is
        // looked up once per symbol context and then served from the static cache.
        if (context != CACHE_CONTEXT)
        {
            INT_BASE_TYPE = null;
            LONG_LONG_BASE_TYPE = null;
            SHORT_BASE_TYPE = null;
            CHAR_BASE_TYPE = null;
            UNSIGNED_INT_BASE_TYPE = null;
            UNSIGNED_LONG_LONG_BASE_TYPE = null;
            UNSIGNED_SHORT_BASE_TYPE = null;
            UNSIGNED_CHAR_BASE_TYPE = null;
            CACHE_CONTEXT = context;
        }
        if (width == 8)
        {
            if (useSigned)
            {
                if (LONG_LONG_BASE_TYPE != null)
                {
                    return LONG_LONG_BASE_TYPE;
                }
                LONG_LONG_BASE_TYPE = getType(context,  "long long", width*8 );
                return LONG_LONG_BASE_TYPE;
            }
            else
            {
                if (UNSIGNED_LONG_LONG_BASE_TYPE != null)
                {
                    return UNSIGNED_LONG_LONG_BASE_TYPE;
                }
                UNSIGNED_LONG_LONG_BASE_TYPE = getType(context,  "unsigned long long", width*8 );
                return UNSIGNED_LONG_LONG_BASE_TYPE;
            }
        }
        else if (width == 4)
        {
            if (useSigned)
            {
                if (INT_BASE_TYPE != null)
                {
                    return INT_BASE_TYPE;
                }
                INT_BASE_TYPE = getType(context,  "int", width*8 );
                return INT_BASE_TYPE;
            }
            else
            {
                if (UNSIGNED_INT_BASE_TYPE != null)
                {
                    return UNSIGNED_INT_BASE_TYPE;
                }
                UNSIGNED_INT_BASE_TYPE = getType(context,  "unsigned int", width*8 );
                return UNSIGNED_INT_BASE_TYPE;
            }
        }
        else if (width == 2)
        {
            if (useSigned)
            {
                if (SHORT_BASE_TYPE != null)
                {
                    return SHORT_BASE_TYPE;
                }
                SHORT_BASE_TYPE = getType(context,  "short", width*8 );
                return SHORT_BASE_TYPE;
            }
            else
            {
                if (UNSIGNED_SHORT_BASE_TYPE != null)
                {
                    return UNSIGNED_SHORT_BASE_TYPE;
                }
                UNSIGNED_SHORT_BASE_TYPE = getType(context,  "unsigned short", width*8 );
                return UNSIGNED_SHORT_BASE_TYPE;
            }
        }
        else if (width == 1)
        {
            if (useSigned)
            {
                if (CHAR_BASE_TYPE != null)
                {
                    return CHAR_BASE_TYPE;
                }
                // Uses signed char so that the plain char name is not matched for the signed
                // 1-byte case.
                CHAR_BASE_TYPE = getType(context,  "signed char", width*8 );
                return CHAR_BASE_TYPE;
            }
            else
            {
                if (UNSIGNED_CHAR_BASE_TYPE != null)
                {
                    return UNSIGNED_CHAR_BASE_TYPE;
                }
                UNSIGNED_CHAR_BASE_TYPE = getType(context,  "unsigned char", width*8 );
                return UNSIGNED_CHAR_BASE_TYPE;
            }
        }

        return null;
    }

    private ITypeSymbol getType(ISymbolContext context, String baseName, int sizeInBits) throws TargetException, PropertyException, DebugException
    {
        ISymbol rootSymbol = context.getSymbolTable().getRootSymbol();
        List<ISymbol> symbols = rootSymbol.findChildSymbols(new NameFilter(baseName, SymbolFilterFactory.BASE_TYPE_FILTER));

        // pick the first base type of the requested name with the requested size
        for (ISymbol symbol : symbols)
        {
            int symbolKind = symbol.getKind();
            // The size comes back as target bytes and is read through the symbol context's
            // execution context.
            byte[] sizeBytes = symbol.asBaseTypeSymbol().getSizeInBits(context).readTyped(context.getExecutionContext());
            int symbolSize = ByteManipulator.intFromBytes(sizeBytes);

            if (symbolKind == SymbolKinds.BASE_TYPE && symbolSize == sizeInBits)
            {
                return symbol.asTypeSymbol();
            }
        }

        return null;
    }

    /**
     * Read data size to fit in ulong and ptr to location
     * @param context
     *
     * @param address    Address of data
     * @param offset     Offset of the data within the block
     * @param data       Byte array from the block read for the memory window
     */
    private IExpressionValue getValue
    (
        ISymbolContext  context,
        IAddress        address,
        int             offset,
        byte[]          data
    )
    throws DebugException
    {
        ITypeSymbol type;
        String opt = getStyleOption();
        // Only /d selects a signed type; every other style shows units as unsigned.
        boolean signed = opt.equals("/d");
        type = getType(context, signed); // finds the relevant type. For example int or signed short

        // Copies exactly one unit. offset + width never exceeds data.length because size is a
        // whole number of widths.
        byte[] unitData = new byte[width];
        // Copy the data into the new byte array
        for(int i=0; i < width; i++)
        {
            unitData[i] = data[i+offset];
        }

        IExecutionContext execContext = context.getExecutionContext();

        // Byte order is taken at this unit's own address, not at the block start.
        LocationValue loc = new LocationValue( width * 8, unitData, context.getConnection().getMemoryContext().getMemoryByteOrder(execContext,address.addOffset(offset)));
        return new ExpressionValue(context, type, loc);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand#validate(com.belbelio.debug.core.interfaces.connection.IConnection )
     */
    @Override
    public void validate(IConnection context) throws DSException
    {
        /*
         * Option is the /[count][format and size letters] parameter. Match with
         * pattern and get dump count and item size parameters
         */
        if (getOptions().size() == 1)
        {
            Parameter option = getOptions().get(0);
            // The option has the form /[count][letters], e.g. /8xw: count 8, hex style, word
            // width.
            Matcher m = FMT_PATTERN.matcher(option.getValue());

            if (m.matches())
            {
                try
                {
                    String intCount = m.group(1);
                    // An empty count group leaves count null, so execute reuses the saved count.
                    if (intCount != null && intCount.length() > 0)
                    {
                        count = DSIntParser.parseInt(m.group(1));
                    }
                }
                catch (NumberFormatException e)
                {
                    throw new DSException(Messages.INVALID_INT_PARAMETER.format(m.group(1)));
                }

                String formatAndSize = m.group(2);

                // Letters are lower-cased and applied in order. A later style letter replaces an
                // earlier one, and so does a later width letter.
                for (int i = 0; i < formatAndSize.length(); i++)
                {
                    processOptions(Character.toLowerCase(formatAndSize.charAt(i)));
                }
            }
        }
        else if (getOptions().size() > 1)
        {
            // Only one option group is accepted; with none, every setting comes from saved state.
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_FLAGS);
        }

        if (getParameters().size() == 1)
        {
            expression = getParameters().get(0).getValue();
        }
        else if (getParameters().size() > 1)
        {
            // At most one expression is accepted; with none, execute continues from the last
            // printed address.
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
        }
    }

    /**
     * Sets the fields based on the contents of the FMT_PATTERN. May throw an
     * exception if pattern is not valid.
     *
     * @param c
     * @throws DSException
     */
    private void processOptions(char c) throws DSException
    {
        // Style letters are checked first, so a letter that is a style option is never treated as
        // a width.
        if (DSOutputStyler.styleOptions.contains("/" + c))
        {
            stylerConfig = new OutputStylerConfiguration(new String[] { "/" + c });
        }
        else if (WIDTH_OPTONS.indexOf(c) != -1)
        {
            if (c == 'b')
                width = 1; // byte
            else if (c == 'h')
                width = 2; // halfword
            else if (c == 'w')
                width = 4; // word
            else if (c == 'g')
                width = 8; // giant
            else
                throw new DSException(Messages.UNDEFINED_OUTPUT_FORMAT.format(c));
        }
        else if (c == 'i')
        {
            disassemble = true;
        }
        else
            throw new DSException(Messages.UNDEFINED_OUTPUT_FORMAT.format(c));
    }

}
