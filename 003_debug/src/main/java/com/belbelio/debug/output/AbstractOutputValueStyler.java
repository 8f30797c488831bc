/*
 * Turns a value's raw bytes and its type symbol into display text. formatValue asks getFormat for
 * a printf-style format, which is built from the overridable hooks getConversion, getFlags,
 * getWidth, getPrefix and getSuffix. It then branches on the conversion letter to string, binary,
 * char, boolean or numeric rendering, and passes the text through escapeValue. The bytes are held
 * in the value field only during one formatValue call, because isString, formatString and
 * getAddress read that field rather than a parameter. One instance therefore formats one value at
 * a time.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IOutputValueStyler;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Abstract (default behavior) implementation of IOutputValueStyler. By default, this implementation uses the language
 * debugger's C formatter to generate an address, and prints such addresses in the format <tt>(type) 0x00008000</tt>.
 */
public abstract class AbstractOutputValueStyler implements IOutputValueStyler {
    /**
     * Uppercase hex conversion used for addresses. getPrefix pairs it with a lowercase "0x", so
     * the digits A–F appear uppercase after a lowercase prefix.
     */
    protected static final char HEX_STYLE = 'X';

    /**
     * Cap on the characters formatString writes. dereferenceStringPointer collects up to two bytes
     * more, so a longer string can be detected and ended with "...".
     */
    private static int MAX_STRING_DISPLAYED_LENGTH = 128;

    /**
     * Style stored by setStyle, used whenever formatValue is given no preferred style.
     */
    private OutputStylerConfiguration forcedStyle;

    /**
     * Bytes of the value being formatted. formatValue sets this field and resets it to null after
     * the conversion switch, so the helpers that read it only see meaningful data inside a
     * formatValue call.
     */
    protected byte[] value;

    public AbstractOutputValueStyler() {
        value = null;
    }

    /**
     * Passes a null style, so the style stored by setStyle, if any, applies.
     */
    public String formatValue(byte[] value, ITypeSymbol type, ISymbolContext context) throws DebugException {
        return formatValue(value, type, context, null);
    }

