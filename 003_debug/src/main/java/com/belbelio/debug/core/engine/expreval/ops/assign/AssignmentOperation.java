/*
 * Evaluates assignments in the debugger. apply first checks that the left operand is an lvalue. If
 * the right operand is an aggregate or an array, evalAggregate rebuilds it against the left type.
 * getAndCheckTypeSymbols then fixes the result type. Multi-valued types (aggregate, array, class,
 * structure) are copied byte for byte. Scalars are routed by the left type's encoding and the
 * result width in bits to one of the abstract do*Op hooks, and the value a hook returns is written
 * back to the left operand's location. Each successful path returns a new value location over the
 * bytes written, so the assignment itself has a value.
 */
package com.belbelio.debug.core.engine.expreval.ops.assign;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.expreval.TypeChecker;
import com.belbelio.debug.core.engine.expreval.ops.CastOperation;
import com.belbelio.debug.core.engine.expreval.ops.NumericOperation;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.Float16;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IAggregateTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base class used by all operations that will assign values to the left-hand operand.
 */
public abstract class AssignmentOperation extends NumericOperation
{

    /**
     * Shared by evalAggregate and checkTypesMatch to decide whether two types can be assigned
     * without a cast.
     */
    private final TypeChecker typeChecker = new TypeChecker();

    private final IExpressionValue lhs;
    /**
     * Not final because apply replaces an aggregate or array right operand with the value built by
     * evalAggregate; after that first call the field holds the converted value.
     */
    private IExpressionValue rhs;

