/*
 * Base class for nodes in the debugger's symbol tree, where each symbol is also its own property
 * store, since getProperties returns this. A symbol links itself into its parent's child array
 * when it is built, and the children live in a doubling array with a separate count of live slots.
 * Setting or removing the RANGES property keeps the address-to-symbol map in step with the
 * symbol's ranges; the map is held by the root, which is reached by climbing the parent chain.
 * erase tears a subtree down depth first and leaves a sentinel array, after which name, parent and
 * child lookups throw. The as* downcasts throw and the is* tests return false here, for subclasses
 * to override for the kinds they support.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressToSymbolMap;
import com.belbelio.debug.core.interfaces.symbols.IAggregateTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IBaseTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICatchBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.IClassTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICodeObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IConstTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IConstantSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICurrentExecutionContextSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICurrentVmidSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDataObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDebugSymbolsSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDerivedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IElfSectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEntryPointSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumerationTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumeratorSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFileSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFriendSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbolsSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImportedDeclarationSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImportedModuleSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImportedUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInheritanceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInlinedFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInterpreterFrameSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInterpreterUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILabelSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILexicalBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.INamespaceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPackedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPltObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerToMemberTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IQualifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRValueReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRegisterGroupSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSetSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRestrictTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISetTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISharedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStringTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISubrangeTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProvider;
import com.belbelio.debug.core.interfaces.symbols.ITemplateTypeParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITemplateValueParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IThrownTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITryBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypedefSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedParametersSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariantPartSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariantSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVolatileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IWithStatementSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Symbol extends SymbolProperties implements ISymbol {
    /**
     * Two distinct zero-length arrays compared by identity, not by content. EMPTY_LIST stands in
     * for the children while an erase is in progress, and ERASED_LIST marks a symbol that has been
     * erased; checkIfDeleted tests only for the latter.
     */
    private static final ISymbol[]  EMPTY_LIST  = new ISymbol[0];
    private static final ISymbol[]  ERASED_LIST = new ISymbol[0];

    /**
     * Set by the constructor and by setParentSymbol. It is null for a root, which ends the climb
     * in getRootSymbol and findParentSymbol.
     */
    private IScopeSymbol            parent;
    /**
     * Only slots below index are live. The field stays null until the first child is added, at
     * which point addChildSymbol allocates four slots.
     */
    private ISymbol[]               children    = null;
    /**
     * Count of live children, which is also the next free slot. getIndex post-increments it,
     * removeChildSymbol lowers it by one, and erase resets it to 0.
     */
    private int                     index       = 0;

    /**
     * Registers with the parent before the name is set, so the parent's addChildSymbol sees this
     * object before any subclass constructor body has run. The parent must override asScopeSymbol,
     * because the base version throws. A null name leaves the name property untouched.
     */
    protected Symbol(IScopeSymbol parent, String name) throws DebugException {

        this.parent = parent;

        // A null parent builds a tree root, and the properties of that root are where
        // getAddressToSymbolMap looks for the address map of its whole tree.
        if (parent != null) {
            parent.addChildSymbol(this);
        }

        if (name != null) {
            super.setName(name);
        }
    }

    /**
     * For RANGES, the map entry is deleted first, while the symbol still carries the ranges it was
     * registered with, and only then is the property dropped. Other keys go straight to the
     * property store. Any kind that stores ranges must override asAddressRangeScopeSymbol, because
     * the base version throws.
     */
    @Override
    public <T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException {
        if (key == RANGES && hasRanges()) {
            getAddressToSymbolMap().delete(asAddressRangeScopeSymbol());
        }

        super.removeProperty(key);
    }

    /**
     * Replacing RANGES takes three steps in order: delete the old map entry if ranges existed,
     * store the new value, then add the symbol back. The delete runs before the new value is
     * stored, so it removes the entry that was made from the old ranges.
     */
    @Override
    public <T> void setProperty(SymbolPropertyKey<T> key, T value) throws DebugException, PropertyException {
        if (key == RANGES) {
            if (hasRanges()) {
                getAddressToSymbolMap().delete(asAddressRangeScopeSymbol());
            }

            super.setProperty(key, value);

            getAddressToSymbolMap().add(asAddressRangeScopeSymbol());
        } else
            super.setProperty(key, value);
    }

    /**
     * Erasing an already erased symbol throws from checkIfDeleted. The specification and
     * abstract-instance links are removed through removeProperty, the range map entry is deleted,
     * and any OnDeletion action runs, all while the parent chain still leads to the root that owns
     * the address map.
     */
    @Override
    public void erase() throws DebugException {
        checkIfDeleted();

        if (hasSpecification()) {
            removeProperty(SPECIFICATION);
        }

        if (hasAbstractInstance()) {
            removeProperty(ABSTRACT_INSTANCE);
        }

        // The RANGES property itself stays in the property store; only its map entry is deleted.
        if (hasRanges()) {
            getAddressToSymbolMap().delete(asAddressRangeScopeSymbol());
        }

        // The OnDeletion action runs before the children are erased, so it still sees them
        // attached.
        if (hasOnDeletion()) {
            getOnDeletion().performActionOnErase();
        }

        // children becomes EMPTY_LIST with a count of 0 before the children are erased. Each
        // child's erase ends by calling removeChildSymbol on its parent, and with a zero count
        // that call scans nothing, so the local copy is walked without being shifted underneath.
        // Null slots past the old count are skipped.
        ISymbol childs[] = children;
        children = EMPTY_LIST;
        index = 0;
        if (childs != null) {
            for (ISymbol child : childs) {
                if (child != null) {
                    child.erase();
                }
            }
        }

        // The sentinel is set only now. Each child's erase climbs to the root through this
        // symbol's getParentSymbol, which would throw if ERASED_LIST were already in place.
        children = ERASED_LIST;

        // Detaching from the parent comes last, and the parent's removeChildSymbol also sets this
        // symbol's parent to null. When the parent is itself in the middle of an erase, its count
        // is 0 and the call changes nothing.
        if (parent != null) {
            parent.removeChildSymbol(this);
        }
    }

    /**
     * Appends without checking for duplicates, so adding the same child twice stores it twice. A
     * child that already had another parent is not removed from that parent's array. EMPTY_LIST is
     * treated like null and replaced with a fresh four-slot array, and the child's back link is
     * set to this symbol through asScopeSymbol.
     */
    @Override
    public void addChildSymbol(ISymbol childSymbol) throws DebugException {
        if (children == null || children == EMPTY_LIST) {
            children = new ISymbol[4];
        }

        // The local index shadows the field; getIndex has already advanced the field past the
        // returned slot.
        int index = getIndex();
        children[index] = childSymbol;

        childSymbol.setParentSymbol(asScopeSymbol());
    }

    /**
     * Doubles the array when it is full and returns the slot to fill. Example: with four children
     * the count is 4, equal to the length, so the array is copied to 8 slots, slot 4 is returned,
     * and the count becomes 5.
     */
    private int getIndex() {
        if (index == children.length) {
            children = Arrays.copyOf(children, children.length * 2);
        }
        return index++;
    }

    /**
     * Scans the live slots for the child by identity. On the first match it discards any name
     * lookup stored on this symbol, sets the child's parent to null, and then shifts every later
     * child down one slot. Only the first occurrence is removed, and a child that is absent leaves
     * everything unchanged. Example: [A, B, C] with count 3, removing B, gives [A, C, null] with
     * count 2.
     */
    @Override
    public void removeChildSymbol(ISymbol childSymbol) throws DebugException {
        boolean removed = false;
        // Only the first index slots are examined, so stale or null slots beyond the count are
        // never compared.
        for (int i = 0; i < index; i++) {
            if (removed) {
                children[i - 1] = children[i];
            } else {
                ISymbol s = children[i];
                if (s == childSymbol) {

                    if (getProperties().hasNameLookup()) {
                        getProperties().removeNameLookup();
                    }
                    childSymbol.setParentSymbol(null);
                    removed = true;
                    children[i] = null;
                }
            }
        }

        if (removed) {
            // clear the slot vacated by shifting the remaining children down
            children[index - 1] = null;
            index--;
        }
    }

    /**
     * Plain assignment, with no deletion check and no change to either parent's child array.
     * addChildSymbol and removeChildSymbol call it to keep the back link in step with the arrays.
     */
    @Override
    public void setParentSymbol(IScopeSymbol parentSymbol) throws DebugException {
        parent = parentSymbol;
    }

    /**
     * A pending ISymbolProvider is taken off before provideChildren runs, so children are supplied
     * at most once. A nested findChildSymbols from inside the provider does not call it again, and
     * the provider is not retried if it throws. The result is a new list of the live children that
     * pass the filter, with a null filter passing all of them, so later additions or removals do
     * not change a list already returned.
     */
    @Override
    public final List<ISymbol> findChildSymbols(ISymbolFilter filter) throws DebugException {
        checkIfDeleted();
        if (getProperties().hasProvider()) {
            ISymbolProvider provider = getProperties().getProvider();
            getProperties().removeProvider();
            provider.provideChildren(asScopeSymbol());
        }

        // children is non-null once any child was ever added, even if all were later removed; that
        // case gives an empty ArrayList.
        if (children != null) {
            List<ISymbol> symbols = new ArrayList<ISymbol>();
            for (int i = 0; i < index; i++) {
                ISymbol child = children[i];
                if (filter == null || filter.returnSymbol(child)) {
                    symbols.add(child);
                }
            }
            return symbols;
        }

        // Reached only while children is still null, that is, when no child has ever been added.
        // The returned list is immutable.
        return Collections.emptyList();
    }

    /**
     * Unlike getParentSymbol, it does not check this symbol for deletion. A null filter returns
     * the direct parent. Otherwise the search starts at the parent, never at this symbol, and
     * climbs until the filter accepts an ancestor, returning null once it passes the root.
     */
    @Override
    public IScopeSymbol findParentSymbol(ISymbolFilter filter) throws DebugException {
        if (filter == null) {
            return parent;
        }

        for (IScopeSymbol s = parent; s != null; s = s.getParentSymbol()) {
            if (filter.returnSymbol(s)) {
                return s;
            }
        }

        return null;
    }

    /**
     * Both this and getName throw SymbolException once the symbol is erased, and because they are
     * final, subclasses cannot bypass the check.
     */
    @Override
    public final IScopeSymbol getParentSymbol() throws SymbolException {
        checkIfDeleted();
        return parent;
    }

    @Override
    public final String getName() throws DebugException {
        checkIfDeleted();
        return super.getName();
    }

    /**
     * Builds text such as FUNCTION Symbol : "f" Properties {name:f, key:value}, so a non-empty
     * name appears twice. A DebugException raised midway is swallowed and the text built so far is
     * returned, so toString does not propagate a DebugException.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        try {
            builder.append(kindToString(getKind()));
            builder.append(" Symbol : \"");
            builder.append(getName());
            builder.append("\" ");

            // seperator is empty before the first entry and ", " after it, so no leading comma
            // appears when the name entry is skipped for an empty name.
            String seperator;
            builder.append("Properties {");
            if (getName().length() != 0) {
                builder.append("name:");
                builder.append(getName());
                seperator = ", ";
            } else {
                seperator = "";
            }
            List<SymbolPropertyKey<?>> sortedKeys = getPropertyKeys();
            for (SymbolPropertyKey<?> key : sortedKeys) {
                builder.append(seperator);
                builder.append(key);
                builder.append(":");
                // Containing types print by their name and definitions by their entry count,
                // rather than through their own toString output.
                if (key == CONTAINING_TYPE) {
                    builder.append("Containing type: " + super.getProperty(CONTAINING_TYPE).getName()); //$NON-NLS-1$
                } else if (key == DEFINITIONS) {
                    builder.append(super.getProperty(DEFINITIONS).size() + " entries"); //$NON-NLS-1$
                } else {
                    builder.append(super.getProperty(key).toString());
                }
                seperator = ", ";
            }

            builder.append("}");
        } catch (DebugException e) {
        }

        return builder.toString();
    }

    // maps a symbol kind to its display name
    public static String kindToString(int kind) throws DebugException {
        // Kind values not listed here yield an empty string rather than an error, so failSymbol
        // and toString still produce text for them.
        switch (kind) {
        case SymbolKinds.REGISTER:
            return "REGISTER";
        case SymbolKinds.REGISTER_GROUP:
            return "REGISTER_GROUP";
        case SymbolKinds.REGISTER_SET:
            return "REGISTER_SET";
        case SymbolKinds.IMAGE_SYMBOLS:
            return "IMAGE_SYMBOLS";
        case SymbolKinds.DEBUG_SYMBOLS:
            return "DEBUG_SYMBOLS";
        case SymbolKinds.OBJECT:
            return "OBJECT";
        case SymbolKinds.PLT_OBJECT:
            return "PLT_OBJECT";
        case SymbolKinds.ROOT:
            return "ROOT";
        case SymbolKinds.ARRAY_TYPE:
            return "ARRAY_TYPE";
        case SymbolKinds.BASE_TYPE:
            return "BASE_TYPE";
        case SymbolKinds.CLASS_TYPE:
            return "CLASS_TYPE";
        case SymbolKinds.CODE_OBJECT:
            return "CODE_OBJECT";
        case SymbolKinds.COMPILATION_UNIT:
            return "COMPILATION_UNIT";
        case SymbolKinds.CONST_TYPE:
            return "CONST_TYPE";
        case SymbolKinds.CONSTANT:
            return "CONSTANT";
        case SymbolKinds.CATCH_BLOCK:
            return "CATCH_BLOCK";
        case SymbolKinds.DATA_OBJECT:
            return "DATA_OBJECT";
        case SymbolKinds.ENUMERATION_TYPE:
            return "ENUMERATION_TYPE";
        case SymbolKinds.ENUMERATOR:
            return "ENUMERATOR";
        case SymbolKinds.ENTRY_POINT:
            return "ENTRY_POINT";
        case SymbolKinds.FUNCTION:
            return "FUNCTION";
        case SymbolKinds.FUNCTION_TYPE:
            return "FUNCTION_TYPE";
        case SymbolKinds.FILE:
            return "FILE";
        case SymbolKinds.FRIEND:
            return "FRIEND";
        case SymbolKinds.INHERITANCE:
            return "INHERITANCE";
        case SymbolKinds.IMPORTED_DECLARATION:
            return "IMPORTED_DECLARATION";
        case SymbolKinds.IMAGE:
            return "IMAGE";
        case SymbolKinds.IMPORTED_MODULE:
            return "IMPORTED_MODULE";
        case SymbolKinds.IMPORTED_UNIT:
            return "IMPORTED_UNIT";
        case SymbolKinds.INLINED_FUNCTION:
            return "INLINED_FUNCTION";
        case SymbolKinds.INTERPRETER_UNIT:
            return "INTERPRETER_UNIT";
        case SymbolKinds.LABEL:
            return "LABEL";
        case SymbolKinds.LEXICAL_BLOCK:
            return "LEXICAL_BLOCK";
        case SymbolKinds.MEMBER:
            return "MEMBER";
        case SymbolKinds.NAMESPACE:
            return "NAMESPACE";
        case SymbolKinds.PARAMETER:
            return "PARAMETER";
        case SymbolKinds.POINTER_TO_MEMBER_TYPE:
            return "POINTER_TO_MEMBER_TYPE";
        case SymbolKinds.POINTER_TYPE:
            return "POINTER_TYPE";
        case SymbolKinds.REFERENCE_TYPE:
            return "REFERENCE_TYPE";
        case SymbolKinds.RVALUE_REFERENCE_TYPE:
            return "RVALUE_REFERENCE_TYPE";
        case SymbolKinds.RESTRICT_TYPE:
            return "RESTRICT_TYPE";
        case SymbolKinds.SECTION:
            return "SECTION";
        case SymbolKinds.ELF_SECTION:
            return "ELF_SECTION";
        case SymbolKinds.SET_TYPE:
            return "SET_TYPE";
        case SymbolKinds.STRING_TYPE:
            return "STRING_TYPE";
        case SymbolKinds.STRUCTURE_TYPE:
            return "STRUCTURE_TYPE";
        case SymbolKinds.SUBRANGE_TYPE:
            return "SUBRANGE_TYPE";
        case SymbolKinds.SHARED_TYPE:
            return "SHARED_TYPE";
        case SymbolKinds.TEMPLATE_TYPE_PARAMETER:
            return "TEMPLATE_TYPE_PARAMETER";
        case SymbolKinds.TEMPLATE_VALUE_PARAMETER:
            return "TEMPLATE_VALUE_PARAMETER";
        case SymbolKinds.THROWN_TYPE:
            return "THROWN_TYPE";
        case SymbolKinds.TRY_BLOCK:
            return "TRY_BLOCK";
        case SymbolKinds.TYPEDEF:
            return "TYPEDEF";
        case SymbolKinds.UNION_TYPE:
            return "UNION_TYPE";
        case SymbolKinds.UNSPECIFIED_PARAMETERS:
            return "UNSPECIFIED_PARAMETERS";
        case SymbolKinds.UNSPECIFIED_TYPE:
            return "UNSPECIFIED_TYPE";
        case SymbolKinds.VARIABLE:
            return "VARIABLE";
        case SymbolKinds.VARIANT:
            return "VARIANT";
        case SymbolKinds.VARIANT_PART:
            return "VARIANT_PART";
        case SymbolKinds.VOLATILE_TYPE:
            return "VOLATILE_TYPE";
        case SymbolKinds.WITH_STATEMENT:
            return "WITH_STATEMENT";
        case SymbolKinds.CURRENT_EXEC_CONTEXT:
            return "CURRENT_EXEC_CONTEXT";
        case SymbolKinds.CURRENT_VMID:
            return "CURRENT_VMID";
        case SymbolKinds.AGGREGATE_TYPE:
            return "AGGREGATE_TYPE";
        case SymbolKinds.FILE_TYPE:
            return "FILE_TYPE";
        case SymbolKinds.PACKED_TYPE:
            return "PACKED_TYPE";
        case SymbolKinds.PARTIAL_UNIT:
            return "PARTIAL_UNIT";

        default:
            return "";
        }
    }

    /**
     * The symbol is its own property store, so properties read through getProperties and through
     * the inherited methods are the same data.
     */
    @Override
    public final SymbolProperties getProperties() {
        return this;
    }

    /**
     * Climbs the parent links until one is null. getParentSymbol throws if any symbol on the way,
     * including the root, has been erased.
     */
    private ISymbol getRootSymbol() throws SymbolException {
        ISymbol current = this;
        while (current.getParentSymbol() != null) {
            current = current.getParentSymbol();
        }
        return current;
    }

    /**
     * Every symbol in one tree resolves to the same root and so shares one map. A detached subtree
     * resolves to its own top symbol instead.
     */
    protected IAddressToSymbolMap getAddressToSymbolMap() throws DebugException {
        ISymbol root = getRootSymbol();
        return root.getProperties().getAddressMap();
    }

    /**
     * Classifies by kind, unlike the instance method isScopeSymbol, which returns false here. The
     * fourteen listed kinds are always scopes. Sections, objects and code objects count as scopes
     * only when they have RANGES whose first range has a non-null end, and a DebugException while
     * reading the ranges gives false. Any other kind is not a scope.
     */
    public static boolean isScopeSymbol(ISymbol symbol) throws SymbolException {
        boolean result = false;

        switch (symbol.getKind()) {
        case SymbolKinds.ROOT:
        case SymbolKinds.IMAGE:
        case SymbolKinds.COMPILATION_UNIT:
        case SymbolKinds.NAMESPACE:
        case SymbolKinds.FUNCTION:
        case SymbolKinds.INLINED_FUNCTION:
        case SymbolKinds.CATCH_BLOCK:
        case SymbolKinds.LEXICAL_BLOCK:
        case SymbolKinds.TRY_BLOCK:
        case SymbolKinds.WITH_STATEMENT:
        case SymbolKinds.CLASS_TYPE:
        case SymbolKinds.STRUCTURE_TYPE:
        case SymbolKinds.UNION_TYPE:
        case SymbolKinds.FILE:
            result = true;
            break;
        case SymbolKinds.SECTION:
        case SymbolKinds.OBJECT:
        case SymbolKinds.CODE_OBJECT:
            result = false;

            try {
                // Only the first range is looked at; a first range without an end leaves the
                // symbol a non-scope.
                if (symbol.getProperties().contains(RANGES)) {
                    result = symbol.getProperties().getRanges().get(0).getEnd() != null;
                }
            } catch (DebugException e) {
            }

            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Lists the same kinds as isScopeSymbol, except that SECTION falls to the default and yields
     * false. A section with bounded ranges is therefore a scope but not an address-range scope.
     */
    public static boolean isAddressRangeScopeSymbol(ISymbol symbol) throws SymbolException {
        boolean result = false;
        switch (symbol.getKind()) {
        case SymbolKinds.ROOT:
        case SymbolKinds.IMAGE:
        case SymbolKinds.COMPILATION_UNIT:
        case SymbolKinds.NAMESPACE:
        case SymbolKinds.FUNCTION:
        case SymbolKinds.INLINED_FUNCTION:
        case SymbolKinds.CATCH_BLOCK:
        case SymbolKinds.LEXICAL_BLOCK:
        case SymbolKinds.TRY_BLOCK:
        case SymbolKinds.WITH_STATEMENT:
        case SymbolKinds.CLASS_TYPE:
        case SymbolKinds.STRUCTURE_TYPE:
        case SymbolKinds.UNION_TYPE:
        case SymbolKinds.FILE:
            result = true;
            break;
        case SymbolKinds.OBJECT:
        case SymbolKinds.CODE_OBJECT:
            result = false;

            try {
                if (symbol.getProperties().contains(RANGES)) {
                    result = symbol.getProperties().getRanges().get(0).getEnd() != null;
                }
            } catch (DebugException e) {
            }
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Tests identity with ERASED_LIST, so a symbol in the middle of an erase, whose children are
     * set to EMPTY_LIST, still passes.
     */
    private void checkIfDeleted() throws SymbolException {
        if (children == ERASED_LIST) {
            throw new SymbolException(Messages.SYMBOL_DELETED);
        }
    }

    /**
     * Compares identity only: two symbols with equal names and equal properties are still
     * different.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return super.objectHashCode();
    }

    /**
     * Each as* downcast here fails with a DebugException that names this symbol's kind, and
     * subclasses override the ones they support. The return null after failSymbol is never
     * reached.
     */
    @Override
    public IAddressRangeSymbol asAddressRangeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    /**
     * Used by the RANGES bookkeeping in setProperty, removeProperty and erase, so any kind that
     * stores ranges must override it.
     */
    @Override
    public IAddressRangeScopeSymbol asAddressRangeScopeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ICompilationUnitSymbol asCompilationUnitSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IDebugSymbolsSymbol asDebugSymbolsSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IElfSectionSymbol asElfSectionSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IFieldSymbol asFieldSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IFileSymbol asFileSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IFunctionSymbol asFunctionSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IImageSymbol asImageSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IImageSymbolsSymbol asImageSymbolsSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IImportedModuleSymbol asImportedModuleSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IInheritanceSymbol asInheritanceSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IInlinedFunctionSymbol asInlinedFunctionSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ILexicalBlockSymbol asLexicalBlockSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IMemberSymbol asMemberSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public INamespaceSymbol asNamespaceSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IObjectSymbol asObjectSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IParameterSymbol asParameterSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IRegisterSymbol asRegisterSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IRootSymbol asRootSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    /**
     * Called on the parent side by addChildSymbol and findChildSymbols, so a symbol that takes
     * children must override it.
     */
    @Override
    public IScopeSymbol asScopeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ITypeSymbol asTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ITypeUnitSymbol asTypeUnitSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IVariableSymbol asVariableSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    /**
     * An instance test, distinct from the static kind-based isScopeSymbol(ISymbol); it is false
     * here until a subclass overrides it.
     */
    @Override
    public boolean isScopeSymbol() {
        return false;
    }

    @Override
    public boolean isAddressRangeSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isAddressRangeScopeSymbol() throws DebugException {
        return false;
    }

    /**
     * The remaining downcasts follow the same pattern: they throw through failSymbol unless a
     * subclass overrides them.
     */
    @Override
    public ICatchBlockSymbol asCatchBlockSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ICodeObjectSymbol asCodeObjectSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IConstantSymbol asConstantSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IDataObjectSymbol asDataObjectSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IEntryPointSymbol asEntryPointSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IEnumeratorSymbol asEnumeratorSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IImportedDeclarationSymbol asImportedDeclarationSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IImportedUnitSymbol asImportedUnitSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IInterpreterUnitSymbol asInterpreterUnitSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IInterpreterFrameSymbol asInterpreterFrameSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ILabelSymbol asLabelSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IPltObjectSymbol asPltObjectSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IRegisterGroupSymbol asRegisterGroupSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IRegisterSetSymbol asRegisterSetSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ISectionSymbol asSectionSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ITemplateTypeParameterSymbol asTemplateTypeParameterSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ITemplateValueParameterSymbol asTemplateValueParameterSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IThrownTypeSymbol asThrownTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ITryBlockSymbol asTryBlockSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IUnspecifiedParametersSymbol asUnspecifiedParametersSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IVariantSymbol asVariantSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IVariantPartSymbol asVariantPartSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IWithStatementSymbol asWithStatementSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    /**
     * The kind tests default to false and do not throw here despite declaring DebugException, so a
     * caller can probe a symbol before calling the matching as* method, which would throw on a
     * mismatch.
     */
    @Override
    public boolean isCatchBlockSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isCodeObjectSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isConstantSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isDataObjectSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isEntryPointSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isEnumeratorSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isImportedDeclarationSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isImportedModuleSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isImportedUnitSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isInheritanceSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isInlinedFunctionSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isInterpreterUnitSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isInterpreterFrameSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isLabelSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isLexicalBlockSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isMemberSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isNamespaceSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isObjectSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isParameterSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isPltObjectSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isRegisterGroupSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isRegisterSetSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isRootSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isSectionSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isTemplateTypeParameterSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isTemplateValueParameterSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isThrownTypeSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isTryBlockSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isTypeSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isUnspecifiedParametersSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isVariableSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isVariantPartSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isVariantSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isWithStatementSymbol() throws DebugException {
        return false;
    }

    /**
     * Type-symbol downcasts, which fail through failSymbol like the others above.
     */
    @Override
    public IAggregateTypeSymbol asAggregateTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IArrayTypeSymbol asArrayTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IBaseTypeSymbol asBaseTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IClassTypeSymbol asClassTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IConstTypeSymbol asConstTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ICurrentExecutionContextSymbol asCurrentExecutionContextSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ICurrentVmidSymbol asCurrentVmidSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IDerivedTypeSymbol asDerivedTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IEnumerationTypeSymbol asEnumerationTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IFileTypeSymbol asFileTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IFriendSymbol asFriendSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IFunctionTypeSymbol asFunctionTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IPackedTypeSymbol asPackedTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IPointerToMemberTypeSymbol asPointerToMemberTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IPointerTypeSymbol asPointerTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IQualifiedTypeSymbol asQualifiedTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IReferenceTypeSymbol asReferenceTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IRValueReferenceTypeSymbol asRValueReferenceTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IRestrictTypeSymbol asRestrictTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ISetTypeSymbol asSetTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ISharedTypeSymbol asSharedTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IStringTypeSymbol asStringTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IStructTypeSymbol asStructTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IStructuredTypeSymbol asStructuredTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ISubrangeTypeSymbol asSubrangeTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public ITypedefSymbol asTypedefSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IUnionTypeSymbol asUnionTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IUnspecifiedTypeSymbol asUnspecifiedTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    @Override
    public IVolatileTypeSymbol asVolatileTypeSymbol() throws DebugException {
        failSymbol();
        return null;
    }

    /**
     * These type tests drop the throws clause, so callers holding a Symbol need no DebugException
     * handling for them.
     */
    @Override
    public boolean isBaseTypeSymbol() {
        return false;
    }

    @Override
    public boolean isStructTypeSymbol() {
        return false;
    }

    @Override
    public boolean isClassTypeSymbol() {
        return false;

    }

    @Override
    public boolean isUnionTypeSymbol() {
        return false;
    }

    @Override
    public boolean isEnumerationTypeSymbol() {
        return false;
    }

    @Override
    public boolean isPointerTypeSymbol() {
        return false;
    }

    @Override
    public boolean isReferenceTypeSymbol() {
        return false;
    }

    @Override
    public boolean isRValueReferenceTypeSymbol() {
        return false;
    }

    @Override
    public boolean isPointerToMemberTypeSymbol() {
        return false;
    }

    @Override
    public boolean isArrayTypeSymbol() {
        return false;
    }

    @Override
    public boolean isStringTypeSymbol() {
        return false;
    }

    @Override
    public boolean isSetTypeSymbol() {
        return false;
    }

    @Override
    public boolean isFileTypeSymbol() {
        return false;
    }

    @Override
    public boolean isFunctionTypeSymbol() {
        return false;
    }

    @Override
    public boolean isSubrangeTypeSymbol() {
        return false;
    }

    /**
     * Unlike the type tests just above, these keep the DebugException clause, although the base
     * versions only return false.
     */
    @Override
    public boolean isSharedTypeSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isCurrentExecutionContextSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isCurrentVmidSymbol() throws DebugException {
        return false;
    }

    @Override
    public boolean isFriendSymbol() throws DebugException {
        return false;
    }

    /**
     * Throws a DebugException whose UNEXPECTED_SYMBOL message is filled with
     * kindToString(getKind()), which is an empty string for an unlisted kind. It never returns
     * normally, which is why the return null in every caller is unreachable.
     */
    private void failSymbol() throws DebugException {
        throw new DebugException(Messages.UNEXPECTED_SYMBOL.format(kindToString(getKind())));
    }
}