    @Override
    public String formatValue(byte[] value, ITypeSymbol type, ISymbolContext context,
            OutputStylerConfiguration preferredStyle) throws DebugException {

        // kind 22 is used as-is, all other types are unqualified first
        if (type.getKind() == SymbolKinds.ENUMERATION_TYPE) {
            type = manipulateType(type, context, preferredStyle);
        } else {
            // Removing qualifiers first keeps a const or volatile wrapper from hiding the pointer,
            // array or base kind that the later checks switch on.
            type = manipulateType(type.getUnqualifiedType(), context, preferredStyle);
        }

        if (preferredStyle == null) {
            preferredStyle = forcedStyle;
        }

        // The subclass hook may replace the bytes, and every branch below reads its result rather
        // than the argument.
        this.value = manipulateValue(value, type, context, preferredStyle);

        // Prefix and postfix are taken off the format here and wrapped around the finished text at
        // the end, so the branches handle only the bare digits; for a pointer, "0x" + "00008000"
        // gives "0x00008000".
        String postfix = null;
        String prefix = null;
        PrintFFormat format = getFormat(type, context, preferredStyle);
        if (format.getPostfix() != null) {
            postfix = format.getPostfix();
            format.setPostfix(null);
        }
        if (format.getPrefix() != null) {
            prefix = format.getPrefix();
            format.setPrefix(null);
        }

        // If the conversion is null or empty, no branch runs and the result is only prefix plus
        // postfix.
        String formatted = ""; //$NON-NLS-1$

        String conv = format.getConversion();
        if (conv != null && conv.length() > 0) {
            switch (conv.charAt(0)) {
            case 's':
                // For pointers and references the bytes are an address, and the string is read
                // from target memory there; a read error gives null, which formatString reports.
                // Arrays and other kinds use the bytes themselves as the characters.
                if ((type.getKind() == SymbolKinds.POINTER_TYPE) || (type.getKind() == SymbolKinds.REFERENCE_TYPE) || (type.getKind() == SymbolKinds.RVALUE_REFERENCE_TYPE)) {
                    long addr = valueAsBigInteger(this.value, type, false).longValue();
                    formatted = formatString(dereferenceStringPointer(addr, context.getConnection(),
                            context.getExecutionContext(), context.getConnection().getDataMemoryAccess()), type,
                            context, preferredStyle);
                } else {
                    formatted = formatString(this.value, type, context, preferredStyle);
                }
                break;

            case 'b':
            case 'B':
                StringBuilder byteStringBuilder = new StringBuilder();
                value = this.value;
                for (byte b : value) {
                    // Masking with 0xff stops sign extension, so byte -1 gives "11111111" rather
                    // than 32 ones; the inner loop left-pads each byte to 8 digits.
                    String byteString = Integer.toBinaryString(0xff & b);
                    for (int defecit = 8 - byteString.length(); defecit > 0; defecit--) {
                        byteStringBuilder.append("0");
                    }
                    byteStringBuilder.append(byteString);
                }
                formatted = byteStringBuilder.toString();
                // try to chop off excessive padding
                while ((format.getWidth() == null || formatted.length() > format.getWidth())) {
                    if (formatted.startsWith("0") && formatted.length() > 1) {
                        formatted = formatted.substring(1);
                    } else {
                        break;
                    }
                }
                break;

            case 'c':
            case 'C':
                // Only the last byte is used, so a wider value is shown by its final byte.
                byte charByte = this.value[this.value.length - 1];
                short charValue;
                // An unsigned char maps 0xFF to 255, while any other type keeps the sign, so 0xFF
                // becomes -1. By default formatChar prints this number in decimal.
                if (type.isBaseTypeSymbol()
                        && (type.asBaseTypeSymbol().getEncoding() == Encoding.UNSIGNED_CHAR)) {
                    charValue = (short) (0xff & charByte);
                } else {
                    charValue = charByte;
                }
                formatted = formatChar(charValue, preferredStyle);
                break;

            case 'z':
                formatted = formatBoolean(this.value, type, context, preferredStyle);
                break;

            default:
                Number n;
                // For float types with a floating conversion the bytes are raw IEEE bits,
                // converted by size to a Float or Double. 16-bit values go through the type's
                // float sub-encoding, and other sizes stay a BigInteger.
                if (isFloat(type, context) && (conv.charAt(0) == 'd' || conv.charAt(0) == 'g' || conv.charAt(0) == 'G'
                        || conv.charAt(0) == 'e' || conv.charAt(0) == 'E' || conv.charAt(0) == 'f')) {
                    n = new BigInteger(this.value);
                    switch ((int) type.getSizeInBits(context).readTypedAsLong(context.getExecutionContext())) {
                    case 16:
                        n = type.asBaseTypeSymbol().getFloatSubEncoding().bytesToFloat(this.value);
                        break;
                    // Example: bytes 3F C0 00 00 give int 0x3FC00000, which intBitsToFloat turns
                    // into 1.5f.
                    case 32:
                        n = Float.intBitsToFloat(n.intValue());
                        break;
                    case 64:
                        n = Double.longBitsToDouble(n.longValue());
                        break;
                    default:
                        break;
                    }
                } else {
                    // Hex conversions always read the bytes as unsigned, so byte 0xFF prints as
                    // "FF" rather than the "-1" that %X gives for a negative BigInteger.
                    n = valueAsBigInteger(this.value, type, conv.equals("x") || conv.equals("X")); //$NON-NLS-1$ //$NON-NLS-2$
                    // %g needs a floating-point argument, so an integer shown in G style is first
                    // converted to double.
                    if (conv.charAt(0) == 'g' || conv.charAt(0) == 'G') {
                        n = n.doubleValue();
                    }
                }
                try {
                    // If String.format rejects the argument, the catch returns a diagnostic text
                    // directly, without prefix, postfix or escapeValue.
                    formatted = String.format(format.getFormatString(), n);
                } catch (Exception e) {
                    this.value = null;
                    return "error formatting with " + format.getFormatString() + " on value " + n + ", "
                            + n.getClass();
                }
                // Trims zeros after the decimal point but keeps at least one decimal digit and any
                // exponent part: "1.500000" → "1.5", "2.000000" → "2.0", "1.500000e+03" →
                // "1.5e+03".
                if (formatted.contains(".") && stripTrailingZeroes(type, context, preferredStyle)) { //$NON-NLS-1$
                    String exp = "";
                    String num = formatted;
                    if (formatted.toLowerCase().contains("e")) {
                        num = formatted.substring(0, formatted.toLowerCase().indexOf("e"));
                        exp = formatted.substring(num.length());
                    }
                    int p = num.length() - 1;
                    // Walks back over trailing zeros and stops at the point; stepping forward off
                    // '.' keeps the single zero of "2.0".
                    while (num.charAt(p) != '.' && num.charAt(p) == '0') {
                        p--;
                    }
                    if (num.charAt(p) == '.') {
                        p++;
                    }
                    num = num.substring(0, p + 1);
                    // When the hook returns true, "2.0" becomes "2"; the default here returns
                    // false.
                    if (stripTrailingDecimalPlace(type, context, preferredStyle) && num.endsWith(".0")) {
                        num = num.substring(0, num.length() - 2);
                    }
                    formatted = num + exp;
                }
                break;
            }
            // Cleared after every handled conversion, so later calls to the field-reading helpers
            // do not see these bytes.
            this.value = null;
        }

        String result = (prefix == null ? "" : prefix) + formatted + (postfix == null ? "" : postfix);
        return escapeValue(result);
    }