    /**
     * Create the AssignmentOperation.
     * 
     * @param lhs the left-operand.
     * @param rhs the right operand.
     */
    public AssignmentOperation(IExpressionValue lhs, IExpressionValue rhs)
    {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    @Override
    public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws TargetException,
            DebugException, ExpressionEvalException
    {
        checkExists(lhs);
        IExecutionContext execContext = context.getExecutionContext();
        // Assignment needs a writable target, so a non-lvalue stops evaluation before either
        // operand is read or written.
        if (!this.lhs.getLocation().isLvalue())
        {
            throw new ExpressionEvalException(Messages.NOT_LVALUE);
        }
        else
        {
            ITypeSymbol typeSymbol;
            // Aggregate or array right operands are rebuilt member by member against the left type
            // first, so the compatibility check below sees a value laid out like the left operand.
            if (this.rhs.getTypeSymbol().isAggregate() || this.rhs.getTypeSymbol().isArrayTypeSymbol())
            {
                this.rhs = evalAggregate(this.lhs.getTypeSymbol(), this.rhs, context);
            }
            // The result type is the right type when the left operand is dynamically typed or
            // coerces its data; otherwise it is the left type, after a check that throws
            // TYPES_DONT_MATCH when the two types are incompatible.
            typeSymbol = this.getAndCheckTypeSymbols(this.lhs, this.rhs, context);
            int rhskind = this.rhs.getTypeSymbol().getKind();
            long size;
            // When both sides are multi-valued, the right bytes are written unchanged and then
            // read back from the left location, so the returned value holds what the target
            // location now contains.
            if (this.isMultiValue(rhskind) && this.isMultiValue(typeSymbol.getKind()))
            {
                byte[] bytes = this.rhs.readTyped(execContext);
                this.lhs.writeTyped(execContext, bytes);
                size = SymbolUtil.getSymbolSize(typeSymbol, context);
                bytes = this.lhs.readTyped(execContext);
                return factory.createValueLocation(context, typeSymbol, size, size, 0L, bytes);
            }
            else
            {
                // A dynamically typed target takes on the result type before its encoding is
                // looked up below, so the encoding and the write both follow the new type.
                if (this.lhs.isDynamicallyTyped())
                {
                    this.lhs.setTypeSymbol(typeSymbol);
                }

                // The width comes from the underlying type in bits, e.g. a 4-byte int gives 32 and
                // selects the 32 cases below; a width with no case falls out of the switch to
                // UNSUPPORTED_TYPE.
                size = typeSymbol.getUnderlyingType().getSizeInBits(context).readTypedAsLong(execContext);
                // The encoding follows the left operand's type; pointer and reference kinds report
                // ADDRESS, so they take the unsigned hooks.
                Encoding encoding = getEncoding(this.lhs.getTypeSymbol(), context);
                if (encoding == null)
                {
                    throw new ExpressionEvalException(Messages.UNSUPPORTED_TYPE);
                }
                switch (encoding)
                {
                // Each case here computes the value with an unsigned hook, writes the bytes to the
                // left location, and returns a value location over the same bytes.
                case ADDRESS:
                case BOOLEAN:
                case UNSIGNED:
                case UNSIGNED_CHAR:
                    switch ((int) size)
                    {
                    case 8:
                    {
                        byte[] result = new byte[] { this.doUnsignedByteOp(execContext, this.lhs, this.rhs) };
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    case 16:
                    {
                        byte[] result = getBytesFromShort(this.doUnsignedShortOp(execContext, this.lhs, this.rhs));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    case 32:
                    {
                        byte[] result = getBytesFromInt(this.doUnsignedIntOp(execContext, this.lhs, this.rhs));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    case 64:
                    {
                        byte[] result = getBytesFromLong(this.doUnsignedLongLongOp(execContext, this.lhs, this.rhs));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    case 128:
                    {
                        byte[] result = getBytesFromInteger128(this.doUnsignedInteger128Op(execContext, this.lhs, this.rhs));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    }
                    break;
                // Signed kinds follow the same compute, write and return pattern, using the signed
                // hooks.
                case SIGNED:
                case SIGNED_CHAR:
                    switch ((int) size)
                    {
                    case 8:
                    {
                        byte[] result = new byte[] { this.doByteOp(execContext, this.lhs, this.rhs) };
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    case 16:
                    {
                        byte[] result = getBytesFromShort(this.doShortOp(execContext, this.lhs, this.rhs));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    case 32:
                    {
                        byte[] result = getBytesFromInt(this.doIntOp(execContext, this.lhs, this.rhs));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    case 64:
                    {
                        byte[] result = getBytesFromLong(this.doLongLongOp(execContext, this.lhs, this.rhs));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    case 128:
                    {
                        byte[] result = getBytesFromInteger128(this.doInteger128Op(execContext, this.lhs, this.rhs));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    }
                    break;
                // Only 16, 32 and 64 bit floats have cases; any other width reaches
                // UNSUPPORTED_TYPE.
                case FLOAT:
                    switch ((int) size)
                    {
                    case 16:
                    {
                        // The left type's float sub-encoding decides how the computed float is
                        // packed into the 16-bit result.
                        Float16 fpSubEncoding = this.lhs.getTypeSymbol().getProperties().getFloatSubEncoding();
                        byte[] result = fpSubEncoding.floatToBytes(this.doFloat16Op(execContext, this.lhs, this.rhs));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    case 32:
                    {
                        // Raw bit conversion stores NaN bit patterns as computed rather than
                        // collapsing them to one canonical NaN.
                        byte[] result = getBytesFromInt(Float.floatToRawIntBits(this.doFloatOp(execContext, this.lhs, this.rhs)));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    case 64:
                    {
                        byte[] result = getBytesFromLong(Double.doubleToRawLongBits(this.doDoubleOp(execContext, this.lhs, this.rhs)));
                        this.lhs.writeTyped(execContext, result);
                        return factory.createValueLocation(context, typeSymbol, size, size, 0L, result);
                    }
                    }
                    break;
                default:
                    break;
                }

                // Reached when the encoding has no case here or the width has none, e.g. a 24-bit
                // unsigned type.
                throw new ExpressionEvalException(Messages.UNSUPPORTED_TYPE);
            }
        }
    }

    /**
     * Returns true for aggregate, array, class and structure kinds; apply calls it for both the
     * right operand's kind and the result kind.
     */
    private boolean isMultiValue(int rhskind)
    {
        if (rhskind != SymbolKinds.AGGREGATE_TYPE && rhskind != SymbolKinds.ARRAY_TYPE && rhskind != SymbolKinds.CLASS_TYPE && rhskind != SymbolKinds.STRUCTURE_TYPE)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Builds a new aggregate whose members are the right operand's members, each converted to the
     * left member at the same child index. Example: for a left struct {int a; double b;} and right
     * members {1, 2}, index 0 keeps or casts 1, index 1 keeps or casts 2, and index 2 finds no
     * right child and returns the joined bytes. If the right has more members than the left, this
     * throws ASSIGN_DOES_NOT_FIT. If the right has fewer, the loop ends early and the later left
     * members are left out of the result.
     */
    private IExpressionValue evalAggregate(ITypeSymbol lhs, IExpressionValue rhs, ISymbolContext context) throws DebugException
    {
        IExpressionValueFactory factory = new ExpressionLocationFactory();
        ITypeSymbol leftType = lhs.getUnqualifiedType();
        ITypeSymbol rightType = rhs.getTypeSymbol().getUnqualifiedType();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ISymbolFactory symbolFactory = context.getSymbolTable().getSymbolFactory();
        IRootSymbol root = context.getSymbolTable().getRootSymbol();
        // A fresh aggregate type under the root symbol collects one member per converted child, so
        // the result's type mirrors the converted layout.
        IAggregateTypeSymbol symbol =  symbolFactory.createAggregateTypeSymbol(root, null);
        IExecutionContext execContext = context.getExecutionContext();
        // The right operand is read once here; each child value below is a view into this array at
        // its own offset.
        byte[] rhsba = rhs.readTyped(execContext);
        int offset = 0;
        for ( int i = 0; ; i++ )
        {
            ISymbol lc = SymbolUtil.getChildSymbol(context, leftType, i);
            ISymbol rc = SymbolUtil.getChildSymbol(context, rightType, i);
            // The left type has run out of members while the right still has some, so the value
            // cannot fit.
            if (lc == null && rc != null)
            {
                throw new DebugException(Messages.ASSIGN_DOES_NOT_FIT);
            }
            
            // No more right members: the bytes gathered so far become the result, at eight bits
            // per byte, e.g. 12 bytes gives 96.
            if ( rc == null )
            {
                byte[] ba = baos.toByteArray();
                int size = ba.length * 8;
                ((IStructuredTypeSymbol)symbol).setSizeInBits(ExpressionEvaluatorFactory.createIntExpressionDescription(size));
                return factory.createValueLocation(context, (ITypeSymbol)symbol, size, size, 0, ba);
            }
            
            ITypeSymbol ltc = lc.asTypeSymbol();
            ITypeSymbol rtc = rc.asTypeSymbol();
            long size = SymbolUtil.getSymbolSize(rc, context);
            IExpressionValue rcv = factory.createValueLocation(context, rtc, rhsba.length * 8, size, offset, rhsba);
            // The offset advances by exactly each member's size, so the next child reads the
            // following slice of rhsba with nothing skipped between members.
            offset += size;
            
            IExpressionValue member;
            if ( rc.getKind() == SymbolKinds.AGGREGATE_TYPE ) 
            {
                // aggregate so recurse
                member = evalAggregate(ltc, rcv, context);
            }
            else if ( typeChecker.areCompatible(context, ltc, rtc) )
            {
                // Compatible members are kept as they are, with no cast.
                member = rcv;
            }
            else
            {
                // not aggregate, cast it
                CastOperation co = new CastOperation(ltc, rcv);
                member = co.apply(factory, context);
            }
            
            // Member symbols are added in child order, matching the order in which their bytes are
            // appended to baos.
            symbolFactory.createMemberSymbol((IScopeSymbol)symbol, null, member.getTypeSymbol(), null);
            try
            {
                baos.write(member.readTyped(execContext));
            }
            catch ( IOException ioe )
            {
                // OutputStream.write(byte[]) declares IOException, but ByteArrayOutputStream
                // writes to memory and does not throw it, so this branch only meets the
                // checked-exception rule.
                throw new RuntimeException("impossible exception", ioe);
            }
        }

    }

    /**
     * Signed hooks, one for each width in apply's SIGNED and SIGNED_CHAR switch; each gets both
     * operands and returns the value to store.
     */
    protected abstract byte doByteOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    protected abstract short doShortOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    protected abstract int doIntOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    protected abstract long doLongLongOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    protected abstract Integer128 doInteger128Op(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    /**
     * Unsigned hooks, used for the ADDRESS, BOOLEAN, UNSIGNED and UNSIGNED_CHAR encodings.
     */
    protected abstract byte doUnsignedByteOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    protected abstract short doUnsignedShortOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    protected abstract int doUnsignedIntOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    protected abstract long doUnsignedLongLongOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    protected abstract Integer128 doUnsignedInteger128Op(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    /**
     * A half-precision result is computed as a Java float, and apply packs it into 16 bits.
     */
    protected abstract float doFloat16Op(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    protected abstract float doFloatOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    protected abstract double doDoubleOp(IExecutionContext execContext, IExpressionValue lhs, IExpressionValue rhs) throws DebugException;

    private ITypeSymbol getAndCheckTypeSymbols(IExpressionValue lhs, IExpressionValue rhs, ISymbolContext context) throws DebugException
    {
        // Both sides are compared through their unqualified types, and the type returned is
        // unqualified as well.
        ITypeSymbol lhsType = lhs.getTypeSymbol().getUnqualifiedType();
        ITypeSymbol rhsType = rhs.getTypeSymbol().getUnqualifiedType();
        if (lhs.coerceDataToContain() || lhs.isDynamicallyTyped())
        {
            return rhsType;
        }
        else
        {
            this.checkTypesMatch(false, lhsType, rhsType, context);
            return lhsType;
        }
    }

    private void checkTypesMatch(boolean inAggregate, ITypeSymbol lhsType, ITypeSymbol rhsType, ISymbolContext context) throws DebugException
    {
        // An incompatible pair throws TYPES_DONT_MATCH here, which stops apply before anything is
        // written.
        if (!typeChecker.areCompatible(context, lhsType, rhsType))
        {
            throw new DebugException(Messages.TYPES_DONT_MATCH);
        }
    }

    /**
     * Pointer and reference kinds are treated as ADDRESS. For kind 25 the encoding is taken from
     * the type it refers to. Returns null when the type carries no encoding.
     */
    private static Encoding getEncoding(ITypeSymbol s, ISymbolContext context) throws DebugException
    {
        // The kind checks below run on the underlying type, not on s as passed in.
        s = s.getUnderlyingType();
        if (s.getKind() == SymbolKinds.POINTER_TYPE || s.getKind() == SymbolKinds.REFERENCE_TYPE || s.getKind() == SymbolKinds.RVALUE_REFERENCE_TYPE)
        {
            return Encoding.ADDRESS;
        }

        if (s.getKind() == SymbolKinds.POINTER_TYPE || s.getKind() == SymbolKinds.POINTER_TO_MEMBER_TYPE)
        {
            s = s.getProperties().getType().getUnderlyingType();
        }

        // A null result makes apply throw UNSUPPORTED_TYPE.
        return s.getProperties().hasEncoding() ? s.getProperties().getEncoding() : null;
    }
}
