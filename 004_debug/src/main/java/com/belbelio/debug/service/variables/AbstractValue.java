/*
 * Lazily computes and caches, through the proxy's connection, the raw bytes, type, formatted text,
 * address, child list and child count of one debugged expression value, and writes new values back
 * by running generated commands. Children are built per type kind: array elements, base classes
 * then members of class, struct and union types, or the object a pointer or reference points to.
 * getChildrenImpl stores the requested range in the bound fields under a lock on the children
 * cache, and the children task reads and may clamp those fields through checkBounds. Each write
 * clears the cached text and bytes afterwards.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.cli.Messages;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.symbols.AbstractSymbol;
import com.belbelio.debug.service.symbols.IVariableSymbol;
import com.belbelio.debug.service.types.CType;
import com.belbelio.debug.service.types.CTypeFactory;
import com.belbelio.debug.service.variables.names.ArrayElementName;
import com.belbelio.debug.service.variables.names.DereferencedPointerName;
import com.belbelio.debug.service.variables.names.IValueName;
import com.belbelio.debug.service.variables.names.ReferenceChildName;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Tuple;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fields default to non-null under this annotation, so the fields and parameters that may be null
 * carry an explicit Nullable.
 */
@DefaultAnnotation(NonNull.class)
public abstract class AbstractValue extends AbstractSymbol implements IValue
{
    static final Log log = LogFactory.getLog(AbstractValue.class);
    /**
     * This static field has the same name as its class, so in this file the simple name resolves
     * to the field and every ExpressionLocationFactory call below goes through this one instance.
     */
    private final static ExpressionLocationFactory ExpressionLocationFactory = new ExpressionLocationFactory();
    /**
     * getExpressionValue throws NO_DEBUG_INFO_FOR_VAR when this is null, so every cache that needs
     * the value fails with that error.
     */
    @Nullable
    private final IExpressionValue value; //value may legitimately be null
    /**
     * Both access flags are handed unchanged to every child; isWritable also requires the value to
     * have a location.
     */
    private final boolean readAccess;
    private final boolean writeAccess;
    protected final DebugServiceProxy proxy;
    private final WriteCommandGenerator writeCommandGenerator;
    /**
     * The value's names are read from this object, and each of the three name getters returns null
     * if it throws.
     */
    protected IValueName name;
    @Nullable
    private final IExecutionContext execContext;
    /**
     * Filled on the first call to getLocation and then reused.
     */
    @Nullable
    private Location location = null;
    /**
     * childLowerBound and childUpperBound hold the requested child range, written by
     * getChildrenImpl and read by the children task; an upper bound of -1 means the range has no
     * limit.
     */
    private int childLowerBound;
    private int childUpperBound;
    /**
     * Chooses whether checkBounds throws INDEX_OUT_OF_BOUNDS or clamps the range when the request
     * is out of bounds.
     */
    private boolean exceptionOnBoundsViolation;
    /**
     * Caches the typed bytes of the value; clearCachedValue resets it after every write.
     */
    private final LazyCachedValue<byte[]> bytes = new LazyCachedValue<>(new IEngineTask<DebugException, byte[]>()
    {
        @Override
        public byte[] run() throws DebugException
        {
            // The context given to the constructor has priority, and the interpreter's current
            // context is only used when none was given.
            IExecutionContext ec = execContext;
            //if an exec ctx was supplied, use it rather than the interpreter's current one
            if (ec == null)
            {
                ec = proxy.getInterpreterState().getCurrentExecutionContext();
            }
            return getExpressionValue().readTyped(ec);
        }
    });
    /**
     * Caches the CType of the value, with a bitfield width when the storage size differs from the
     * type size.
     */
    private final LazyCachedValue<CType> type = new LazyCachedValue<>(true, new IEngineTask<DebugException, CType>()
    {
        @Override
        public CType run() throws DebugException
        {
            IExpressionValue expr = getExpressionValue();
            // Both sizes are cast to int before they are compared.
            int locSize = (int) expr.getLocation().getSize();
            int typeSize = (int) SymbolUtil.getSymbolSize(expr.getTypeSymbol(), proxy.getSymbolContext());
            int bitfieldSize;
            // Worked example: a location of size 3 with a type of size 4 gives bitfieldSize 3,
            // while equal sizes give -1, which marks the value as not a bitfield.
            if (locSize != typeSize)
            {
                bitfieldSize = locSize;
            }
            else
            {
                bitfieldSize = -1;
            }
            return CTypeFactory.createType(proxy, expr.getSymbolContext(), expr.getTypeSymbol(), bitfieldSize);
        }
    });
    /**
     * Builds the child values for the range held in childLowerBound and childUpperBound.
     */
    private final LazyCachedValue<List<IValue>> children = new LazyCachedValue<>(
            new IEngineTask<DebugException, List<IValue>>()
            {
                @Override
                public List<IValue> run() throws DebugException
                {
                    IExpressionValue iev = getExpressionValue();
                    if (iev != null)
                    {
                        ITypeSymbol type = iev.getTypeSymbol();
                        List<IValue> children = getChildren(type, iev);
                        // The secondary type symbol is only consulted when the primary type gives
                        // no children at all.
                        if (children.size() > 0)
                        {
                            return children;
                        }
                        type = iev.getSecondaryTypeSymbol();
                        if (type != null)
                        {
                            return getChildren(type, iev);
                        }
                    }
                    return Collections.emptyList();
                }

                // Dispatches on the completed underlying type, and each branch adds its children
                // in index order.
                private List<IValue> getChildren(ITypeSymbol type, IExpressionValue iev) throws DebugException
                {
                    List<IValue> children = new ArrayList<>();
                    // Typedefs and qualifiers are removed, and the type is completed so that
                    // declared-only types expose their bounds and members.
                    type = type.getUnderlyingType();
                    ISymbolContext context = iev.getSymbolContext();
                    type = SymbolUtil.completeType(context, type);
                    AbstractValue parent = AbstractValue.this;
                    switch (type.getKind())
                    {
                        case SymbolKinds.ARRAY_TYPE:
                        {
                            ITypeSymbol childType = SymbolUtil.getArrayElementType(context, type);
                            Tuple<Integer, Integer> bounds = SymbolUtil.getArrayBounds(context, type);
                            long arraySize = SymbolUtil.getSymbolSize(type, context);
                            long elementSize = SymbolUtil.getSymbolSize(childType, context);
                            // Checks the requested range against the array bounds tb and ta; the
                            // loop then covers only the range that may have been clamped.
                            checkBounds(bounds.ta.intValue(), bounds.tb.intValue());
                            for (int index = childLowerBound; index < childUpperBound; index++)
                            {
                                Value child = null;
                                try
                                {
                                    // The element offset is elementSize times the index, so with
                                    // an element size of 4, index 3 gives offset 12, with no
                                    // conversion applied.
                                    IExpressionValue childValue = ExpressionLocationFactory.createElementLocation(context,
                                            childType, arraySize, elementSize, elementSize * index, iev, 0);
                                    // The identity is made of a fixed tag, the parent and the
                                    // index, so it tells apart elements of the same array.
                                    Object identity = Arrays.asList(20, parent, index);
                                    IValueName name = new ArrayElementName(parent, index);
                                    child = createChild(proxy, execContext, childValue, identity, name, readAccess,
                                            writeAccess, displayFormat);
                                }
                                catch (DebugException e)
                                {
                                    // no info
                                }
                                // An element that fails to build is still added as null, so each
                                // list position keeps the same index as its element.
                                children.add(child);
                            }
                            break;
                        }
                        case SymbolKinds.CLASS_TYPE:
                        case SymbolKinds.STRUCTURE_TYPE:
                        case SymbolKinds.UNION_TYPE:

                            // Base classes are added before members, which is the same order and
                            // the same total as getCount uses.
                            for (ISymbol child : type.findChildSymbols(SymbolFilterFactory.INHERITANCE_FILTER))
                            {
                                Value childValue = null;
                                try
                                {
                                    childValue = createChild(proxy, execContext, parent, child, parent.isReadable(),
                                            parent.isWritable(), parent.getPreferedDisplayFormat());
                                }
                                catch (DebugException e)
                                {
                                    //no info
                                }
                                children.add(childValue);
                            }
                            for (ISymbol child : type.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER))
                            {
                                Value childValue = null;
                                try
                                {
                                    // skip artificial members other than "this"
                                    if (child.getProperties().hasArtificial() && !child.getName().equals("this")
                                            && child.getProperties().getArtificial())
                                    {
                                        continue;
                                    }
                                    childValue = createChild(proxy, execContext, parent, child, parent.isReadable(),
                                            parent.isWritable(), parent.getPreferedDisplayFormat());
                                }
                                catch (DebugException e)
                                {
                                    //no info
                                }
                                children.add(childValue);
                            }
                            // Clamps against the whole list that was built; worked example: 5
                            // children with a request for 2 to 10 clamps the upper bound to 5 and
                            // returns sublist(2, 5), which has 3 entries, while a strict request
                            // throws instead.
                            checkBounds(0, children.size());
                            children = children.subList(childLowerBound, childUpperBound);
                            break;
                        case SymbolKinds.POINTER_TYPE:
                        case SymbolKinds.REFERENCE_TYPE:
                        case SymbolKinds.RVALUE_REFERENCE_TYPE:
                        {
                            // A pointer passes -1 as end, so its upper bound is not checked; a
                            // reference or rvalue reference allows exactly one child.
                            checkBounds(0, type.getKind() == SymbolKinds.POINTER_TYPE ? -1 : 1);
                            boolean isFunctionPointer;
                            ITypeSymbol underlyingType, childType;
                            long symbolSize;
                            // A pointer or reference with no target type, or whose target is
                            // unspecified, gives an empty child list.
                            if (type.getProperties().hasType())
                            {
                                childType = type.getProperties().getType();
                                underlyingType = childType.getUnderlyingType();
                                if (underlyingType.getKind() == SymbolKinds.UNSPECIFIED_TYPE)
                                {
                                    break;
                                }
                                isFunctionPointer = underlyingType.getKind() == SymbolKinds.FUNCTION_TYPE;
                                // The size of the target type is used as the step between
                                // successive pointed-to elements.
                                symbolSize = SymbolUtil.getSymbolSize(underlyingType, context);
                            }
                            else
                            {
                                break;
                            }
                            try
                            {
                                // The pointer value is read once and serves as the base for every
                                // element that follows.
                                IAddress baseAddress = iev.readTypedAsAddress(execContext);
                                // An upper bound of -1 becomes 1, so an unbounded pointer request
                                // gives only the first pointed-to element.
                                for (int index = childLowerBound;
                                        index < (childUpperBound == -1 ? 1 : childUpperBound); index++)
                                {
                                    Value child = null;
                                    try
                                    {
                                        // Worked example: a target size of 32 divided by 8 gives
                                        // 4, so index 2 is at base plus 8.
                                        IAddress address = baseAddress.addOffset(symbolSize / 8 * index);
                                        IExpressionValue childValue = createAddressLocation(context, childType,
                                                address);
                                        // The identity includes the target address, so two
                                        // children that point at different places are kept apart.
                                        Object identity = Arrays.asList(type.getKind(), childType, address);
                                        IValueName name;
                                        // A function pointer child is named as a dereference, a
                                        // data pointer child is named as an indexed element, and a
                                        // reference child gets ReferenceChildName with 1 for an
                                        // lvalue reference and 2 for an rvalue reference.
                                        if (type.getKind() == SymbolKinds.POINTER_TYPE)
                                        {
                                            if (isFunctionPointer)
                                            {
                                                name = new DereferencedPointerName(parent, index);
                                            }
                                            else
                                            {
                                                name = new ArrayElementName(parent, index);
                                            }
                                        }
                                        else
                                        {
                                            if (type.getKind() == SymbolKinds.REFERENCE_TYPE)
                                            {
                                                name = new ReferenceChildName(parent, 1);
                                            }
                                            else
                                            {
                                                name = new ReferenceChildName(parent, 2);
                                            }
                                        }
                                        child = createChild(proxy, execContext, childValue, identity, name, readAccess,
                                                writeAccess, displayFormat);
                                    }
                                    catch (DebugException e)
                                    {
                                        // no info
                                    }
                                    children.add(child);
                                }
                            }
                            catch (DebugException e)
                            {
                                // pointer value could not be read, so the
                                // children get no location
                                for (int index = childLowerBound;
                                        index < (childUpperBound == -1 ? 1 : childUpperBound); index++)
                                {
                                    Value child = null;
                                    try
                                    {
                                        // When the pointer cannot be read, each child still gets a
                                        // typed location marked as not present, so the child list
                                        // keeps the same shape.
                                        IExpressionValue childValue = createNotPresentLocation(context, childType);
                                        // Without an address, this identity contains only the kind
                                        // and the target type.
                                        Object identity = Arrays.asList(type.getKind(), childType);

                                        IValueName name;
                                        if (type.getKind() == SymbolKinds.POINTER_TYPE)
                                        {

                                            if (isFunctionPointer)
                                            {
                                                name = new DereferencedPointerName(parent, index);
                                            }
                                            else
                                            {
                                                name = new ArrayElementName(parent, index);
                                            }
                                        }
                                        else
                                        {
                                            if (type.getKind() == SymbolKinds.REFERENCE_TYPE)
                                            {
                                                name = new ReferenceChildName(parent, 1);
                                            }
                                            else
                                            {
                                                name = new ReferenceChildName(parent, 2);
                                            }
                                        }

                                        child = createChild(proxy, execContext, childValue, identity, name, readAccess,
                                                writeAccess, displayFormat);
                                    }
                                    catch (DebugException e2)
                                    {
                                        // no info
                                    }
                                    children.add(child);
                                }
                            }
                            break;
                        }
                        default:
                    }
                    // Any other type kind leaves the list empty.
                    return children;
                }
            });

    /**
     * Counts the children without building them, and applies the same fallback from the primary to
     * the secondary type as the children task.
     */
    private final LazyCachedValue<Integer> childCount = new LazyCachedValue<>(true,
            new IEngineTask<DebugException, Integer>()
            {
                @Override
                public Integer run() throws DebugException
                {
                    IExpressionValue iev = getExpressionValue();
                    if (iev == null)
                    {
                        return Integer.valueOf(0);
                    }
                    ITypeSymbol type = iev.getTypeSymbol();
                    ISymbolContext symbolContext = iev.getSymbolContext();
                    Integer children = getCount(type, symbolContext);
                    if (children.intValue() != 0)
                    {
                        return children;
                    }

                    type = iev.getSecondaryTypeSymbol();
                    if (type != null)
                    {
                        return getCount(type, symbolContext);
                    }
                    return Integer.valueOf(0);
                }

                private Integer getCount(ITypeSymbol type, ISymbolContext symbolContext) throws DebugException
                {
                    type = type.getUnderlyingType();
                    // The type is completed with the proxy's symbol context, while the array
                    // bounds below use the context passed in.
                    type = SymbolUtil.completeType(proxy.getSymbolContext(), type);
                    switch (type.getKind())
                    {
                        case SymbolKinds.REFERENCE_TYPE:
                            return 1;
                        case SymbolKinds.POINTER_TYPE:
                            boolean isFunctionPointer = (type.asPointerTypeSymbol().hasType()
                                    && type.asPointerTypeSymbol().getType().getUnderlyingType().isFunctionTypeSymbol());
                            // Worked example: for an int pointer this returns -1, so getChildren()
                            // asks for 0 to -1, checkBounds leaves -1 in place, and the pointer
                            // loop yields one child.
                            return isFunctionPointer ? 1 : -1;
                        case SymbolKinds.ARRAY_TYPE:
                            Tuple<Integer, Integer> bounds = SymbolUtil.getArrayBounds(symbolContext, type);
                            // The count is the tb bound of the array, which is also the end that
                            // checkBounds applies in the children task.
                            return bounds.tb;
                        case SymbolKinds.CLASS_TYPE:
                        case SymbolKinds.UNION_TYPE:
                        case SymbolKinds.STRUCTURE_TYPE:
                            // The count is the base classes plus the members that pass the same
                            // artificial-member rule as the children task.
                            int count = type.findChildSymbols(SymbolFilterFactory.INHERITANCE_FILTER).size();
                            for (ISymbol child : type.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER))
                            {
                                // skip artificial members other than "this"
                                if (child.getProperties().hasArtificial() && !child.getName().equals("this")
                                        && child.getProperties().getArtificial())
                                {
                                    continue;
                                }
                                count++;
                            }
                            return count;
                        default:
                            return 0;
                    }
                }
            });

    /**
     * Formats the value with DebugServiceOutputFormatter in the interpreter's current context,
     * ignoring the context given to the constructor.
     */
    private final LazyCachedValue<String> stringValue = new LazyCachedValue<>(new IEngineTask<DebugException, String>()
    {
        @Override
        public String run() throws DebugException
        {
            IExpressionValueFormatter formatter = new DebugServiceOutputFormatter();
            IExecutionContext ec = proxy.getInterpreterState().getCurrentExecutionContext();
            return formatter.format(ec, getExpressionValue(), null);
        }
    });

    /**
     * Reads the value as an address in the interpreter's current context; clearCachedValue does
     * not reset this cache.
     */
    private final LazyCachedValue<IAddress> addressValue = new LazyCachedValue<>(
            new IEngineTask<DebugException, IAddress>()
            {
                @Override
                public IAddress run() throws DebugException
                {
                    IExecutionContext ec = proxy.getInterpreterState().getCurrentExecutionContext();
                    return getExpressionValue().readTypedAsAddress(ec);
                }
            });

    @Nullable
    private DisplayFormat displayFormat;
    /**
     * The super constructor gets null for its last two arguments, and the write command generator
     * is bound to the proxy's connection.
     */
    public AbstractValue(DebugServiceProxy proxy, @Nullable IExecutionContext execContext,
            @Nullable IExpressionValue value, IValueName name, boolean readAccess, boolean writeAccess,
            @Nullable DisplayFormat displayFormat) throws DebugException
    {
        super(proxy, null, null);
        this.proxy = proxy;
        this.execContext = execContext;
        this.value = value;
        this.name = name;
        this.readAccess = readAccess;
        this.writeAccess = writeAccess;
        this.displayFormat = displayFormat;
        this.writeCommandGenerator = new WriteCommandGenerator(proxy.getConnection());
    }

    /**
     * Clamps or rejects the requested range against start and end, where an end of -1 turns off
     * the upper check.
     */
    private void checkBounds(int start, int end) throws DebugException
    {
        if (childLowerBound < start)
        {
            if (exceptionOnBoundsViolation)
            {
                throw new DebugException(Messages.INDEX_OUT_OF_BOUNDS);
            }
            else
            {
                childLowerBound = start;
            }
        }
        if (childUpperBound > end && end != -1)
        {
            if (exceptionOnBoundsViolation)
            {
                throw new DebugException(Messages.INDEX_OUT_OF_BOUNDS);
            }
            else
            {
                childUpperBound = end;
            }
        }
    }

    /**
     * Requests exactly one child in strict mode, so an index outside the bounds throws instead of
     * being clamped.
     */
    public IValue getChild(int index) throws DebugException
    {
        return getChildrenImpl(index, index + 1, true).get(0);
    }

    /**
     * Out-of-range requests are clamped, so the list may hold fewer entries than end minus start.
     */
    public List<IValue> getChildren(int start, int end) throws DebugException
    {
        return getChildrenImpl(start, end, false);
    }

    protected List<IValue> getChildrenImpl(int start, int end, boolean failNoisily) throws DebugException
    {
        // Holding the lock on the cache object keeps callers from mixing their bounds between
        // setting the fields and running the task.
        synchronized (this.children)
        {
            this.exceptionOnBoundsViolation = failNoisily;
            this.childLowerBound = start;
            this.childUpperBound = end;
            return children.getValue(proxy.getConnection());
        }
    }

    public List<IValue> getChildren() throws DebugException
    {
        // The range is 0 to getChildCount, which passes -1 as the end for data pointers.
        return getChildren(0, getChildCount());
    }

    public int getChildCount() throws DebugException
    {
        return childCount.getValue(proxy.getConnection()).intValue();
    }

    /**
     * The type's size is passed as both size arguments, with offset 0, for a location at the given
     * address.
     */
    private IExpressionValue createAddressLocation(ISymbolContext context, ITypeSymbol type, IAddress addr)
            throws DebugException
    {
        return ExpressionLocationFactory.createAddressLocation(context, type, SymbolUtil.getSymbolSize(type, context),
                SymbolUtil.getSymbolSize(type, context), 0, addr, context.getConnection());
    }

    private IExpressionValue createNotPresentLocation(ISymbolContext context, ITypeSymbol type) throws DebugException
    {
        return ExpressionLocationFactory.createNotPresentLocation(context, type,
                SymbolUtil.getSymbolSize(type, context));
    }

    protected IExpressionValue getExpressionValue() throws DebugException
    {
        if (value != null)
        {
            return value;
        }
        else
        {
            throw new DebugException(Messages.NO_DEBUG_INFO_FOR_VAR);
        }
    }

    /**
     * Converts the expression location once and keeps the result in the location field.
     */
    protected Location getLocation() throws DebugException
    {
        if (location == null)
        {
            location = LocationFactory.createLocation(getExpressionValue().getLocation());
        }
        return location;
    }

    protected boolean hasLocation() throws DebugException
    {
        // A value has a location when it has at least one address location or register location.
        return !getLocation().getAddressLocations().isEmpty() || !getLocation().getRegisterLocations().isEmpty();
    }

    /**
     * Commands run only when this is a write through a pointer-typed value or the value is
     * writable; the caches are cleared in finally, so they are reset even after a command fails.
     */
    private void executeCommands(List<String> commands, boolean writingThroughPointer) throws DebugException
    {
        if ((writingThroughPointer && getExpressionValue().getTypeSymbol().getKind() == SymbolKinds.POINTER_TYPE)
                || isWritable())
        {
            try
            {
                for (String cmd : commands)
                {
                    proxy.execute(cmd);
                }
            }
            finally
            {
                clearCachedValue();
            }
        }
        else
        {
            throw new DebugException(Messages.NON_WRITEABLE_VALUE);
        }

    }

    protected void write(@Nullable IExecutionContext execContext, Number value) throws DebugException
    {
        if (execContext == null)
        {
            execContext = proxy.getInterpreterState().getCurrentExecutionContext();
        }
        // The value must be a base, pointer or reference type, and the encoding defaults to
        // UNSIGNED when the type has none.
        ITypeSymbol unqualifiedType = getExpressionValue().getTypeSymbol().getUnderlyingType();
        assertAtomicType(unqualifiedType);
        Encoding e = unqualifiedType.getProperties().hasEncoding() ? unqualifiedType.getProperties().getEncoding()
                : Encoding.UNSIGNED;
        // A Float or Double is rejected for any encoding other than FLOAT, so 1.5 cannot be
        // written to an int, while an integer can be written to a float.
        if ((e != Encoding.FLOAT) && (value instanceof Float || value instanceof Double))
        {
            throw new DebugException(Messages.CANT_WRITE_FLOAT_TO_INTEGRAL_TYPE);
        }
        String exprString = value.toString();
        // Worked example: writing 4096 to a pointer sends the expression "(void *)4096".
        if (unqualifiedType.getKind() == SymbolKinds.POINTER_TYPE || unqualifiedType.getKind() == SymbolKinds.REFERENCE_TYPE)
        {
            exprString = "(void *)" + exprString;
        }
        // The write goes through the same check as other writes, but without the pointer
        // exception.
        executeCommands(writeCommandGenerator.getCommand(execContext,
                proxy.getInterpreterState().getCurrentExecutionContext(), this, exprString), false);
    }

    public void writeExpr(@Nullable IExecutionContext execContext, String expr) throws DebugException
    {
        if (execContext == null)
        {
            execContext = proxy.getInterpreterState().getCurrentExecutionContext();
        }
        // The true flag lets an expression be written to a pointer-typed value even when
        // isWritable is false.
        executeCommands(writeCommandGenerator.getCommand(execContext,
                proxy.getInterpreterState().getCurrentExecutionContext(), this, expr), true);
    }

    private static void assertAtomicType(ITypeSymbol type) throws DebugException
    {
        // Typedefs and qualifiers are removed before the kind check, so a typedef of int counts as
        // atomic.
        ITypeSymbol t = type.getUnderlyingType();
        switch (t.getKind())
        {
            case SymbolKinds.BASE_TYPE:
            case SymbolKinds.POINTER_TYPE:
            case SymbolKinds.REFERENCE_TYPE:
            case SymbolKinds.RVALUE_REFERENCE_TYPE:
                break;
            default:
                throw new DebugException(Messages.CANNOT_WRITE_TO_NON_ATOMIC_VALUE);
        }
    }

    protected CType getType() throws DebugException
    {
        return type.getValue(proxy.getConnection());
    }

    public String getValue() throws DebugException
    {
        return stringValue.getValue(proxy.getConnection());
    }

    protected IAddress getValueAsAddress() throws DebugException
    {
        return addressValue.getValue(proxy.getConnection());
    }

    public byte[] getRawValue() throws DebugException
    {
        byte[] bs = bytes.getValue(proxy.getConnection());
        // The cached array is copied, so changes made by the caller do not reach the cache.
        return Arrays.copyOf(bs, bs.length);
    }

    @Override
    public String toString()
    {
        // Every instance prints the same localised anonymous-expression text instead of its name.
        return Messages.ANONYMOUS_EXPRESSION.getLocalisedValue();
    }

    @Override
    public String getShortName()
    {
        try
        {
            return name.getShortName();
        }
        catch (DebugException e)
        {
            return null;
        }
    }

    @Override
    public String getLongName()
    {
        try
        {
            return name.getLongName();
        }
        catch (DebugException e)
        {
            return null;
        }
    }

    @Override
    public String getDisplayName()
    {
        try
        {
            return name.getDisplayName();
        }
        catch (DebugException e)
        {
            return null;
        }
    }

    /**
     * Only the text and byte caches are reset, while the type, children, count and address caches
     * keep their values.
     */
    protected void clearCachedValue()
    {
        stringValue.clearCachedValue();
        bytes.clearCachedValue();
    }

    /**
     * Reads the raw pointer bytes, turns them into a long, and builds an address in the execution
     * address space of the proxy's symbol context; any other kind throws IllegalArgumentException.
     */
    protected IAddress getAddress(IExecutionContext execContext) throws DebugException
    {
        int kind = getExpressionValue().getTypeSymbol().getUnderlyingType().getKind();
        if (kind == SymbolKinds.POINTER_TYPE || kind == SymbolKinds.REFERENCE_TYPE)
        {
            byte[] bytes = getExpressionValue().readTyped(execContext);
            IAddressSpace addressSpace = proxy.getConnection().getExecutionState()
                    .getExecutionAddressSpace(proxy.getSymbolContext().getExecutionContext());
            return proxy.getConnection().getAddressFactory().createAddress(addressSpace,
                    ByteManipulator.longFromBytes(bytes));
        }
        throw new IllegalArgumentException("not a pointer or reference type");
    }

    public IValueName getNamer()
    {
        return name;
    }

    @Nullable
    public String getDescription() throws DebugException
    {
        return null;
    }

    public boolean isReadable()
    {
        return readAccess;
    }

    /**
     * Returns false when looking up the location throws, not just when write access is missing.
     */
    public boolean isWritable()
    {
        try
        {
            return hasLocation() && writeAccess;
        }
        catch (DebugException e)
        {
            return false;
        }
    }

    public DisplayFormat getPreferedDisplayFormat()
    {
        return displayFormat;
    }

    /**
     * Builds an unnamed-symbol child from an expression location; subclasses may override it to
     * return another Value type.
     */
    protected Value createChild(DebugServiceProxy proxy, IExecutionContext execContext, IExpressionValue value,
            Object identity, IValueName name, boolean readAccess, boolean writeAccess,
            @Nullable DisplayFormat displayFormat) throws DebugException
    {
        return new Value(proxy, execContext, value, identity, name, readAccess, writeAccess, displayFormat);
    }

    /**
     * Builds a member or base-class child from its symbol as a Variable.
     */
    protected Value createChild(DebugServiceProxy proxy, IExecutionContext execContext, AbstractValue parent,
            ISymbol child, boolean readAccess, boolean writeAccess, DisplayFormat displayFormat) throws DebugException
    {
        return new Variable(proxy, execContext, parent, child, readAccess, writeAccess, displayFormat);
    }

    /**
     * Every value presents itself as a variable symbol, and asVariableSymbol returns the same
     * object.
     */
    @Override
    public boolean isVariableSymbol()
    {
        return true;
    }

    @Override
    public IVariableSymbol asVariableSymbol()
    {
        return this;
    }
}