    /**
     * Float types start from the connection's float or double format setting and only adjust it.
     * All other types get a new format assembled from the hook results.
     */
    private PrintFFormat getFormat(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration preferredStyle)
            throws DebugException {
        PrintFFormat format;

        if (isFloat(type, context)) {
            IConnection connection = context.getConnection();
            AbstractPrintFFormatSetting setting;
            // 64-bit floats use the double setting; every other size, including 16 and 32, uses
            // the float setting.
            switch ((int) type.getSizeInBits(context).readTypedAsLong(context.getExecutionContext())) {
            case 64:
                setting = connection.getSettingsRegistry()
                        .findSetting(DoubleFormatSetting.KEY);
                break;
            default:
                setting = connection.getSettingsRegistry()
                        .findSetting(FloatFormatSetting.KEY);
                break;
            }

            // A copy of the setting's format, so the changes below do not persist in the setting.
            format = PrintFFormat.parseFormatString(setting.getFormat().getFormatString());
            // A non-default style replaces the setting's conversion. If the new conversion is not
            // g, G, f, e or E, the setting's precision and flags are cleared as well.
            if (preferredStyle != null && !preferredStyle.isDefault()) {
                String conv = Character.toString(getConversion(type, context, preferredStyle));
                format.setHasFormat(true);
                format.setConversion(conv);
                if (!(conv.equals("g") || conv.equals("G") || conv.equals("f") || conv.equals("e") || conv.equals("E"))) {
                    format.setPrecision(null);
                    format.setFlags("");
                }
            }
            String conv = format.getConversion();
            if (conv != null && conv.length() > 0) {
                String prefix = getPrefix(type, context, preferredStyle, conv.charAt(0));
                if (prefix != null) {
                    format.setPrefix(prefix);
                }
            }
            String suffix = getSuffix(type, context, preferredStyle, format);
            if (suffix != null) {
                format.setPostfix(suffix);
            }
        } else {
            format = new PrintFFormat();
            String flags = getFlags(type, context, preferredStyle);
            Integer width = getWidth(type, context, preferredStyle);
            // Zero-padding needs a width, so with no width the first '0' is removed from the
            // flags: "0" → "" and "-0+" → "-+".
            if (flags != null && width == null && flags.contains("0")) {
                flags = flags.substring(0, flags.indexOf("0")) +
                        (flags.endsWith("0") ? "" : flags.substring(flags.indexOf("0") + 1));
            }
            if (width != null) {
                format.setWidth(width);
            }
            if (flags != null) {
                format.setFlags(flags);
            }
            format.setConversion(Character.toString(getConversion(type, context, preferredStyle)));
            String conv = format.getConversion();
            if (conv != null && conv.length() > 0) {
                String prefix = getPrefix(type, context, preferredStyle, conv.charAt(0));
                if (prefix != null) {
                    format.setPrefix(prefix);
                }
            }
            // Here the postfix is always set, even to null, whereas the float branch sets it only
            // when non-null.
            format.setPostfix(getSuffix(type, context, preferredStyle, format));
            format.setHasFormat(true);
        }
        return format;
    }

