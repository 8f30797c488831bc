/*
 * Implements ITypeService by casting each IType or IMember to the concrete C type classes and
 * delegating to them. Structure queries need a CTypeStructure and array queries need a CArrayType;
 * any other type gets a DebugException with a formatted message. The is-type tests first strip
 * qualifiers by rebuilding the type from its unqualified symbol through CTypeFactory. getEnum
 * reads enumerator values from target memory inside an engine task on the proxy's connection. It
 * returns an empty map on a DebugException or when the type is not an enumeration.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.cli.Messages;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.debug.service.variables.IVariable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TypeService implements ITypeService {

    /**
     * Shared filter that selects ENUMERATOR child symbols; getEnum uses it to list an
     * enumeration's enumerators.
     */
    private static final ISymbolFilter ENUMARTOR_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.ENUMERATOR);

    /**
     * Supplies the debug service, and for getEnum the connection and the interpreter state.
     */
    private final DebugServiceProxy proxy;

    public TypeService(DebugServiceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public IDebugService getDebugService() {
        return proxy.getDebugService();
    }

    @Override
    public List<IType> getBaseClasses(IType type) throws DebugException {
        // The instanceof check uses the type as given, with no unqualifying step, so callers must
        // pass the structure type itself.
        if (type instanceof CTypeStructure) {
            return ((CTypeStructure)type).getBaseClasses();
        }

        throw new DebugException(Messages.NOT_STRUCT_TYPE.format(type));
    }

    @Override
    public boolean isSigned(IType type) throws DebugException {
        CType ctype = getCType(type);
        // Signedness is answered only when the underlying type of the symbol carries an encoding;
        // otherwise NO_ENCODING is thrown instead of a default value being returned.
        if (ctype.getSymbol().asTypeSymbol().getUnderlyingType().getProperties().hasEncoding()) {
            return ctype.getEncoding().isSigned();
        }

        throw new DebugException(Messages.NO_ENCODING.format(type));
    }

    @Override
    public IType getBaseType(IType type) throws DebugException {
        if (type instanceof CDerivedType) {
            return (((CDerivedType)type).getBaseType());
        }

        throw new DebugException(Messages.NOT_ADERIVED_TYPE.format(type));
    }

    /**
     * Pointer and reference types are accepted as well and return their target type, though the
     * error message names arrays only.
     */
    @Override
    public IType getElementType(IType type) throws DebugException {
        if (type instanceof CArrayType) {
            return (((CArrayType)type).getBaseType());
        } else if (type instanceof CPointerType) {
            return (((CPointerType)type).getBaseType());
        } else if (type instanceof CReferenceType) {
            return (((CReferenceType)type).getBaseType());
        } else if (type instanceof CRValueReferenceType) {
            return (((CRValueReferenceType)type).getBaseType());
        }

        throw new DebugException(Messages.NOT_AN_ARRAY_TYPE.format(type));
    }

    @Override
    public String getLongName(IType type) throws DebugException {
        CType ctype = getCType(type);
        return (ctype.getLongName());
    }

    @Override
    public String getLongName(IMember member) throws DebugException {
        CMember cmember = getCMember(member);
        return (cmember.getLongName());
    }

    @Override
    public List<IMember> getMembers(IType type) throws DebugException {
        if (type instanceof CTypeStructure) {
            return ((CTypeStructure)type).getMembers();
        }

        throw new DebugException(Messages.NOT_STRUCT_TYPE.format(type));
    }

    @Override
    public long getNumberOfElements(IType type) throws DebugException {
        if (type instanceof CArrayType) {
            return ((CArrayType)type).getNumberOfElements();
        }

        throw new DebugException(Messages.NOT_AN_ARRAY_TYPE.format(type));
    }

    @Override
    public String getShortName(IType type) throws DebugException {
        CType ctype = getCType(type);
        return (ctype.getShortName());
    }

    @Override
    public String getShortName(IMember member) throws DebugException {
        CMember cmember = getCMember(member);
        return (cmember.getShortName());
    }

    @Override
    public long getSize(IType type) throws DebugException {
        CType ctype = getCType(type);
        return ctype.getSize();
    }

    @Override
    public List<IVariable> getStaticMembers(IType type) throws DebugException {
        if (type instanceof CTypeStructure) {
            return ((CTypeStructure)type).getStaticMembers();
        }

        throw new DebugException(Messages.NOT_STRUCT_TYPE.format(type));
    }

    @Override
    public IType getUnqualifiedType(IType type) throws DebugException {
        CType ctype = getCType(type);
        // Builds a new CType from the symbol's unqualified type symbol, keeping the original proxy
        // and symbol context.
        return CTypeFactory.createType(ctype.getProxy(), ctype.getSymbolContext(), ctype.getSymbol().asTypeSymbol().getUnqualifiedType());
    }

    /**
     * Each is-test below runs on getDequalifiedType, so a qualifier wrapped around an array,
     * pointer or other type does not change the answer. Each call builds a new CType.
     */
    @Override
    public boolean isArrayType(IType type) throws DebugException {
        return (getDequalifiedType(type) instanceof CArrayType);
    }

    @Override
    public boolean isStructureType(IType type) throws DebugException {
        return (getDequalifiedType(type) instanceof CTypeStructure);
    }

    @Override
    public boolean isPointerType(IType type) throws DebugException {
        return (getDequalifiedType(type) instanceof CPointerType);
    }

    @Override
    public boolean isFunctionType(IType type) throws DebugException {
        return (getDequalifiedType(type) instanceof CFunctionType);
    }

    @Override
    public boolean isPointerToMemberType(IType type) throws DebugException {
        return (getDequalifiedType(type) instanceof CPointerToMemberType);
    }

    @Override
    public boolean isBaseType(IType type) throws DebugException {
        return (getDequalifiedType(type) instanceof CBaseType);
    }

    @Override
    public boolean isEnumerationType(IType type) throws DebugException {
        return (getDequalifiedType(type) instanceof CEnumerationType);
    }

    @Override
    public boolean isDerivedType(IType type) throws DebugException {
        return (getDequalifiedType(type) instanceof CDerivedType);
    }

    @Override
    public boolean isFloatingPointType(IType type) throws DebugException {
        // Unlike the other tests, this one asks the unqualified type itself instead of checking
        // its class.
        return (getDequalifiedType(type).isFloatingPointType());
    }

    @Override
    public boolean isReferenceType(IType type) throws DebugException {
        return (getDequalifiedType(type) instanceof CReferenceType);
    }

    @Override
    public boolean isRValueReferenceType(IType type) throws DebugException {
        return (getDequalifiedType(type) instanceof CRValueReferenceType);
    }

    /**
     * Gives the same result as getUnqualifiedType but is typed as CType, which lets the is-tests
     * call CType methods such as isFloatingPointType directly.
     */
    public CType getDequalifiedType(IType type) throws DebugException {
        CType ctype = getCType(type);
        return CTypeFactory.createType(ctype.getProxy(), ctype.getSymbolContext(), ctype.getSymbol().asTypeSymbol().getUnqualifiedType());
    }

    @Override
    public boolean isBitfield(IType type) {
        CType ctype = getCType(type);
        return (ctype.isBitfieldType());
    }

    @Override
    public int getBitfieldSize(IType type) {
        CType ctype = getCType(type);
        return (ctype.getBitfieldSize());
    }

    @Override
    public Encoding getEncoding(IType type) throws DebugException {
        CType ctype = getCType(type);
        return (ctype.getEncoding());
    }

    @Override
    public boolean isString(IType type) throws DebugException {
        CType ctype = getCType(type);
        return (ctype.isStringType());
    }

    @Override
    public boolean isStatic(IMember member) throws DebugException {
        CMember cmember = getCMember(member);
        return cmember.isStatic();
    }

    @Override
    public IType getMemberType(IMember member) throws DebugException {
        CMember cmember = getCMember(member);
        return cmember.getType();
    }

    @Override
    public Map<String, Integer> getEnum(IType type) {
        final CType ctype = getCType(type);
        // The cast above runs before this check, so an input that is not a CType still throws. The
        // check uses the type as given, so only a CEnumerationType itself yields entries.
        if (!(type instanceof CEnumerationType)) {
            return Collections.emptyMap();
        }

        try {
            // The root symbol and execution context are fetched before the task so that the
            // anonymous task can capture them as effectively final locals.
            IConnection connection = proxy.getConnection();
            final ISymbol root = connection.getSymbolController().getSymbolTable().getRootSymbol();
            IExecutionContext execContext = proxy.getInterpreterState().getCurrentExecutionContext();

            Map<String, Integer> result = connection.execute(new IEngineTask<DebugException, Map<String, Integer>>() {
                @Override
                public Map<String, Integer> run() throws DebugException {
                    // A TreeMap keeps the enumerators sorted by name rather than in the order they
                    // were found.
                    Map<String, Integer> result = new TreeMap<>();
                    List<ISymbol> enumerators = ctype.getSymbol().findChildSymbols(ENUMARTOR_FILTER);
                    ISymbolProperties properties = ctype.getSymbol().getProperties();
                    ITypeSymbol enumValueType;
                    // Without an explicit underlying type, enumerator values are read as int
                    if (!properties.hasType()) {
                        // Uses the first base type named int found under the root symbol as the
                        // type for reading values.
                        enumValueType = root.findChildSymbols(new NameFilter("int", SymbolFilterFactory.BASE_TYPE_FILTER)).get(0).asTypeSymbol(); //$NON-NLS-1$
                    } else {
                        enumValueType = properties.getType();
                    }
                    for (ISymbol enumerator : enumerators) {
                        // Each value is read from the enumerator's location, typed by
                        // enumValueType, as a long and narrowed to int. For example, 2147483648
                        // wraps to -2147483648.
                        Integer value = (int)enumerator.getProperties().getLocation(connection.getSymbolContext(execContext), enumValueType).readTypedAsLong(execContext);
                        String enumeratorName = enumerator.getName();
                        // If two enumerators share a name, only the value read last is kept.
                        result.put(enumeratorName, value);
                    }
                    return result;
                }
            });
            return result;
        } catch (DebugException e) {
            // ignore
        }

        // Reached only after a DebugException, and the task's partial results are discarded.
        return Collections.emptyMap();
    }

    /**
     * These are plain casts: an IType that is not a CType, or an IMember that is not a CMember,
     * raises ClassCastException rather than DebugException.
     */
    private CType getCType(IType type) {
        return (CType)type;
    }

    private CMember getCMember(IMember member) {
        return (CMember)member;
    }

}
