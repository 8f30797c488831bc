/*
 * Sets or checks target memory from an expression: the option and parameter parsers fill the
 * format, byte order, expression text and action fields, and executeImpl then reads them.
 * executeImpl evaluates the expression to a base-type value and copies its bytes into a 1, 2, 4 or
 * 8 byte pattern in the chosen byte order. It then writes that pattern, or compares memory against
 * it, repeating the pattern over the whole address range. A byte order recorded in the region
 * table for the start address takes precedence over the %LE/%BE flag.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.MutableMemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.CMMVariableResolver;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.util.HexNumberHelper;

import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Map;

public class DataSetCommand extends AbstractMemoryCommand {
	
	private static final String OPTION_VERIFY = "Verify";
	private static final String OPTION_COMPARE = "ComPare";
	
	private static final String FORMAT_BYTE = "Byte";
	private static final String FORMAT_WORD = "Word";
	private static final String FORMAT_LONG = "Long";
	private static final String FORMAT_QUAD = "Quad";
	private static final String FORMAT_TBYTE = "TByte";
	private static final String FORMAT_TWORD = "TWord";
	private static final String FORMAT_FLOAT = "Float";
	private static final String FORMAT_FLOAT_IEEE = "Float.ieee";
	private static final String FORMAT_FLOAT_IEEEDBL = "Float.ieeedbl";
	private static final String FORMAT_BE = "BE";
	private static final String FORMAT_LE = "LE";
	
	private static final String FORMAT_ABBR_BYTE = "B";
	private static final String FORMAT_ABBR_WORD = "W";
	private static final String FORMAT_ABBR_LONG = "L";
	private static final String FORMAT_ABBR_QUAD = "Q";
	private static final String FORMAT_ABBR_TBYTE = "TB";
	private static final String FORMAT_ABBR_TWORD = "TW";
	private static final String FORMAT_ABBR_FLOAT = "F";
	private static final String FORMAT_ABBR_FLOAT_IEEE = "F.i";
	private static final String FORMAT_ABBR_FLOAT_IEEEDBL = "F.id";
	
	/**
	 * Chosen by the options: Verify gives WRITE_AND_COMPARE and ComPare gives COMPARE; with
	 * neither option the field default WRITE stays.
	 */
	enum Action {
		WRITE,
		WRITE_AND_COMPARE,
		COMPARE
	};
	
	/**
	 * Defaults used when no % flag is given: a two-byte word, little-endian, plain write;
	 * exprString stays null until parseParameters finds a non-flag parameter.
	 */
	private DataFormatOption dataFormat = DataFormatOption.WORD;
	private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
	private String exprString = null;
	private Action action = Action.WRITE;

	public DataSetCommand() {
		super();
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void initializeOptions(Map<String, Boolean> optionsMap) {
		super.initializeOptions(optionsMap);
		
		// Registers both option names with the value true so the base option handling recognises
		// them alongside the options the superclass adds.
		fKnownOptions.put(OPTION_VERIFY, true);
		fKnownOptions.put(OPTION_COMPARE, true);
	}
	
	@Override
	protected void parseOption(String option, String[] arguments) {
		// Both checks run independently, so if several options are given, the last one parsed
		// decides the action.
		if (option.equalsIgnoreCase(OPTION_VERIFY)) {
			action = Action.WRITE_AND_COMPARE;
		}
		
		if (option.equalsIgnoreCase(OPTION_COMPARE)) {
			action = Action.COMPARE;
		}
	}
	
	@Override
	protected void parseParameters(Parameter[] parameters) throws IllegalArgumentException {
		// Parameter 0 is never examined in the loop below, so at least one parameter is needed
		// before any flag or expression can follow.
		if (parameters.length < 1) {
			throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Invalid number of parameters.", this.toString()));
		}
		
		// Leading parameters starting with '%' are format or byte-order flags; the first parameter
		// without '%' becomes the expression and ends the loop, so any parameters after it are
		// ignored.
		for(int i = 1; i < parameters.length; i++) {
			String param = parameters[i].getContent();
			
			if(param.charAt(0)=='%') { // data format or byte order
				String format = param.substring(1);
				// compareToIgnoreCase(...) == 0 is a full case-insensitive equality test, so "F.i"
				// cannot match "F" and the order of these branches does not matter.
				if(        format.compareToIgnoreCase(FORMAT_BYTE) == 0        ||
						   format.compareToIgnoreCase(FORMAT_ABBR_BYTE) == 0   ) {
					dataFormat = DataFormatOption.BYTE;
				} else if( format.compareToIgnoreCase(FORMAT_WORD) == 0        ||
						   format.compareToIgnoreCase(FORMAT_ABBR_WORD) == 0   ) {
					dataFormat = DataFormatOption.WORD;
				} else if( format.compareToIgnoreCase(FORMAT_LONG) == 0        ||
						   format.compareToIgnoreCase(FORMAT_ABBR_LONG) == 0   ) {
					dataFormat = DataFormatOption.LONG;
				} else if( format.compareToIgnoreCase(FORMAT_QUAD) == 0        ||
						   format.compareToIgnoreCase(FORMAT_ABBR_QUAD) == 0   ) {
					dataFormat = DataFormatOption.QUAD;
				} else if( format.compareToIgnoreCase(FORMAT_TBYTE) == 0       ||
						   format.compareToIgnoreCase(FORMAT_ABBR_TBYTE) == 0  ) {
					// TByte and TWord only add a warning; dataFormat keeps whatever value it had,
					// WORD by default.
					addWarning(Messages.UNSUPPORTED_DATA_FORMAT.format(format));
				} else if( format.compareToIgnoreCase(FORMAT_TWORD) == 0       ||
						   format.compareToIgnoreCase(FORMAT_ABBR_TWORD) == 0  ) {
					addWarning(Messages.UNSUPPORTED_DATA_FORMAT.format(format));
				} else if( format.compareToIgnoreCase(FORMAT_FLOAT_IEEE) == 0  ||
						   format.compareToIgnoreCase(FORMAT_ABBR_FLOAT_IEEE) == 0) {
					dataFormat = DataFormatOption.FLOAT_IEEE;
				} else if( format.compareToIgnoreCase(FORMAT_FLOAT_IEEEDBL) == 0||
						   format.compareToIgnoreCase(FORMAT_ABBR_FLOAT_IEEEDBL) == 0) {
					dataFormat = DataFormatOption.FLOAT_IEEEDBL;
				} else if( format.compareToIgnoreCase(FORMAT_FLOAT) == 0       ||
						   format.compareToIgnoreCase(FORMAT_ABBR_FLOAT)==0    ) {
					// Plain "Float" or "F" selects the same eight-byte double format as
					// "Float.ieeedbl".
					dataFormat = DataFormatOption.FLOAT_IEEEDBL;
				} else if(format.compareToIgnoreCase(FORMAT_LE) == 0) {
					byteOrder = ByteOrder.LITTLE_ENDIAN;
				} else if(format.compareToIgnoreCase(FORMAT_BE) == 0) {
					byteOrder = ByteOrder.BIG_ENDIAN;
				} else {
					throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Invalid format \"{1}\".", this.toString(), format));
				}
			} else {
				exprString = param;
				break;
			}			
		}
		// Reached when every parameter after the first was a % flag, or there were none, leaving
		// no expression to write.
		if (exprString == null) {
			throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Invalid number of parameters.", this.toString()));
		}
	}

	@Override
	protected ICommandResult executeImpl(IConnection context, CMMInternalState state) {
		// Errors are collected in this result rather than thrown, so the caller always gets a
		// result object back.
		ICommandResult result = getCommandResult();

		try {
			//prepare parameters
			IMemoryAccess memoryAccess = context.getDataMemoryAccess();

			String addrString = getAddressParameter();
			IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();
			IAddressRange range = CMMAddressRange.create(addrString, context, execContext);
			IAddress startAddress = range.getStart();

			// The region table is consulted only when a memory context exists; if it has a
			// byte-order property for the start address, that property replaces the byteOrder
			// chosen by %LE/%BE.
			if (context.getMemoryContext() != null) {
				IMemoryAreaTable<RegionTableProperties> regionTable = context.getMemoryContext().getRegionTable();
				if (regionTable != null) {
					RegionTableProperties properties = regionTable.find(startAddress);
					if ((properties != null) && properties.contains(RegionTableProperties.BYTE_ORDER)) {
						if (properties.getProperty(RegionTableProperties.BYTE_ORDER).isBigEndianData()) {
							byteOrder = ByteOrder.BIG_ENDIAN;
						} else {
							byteOrder = ByteOrder.LITTLE_ENDIAN;
						}
					}
				}
			}

			// Stays 0 only until the format switch below sets it to the pattern width; an explicit
			// range end later replaces it.
			long length = 0;

			IExpressionEvaluator evaluator = new ExpressionEvaluator(new CMMVariableResolver());
			IExpressionValue exprValue = evaluator.evaluate(exprString, context.getSymbolContext(execContext));

			// Only base-type values pass; the evaluated type symbol of anything else makes the
			// command fail with the scalar-or-float message.
			if (exprValue.getTypeSymbol().getKind() != SymbolKinds.BASE_TYPE)
				throw new CMMException(Messages.SCALAR_OR_FLOAT_TYPE_EXPECTED);

			// The mapping below treats valueData as most significant byte first: the last byte is
			// the lowest. Bytes are copied by position, so a narrower format keeps the low-order
			// bytes and a wider one leaves the upper bytes zero.
			byte[] valueData = exprValue.readTyped(execContext);
			byte[] data = null;

			// Little-endian output reverses the byte order of the value. For example, 0x1234 read
			// as {0x12, 0x34} becomes {0x34, 0x12} for WORD. For an 8-byte value with LONG,
			// valueData[7..4] go into data[0..3].
			if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
				switch (dataFormat) {
				case BYTE:
					data = new byte[1];
					// BYTE keeps only the lowest byte whatever the value width; for example,
					// 0x1234 writes 0x34.
					data[0] = valueData[valueData.length - 1];
					length = 1;
					break;
				case WORD:
					switch (valueData.length) {
					case 1:
						data = new byte[2];
						data[0] = valueData[0];
						// A one-byte value fills data[0] only; data[1] keeps its Java default of
						// zero, giving a zero-extended little-endian word.
						break;
					case 2:
						data = new byte[2];
						data[0] = valueData[1];
						data[1] = valueData[0];
						break;
					case 4:
						data = new byte[2];
						data[0] = valueData[3];
						data[1] = valueData[2];
						break;
					case 8:
						data = new byte[2];
						data[0] = valueData[7];
						data[1] = valueData[6];
						break;
					}
					length = 2;
					break;
				case LONG:
				case FLOAT_IEEE:
					switch (valueData.length) {
					case 1:
						data = new byte[4];
						data[0] = valueData[0];
						break;
					case 2:
						data = new byte[4];
						data[0] = valueData[1];
						data[1] = valueData[0];
						break;
					case 4:
						data = new byte[4];
						data[0] = valueData[3];
						data[1] = valueData[2];
						data[2] = valueData[1];
						data[3] = valueData[0];
						break;
					case 8:
						data = new byte[4];
						data[0] = valueData[7];
						data[1] = valueData[6];
						data[2] = valueData[5];
						data[3] = valueData[4];
						break;
					}
					length = 4;
					break;
				case QUAD:
				case FLOAT_IEEEDBL:
					switch (valueData.length) {
					case 1:
						data = new byte[8];
						data[0] = valueData[0];
						break;
					case 2:
						data = new byte[8];
						data[0] = valueData[1];
						data[1] = valueData[0];
						break;
					case 4:
						data = new byte[8];
						data[0] = valueData[3];
						data[1] = valueData[2];
						data[2] = valueData[1];
						data[3] = valueData[0];
						break;
					case 8:
						data = new byte[8];
						data[0] = valueData[7];
						data[1] = valueData[6];
						data[2] = valueData[5];
						data[3] = valueData[4];
						data[4] = valueData[3];
						data[5] = valueData[2];
						data[6] = valueData[1];
						data[7] = valueData[0];
						break;
					}
					length = 8;
					break;
				}
			} else { // big endian
				// Big-endian output keeps the source order and right-aligns narrower values. For
				// example, a one-byte 0x7F with LONG gives {0, 0, 0, 0x7F}, and an 8-byte value
				// with WORD takes valueData[6] and valueData[7].
				switch (dataFormat) {
				case BYTE:
					data = new byte[1];
					data[0] = valueData[valueData.length - 1];
					length = 1;
					break;
				case WORD:
					switch (valueData.length) {
					case 1:
						data = new byte[2];
						data[1] = valueData[0];
						break;
					case 2:
						data = new byte[2];
						data[0] = valueData[0];
						data[1] = valueData[1];
						break;
					case 4:
						data = new byte[2];
						data[0] = valueData[2];
						data[1] = valueData[3];
						break;
					case 8:
						data = new byte[2];
						data[0] = valueData[6];
						data[1] = valueData[7];
						break;
					}
					length = 2;
					break;
				case LONG:
				case FLOAT_IEEE:
					switch (valueData.length) {
					case 1:
						data = new byte[4];
						data[3] = valueData[0];
						break;
					case 2:
						data = new byte[4];
						data[2] = valueData[0];
						data[3] = valueData[1];
						break;
					case 4:
						data = new byte[4];
						data[0] = valueData[0];
						data[1] = valueData[1];
						data[2] = valueData[2];
						data[3] = valueData[3];
						break;
					case 8:
						data = new byte[4];
						data[0] = valueData[4];
						data[1] = valueData[5];
						data[2] = valueData[6];
						data[3] = valueData[7];
						break;
					}
					length = 4;
					break;
				case QUAD:
				case FLOAT_IEEEDBL:
					switch (valueData.length) {
					case 1:
						data = new byte[8];
						data[7] = valueData[0];
						break;
					case 2:
						data = new byte[8];
						data[6] = valueData[0];
						data[7] = valueData[1];
						break;
					case 4:
						data = new byte[8];
						data[4] = valueData[0];
						data[5] = valueData[1];
						data[6] = valueData[2];
						data[7] = valueData[3];
						break;
					case 8:
						data = new byte[8];
						data[0] = valueData[0];
						data[1] = valueData[1];
						data[2] = valueData[2];
						data[3] = valueData[3];
						data[4] = valueData[4];
						data[5] = valueData[5];
						data[6] = valueData[6];
						data[7] = valueData[7];
						break;
					}
					length = 8;
					break;
				}
			}

			// With an explicit end address, the inclusive range size replaces the pattern width.
			// For example, 0x100 to 0x107 gives 8 bytes, and a WORD little-endian 0x1234 then
			// fills them as 34 12 34 12 34 12 34 12.
			IAddress endAddress = range.getEnd();
			if (endAddress != null) {
				length = endAddress.offsetFrom(startAddress) + 1;
			}

			// now execute based on the selected action
			switch (action) {
			// Without a memory context the write goes straight through; otherwise it is wrapped in
			// a temporary region that has write verification off.
			case WRITE:
				if (context.getMemoryContext() == null) {
					writeMemory(execContext, memoryAccess, range.getStart(), length, data);
					break;
				}
				int region = createTemporaryNoVerifyRegion(context, range.getStart(), length);
				try {
					writeMemory(execContext, memoryAccess, range.getStart(), length, data);
				} finally {
					deleteTemporaryNoVerifyRegion(context, region);
				}
				break;
			// Writes directly without the temporary no-verify region, unlike WRITE.
			case WRITE_AND_COMPARE:
				writeMemory(execContext, memoryAccess, range.getStart(), length, data);
				break;
			case COMPARE:
				compareMemory(execContext, memoryAccess, range.getStart(), length, data);
				break;
			}
		} catch (DebugException e) {
			result.addError(e);
		}

		return result;
	}
	
	private void compareMemory(IExecutionContext execContext, IMemoryAccess memoryAccess,
			IAddress startAddress, long length, byte[] value)
					throws MemoryException, DebugException {
		// Builds the expected bytes with the same repeating pattern as writeMemory, so the two
		// actions agree byte for byte for the same range and value.
		byte[] buffer = new byte[(int) length];
		for (int i = 0; i < length; ++i) {
			buffer[i] = value[i%value.length];
		}
		
		// Each differing byte adds its own error, giving its address, the byte read and the byte
		// expected. The comparison does not stop at the first mismatch, and no exception is thrown
		// for a mismatch.
		byte[] readBuffer = memoryAccess.readMemory(execContext, startAddress, (int) length);
		for (int i = 0; i < readBuffer.length; ++i) {
			if (buffer[i] != readBuffer[i]) {
				addError(new CMMException(Messages.MEMORY_COMPARE_FAILED.format(startAddress.addOffset(i),
						HexNumberHelper.toHexString(readBuffer[i]), HexNumberHelper.toHexString(buffer[i]))));
			}
		}
	}

	private void writeMemory(IExecutionContext execContext, IMemoryAccess memoryAccess,
			IAddress startAddress, long length, byte[] value)
					throws MemoryException, DebugException {
		// Tiles value across length bytes using i % value.length. For example, length 5 with
		// {0xAA, 0xBB} gives AA BB AA BB AA; the whole buffer is then sent in a single writeMemory
		// call.
		byte[] buffer = new byte[(int) length];
		for (int i = 0; i < length; ++i) {
			buffer[i] = value[i%value.length];
		}
		
		memoryAccess.writeMemory(execContext, startAddress, buffer);
	}

	/**
	 * Creates an invisible region over start to start + length - 1 (inclusive) with verifyWrite
	 * false. It returns the region handle, which must be passed to deleteTemporaryNoVerifyRegion
	 * afterwards.
	 */
	private int createTemporaryNoVerifyRegion(IConnection connection, IAddress start, long length)
			throws DebugException {
		MutableMemoryTableProperties properties = new MutableMemoryTableProperties();
		// The end offset is length - 1 because the range is inclusive; for example, length 4 at
		// 0x200 covers 0x200 to 0x203.
		IAddressRange regionRange = AddressRangeFactory.getAddressRange(start, start.addOffset(length - 1));
		properties.setInvisible(true);
		properties.setVerifyWrite(false);
		properties.setRange(regionRange);

		return connection.getMemoryContext().getMemoryManager().createRegion(regionRange, properties);
	}

	/**
	 * Removes the region created by createTemporaryNoVerifyRegion; it uses the same memory
	 * manager, so it requires a non-null memory context, as the WRITE path checks first.
	 */
	private void deleteTemporaryNoVerifyRegion(IConnection connection, int region) throws DebugException {
		connection.getMemoryContext().getMemoryManager().deleteRegion(region);
	}
}
