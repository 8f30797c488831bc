/*
 * Parses CMM address text into a start address and an optional end address, after first replacing
 * embedded register and variable reads with their current values. create runs substituteRegValues,
 * which scans the text with a three-state machine and hands each captured register name or
 * variable expression to getRegisterValue or getVariableValue. The expanded text is then split on
 * "--" (explicit end) or "++" (length), and each part is resolved through the connection's address
 * factory. A bare address leaves the end null, and getEnd and toString pass that through.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.interfaces.addresses.AbstractAddressRange;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.CMMVariableResolver;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.util.HexNumberHelper;

import java.math.BigInteger;
import java.text.MessageFormat;

/**
 *
 * Represents a single debugger-type address or address range.
 *
 */
@SuppressWarnings("synthetic-access")
public class CMMAddressRange extends AbstractAddressRange implements IAddressRange {
	
	/**
	 * Null when the range text named only a single address; set once in the constructor.
	 */
	private final IAddress endAddress;
	
	/**
	 * Convenience method to translate a CMM-style address range into an Address Range object.
	 * Looks for '--' and '++' in the rangeText, in that order.
	 * Variable and register values in the range are substituted first.
	 * @param rangeText
	 * @return	An address range object representing the requested range.
	 * @throws DebugException 
	 */
	public static IAddressRange create(String rangeText, IConnection connection, IExecutionContext execContext) throws DebugException {
		// Every IllegalArgumentException raised below, including the NumberFormatException that
		// Long.decode can throw, is rewrapped as a CMMException carrying the INVALID_ADDRESS_RANGE
		// message.
		try {
			// Replace any variable or register values first.
			rangeText = CMMAddressRange.substituteRegValues(rangeText, connection, execContext);
			
			IAddress startAddress = null;
			IAddress endAddress = null;
			// The test is index > 0, so text that starts with "--" is not treated as a range and
			// falls through to the "++" check and then to the single-address branch; "--" is
			// checked before "++" when both appear.
			int index = rangeText.indexOf("--");
			if (index > 0) {
				String startAddressString = rangeText.substring(0, index);
				try {
					startAddress = connection.getAddressFactory().createAddress( execContext, startAddressString );
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(MessageFormat.format("Invalid start address \"{0}\": {1}.", rangeText, e.getLocalizedMessage()));
				}
				String endAddressString = rangeText.substring(index+2);
				try {
					endAddress = connection.getAddressFactory().createAddress( execContext, endAddressString );
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(MessageFormat.format("Invalid end address \"{0}\": {1}.", rangeText, e.getLocalizedMessage()));
				}
			} else {
				index = rangeText.indexOf("++");
				if (index > 0) {
					String startAddressString = rangeText.substring(0, index);
					try {
						startAddress = connection.getAddressFactory().createAddress( execContext, startAddressString );
					} catch (IllegalArgumentException e) {
						throw new IllegalArgumentException(MessageFormat.format("Invalid start address \"{0}\": {1}.", rangeText, e.getLocalizedMessage()));
					}
					// Long.decode accepts decimal, 0x or # hex, and leading-zero octal lengths;
					// the end is inclusive, so the offset is the length minus one. For example,
					// "0x1000++0x10" decodes 16 and passes 15 to addOffset.
					String lengthString = rangeText.substring(index+2);
					try {
						endAddress = startAddress.addOffset(Long.decode(lengthString) - 1L);
					} catch (IllegalArgumentException e) {
						throw new IllegalArgumentException(MessageFormat.format("Invalid end address \"{0}\": {1}.", rangeText, e.getLocalizedMessage()));
					}
				} else { // single address as start address
					// No separator was found, so endAddress stays null and the range holds only
					// the start address.
					String startAddressString = rangeText;
					try {
						startAddress = connection.getAddressFactory().createAddress( execContext, startAddressString );
					} catch (IllegalArgumentException e) {
						throw new IllegalArgumentException(MessageFormat.format("Invalid start address \"{0}\": {1}.", rangeText, e.getLocalizedMessage()));
					}
				}
			}
			return new CMMAddressRange(startAddress, endAddress);
		} catch (IllegalArgumentException e) {
			throw new CMMException(Messages.INVALID_ADDRESS_RANGE.format(e.getLocalizedMessage()));
		}
	}
	
