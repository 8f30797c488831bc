/*
 * Reads a block of target memory and renders it as a hex dump, with an optional column of
 * printable characters. The options handled by parseOption set the entry size, byte order, entries
 * per line and which columns appear. executeImpl then resolves the address range, picks the byte
 * order, reads the bytes and hands them to printData. printData walks the bytes one entry at a
 * time through addEntry, which decodes each value in the chosen byte order and collects characters
 * via getChar. printLine writes one line for every width entries. Format, order and width are
 * instance fields, so they only take effect if options are parsed before execution.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Allows the user to examine the contents of memory.
 * 
 * 
 */
public class DataDumpCommand extends AbstractMemoryCommand
{

    /**
     * Number of bytes read when the address parameter gives no end address.
     */
    private static final long DEFAULT_BYTES_READ = 32;

    /**
     * Option names as the user types them; parseOption compares them case-insensitively.
     */
    private static final String OPTION_FORMAT_BYTE = "Byte";
    private static final String OPTION_FORMAT_WORD = "Word";
    private static final String OPTION_FORMAT_LONG = "Long";
    private static final String OPTION_FORMAT_QUAD = "Quad";
    private static final String OPTION_FORMAT_TBYTE = "TByte";
    private static final String OPTION_FORMAT_TWORD = "TWord";
    private static final String OPTION_FORMAT_FLOAT = "Float";
    private static final String OPTION_FORMAT_BE = "BE";
    private static final String OPTION_FORMAT_LE = "LE";
    private static final String OPTION_NOHEX = "NoHex";
    private static final String OPTION_NOASCII = "NoAscii";
    private static final String OPTION_WIDTH = "WIDTH";
    private static final String OPTION_PC8 = "PC8";
    private static final String OPTION_ORIENT = "Orient";
    private static final String OPTION_NOORIENT = "NoOrient";
    private static final String OPTION_MARK = "MARK";
    private static final String OPTION_FLAG = "Flag";
    private static final String OPTION_TRACK = "Track";
    private static final String OPTION_CACHE = "CACHE";

    /**
     * Entry size used by printData: LONG, meaning 4-byte entries, unless an option chooses
     * another.
     */
    private DataFormatOption dataFormat = DataFormatOption.LONG;
    /**
     * Byte order actually used for decoding. executeImpl overwrites it from byteOrderOption or
     * from the region table; otherwise it keeps its previous value, which starts as little-endian.
     */
    private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
    /**
     * Order forced by the LE or BE option. Null means no such option was given, and the region
     * table decides instead.
     */
    private ByteOrder byteOrderOption = null;
    /**
     * Counts entries per output line, not bytes. With the default 4 and LONG format, each line
     * covers 16 bytes.
     */
    private int width = 4;

    /**
     * Column switches cleared by NoHex and NoAscii. With both cleared, each line holds only the
     * address.
     */
    private boolean printHex = true;
    private boolean printAscii = true;

    @Override
    protected void doInitialize()
    {
        // not required
    }

    /**
     * Parses the options applicable to this command.
     * <p>
     * See {@link AbstractCommand#initializeOptions(Map)}.
     * 
     * @param optionsMap map of options
     */
    @Override
    protected void initializeOptions(Map<String, Boolean> optionsMap)
    {
        // Lets the base class process the map first; the dump-specific options are added after it.
        super.initializeOptions(optionsMap);

        // Every option mapped to true has a branch in parseOption. The ones mapped to false have
        // no branch there, so they do not change the dump even if they reach parseOption.
        fKnownOptions.put(OPTION_FORMAT_BYTE, true);
        fKnownOptions.put(OPTION_FORMAT_WORD, true);
        fKnownOptions.put(OPTION_FORMAT_LONG, true);
        fKnownOptions.put(OPTION_FORMAT_QUAD, true);
        fKnownOptions.put(OPTION_FORMAT_TBYTE, false);
        fKnownOptions.put(OPTION_FORMAT_TWORD, false);
        fKnownOptions.put(OPTION_FORMAT_FLOAT, false);
        fKnownOptions.put(OPTION_FORMAT_BE, true);
        fKnownOptions.put(OPTION_FORMAT_LE, true);
        fKnownOptions.put(OPTION_NOHEX, true);
        fKnownOptions.put(OPTION_NOASCII, true);
        fKnownOptions.put(OPTION_WIDTH, true);
        fKnownOptions.put(OPTION_PC8, false);
        fKnownOptions.put(OPTION_ORIENT, false);
        fKnownOptions.put(OPTION_NOORIENT, false);
        fKnownOptions.put(OPTION_MARK, false);
        fKnownOptions.put(OPTION_FLAG, false);
        fKnownOptions.put(OPTION_TRACK, false);
        fKnownOptions.put(OPTION_CACHE, false);
    }