    @Override
    public String formatAddress(IAddress address, ITypeSymbol type, ISymbolContext context,
            OutputStylerConfiguration preferredStyle) throws DebugException {
        // Produces "(type) address", using the C spelling of the type with an empty variable name,
        // e.g. "(int *) 0x00008000". When the formatter returns null, only the address text is
        // returned.
        final String result = address.toString();

        final CTypeFormatter formatter = new CTypeFormatter();

        final String prefix = formatter.formatVariableType(type, "", context); //$NON-NLS-1$
        if (prefix == null) {
            return result;
        }
        return "(" + prefix + ") " + result; //$NON-NLS-1$//$NON-NLS-2$
    }

    /**
     * escape a value (to, for example, allow use with XML)
     *
     * @param result the unescaped string
     * @return the escaped value
     */
    protected String escapeValue(String result) {
        return result;
    }

    /**
     * Returns the bytes of the value as a BigInteger. Whether the value is treated as signed or unsigned depends on
     * the encoding of the type, or on <i>forceUnsigned</i>.
     *
     * @param value the signed or unsigned value to transform
     * @return the BigInteger
     * @throws DebugException if something wrong happens calling methods
     */
    protected BigInteger valueAsBigInteger(byte[] value, ITypeSymbol type, boolean forceUnsigned) throws DebugException {
        type = type.getUnderlyingType();
        Encoding e;
        if (type.isBaseTypeSymbol()) {
            e = type.asBaseTypeSymbol().getEncoding();
        } else {
            // Non-base types count as unsigned only if isAddress accepts them, so pointers and
            // references never print negative.
            e = isAddress(type, null) ? Encoding.UNSIGNED : Encoding.SIGNED;
        }
        boolean unsigned = (e == Encoding.UNSIGNED) || (e == Encoding.UNSIGNED_CHAR) || forceUnsigned;
        // After promotion a negative byte is sign-extended, so bit 8 is set exactly when the first
        // byte's top bit is. An unsigned value with that bit set gets a leading zero byte so
        // BigInteger reads it as positive: {0xFF} gives 255 unsigned and -1 signed.
        if (unsigned && ((value[0] & 0x100) != 0)) { // msb set + leftmost bits = 1
            byte[] intermediate = new byte[value.length + 1];
            for (int i = 0; i < value.length; i++) {
                intermediate[i + 1] = value[i];
            }
            return new BigInteger(intermediate);
        } else {
            return new BigInteger(value);
        }
    }

    @Override
    public boolean formatAtomically(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style)
            throws DebugException {
        // Encoding of the type's element or target type, or null when it has none.
        Encoding e = type.getProperties().getType().getProperties().hasEncoding()
                ? type.getProperties().getType().getProperties().getEncoding()
                : null;
        // A char array is formatted as one unit when its conversion is 's' or it is a string
        // literal; every other type returns false.
        if ((type.getKind() == SymbolKinds.ARRAY_TYPE)
                && ((e == Encoding.UNSIGNED_CHAR) || (e == Encoding.SIGNED_CHAR))) {
            if ((getConversion(type, context, style) == 's') || type.getProperties().isStringLiteral()) {
                return true;
            }
        }
        return false;
    }

    protected byte[] manipulateValue(byte[] value, ISymbol symbol, ISymbolContext context,
            OutputStylerConfiguration style) throws DebugException {
        return value;
    }