	/**
	 * 
	 * @param startAddress
	 * @param endAddress
	 * @throws AddressFormatException 
	 */
	private CMMAddressRange(IAddress startAddress, IAddress endAddress) throws AddressFormatException {
		// Private, so instances come only from create, which has already resolved both ends.
		super(startAddress);
		this.endAddress = endAddress;
	}
	
	@Override
	public IAddress getEnd() {
		return endAddress;
	}
	
	@Override
	public String toString() {
		// Output is "start--end" when both ends are set, just "start" for a single address, and
		// empty if the start is null.
		StringBuilder sb = new StringBuilder();
		IAddress addr = this.getStart();
		if (addr != null) {
			sb.append(addr.toString());
			addr = this.getEnd();
			if (addr != null) {
				sb.append("--");
				sb.append(addr.toString());
			}
		}
		return sb.toString();
	}
	
	protected static String substituteRegValues(String valueString, IConnection connection, IExecutionContext execContext) throws DebugException {

	    // Without a connection there is nothing to read registers or symbols from, so the text is
	    // returned unexpanded.
	    if (connection == null) {
	      return valueString;
	    }

		// bracketCount tracks parenthesis depth inside an expansion; stateContent holds text not
		// yet flushed, either plain text or the expression being captured.
		int bracketCount = 0;
		State state = State.OUTSIDE;
		StringBuilder expanded = new StringBuilder();
		StringBuilder stateContent = new StringBuilder();
		for (int i = 0; i < valueString.length(); i++) {
			char c = valueString.charAt(i);
			switch (state) {
			case OUTSIDE:
				stateContent.append(c);

				// "register(" must be tested before "r(" because it also ends in "r("; in the
				// other order "registe" would be left in the output.
				if (stringBuilderEndsWith(stateContent, "register(")) {
					stateContent.delete(stateContent.length() - 9, stateContent.length());
					expanded.append(stateContent);

					stateContent = new StringBuilder();
					state = State.INREG;
					bracketCount = 1;
				} else if (stringBuilderEndsWith(stateContent, "r(")) {
					stateContent.delete(stateContent.length() - 2, stateContent.length());
					expanded.append(stateContent);

					stateContent = new StringBuilder();
					state = State.INREG;
					bracketCount = 1;
				} else if (stringBuilderEndsWith(stateContent, "v.value(")) {
					stateContent.delete(stateContent.length() - 8, stateContent.length());
					expanded.append(stateContent);

					stateContent = new StringBuilder();
					state = State.INVAR;
					bracketCount = 1;
				}

				break;

			case INVAR:
			case INREG:
				// track nested brackets, ignoring brackets quoted as '(' or ')'
			    if ((c == '(') && ((i > 0) && (valueString.charAt(i - 1) == '\'')) && (valueString.length() > (i + 1))
	                && (valueString.charAt(i + 1) == '\'')) {
	              // no change
	            } else if (c == '(') {
	               bracketCount++; 
	            } else if ((c == ')') && ((i > 0) && (valueString.charAt(i - 1) == '\'')) && (valueString.length() > (i + 1))
	                && (valueString.charAt(i + 1) == '\'')) {
	              // no change
	            } else if (c == ')') {
	              bracketCount--;
	            }

				// The bracket that brings the depth to zero is never appended, so expr holds only
				// the inner text, e.g. "PC" for "r(PC)"; its value replaces the whole call and
				// scanning resumes in OUTSIDE.
				if (bracketCount == 0) {
					String expr = stateContent.toString();
					String replacement;

					if (state == State.INREG) {
						replacement = getRegisterValue(connection.getRegisterContext(execContext), execContext, new BaseRegisterName(expr));
					} else if (state == State.INVAR) {
						replacement = getVariableValue(connection, expr, execContext);
					} else {
						throw new IllegalStateException("Print expression expander was in the illegal state " + state);
					}

					expanded.append(replacement);
					stateContent = new StringBuilder();
					state = State.OUTSIDE;
				} else {
					stateContent.append(c);
				}

			default:
				break;
			}
		}

		// Reaching the end of the text while still inside an expansion means its opening bracket
		// was never closed.
		switch (state) {
		case INVAR:
		case INREG:
			throw new CMMException(Messages.UN_CLOSED_EXPANSION.format(stateContent));
		default:
			break;
		}

		// Flush any trailing plain text, e.g. "++0x20" after the register value from
		// "r(PC)++0x20".
		expanded.append(stateContent);
		return expanded.toString();
	}
	
