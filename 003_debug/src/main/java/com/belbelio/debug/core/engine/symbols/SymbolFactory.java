/*
 * Builds debugger symbol objects for a symbol tree. Each symbol is attached to a parent scope and
 * given a name, and many also get address ranges. The generic createSymbol entry point takes an
 * integer kind code from SymbolKinds and routes it through a switch to one of the typed create
 * methods. Those methods each construct one concrete symbol from their arguments, so callers that
 * already have type, location or size information can call them directly. The factory holds no
 * fields, and every call returns a newly constructed object. Image symbols and interpreter frames
 * need extra inputs and can only be built through their own methods.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.symbols.interpreter.InterpreterFrameSymbol;
import com.belbelio.debug.core.engine.symbols.interpreter.InterpreterUnitSymbol;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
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
import com.belbelio.debug.core.interfaces.symbols.IElfSectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEntryPointSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumerationTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumeratorSymbol;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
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
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.INamespaceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPackedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPltObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerToMemberTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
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
import com.belbelio.debug.core.interfaces.symbols.ISubrangeTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ITemplateTypeParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITemplateValueParameterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IThrownTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITryBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypedefSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnknownSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedParametersSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnspecifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariantPartSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariantSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVolatileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IWithStatementSymbol;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A factory for creating {@link ISymbol}s.
 */
public class SymbolFactory implements ISymbolFactory {