    /**
     * Reads the value field as unsigned, using the same top-bit test as valueAsBigInteger, and
     * creates an address in the current execution address space. It needs the field to be set, so
     * it works only during a formatValue call.
     */
    protected IAddress getAddress(ISymbolContext context) throws DebugException {
        long n = 0;
        if ((value[0] & 0x100) != 0) { // msb set + leftmost bits = 1
            byte[] intermediate = new byte[value.length + 1];
            for (int i = 0; i < value.length; i++) {
                intermediate[i + 1] = value[i];
            }
            n = new BigInteger(intermediate).longValue();
        } else {
            n = new BigInteger(value).longValue();
        }
        IAddressSpace addressSpace = context.getConnection().getExecutionState()
                .getExecutionAddressSpace(context.getExecutionContext());
        return context.getConnection().getAddressFactory().createAddress(addressSpace, n);
    }

    protected ITypeSymbol manipulateType(ITypeSymbol type, ISymbolContext context,
            OutputStylerConfiguration style) throws DebugException {
        return type;
    }

    protected boolean stripTrailingZeroes(ITypeSymbol type, ISymbolContext context,
            OutputStylerConfiguration style) throws DebugException {
        return true;
    }

    protected boolean stripTrailingDecimalPlace(ITypeSymbol type, ISymbolContext context,
            OutputStylerConfiguration style) throws DebugException {
        return false;
    }

    protected String getPrefix(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style, char conv)
            throws DebugException {
        switch (conv) {
        case HEX_STYLE:
            return "0x"; //$NON-NLS-1$
        case 'b':
            return "0b"; //$NON-NLS-1$
        default:
            return null;
        }
    }

    protected String getSuffix(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style,
            PrintFFormat format) throws DebugException {
        return null;
    }

    protected String formatChar(short b, OutputStylerConfiguration style) {
        return String.format("%d", b); //$NON-NLS-1$
    }