    /**
     * Parses the options specific to this command.
     * <p>
     * See {@link AbstractCommand#parseOption(String, String[])}.
     * 
     * @param option the name of the option (as read from the debug command)
     * @param arguments the arguments (if any) supplied with the option (as read
     *            from the debug command)
     */
    @Override
    protected void parseOption(String option, String[] arguments)
    {
        // The checks are separate ifs rather than else-ifs, and each one assigns a field. If
        // parseOption is called for Byte and then for Word, words are dumped.
        if (option.equalsIgnoreCase(OPTION_FORMAT_BYTE))
        {
            dataFormat = DataFormatOption.BYTE;
        }
        if (option.equalsIgnoreCase(OPTION_FORMAT_WORD))
        {
            dataFormat = DataFormatOption.WORD;
        }
        if (option.equalsIgnoreCase(OPTION_FORMAT_LONG))
        {
            dataFormat = DataFormatOption.LONG;
        }
        if (option.equalsIgnoreCase(OPTION_FORMAT_QUAD))
        {
            dataFormat = DataFormatOption.QUAD;
        }
        // LE and BE set byteOrderOption rather than byteOrder. This lets executeImpl tell an
        // explicit choice from the default and skip the region-table lookup.
        if (option.equalsIgnoreCase(OPTION_FORMAT_LE))
        {
            byteOrderOption = ByteOrder.LITTLE_ENDIAN;
        }
        if (option.equalsIgnoreCase(OPTION_FORMAT_BE))
        {
            byteOrderOption = ByteOrder.BIG_ENDIAN;
        }
        if (option.equalsIgnoreCase(OPTION_NOASCII))
        {
            printAscii = false;
        }
        if (option.equalsIgnoreCase(OPTION_NOHEX))
        {
            printHex = false;
        }
        if (option.equalsIgnoreCase(OPTION_WIDTH))
        {
            // Long.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so "0x10" gives
            // 16. A missing argument throws ArrayIndexOutOfBoundsException, and text that is not a
            // number or a width of zero throws NumberFormatException.
            int value = Long.decode(arguments[0]).intValue();
            if (value == 0)
            {
                throw new NumberFormatException(OPTION_WIDTH + " must be non-zero: " + arguments[0]);
            }
            width = value;
        }
    }

