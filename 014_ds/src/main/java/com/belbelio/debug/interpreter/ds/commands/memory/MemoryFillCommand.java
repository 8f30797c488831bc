package com.belbelio.debug.interpreter.ds.commands.memory;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.AbstractCommand;
import com.belbelio.util.ByteManipulator;

import java.util.List;

/**
 * Command handler for the command <code>memory fill</code>. 
 * @see com.belbelio.debug.interpreter.ds.commands.memory.MemorySetCommand
 * 
 */
public class MemoryFillCommand extends BaseMemorySetCommand
{
    /**
     * Filled by validate from the raw parameters; execute relies on validate having run.
     */
    private String startAddressExpr;
    private String endAddressExpr;
    private String sizeExpr;
    private String valueExpr;
    private CTypeFormatter formatter = new CTypeFormatter();

    public MemoryFillCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }
    
    @Override
    public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException
    {
        ISymbolContext context = connection.getSymbolContext(execContext);
        IAddress startAddress = parseAddress(context, startAddressExpr);
        IAddress endAddress = AbstractCommand.parseEndAddress(context, endAddressExpr, startAddress, false);
        IAddressRange range = AddressRangeFactory.getAddressRange(startAddress, endAddress);
        
        ExpressionEvaluator eval = new ExpressionEvaluator();
        // The size expression is evaluated on the target and narrowed to int. For aggregates it
        // must equal the element size in bytes.
        int size = (int) eval.evaluate(sizeExpr, context).readTypedAsLong(execContext);
        IExpressionValue expr = eval.evaluate(valueExpr, context);
        // A value with no size gives no pattern to repeat, so it is rejected before any memory
        // access.
        if (SymbolUtil.getSymbolSize(expr.getTypeSymbol(), context) == 0)
        {
            throw new DebugException(Messages.CANNOT_FILL_ZERO_LENGTH_VALUE);
        }
        
        IMemoryAccess memAccess = connection.getDataMemoryAccess();
        IUpdatableProgressMonitor monitor = new ProgressJob(connection, Messages.FILLING_MEMORY.format());

        // checkAndIsAggregate also throws for kinds that are neither aggregate nor fundamental, so
        // nothing is written for those.
        if (!checkAndIsAggregate(expr, context))
        {
            // Scalar values go to fillMemory as expressions together with the requested size.
            // Aggregates are converted to bytes first.
            memAccess.fillMemory(monitor, execContext, range, expr, size, 0);
        }
        else
        {
            fillAggregate(monitor, memAccess, context, execContext, range, expr, size, 0);
        }
        
        return getCommandResult();
    }
    
    /**
     * Fill a range with repeated array/struct contents.
     * @param monitor The progress monitor for the fill
     * @param memAccess The {@link IMemoryAccess} object to use for filling
     * @param context The {@link ISymbolContext} to use for symbol information
     * @param execContext The {@link IExecutionContext} to use for filling
     * @param range The {@link IAddressRange} to fill
     * @param expr The expression whose value is written repeatedly to range.
     * @param size The element size in bytes; must match the size of the aggregate's elements.
     * @param i Not used.
     * @throws DebugException
     */
    private void fillAggregate(IUpdatableProgressMonitor monitor, IMemoryAccess memAccess, 
            ISymbolContext context, IExecutionContext execContext, 
            IAddressRange range, IExpressionValue expr, int size, int i) throws DebugException
    {
        ITypeSymbol aggregateType = expr.getTypeSymbol().getUnderlyingType();
        // get the element type of the aggregate
        ITypeSymbol arrayMemberType;
        // Kinds listed here take their element type from their members, which must all share one
        // type. Every other aggregate kind reads it from its type properties.
        switch(aggregateType.getKind())
        {
            // kinds whose elements are members
            case SymbolKinds.AGGREGATE_TYPE:
            case SymbolKinds.CLASS_TYPE:
            case SymbolKinds.STRUCTURE_TYPE:
                arrayMemberType = checkMembersHomogenouslyTyped(aggregateType, context);
                break;
            default:
                arrayMemberType = aggregateType.getProperties().getType().getUnderlyingType();
                break;
        }
        
        // This check applies to both branches. For the member branch it repeats the check already
        // made in checkMembersHomogenouslyTyped.
        checkPrimitive(context, aggregateType, arrayMemberType);
        
        // size of array element in bytes
        int arrayElementSize = (int)SymbolUtil.getSymbolSize(arrayMemberType, context)/8;
        // The symbol size is divided by 8 and compared with a byte count. An element of 32 gives
        // 4, so the size argument must then be 4.
        if ((arrayElementSize != size))
        {
            String typeName = formatter.formatType(arrayMemberType, context);
            throw new DebugException(Messages.FILL_SIZE_DOES_NOT_MATCH_AGGREGATE_ELEMENT_SIZE.format(
                                            size, typeName));
        }
        // The bytes of the whole aggregate form the fill pattern that is repeated across the
        // range.
        byte[] b = expr.readTyped(execContext);
        boolean bigEndian = context.getConnection().getMemoryContext().getMemoryByteOrder(execContext, range.getStart()).isBigEndianData();
        // Byte order is read at the start of the range and applied to the whole pattern. On
        // little-endian data the bytes go through reverseEndian with the element size; big-endian
        // data keeps them as read.
        if (!bigEndian)
        {
            ByteManipulator.reverseEndian(size, b);
        }
        // fill with the repeated contents of the aggregate
        memAccess.fillMemory(monitor, execContext, range, b, 0);
    }
    
    /**
     * Returns the type of the first member of an aggregate.
     * This call also checks that the members have the same type and that a primitive is used.
     * @param aggregateType The type being checked.
     * @param context The relevant {@link ISymbolContext}
     * @return the {@link ITypeSymbol} of the members
     */
    private ITypeSymbol checkMembersHomogenouslyTyped(ITypeSymbol aggregateType, ISymbolContext context) throws DebugException
    {
        List<ISymbol> members = aggregateType.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER);
        // A member-kind type with no members has no element type, so it cannot be filled.
        if (members.isEmpty())
        {
            String typeName = formatter.formatType(aggregateType, context);
            throw new DebugException(Messages.CANNOT_FILL_TYPE.format(typeName));
        }
        ITypeSymbol type = members.get(0).asMemberSymbol().getType().getUnderlyingType();
        
        checkPrimitive(context, aggregateType, type);
        
        // Member 0 set the expected type. The underlying type of every further member must be the
        // same, or the fill is refused.
        for (int i = 1; i < members.size(); i++)
        {
            ITypeSymbol otherType = members.get(i).asMemberSymbol().getType();
            otherType = otherType.getUnderlyingType();
            if (!SymbolUtil.isSameType(context, type, otherType))
            {
                throw new DebugException(Messages.AGGREGATE_TYPES_DO_NOT_MATCH);
            }
        }
        return type;
    }
    
    /**
     * Checks that the element is of a fundamental kind.
     * @param context The relevant {@link ISymbolContext}
     * @param arrayType The type for error reporting
     * @param arrayElementType The element to check
     * @throws SymbolException 
     * @throws DebugException
     */
    private void checkPrimitive(ISymbolContext context, ITypeSymbol arrayType, ISymbol arrayElementType)
        throws SymbolException, DebugException
    {
        // Only the fundamental kinds listed pass; every other element kind makes the fill fail.
        switch(arrayElementType.getKind())
        {
            // fundamental kinds
            case SymbolKinds.BASE_TYPE:
            case SymbolKinds.POINTER_TO_MEMBER_TYPE:
            case SymbolKinds.POINTER_TYPE:
                return;
            default:
            {
                throw new DebugException(Messages.AGGREGATES_MUST_CONTAIN_FUNDAMENTAL_TYPES);
            }
        }
    }

    /**
     * Check the type of the expression and determine whether it is an
     * aggregate or not.
     * @param expr The expression to examine.
     * @param context The relevant {@link ISymbolContext}
     * @return true if the expression is an aggregate.
     * @throws DebugException if the type cannot be used for filling
     */
    private boolean checkAndIsAggregate(IExpressionValue expr, ISymbolContext context) throws DebugException
    {
        ITypeSymbol type = expr.getTypeSymbol();
        type = type.getUnderlyingType();

        // Aggregate kinds return true and fundamental kinds return false. Anything else cannot be
        // filled and is reported with its formatted type name.
        switch (type.getKind())
        {
            // aggregate kinds
            case SymbolKinds.AGGREGATE_TYPE:
            case SymbolKinds.ARRAY_TYPE:
            case SymbolKinds.CLASS_TYPE:
            case SymbolKinds.STRUCTURE_TYPE:
                return true;
              
            // fundamental kinds
            case SymbolKinds.BASE_TYPE:
            case SymbolKinds.POINTER_TO_MEMBER_TYPE:
            case SymbolKinds.POINTER_TYPE:
                return false;
              
            default:
                {
                    CTypeFormatter formatter = new CTypeFormatter();
                    String typeName = formatter.formatType(type,  context);
                    throw new DebugException(Messages.CANNOT_FILL_TYPE.format(typeName));
                }
        }
    }

    @Override
    public void validate(IConnection connection) throws DSException
    {
        List<Parameter> params = getRawParameters();
        // Needs the start, end and size, plus at least one value token.
        if (params.size() < 4)
        {
            throw new DSException(Messages.MISSING_PARAMETERS);
        }
        
        startAddressExpr = params.get(0).getValue();
        endAddressExpr = params.get(1).getValue();
        sizeExpr=params.get(2).getValue();
        
        StringBuilder b = new StringBuilder();
        String separator = "";
        // The remaining parameters are rejoined in quoted form with single spaces, so a value
        // split into several tokens is evaluated as one expression.
        for (int i = 3; i < params.size(); i++)
        {
            Parameter param = params.get(i);
            b.append(separator);
            b.append(param.getQuotedValue());
            separator = " ";
        }
        valueExpr = b.toString();
    }
}