    /**
     * Reads one byte at a time upward from addr until a zero byte or MAX_STRING_DISPLAYED_LENGTH +
     * 2 bytes; the terminating zero is not stored. Any failed read makes the whole result null.
     */
    protected static byte[] dereferenceStringPointer(long addr, IConnection connection, IExecutionContext execContext,
            IMemoryAccess memory) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (baos.size() < MAX_STRING_DISPLAYED_LENGTH + 2) {
            long c;
            try {
                IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
                IAddressFactory addressFactory = connection.getAddressFactory();
                c = memory.readMemory8(execContext, addressFactory.createAddress(addressSpace, addr++));
            } catch (DebugException e) {
                return null;
            }
            if (c != 0) {
                baos.write((int) c);
            } else {
                break;
            }
        }
        return baos.toByteArray();
    }

    protected String formatString(byte[] data, ITypeSymbol type, ISymbolContext context,
            OutputStylerConfiguration style) throws DebugException {
        StringBuilder sb = new StringBuilder();
        // Non-array types print the pointer value from the value field before the quoted text,
        // e.g. 0x00008000 "abc"; arrays print only the quoted text.
        if (type.getKind() != SymbolKinds.ARRAY_TYPE) {
            String hexAddr = formatAddress(value);
            sb.append(hexAddr);
            sb.append(" "); //$NON-NLS-1$

            if (data == null) {
                sb.append('<');
                sb.append(Messages.COULD_NOT_READ_MEMORY.getLocalisedValue(hexAddr));
                sb.append('>');
                return sb.toString();
            }
        }

        sb.append("\"");
        int count = 0;
        for (byte b : data) {
            if (b == 0) {
                break;
            }
            // At most 128 characters are written; a 129th non-zero byte adds "..." instead.
            if (count >= MAX_STRING_DISPLAYED_LENGTH) {
                sb.append("...");
                break;
            }
            count++;
            // Printable ASCII is copied as is. Other bytes become a backslash and octal digits,
            // e.g. newline as \12 and 0xC3 as \303, because %o on a negative byte adds 256.
            if ((b >= 0x20) && (b <= 0x7E)) {
                sb.append((char) b);
            } else {
                sb.append(String.format("\\%o", b));
            }
        }
        sb.append("\"");

        return sb.toString();
    }

    protected String formatAddress(byte[] data) {
        // Prints "0x" and at least eight lowercase hex digits, zero-padded.
        return String.format("0x%08x",
                new BigInteger(ByteManipulator.ensureTopBitIsZero(data)).longValue());
    }

    private String formatBoolean(byte[] value, ITypeSymbol type, ISymbolContext context,
            OutputStylerConfiguration preferredStyle) {
        // Only the first byte decides: zero is false, any other value is true.
        return (value[0] == 0) ? "false" : "true"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected static boolean isFloat(ITypeSymbol type, ISymbolContext context) throws DebugException {
        if (type.isBaseTypeSymbol()
                && (type.asBaseTypeSymbol().getEncoding() == Encoding.FLOAT)) {
            return true;
        }
        return false;
    }

    protected boolean isAddress(ITypeSymbol type, ISymbolContext context) throws DebugException {
        switch (type.getKind()) {
        case SymbolKinds.FUNCTION_TYPE:
        case SymbolKinds.POINTER_TYPE:
        case SymbolKinds.REFERENCE_TYPE:
        case SymbolKinds.RVALUE_REFERENCE_TYPE:
            return true;
        default:
            return false;
        }
    }

    protected String getFlags(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style)
            throws DebugException {
        return "0";
    }

    protected boolean isString(ITypeSymbol type, ISymbolContext context) throws DebugException {
        type = type.getUnqualifiedType();

        int kind = type.getKind();

        // if this is a pointer or reference, and it points to 0, then it is not a string.
        if (value != null) {
            switch (kind) {
            case SymbolKinds.POINTER_TYPE:
            case SymbolKinds.REFERENCE_TYPE:
            case SymbolKinds.RVALUE_REFERENCE_TYPE:
                long val = ByteManipulator.longFromBytes(value);
                if (val == 0) {
                    return false;
                }
                break;
            default:
                break;
            }
        }

        // If the type is an array of chars, then it might be treatable as a string
        // If the type points to chars, then it might be treatable as a string
        ITypeSymbol pt = type.getProperties().hasType() ? type.getProperties().getType().getUnqualifiedType() : null;

        switch (kind) {
        case SymbolKinds.ARRAY_TYPE:
        case SymbolKinds.POINTER_TYPE:
        case SymbolKinds.REFERENCE_TYPE:
        case SymbolKinds.RVALUE_REFERENCE_TYPE:
            // Arrays, pointers and references qualify only when their unqualified target is a base
            // type of symbol size 8.
            if ((pt != null) && (pt.getKind() == SymbolKinds.BASE_TYPE)
                    && (SymbolUtil.getSymbolSize(pt, context) == 8)) {
                return true;
            }
            break;
        default:
            break;
        }

        return false;
    }

    protected Integer getWidth(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style)
            throws DebugException {
        // The width is the size divided by 4. With a size of 32 it is 8, so with the default '0'
        // flag the hex digits are zero-padded to eight.
        if (isAddress(type, context) && (getConversion(type, context, style) == HEX_STYLE)) {
            long size = SymbolUtil.getSymbolSize(type, context);
            return (int) size / 4;
        }
        return null;
    }

    protected Integer getPrecision(ITypeSymbol type, ISymbolContext context,
            OutputStylerConfiguration style) throws DebugException {
        return 6;
    }

    /**
     * The checks run in order and the first match wins. Enumerations are decimal; char pointers
     * and arrays become 's' before the address check could make them hex; base encodings come
     * next, and anything else is 'd'.
     */
    public char getConversion(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration style)
            throws DebugException {
        if (type.getKind() == SymbolKinds.ENUMERATION_TYPE) {
            return 'd';
        }
        if (isString(type, context))
            return 's';

        if (isAddress(type, context)) {
            return HEX_STYLE;
        }

        if (type.isBaseTypeSymbol()) {
            Encoding encoding = type.asBaseTypeSymbol().getEncoding();
            switch (encoding) {
            case BOOLEAN:
                return 'z';
            case UNSIGNED_CHAR:
            case SIGNED_CHAR:
                return 'c';
            case FLOAT:
                return 'G';
            case ADDRESS:
                return HEX_STYLE;
            default:
                return 'd';
            }
        } else {
            return 'd';
        }
    }

    /**
     * The stored style applies to later formatValue calls that pass no style of their own.
     */
    public void setStyle(OutputStylerConfiguration s) {
        forcedStyle = s;
    }
}