    /**
     * Implementation method executed when the command object is executed. Read
     * the data at the address parameter given to the command and display it.
     * 
     * @param context the context state object to communicate with Engine Core
     * @param state CMM Interpreter state to use when executing this command
     * @return A {@link ICommandResult} object encapsulating the result
     * 
     * @see com.belbelio.debug.interpreter.cmm.commands.AbstractCommand#executeImpl(IConnection,
     *      CMMInternalState)
     */
    @Override
    protected ICommandResult executeImpl(IConnection context, CMMInternalState state)
    {
        ICommandResult result = getCommandResult();

        StringBuilder sb = new StringBuilder();

        try
        {
            IMemoryAccess memoryAccess = context.getDataMemoryAccess();

            String addrString = getAddressParameter();

            // The address text becomes a range using the interpreter's shared current execution
            // context. The range start is where reading begins, and its end, if present, sets the
            // length.
            IAddressRange range = CMMAddressRange.create(addrString, context, state.getInterpreter().getSharedState()
                .getCurrentExecutionContext());

            IAddress startAddress = range.getStart();

            // An explicit LE or BE option wins. Only without one is the order taken from the
            // memory region that contains the start address.
            if (byteOrderOption == null)
            {
                // Any level of this lookup may be missing: memory context, region table, region
                // for the address, or byte-order property. In each of those cases byteOrder keeps
                // its current value.
                if (context.getMemoryContext() != null)
                {
                    IMemoryAreaTable<RegionTableProperties> regionTable = context.getMemoryContext()
                        .getRegionTable();
    
                    if (regionTable != null)
                    {
                        RegionTableProperties properties = regionTable.find(startAddress);
                        if (properties != null)
                        {
                            if (properties.contains(RegionTableProperties.BYTE_ORDER))
                            {
                                // The region stores the debugger's own ByteOrder type, not
                                // java.nio's, hence the fully qualified type argument. Its
                                // big-endian-data flag is mapped onto the NIO order that the
                                // ByteBuffer needs.
                                if (properties.<com.belbelio.debug.core.interfaces.expressions.ByteOrder> getProperty(RegionTableProperties.BYTE_ORDER)
                                    .isBigEndianData())
                                {
                                    byteOrder = ByteOrder.BIG_ENDIAN;
                                }
                                else
                                {
                                    byteOrder = ByteOrder.LITTLE_ENDIAN;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                byteOrder = byteOrderOption;
            }

            long length = DEFAULT_BYTES_READ;
            IAddress endAddress = range.getEnd();

            if (endAddress != null)
            {
                // The end address is inclusive, so one is added. A range from 0x1000 to 0x100F
                // gives 16 bytes, and a single-address range gives 1.
                length = endAddress.offsetFrom(startAddress) + 1;
            }

            IExecutionContext execContext = state.getCurrentExecutionContext();
            // Memory is read in the context returned by state.getCurrentExecutionContext(), with
            // the length narrowed to int for readMemory.
            byte[] data = memoryAccess.readMemory(execContext, startAddress, (int)length);

            printData(sb, startAddress, data);
        }
        catch (DebugException e)
        {
            // A DebugException from any step above is recorded as an error instead of propagating.
            // If it occurs at or before the read, printData never runs and sb stays empty.
            result.addError(e);
        }

        // The text is added as info in every case, so after an early failure the result carries an
        // error plus an empty info message.
        result.addInfo(new UnlocalisedMessage(sb.toString()));
        return result;
    }

    /**
     * Print the data to a resizeable buffer.
     * 
     * @param sb the buffer to print to.
     * @param address the start address.
     * @param data the data.
     * @throws AddressFormatException if an address format exception occurs.
     */
    private void printData(StringBuilder sb, IAddress address, byte[] data) throws AddressFormatException
    {
        // Wrapping shares the array, so the buffer's reads and getChar's direct indexing see the
        // same bytes. The buffer's position advances with each get, while offset tracks the same
        // position separately.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Byte order changes only the decoded values; the character column always follows memory
        // order. For bytes 41 42 43 44 in LONG format, little-endian decodes 0x44434241 and
        // big-endian decodes 0x41424344, yet both show ABCD.
        buffer.order(byteOrder);

        int count = 0;
        int offset = 0;

        // entryLength must equal the number of bytes addEntry consumes for the format. The loop
        // condition relies on it to stop before a partial entry.
        int entryLength = 1;
        switch (dataFormat)
        {
            case BYTE:
                entryLength = 1;
                break;
            case WORD:
                entryLength = 2;
                break;
            case LONG:
                entryLength = 4;
                break;
            case QUAD:
                entryLength = 8;
                break;
            default:
                break;
        }

        StringBuilder hexString = new StringBuilder();
        StringBuilder asciiString = new StringBuilder();
        String addressString = address.toString();

        // Only whole entries are printed: 10 bytes in LONG format give two entries, and the last 2
        // bytes are not shown. An empty read prints no line at all, because count stays 0 and the
        // padding branch is skipped.
        while ((offset + entryLength) <= data.length)
        {
            offset = addEntry(dataFormat, offset, buffer, data, hexString, asciiString);
            count++;

            // A line is written after every width entries. The next line's address is the start
            // plus the bytes consumed so far, for example start+16 for the second line with width
            // 4 and LONG.
            if ((count % width) == 0)
            {
                printLine(sb, addressString, hexString.toString(), asciiString.toString());
                hexString = new StringBuilder();
                asciiString = new StringBuilder();
                addressString = address.addOffset(offset).toString();
            }
        }

        // A partial last line gets one blank run per missing entry, with a run length that depends
        // on the format. This fills the hex column out to width entries before the characters are
        // appended.
        if ((count % width) != 0)
        {
            while (count % width != 0)
            {
                switch (dataFormat)
                {
                    case BYTE:
                        hexString.append("     ");
                        break;
                    case WORD:
                        hexString.append("       ");
                        break;
                    case LONG:
                        hexString.append("           ");
                        break;
                    case QUAD:
                        hexString.append("                   ");
                        break;
                    default:
                        break;
                }
                count++;
            }
            printLine(sb, addressString, hexString.toString(), asciiString.toString());
        }
    }

    /**
     * Appends one entry to both columns and returns the offset just past it. offset must stay in
     * step with the buffer's position, because the value comes from the buffer's relative get and
     * the characters come from data[offset].
     */
    private int addEntry(DataFormatOption dataFormat, int offset, ByteBuffer buffer, byte[] data,
        StringBuilder hexString, StringBuilder asciiString)
    {
        switch (dataFormat)
        {
            case BYTE:
                hexString.append(" ");
                hexString.append(HexNumberHelper.toHexString(buffer.get()));
                asciiString.append(getChar(data, offset));
                offset++;
                break;
            // Multi-byte cases emit one hex value but one character per byte, so a WORD entry adds
            // two characters and a QUAD entry adds eight.
            case WORD:
                hexString.append(" ");
                hexString.append(HexNumberHelper.toHexString(buffer.getShort()));
                asciiString.append(getChar(data, offset));
                asciiString.append(getChar(data, offset + 1));
                offset += 2;
                break;
            case LONG:
                hexString.append(" ");
                hexString.append(HexNumberHelper.toHexString(buffer.getInt()));
                asciiString.append(getChar(data, offset));
                asciiString.append(getChar(data, offset + 1));
                asciiString.append(getChar(data, offset + 2));
                asciiString.append(getChar(data, offset + 3));
                offset += 4;
                break;
            case QUAD:
                hexString.append(" ");
                hexString.append(HexNumberHelper.toHexString(buffer.getLong()));
                asciiString.append(getChar(data, offset));
                asciiString.append(getChar(data, offset + 1));
                asciiString.append(getChar(data, offset + 2));
                asciiString.append(getChar(data, offset + 3));
                asciiString.append(getChar(data, offset + 4));
                asciiString.append(getChar(data, offset + 5));
                asciiString.append(getChar(data, offset + 6));
                asciiString.append(getChar(data, offset + 7));
                offset += 8;
                break;
            default:
                break;
        }

        return offset;
    }

    /**
     * Get a char corresponding to the byte at the given offset.
     * 
     * @param data the data to retrieve the character from.
     * @param offset the offset.
     * @return the character.
     */
    private char getChar(byte[] data, int offset)
    {
        // Java bytes are signed, so 0x80 to 0xFF become chars of 0xFF80 and above and fail the
        // test. Only 32 to 126 are shown as themselves: 0x41 gives 'A', while 0x0A or 0x80 give
        // '.'.
        char value = (char)(data[offset]);
        if ((value > 31) && (value < 127))
        {
            return value;
        }
        return '.';
    }

    private void printLine(StringBuilder sb,
                           String address,
                           String hex,
                           String ascii)
    {
        // The address always starts the line. The hex part gets " |" with no space after it,
        // because each entry already begins with one. The character part gets " | ", because its
        // characters are joined with no separator.
        sb.append(address);
        if (printHex)
        {
            sb.append(" |");
            sb.append(hex);
        }
        if (printAscii)
        {
            sb.append(" | ");
            sb.append(ascii);
        }
        sb.append(Platform.LS);
    }

}