    /*
     * (non-Javadoc)
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbolFactory#createSymbol(com.belbelio.debug.core.interfaces.symbols.
     * IScopeSymbol, int, java.lang.String, java.util.List)
     */
    @Override
    public ISymbol createSymbol(
        IScopeSymbol parent,
        int          kind,
        String       name,
        List<IAddressRange>       addressRanges) throws DebugException {

        // Starts as null and is only set by a matching case; the switch has no default branch, so
        // an unrecognised kind code makes the method return null instead of throwing.
        ISymbol symbol = null;

        // Each case either hands the generic arguments on to the matching typed create method or
        // throws. Where the typed method wants a base type, encoding, location or size, this path
        // passes null, so those details are left unset at creation.
        switch( kind ) {

        case SymbolKinds.ROOT: {
            // The root is built from the name alone; parent and addressRanges are ignored for this
            // kind.
            symbol = this.createRootSymbol(name);
            break;
        }

        // The typed alternative is createImageSymbol, which takes an ImageKind marked @Nonnull
        // that this generic signature has no way to carry.
        case SymbolKinds.IMAGE: {
            // image symbols cannot be created by kind alone
            throw new DebugException( Messages.CANNOT_INSTANTIATE_IMAGE_SYMBOL_BY_KIND );
        }

        case SymbolKinds.IMAGE_SYMBOLS: {
            // Image-symbols, ELF section, debug-symbols and PLT object kinds all keep the address
            // ranges given to createSymbol.
            symbol = this.createImageSymbolsSymbol( parent, name, addressRanges);
            break;
        }

        case SymbolKinds.ELF_SECTION: {
            symbol = this.createElfSectionSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.DEBUG_SYMBOLS: {
            symbol = this.createDebugSymbolsSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.PLT_OBJECT: {
            symbol = this.createPltObjectSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.REGISTER_GROUP: {
            // Register groups and register sets take only parent and name, so any address ranges
            // given with these kinds are dropped.
            symbol = this.createRegisterGroupSymbol(parent, name);
            break;
        }

        case SymbolKinds.REGISTER_SET: {
            symbol = this.createRegisterSetSymbol(parent, name);
            break;
        }
        //-------------------------------------
        case SymbolKinds.COMPILATION_UNIT: {
            // Full and partial compilation units both keep their address ranges; the partial form
            // is built as a PartialCompilationUnitSymbol but is returned under the same
            // ICompilationUnitSymbol interface.
            symbol = this.createCompilationUnitSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.PARTIAL_UNIT: {
            symbol = this.createPartialUnitSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.NAMESPACE: {
            // Namespaces and the three imported-entity kinds below take no address ranges.
            symbol = this.createNamespaceSymbol(parent, name);
            break;
        }

        case SymbolKinds.IMPORTED_UNIT: {
            symbol = this.createImportedUnitSymbol(parent, name);
            break;
        }

        case SymbolKinds.IMPORTED_MODULE: {
            symbol = this.createImportedModuleSymbol(parent, name);
            break;
        }

        case SymbolKinds.IMPORTED_DECLARATION: {
            symbol = this.createImportedDeclarationSymbol(parent, name);
            break;
        }

        case SymbolKinds.SECTION: {
            symbol = this.createSectionSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.LABEL: {
            // Sections and labels forward their address ranges to the constructor unchanged.
            symbol = this.createLabelSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.CURRENT_VMID: {
            symbol = this.createCurrentVmidSymbol(parent, name);
            break;
        }
        case SymbolKinds.CURRENT_EXEC_CONTEXT: {
            // The ranges are passed here, but createCurrentExecutionContextSymbol builds the
            // symbol from parent and name only, so they do not reach the object.
            symbol = this.createCurrentExecutionContextSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.CONSTANT: {
            symbol = this.createConstantSymbol(parent, name);
            break;
        }

        case SymbolKinds.FILE: {
            symbol = this.createFileSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.OBJECT: {
            symbol = this.createObjectSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.DATA_OBJECT: {
            symbol = this.createDataObjectSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.CODE_OBJECT: {
            symbol = this.createCodeObjectSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.ENUMERATOR: {
            // As with the execution context, createEnumeratorSymbol accepts the ranges but does
            // not forward them to EnumeratorSymbol.
            symbol = this.createEnumeratorSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.VARIANT: {
            symbol = this.createVariantSymbol(parent, name);
            break;
        }

        case SymbolKinds.VARIANT_PART: {
            symbol = this.createVariantPartSymbol(parent, name);
            break;
        }

        case SymbolKinds.ENTRY_POINT: {
            symbol = this.createEntryPointSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.TYPE_UNIT: {
            // A type unit is built from its parent alone; both name and addressRanges are ignored
            // for this kind.
            symbol = this.createTypeUnitSymbol(parent);
            break;
        }

        case SymbolKinds.UNKNOWN_TAG: {
            symbol = this.createUnknownSymbol(parent, name);
            break;
        }

        case SymbolKinds.INTERPRETER_UNIT: {
            symbol = this.createInterpreterUnitSymbol(parent, name);
            break;
        }

        // Use createInterpreterFrameSymbol instead, passing the ISharedInterpreterState that the
        // frame constructor needs.
        case SymbolKinds.INTERPRETER_FRAME: {
            // interpreter frames need shared interpreter state, which is not available here
            throw new DebugException( Messages.CANNOT_INSTANTIATE_INTERPRETER_FRAME_BY_KIND );
        }

        //--------------------------------------------
        case SymbolKinds.PARAMETER: {
            // createParameterSymbol builds the parameter from parent and name, so the ranges given
            // here do not reach it.
            symbol = this.createParameterSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.FUNCTION: {
            symbol = this.createFunctionSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.INLINED_FUNCTION: {
            // Functions, inlined functions, and the try, catch, lexical and with blocks below all
            // keep the address ranges they are given.
            symbol = this.createInlinedFunctionSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.UNSPECIFIED_PARAMETERS: {
            symbol = this.createUnspecifiedParametersSymbol(parent, name);
            break;
        }

        case SymbolKinds.VARIABLE: {
            // Both the variable type and the location are null on this path; callers that know
            // them should call createVariableSymbol directly.
            symbol = this.createVariableSymbol(parent, name, null, null);
            break;
        }
        case SymbolKinds.TRY_BLOCK: {
            symbol = this.createTryBlockSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.CATCH_BLOCK: {
            symbol = this.createCatchBlockSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.LEXICAL_BLOCK: {
            symbol = this.createLexicalBlockSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.WITH_STATEMENT: {
            symbol = this.createWithStatementSymbol(parent, name, addressRanges);
            break;
        }
      //-------------------------------------------------------
        case SymbolKinds.AGGREGATE_TYPE: {
            symbol = this.createAggregateTypeSymbol(parent, name);
            break;
        }

        case SymbolKinds.BASE_TYPE: {
            // The encoding and container size are both null here, so the resulting BaseTypeSymbol
            // has neither set at creation.
            symbol = this.createBaseTypeSymbol(parent, name, null, null);
            break;
        }

        case SymbolKinds.UNSPECIFIED_TYPE: {
            symbol = this.createUnspecifiedTypeSymbol(parent, name);
            break;
        }

        case SymbolKinds.ARRAY_TYPE: {
            // The element type is null on this path; createArrayTypeSymbol with a real element
            // type is the way to link it at creation.
            symbol = this.createArrayTypeSymbol(parent, name, null);
            break;
        }

        case SymbolKinds.CLASS_TYPE: {
            symbol = this.createClassTypeSymbol(parent, name);
            break;
        }

        case SymbolKinds.STRUCTURE_TYPE: {
            symbol = this.createStructTypeSymbol(parent, name);
            break;
        }

        case SymbolKinds.UNION_TYPE: {
            symbol = this.createUnionTypeSymbol(parent, name);
            break;
        }

        case SymbolKinds.VOLATILE_TYPE: {
            // Volatile, file, enumeration, typedef, packed, restrict and set types all receive a
            // null base type on this path.
            symbol = this.createVolatileTypeSymbol(parent, name, null);
            break;
        }

        case SymbolKinds.SHARED_TYPE: {
            symbol = this.createSharedTypeSymbol(parent, name);
            break;
        }
        
        case SymbolKinds.FUNCTION_TYPE: {
            symbol = this.createFunctionTypeSymbol(parent, name);
            break;
        }

        case SymbolKinds.FILE_TYPE: {
            symbol = this.createFileTypeSymbol(parent, name, null);
            break;
        }

        case SymbolKinds.POINTER_TO_MEMBER_TYPE: {
            symbol = this.createPointerToMemberTypeSymbol(parent, name);
            break;
        }

        case SymbolKinds.ENUMERATION_TYPE: {
            symbol = this.createEnumerationTypeSymbol(parent, name, null);
            break;
        }

        case SymbolKinds.TYPEDEF: {
            symbol = this.createTypedefSymbol(parent, name, null);
            break;
        }

        case SymbolKinds.CONST_TYPE: {
            symbol = this.createConstTypeSymbol(parent, null, null);
            break;
        }

        case SymbolKinds.PACKED_TYPE: {
            symbol = this.createPackedTypeSymbol(parent, name, null);
            break;
        }

        case SymbolKinds.POINTER_TYPE: {
            // Pointer, reference and rvalue-reference types get both a null base type and a null
            // sizeInBits here.
            symbol = this.createPointerTypeSymbol(parent, name, null, null);
            break;
        }

        case SymbolKinds.REFERENCE_TYPE: {
            symbol = this.createReferenceTypeSymbol(parent, name, null, null);
            break;
        }
        
        case SymbolKinds.RESTRICT_TYPE: {
            symbol = this.createRestrictTypeSymbol(parent, name, null);
            break;
        }

        case SymbolKinds.SUBRANGE_TYPE: {
            symbol = this.createSubrangeTypeSymbol(parent, name);
            break;
        }

        case SymbolKinds.SET_TYPE: {
            symbol = this.createSetTypeSymbol(parent, name, null);
            break;
        }

        case SymbolKinds.THROWN_TYPE: {
            symbol = this.createThrownTypeSymbol(parent, name);
            break;
        }

        case SymbolKinds.STRING_TYPE: {
            symbol = this.createStringTypeSymbol(parent, name);
            break;
        }
        
        case SymbolKinds.REGISTER: {
            // createRegisterSymbol does not forward the ranges, so a register built by kind has
            // only parent and name.
            symbol = this.createRegisterSymbol(parent, name, addressRanges);
            break;
        }

        case SymbolKinds.INHERITANCE: {
            // The inherited base type and the member location are both null here;
            // createInheritanceSymbol with real values sets them at creation.
            symbol = this.createInheritanceSymbol(parent, name, null, null);
            break;
        }

        case SymbolKinds.MEMBER: {
            // Plain members get a null type and location; bitfield members need
            // createBitfieldMemberSymbol so that the size and offset fields are set.
            symbol = this.createMemberSymbol(parent, name, null, null);
            break;
        }

        case SymbolKinds.FRIEND: {
            symbol = this.createFriendSymbol(parent, name);
            break;
        }

        case SymbolKinds.TEMPLATE_TYPE_PARAMETER: {
            symbol = this.createTemplateTypeParameterSymbol(parent, name);
            break;
        }

        case SymbolKinds.TEMPLATE_VALUE_PARAMETER: {
            symbol = this.createTemplateValueParameterSymbol(parent, name);
            break;
        }
        
        case SymbolKinds.RVALUE_REFERENCE_TYPE: {
            symbol = this.createRValueReferenceTypeSymbol(parent, name, null, null);
            break;
        }
        }

        // May be null when the kind matched no case; kinds that cannot be built this way throw
        // earlier instead of reaching this line.
        return symbol;
    }

    /**
     * Factory method to create a new BaseTypeSymbol
     * @param parent
     * @param name
     * @param encoding the encoding of the base type
     * @param containerSizeInBits
     * @return
     * @throws DebugException
     */
	@Override
	public IBaseTypeSymbol createBaseTypeSymbol(IScopeSymbol parent, String name, 
			Encoding encoding, IExpressionDescription containerSizeInBits) throws DebugException {
		// Only the name, encoding and container size come from the caller; the fourth and sixth
		// constructor arguments are always null from this factory.
		return new BaseTypeSymbol(parent, name, 
				encoding, null, containerSizeInBits,
				null);
	}
	
	/**
	 * Factory method to create a new bitfield member symbol for a struct / class / union
	 * @param parent parent symbol, i.e. the enclosing struct / class / union symbol
	 * @param name member name
	 * @param type the type of the member
	 * @param sizeInBits
	 * @param containerSizeInBits
	 * @param offsetInBits offset within the enclosing struct / class / union
	 * @return
	 * @throws DebugException
	 */
	public IMemberSymbol createBitfieldMemberSymbol(
			IScopeSymbol parent, String name, 
			ITypeSymbol type, 
			IExpressionDescription sizeInBits, IExpressionDescription containerSizeInBits,
			IExpressionDescription offsetInBits)
					throws DebugException {
		// The member is built without a location description, and the bit-level values are then
		// set one by one on the finished object because the constructor does not take them. For
		// example, a 3-bit field starting at bit 5 of a 32-bit container would get descriptions
		// for 3, 5 and 32 as its size, offset and container size.
		IMemberSymbol member = new MemberSymbol( parent, name, type, null);
		member.setContainerSizeInBits(containerSizeInBits);
		member.setOffsetInBits(offsetInBits);
		member.setSizeInBits(sizeInBits);
		return member;
	}
	
	/**
	 * Factory method to create a new Array type symbol.
	 * @param parent
	 * @param name
	 * @param elementType
	 * @return
	 * @throws DebugException
	 */
	@Override
	public IArrayTypeSymbol createArrayTypeSymbol(IScopeSymbol parent, String name,
			ITypeSymbol elementType) throws DebugException {
		// elementType is null when reached from createSymbol, so nothing here can assume an
		// element type is present.
		return new ArrayTypeSymbol(parent, name, elementType);
	}


	/**
	 * Factory method to create a new Class Type symbol.
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	@Override
	public IClassTypeSymbol createClassTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		return new ClassTypeSymbol(parent, name);
	}

	/**
	 * Factory method to create a new ConstTypeSymbol
	 * @param parent
	 * @param name
	 * @param baseType
	 * @return
	 * @throws DebugException
	 */
	@Override
	public IConstTypeSymbol createConstTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType)
			throws DebugException {
		// The base type is stored as given; createSymbol passes null for it.
		return new ConstTypeSymbol(parent, name, baseType);
	}
	
	/**
	 * Factory method to create a new EnumerationTypeSymbol
	 * @param parent
	 * @param name
	 * @param baseType IBaseTypeSymbol
	 * @return
	 * @throws DebugException
	 */
	@Override
	public IEnumerationTypeSymbol createEnumerationTypeSymbol(IScopeSymbol parent, String name,
			ITypeSymbol baseType) throws DebugException {
		// The parameter type is ITypeSymbol, so any type symbol is accepted here, not only base
		// types; createSymbol passes null.
		return new EnumerationTypeSymbol(parent, name, baseType);
	}

	/**
	 * Create packed type.
	 * @param parent
	 * @param name
	 * @param type
	 * @throws DebugException
	 */
	public IPackedTypeSymbol createPackedTypeSymbol(IScopeSymbol parent, String name,
			ITypeSymbol type) throws DebugException {
		// The wrapped type is handed to PackedTypeSymbol unchanged and is null on the createSymbol
		// path.
		return new PackedTypeSymbol(parent, name, type);
	}

	/**
	 * Factory method to create a new RestrictTypeSymbol
	 * @param parent
	 * @param name
	 * @param type base type to restrict
	 * @throws DebugException
	 */
	@Override
	public IRestrictTypeSymbol createRestrictTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol type) throws DebugException{
		// Wraps the given type in a restrict qualifier; the type is null when reached by kind.
		return new RestrictTypeSymbol(parent, name, type);
	}
    
	/**
     * Factory method to create a new Struct Type symbol.
     * @param parent
     * @param name
     * @return
     * @throws DebugException
     */
	@Override
	public IStructTypeSymbol createStructTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		// Struct, union and class type symbols are created with parent and name only; members are
		// not supplied here.
		return new StructTypeSymbol(parent, name);
    }

    /**
     * Factory method to create a new Union Type symbol.
     * @param parent
     * @param name
     * @return
     * @throws DebugException
     */
	@Override
	public IUnionTypeSymbol createUnionTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		// Same shape as the struct and class methods, with parent and name as the only inputs.
		return new UnionTypeSymbol(parent, name);
	}

	/**
	 * Factory method to create a new Volatile Type symbol
	 * @param parent
	 * @param name
	 * @param baseType
	 * @return
	 * @throws DebugException
	 */
	@Override
	public IVolatileTypeSymbol createVolatileTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType)
			throws DebugException {
		// Wraps the given base type in a volatile qualifier; the base type is null when reached
		// through createSymbol.
		return new VolatileTypeSymbol(parent, name, baseType);
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.symbols.ISymbolFactory#createFunctionSymbol(com.belbelio.debug.core.interfaces.symbols.IScopeSymbol, java.lang.String, java.util.List)
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 * @throws DebugException
	 */
	@Override
	public IFunctionSymbol createFunctionSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// The address ranges are forwarded to FunctionSymbol unchanged.
		return new FunctionSymbol( parent, name, addressRanges );
	}

	/**
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 * @throws DebugException
	 */
	public IInlinedFunctionSymbol createInlinedFunctionSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// Built like a regular function, from parent, name and the full list of address ranges.
		return new InlinedFunctionSymbol( parent, name, addressRanges );
	}

	@Override
	public IAggregateTypeSymbol createAggregateTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		// Takes parent and name only; no address ranges or member list is involved.
		return new AggregateTypeSymbol( parent, name );
	}
	
	/**
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 * @throws DebugException
	 */
	public ICatchBlockSymbol createCatchBlockSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// The catch block keeps the address ranges it is given.
		return new CatchBlockSymbol( parent, name, addressRanges );
	}

	@Override
    public ICodeObjectSymbol createCodeObjectSymbol(IScopeSymbol parent, String name,
            List<IAddressRange> addressRanges) throws DebugException {

        // Unlike the parameter and register methods, this one forwards its address ranges to the
        // constructor.
        return new CodeObjectSymbol( parent, name, addressRanges );
    }

	/**
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 * @throws DebugException
	 */
	public ICompilationUnitSymbol createCompilationUnitSymbol(
		IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException {
		// Reached directly or through the COMPILATION_UNIT case, which passes its ranges through
		// unchanged.
		return new CompilationUnitSymbol(parent, name, addressRanges);
	}

	/**
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	public IConstantSymbol createConstantSymbol(IScopeSymbol parent, String name)
			throws DebugException {
		// A constant takes only parent and name; no type or value is supplied at creation.
		return new ConstantSymbol( parent, name );
	}

	/**
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 * @throws DebugException
	 */
	public ICurrentExecutionContextSymbol createCurrentExecutionContextSymbol(IScopeSymbol parent,
			String name, List<IAddressRange> addressRanges) throws DebugException {
		// addressRanges is part of the signature but is not passed to
		// CurrentExecutionContextSymbol, which is built from parent and name only.
		return new CurrentExecutionContextSymbol(parent, name);
	}

	/**
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	public ICurrentVmidSymbol createCurrentVmidSymbol(IScopeSymbol parent, String name) throws DebugException {
		// The VMID symbol takes only parent and name.
		return new CurrentVmidSymbol( parent, name );
	}

	@Override
    public IDataObjectSymbol createDataObjectSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges)
            throws DebugException {
        // Data objects keep their address ranges, in the same way as code objects and plain
        // objects.
        return new DataObjectSymbol( parent, name, addressRanges );
    }

	/**
	 * Create DebugSymbols
	 */
    public IDebugSymbolsSymbol createDebugSymbolsSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges)
    		throws DebugException {
        // The debug-symbols container is built with its address ranges.
        return new DebugSymbolsSymbol(parent, name, addressRanges);
    }

    @Override
    public IElfSectionSymbol createElfSectionSymbol(IScopeSymbol parent, String name,
                                                    List<IAddressRange> addressRanges) throws DebugException {
        // The ELF section is built from parent, name and ranges with no extra checks.
        return new ElfSectionSymbol(parent, name, addressRanges);
    }

	@Override
    public IEntryPointSymbol createEntryPointSymbol(IScopeSymbol parent, String name,
            List<IAddressRange> addressRanges) throws DebugException {
        // The entry point keeps the address ranges it is given.
        return new EntryPointSymbol(parent, name, addressRanges);
    }

	@Override
	public IEnumeratorSymbol createEnumeratorSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// addressRanges is accepted for the interface signature but is not forwarded; the
		// enumerator is built from parent and name.
		return new EnumeratorSymbol( parent, name );
	}

	@Override
	public IFileSymbol createFileSymbol(IScopeSymbol parent, String name,
	        List<IAddressRange> addressRanges) throws DebugException {
		// File symbols keep their address ranges.
		return new FileSymbol(parent, name, addressRanges);
	}

	public IFileTypeSymbol createFileTypeSymbol(IScopeSymbol parent, String name,
			ITypeSymbol baseType) throws DebugException {
		// The base type is stored as given and is null when reached by kind.
		return new FileTypeSymbol(parent, name, baseType);
	}

	/**
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	public IFriendSymbol createFriendSymbol(IScopeSymbol parent, String name) throws DebugException {
		// A friend declaration takes only parent and name.
		return new FriendSymbol( parent, name );
	}

	@Override
	public IFunctionTypeSymbol createFunctionTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		// A function type takes parent and name only; parameter and return types are not supplied
		// here.
		return new FunctionTypeSymbol( parent, name );
	}

	@Override
	public IImageSymbol createImageSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges, @Nonnull IImageSymbol.ImageKind imageKind) throws DebugException {
		// This is the only method in this factory that builds an ImageSymbol, because the image
		// kind must be supplied; createSymbol throws for the IMAGE kind.
		return new ImageSymbol(parent, name, addressRanges, imageKind);
	}

	/**
	 * Create ImageSymbols
	 */
	@Override
    public IImageSymbolsSymbol createImageSymbolsSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges)
    		throws DebugException {
        // Image-symbols containers keep the address ranges they are given.
        return new ImageSymbolsSymbol(parent, name, addressRanges);
	}

	public IImportedDeclarationSymbol createImportedDeclarationSymbol(IScopeSymbol parent, String name)
			throws DebugException {
		// Imported declarations, modules and units each take only parent and name.
		return new ImportedDeclarationSymbol(parent, name);
	}

	public IImportedModuleSymbol createImportedModuleSymbol(IScopeSymbol parent, String name)
			throws DebugException {
		// Same shape as the imported declaration and unit methods.
		return new ImportedModuleSymbol(parent, name);
	}

	public IImportedUnitSymbol createImportedUnitSymbol(IScopeSymbol parent, String name) throws DebugException {
		// Same shape as the other imported-entity methods.
		return new ImportedUnitSymbol(parent, name);
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.symbols.ISymbolFactory#createInheritanceSymbol(com.belbelio.debug.core.interfaces.symbols.IScopeSymbol, java.lang.String, com.belbelio.debug.core.interfaces.symbols.ITypeSymbol, com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription)
	 * @param parent
	 * @param name
	 * @param baseType
	 * @param memberLocation
	 * @return
	 * @throws DebugException
	 */
	@Override
	public IInheritanceSymbol createInheritanceSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType, IMemberLocationDescription memberLocation)
			throws DebugException {
		// Both the base type and the member location are stored as given; the createSymbol path
		// passes null for both.
		return new InheritanceSymbol( parent, name, baseType, memberLocation );
	}

	public IInterpreterUnitSymbol createInterpreterUnitSymbol(IScopeSymbol parent, String name) throws DebugException {
		// An interpreter unit needs only parent and name, so unlike the frame it can be created by
		// kind.
		return new InterpreterUnitSymbol(parent, name);
	}

	public IInterpreterFrameSymbol createInterpreterFrameSymbol(IScopeSymbol parent, String name, ISharedInterpreterState state) throws DebugException {
	    // The only path to an InterpreterFrameSymbol; the shared interpreter state is passed
	    // straight to the constructor.
	    return new InterpreterFrameSymbol(parent, name, state );
	}

	/**
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 * @throws DebugException
	 */
	public ILabelSymbol createLabelSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// The label keeps its address ranges.
		return new LabelSymbol(parent, name, addressRanges);
	}

	/**
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 * @throws DebugException
	 */
	public ILexicalBlockSymbol createLexicalBlockSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// The lexical block keeps its address ranges.
		return new LexicalBlockSymbol( parent, name, addressRanges );
	}

	/**
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	@Override
	public IMemberSymbol createMemberSymbol(IScopeSymbol parent, String name, ITypeSymbol memberType,
	            IMemberLocationDescription memberLocation) throws DebugException {
		// Type and location are passed straight through; a member made here has no bitfield sizes
		// or offset set.
		return new MemberSymbol( parent, name, memberType, memberLocation);
	}

	public INamespaceSymbol createNamespaceSymbol(IScopeSymbol parent, String name) throws DebugException {
		// A namespace takes only parent and name.
		return new NamespaceSymbol( parent, name );
	}

	@Override
	public IObjectSymbol createObjectSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges)
			throws DebugException {
		// Plain objects keep their address ranges.
		return new ObjectSymbol( parent, name, addressRanges );
	}

	/**
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 * @throws DebugException
	 */
	public ICompilationUnitSymbol createPartialUnitSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// The declared return type is the compilation-unit interface, so callers handle partial
		// units through the same type as full units.
		return new PartialCompilationUnitSymbol(parent, name, addressRanges);
	}

	@Override
	public IParameterSymbol createParameterSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// addressRanges is not forwarded; ParameterSymbol is built from parent and name only.
		return new ParameterSymbol( parent, name );
	}

	@Override
    public IPltObjectSymbol createPltObjectSymbol(IScopeSymbol parent, String name,
            List<IAddressRange> addressRanges) throws DebugException {
        // PLT objects keep their address ranges.
        return new PltObjectSymbol( parent, name, addressRanges );
    }

	@Override
	public IPointerTypeSymbol createPointerTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType, 
			IExpressionDescription sizeInBits )
			throws DebugException {
		// Base type and size are stored as given; the createSymbol path passes null for both.
		return new PointerTypeSymbol( parent, name, baseType, sizeInBits);
	}

	@Override
	public IPointerToMemberTypeSymbol createPointerToMemberTypeSymbol(IScopeSymbol parent,
			String name) throws DebugException {
		// Takes no base type argument, unlike the pointer and reference methods.
		return new PointerToMemberTypeSymbol(parent, name);
	}
	
	@Override
	public IReferenceTypeSymbol createReferenceTypeSymbol(IScopeSymbol parent,
			String name, ITypeSymbol baseType,
			IExpressionDescription sizeInBits) throws DebugException {
		// Same arguments as the pointer method: base type and size in bits, both null on the
		// kind-only path.
		return new ReferenceTypeSymbol(parent, name, baseType, sizeInBits);
	}
	
	public IRValueReferenceTypeSymbol createRValueReferenceTypeSymbol(IScopeSymbol parent,
			String name, ITypeSymbol baseType,
			IExpressionDescription sizeInBits) throws DebugException {
		// Mirrors createReferenceTypeSymbol with the same base type and size arguments.
		return new RValueReferenceTypeSymbol(parent, name, baseType, sizeInBits);
	}

	@Override
	public IRegisterSymbol createRegisterSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// addressRanges is not forwarded; RegisterSymbol takes only parent and name.
		return new RegisterSymbol( parent, name );
	}

	public IRegisterGroupSymbol createRegisterGroupSymbol(IScopeSymbol parent, String name)
			throws DebugException {
		// The register group takes only parent and name.
		return new RegisterGroupSymbol( parent, name );
	}

	public IRegisterSetSymbol createRegisterSetSymbol(IScopeSymbol parent, String name)
			throws DebugException {
		// The register set takes only parent and name.
		return new RegisterSetSymbol( parent, name );
	}

	public IRootSymbol createRootSymbol(String name) throws DebugException {
		// The root is the only symbol built here without a parent argument.
		return new RootSymbol( name );
	}

	/**
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 * @throws DebugException
	 */
	public ISectionSymbol createSectionSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// The section keeps its address ranges.
		return new SectionSymbol( parent, name, addressRanges );
	}

	/**
	 * @param parent
	 * @param name
	 * @param baseType
	 * @return
	 * @throws DebugException
	 */
	public ISetTypeSymbol createSetTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType)
			throws DebugException {
		// The base type is null when reached through createSymbol.
		return new SetTypeSymbol(parent, name, baseType);
	}

	/**
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	public ISharedTypeSymbol createSharedTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		// No base type parameter is offered, so the third constructor argument is always null from
		// this factory.
		return new SharedTypeSymbol( parent, name, null );
	}

	/**
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	public IStringTypeSymbol createStringTypeSymbol(IScopeSymbol parent, String name)
			throws DebugException {
		// A string type takes only parent and name.
		return new StringTypeSymbol(parent, name);
	}

	/**
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	@Override
	public ISubrangeTypeSymbol createSubrangeTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		// A subrange takes parent and name; no bounds are supplied here.
		return new SubrangeTypeSymbol( parent, name);
	}

	/**
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	public ITemplateTypeParameterSymbol createTemplateTypeParameterSymbol(IScopeSymbol parent, String name)
			throws DebugException {
		// Template type and value parameters are built from parent and name only.
		return new TemplateTypeParameterSymbol(parent, name);
	}

	/**
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	public ITemplateValueParameterSymbol createTemplateValueParameterSymbol(IScopeSymbol parent, String name)
			throws DebugException {
		// Same shape as the template type parameter method.
		return new TemplateValueParameterSymbol( parent, name );
	}

	/**
	 * @param parent
	 * @param name
	 * @return
	 * @throws DebugException
	 */
	public IThrownTypeSymbol createThrownTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		// A thrown-type entry takes only parent and name.
		return new ThrownTypeSymbol( parent, name );
	}

	/**
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 */
	public ITryBlockSymbol createTryBlockSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// The try block keeps its address ranges.
		return new TryBlockSymbol( parent, name, addressRanges);
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.symbols.ISymbolFactory#createTypedefSymbol(com.belbelio.debug.core.interfaces.symbols.IScopeSymbol, java.lang.String, com.belbelio.debug.core.interfaces.symbols.ITypeSymbol)
	 * @param parent
	 * @param typedefName
	 * @param baseType
	 * @return
	 */
	@Override
	public ITypedefSymbol createTypedefSymbol(IScopeSymbol parent, String typedefName, ITypeSymbol baseType) throws DebugException {
		// The typedef name and base type are stored as given; the TYPEDEF case passes null for the
		// base type.
		return new TypedefSymbol(parent, typedefName, baseType);
	}

	public ITypeUnitSymbol createTypeUnitSymbol(IScopeSymbol parent) throws DebugException {
		// A type unit takes only its parent; it has no name argument.
		return new TypeUnitSymbol( parent );
	}

	public IUnknownSymbol createUnknownSymbol(IScopeSymbol parent, String name) throws DebugException {
		// Used by the UNKNOWN_TAG case so that an unrecognised tag still gets a node in the tree.
		return new UnknownSymbol( parent, name);
	}

	public IUnspecifiedParametersSymbol createUnspecifiedParametersSymbol(IScopeSymbol parent, String name)
			throws DebugException {
		// The unspecified-parameters marker takes only parent and name.
		return new UnspecifiedParametersSymbol( parent, name );
	}

	@Override
	public IUnspecifiedTypeSymbol createUnspecifiedTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		// An unspecified type takes only parent and name.
		return new UnspecifiedTypeSymbol( parent, name);
	}

	public IVariantSymbol createVariantSymbol(IScopeSymbol parent, String name) throws DebugException {
		// Variants and variant parts are both built from parent and name only.
		return new VariantSymbol( parent, name );
	}

	public IVariantPartSymbol createVariantPartSymbol(IScopeSymbol parent, String name) throws DebugException {
		// Same shape as the variant method.
		return new VariantPartSymbol( parent, name );
	}

	/**
	 * see ISymbolFactory#createVariableSymbol
	 */
	@Override
	public IVariableSymbol createVariableSymbol(
	    IScopeSymbol        parent,
	    String              name,
	    ITypeSymbol         variableType,
	    ILocationDescription   location) throws DebugException {
		// Type and location are stored as given; the VARIABLE case passes null for both.
		return new VariableSymbol( parent, name, variableType, location);
	}

	/**
	 * @param parent
	 * @param name
	 * @param addressRanges
	 * @return
	 * @throws DebugException
	 */
	public IWithStatementSymbol createWithStatementSymbol(IScopeSymbol parent, String name,
			List<IAddressRange> addressRanges) throws DebugException {
		// The with-statement scope keeps its address ranges, like the other block symbols.
		return new WithStatementSymbol( parent, name, addressRanges );
	}

}