	  private static boolean stringBuilderEndsWith(StringBuilder stringBuilder, String suffix) {
	    int stateContentLength = stringBuilder.length();
	    int suffixLength = suffix.length();

	    // Compares from the last character backwards. Only the builder side is lower-cased, so
	    // suffixes must be given in lower case. A builder shorter than the suffix returns false.
	    for (int i = 0; i < suffixLength; i++) {
	      if ((stateContentLength - i) <= 0) {
	        return false;
	      }

	      char stringChar = suffix.charAt(suffixLength - i - 1);
	      // CMM is case-insensitive: Register(PC) and R(PC) are register(PC) and r(PC).
	      char stateContentChar = Character.toLowerCase(stringBuilder.charAt(stateContentLength - i - 1));
	      if (stringChar != stateContentChar) {
	        return false;
	      }
	    }

	    return true;
	  }

	  private static String getVariableValue(IConnection connection, String name, IExecutionContext execContext)
	      throws DebugException {
		  ISymbolContext context = connection.getSymbolContext(execContext);
		if (context == null) {
	      throw new CMMException(Messages.NO_SYMBOL_INFO.format(name));
	    }

	    // The expression is evaluated against the symbol context of the execution context, with
	    // CMMVariableResolver resolving names.
	    IExpressionEvaluator evaluator = new ExpressionEvaluator(new CMMVariableResolver());
	    IExpressionValue value = evaluator.evaluate(name, context);
	    
		try {
			// The value is rendered as a decimal string; any failure while reading it becomes
			// COULD_NOT_READ_VARIABLE.
			return "" + value.readTypedAsLong(execContext);
		} catch (Exception e) {
			throw new CMMException(Messages.COULD_NOT_READ_VARIABLE.format(name), e);
		}
	    
	  }

	  private static String getRegisterValue(IRegisterContext regContext, IExecutionContext execContext, IRegisterName name) throws CMMException {
	    if (regContext == null) {
	      throw new CMMException(Messages.DEVICE_DOESNT_DO_REGISTERS);
	    }
	    IRegister register;
	    byte[] regValue;
	    try {
	      // A name the context does not know yields a null register, which is reported as
	      // UNKNOWN_REGISTER rather than as a read failure.
	      register = regContext.findRegister(name);
	      if (null == register) {
	        throw new CMMException(Messages.UNKNOWN_REGISTER.format(name.getName()));
	      }
	      regValue = register.getValue(execContext);
	    } catch (RegisterException e) {
	      throw new CMMException(Messages.FAILED_READ_REGISTER.format(name.getName()), e);
	    } catch (DebugException e1) {
	      throw new CMMException(Messages.FAILED_READ_REGISTER.format(name.getName()), e1);
	    }
	    // BigInteger reads the bytes as a signed big-endian two's-complement number; longValue
	    // keeps only the low 64 bits and the int cast the low 32. For example, bytes FF FF FF FE
	    // give -2, which goes through the int overload.
	    BigInteger value = new BigInteger(regValue);
	    // Registers of up to 4 bytes are printed as 32-bit values, wider registers as 64-bit values.
	    if (regValue.length <= 4) {
	      return HexNumberHelper.toHexString((int)value.longValue());
	    }
	    return HexNumberHelper.toHexString(value.longValue());
	  }

	  /**
	   * OUTSIDE copies plain text, INREG captures a register name after "register(" or "r(", and
	   * INVAR captures an expression after "v.value(".
	   */
	  private enum State {
	    OUTSIDE, INVAR, INREG
	  }

}
