/*
 * Reads a numeric location, passes its value to a subclass hook chosen by the type's encoding and
 * bit size, and writes the hook's result back into the same location. apply takes the size from
 * typeSize and the encoding from typeEncoding, then reads the operand with the matching inherited
 * helper. It converts the hook's result to bytes, writes them through lhs.writeTyped and returns
 * lhs itself, so the result is the updated location rather than a separate value. Subclasses only
 * implement the abstract doOperation and doUnsignedOperation overloads; any encoding and size pair
 * not handled ends in an ExpressionEvalException.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Ensures the location, the size and the array of values is in the correct
 * format<br>
 * Inheriting classes perform the relevant operation based on the size of the
 * data and the type of the object based on the encoding, such as SIGNED or
 * UNSIGNED
 *
 */
public abstract class PrefixOperation extends NumericOperation {
    /**
     * Package-private, so code in this package and subclasses can reach it; it is both the source
     * of the operand and the destination of the result.
     */
    IExpressionValue lhs;

    /**
     * Creates the operation.
     * @param lhs location to operate on.
     */
    public PrefixOperation(IExpressionValue lhs) {
        this.lhs = lhs;
    }

    /**
     * The size is in bits, so the handled cases are 8, 16, 32, 64 and 128; the int cast in each
     * switch only selects among these values.
     */
    @Override
    public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException, DebugException, ExpressionEvalException {
        ITypeSymbol typeSymbol = this.lhs.getTypeSymbol();
        long size = typeSize(context, typeSymbol);
        Encoding encoding = typeEncoding(typeSymbol);
        IExecutionContext execContext = context.getExecutionContext();

        switch (encoding) {
        // Addresses share the unsigned path, so a pointer-typed location is passed to
        // doUnsignedOperation as a plain unsigned integer of its size.
        case ADDRESS:
        case UNSIGNED:
        case UNSIGNED_CHAR:
            switch ((int)size) {
            case 8:
                byte u1 = getUnsignedByteFromLocation(this.lhs, execContext);
                // A single byte needs no byte-order conversion, so the hook result is wrapped
                // directly instead of going through a getBytesFrom helper.
                byte[] resultu1 = new byte[] {doUnsignedOperation(u1)};
                this.lhs.writeTyped(execContext, resultu1);
                return this.lhs;
            case 16:
                short u2 = getUnsignedShortFromLocation(this.lhs, execContext);
                byte[] resultu2 = getBytesFromShort(doUnsignedOperation(u2));
                this.lhs.writeTyped(execContext, resultu2);
                return this.lhs;
            case 32:
                int u4 = getUnsignedIntFromLocation(this.lhs, execContext);
                byte[] resultu4 = getBytesFromInt(doUnsignedOperation(u4));
                this.lhs.writeTyped(execContext, resultu4);
                return this.lhs;
            case 64:
                long u8 = getUnsignedLongFromLocation(this.lhs, execContext);
                byte[] resultu8 = getBytesFromLong(doUnsignedOperation(u8));
                this.lhs.writeTyped(execContext, resultu8);
                return this.lhs;
            case 128:
                // The same Integer128 reader serves signed and unsigned 128-bit values; only the
                // hook applied to it differs.
                Integer128 u16 =  getInteger128FromLocation(this.lhs, execContext);
                byte[] resultu16 = getBytesFromInteger128(doUnsignedOperation(u16));
                this.lhs.writeTyped(execContext, resultu16);
                return this.lhs;
            }
            // Reaching this break means the integer size had no case, for example 24 bits, so
            // control goes on to the exception after the switch.
            break;
        case SIGNED:
        case SIGNED_CHAR:
            switch ((int)size) {
            case 8:
                byte s1 = getSignedByteFromLocation(this.lhs, execContext);
                byte[] results1 = new byte[] {doOperation(s1)};
                this.lhs.writeTyped(execContext, results1);
                return this.lhs;
            case 16:
                short s2 = getSignedShortFromLocation(this.lhs, execContext);
                byte[] results2 = getBytesFromShort(doOperation(s2));
                this.lhs.writeTyped(execContext, results2);
                return this.lhs;
            case 32:
                int s4 = getSignedIntFromLocation(this.lhs, execContext);
                byte[] results4 = getBytesFromInt(doOperation(s4));
                this.lhs.writeTyped(execContext, results4);
                return this.lhs;
            case 64:
                long s8 = getSignedLongFromLocation(this.lhs, execContext);
                byte[] results8 = getBytesFromLong(doOperation(s8));
                this.lhs.writeTyped(execContext, results8);
                return this.lhs;
            case 128:
                Integer128 s16 =  getInteger128FromLocation(this.lhs, execContext);
                byte[] results16 = getBytesFromInteger128(doOperation(s16));
                this.lhs.writeTyped(execContext, results16);
                return this.lhs;
            }
            break;
        case FLOAT:
            switch ((int)size) {
            case 32: // float
                // The float is read as its raw 32 bits and converted with Float.intBitsToFloat,
                // and floatToRawIntBits then turns the result back into bits without normalising
                // NaN payloads.
                float f1 = Float.intBitsToFloat(getUnsignedIntFromLocation(this.lhs, execContext));
                byte[] resultf1 = getBytesFromInt(Float.floatToRawIntBits(doOperation(f1)));
                this.lhs.writeTyped(execContext, resultf1);
                return this.lhs;
            case 64: // double
                double f2 = Double.longBitsToDouble(getUnsignedLongFromLocation(this.lhs, execContext));
                byte[] resultd1 = getBytesFromLong(Double.doubleToRawLongBits(doOperation(f2)));
                this.lhs.writeTyped(execContext, resultd1);
                return this.lhs;
            }
            // Only 32- and 64-bit floats are handled; other float sizes, such as 16 or 80 bits,
            // end in the exception below.
            break;
        default:
            break;
        }

        // Reached for every unhandled encoding or size; on this path nothing has been written to
        // the location.
        throw new ExpressionEvalException(Messages.UNSUPPORTED_TYPE);
    }

    // signed
    protected abstract byte doOperation(byte op1) throws ExpressionEvalException;
    protected abstract short doOperation(short op1) throws ExpressionEvalException;
    protected abstract int doOperation(int op1) throws ExpressionEvalException;
    protected abstract long doOperation(long op1) throws ExpressionEvalException;
    protected abstract Integer128 doOperation(Integer128 op1) throws ExpressionEvalException;
    protected abstract float doOperation(float op1) throws ExpressionEvalException;
    protected abstract double doOperation(double op1) throws ExpressionEvalException;

    // unsigned
    protected abstract byte doUnsignedOperation(byte op1) throws ExpressionEvalException;
    /**
     * The unsigned hooks also serve the ADDRESS and UNSIGNED_CHAR encodings. There is no unsigned
     * float hook, because FLOAT always goes to the doOperation overloads.
     */
    protected abstract short doUnsignedOperation(short op1) throws ExpressionEvalException;
    protected abstract int doUnsignedOperation(int op1) throws ExpressionEvalException;
    protected abstract long doUnsignedOperation(long op1) throws ExpressionEvalException;
    protected abstract Integer128 doUnsignedOperation(Integer128 op1) throws ExpressionEvalException;

}
