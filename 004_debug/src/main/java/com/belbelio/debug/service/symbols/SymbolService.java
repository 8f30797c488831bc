/*
 * Serves symbol queries over the debug engine's symbol table, which it reaches through the proxy's
 * connection. Each list method starts at the table's root symbol and hands it to one of four
 * private visitors. The visitors recurse by symbol kind (root, then images, then image-symbol or
 * debug-symbol containers, then leaves) and append wrapped results to a list that the caller
 * created. Most per-symbol queries downcast the interface argument to its concrete class through a
 * getSymbol overload and delegate to it, logging trace messages on entry and in a finally block.
 * Because of those casts, arguments must be instances of this package's concrete symbol and type
 * classes; any other implementation fails with ClassCastException.
 */
package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.engine.symbols.namelookup.SymbolVisitor;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.debug.service.symbols.types.IArrayTypeSymbol;
import com.belbelio.debug.service.symbols.types.IBaseTypeSymbol;
import com.belbelio.debug.service.symbols.types.IDerivedTypeSymbol;
import com.belbelio.debug.service.symbols.types.IEnumerationTypeSymbol;
import com.belbelio.debug.service.symbols.types.IStructureTypeSymbol;
import com.belbelio.debug.service.symbols.types.ITypeSymbol;
import com.belbelio.debug.service.types.CArrayType;
import com.belbelio.debug.service.types.CBaseType;
import com.belbelio.debug.service.types.CDerivedType;
import com.belbelio.debug.service.types.CEnumerationType;
import com.belbelio.debug.service.types.CType;
import com.belbelio.debug.service.types.CTypeStructure;
import com.belbelio.debug.service.types.IMember;
import com.belbelio.debug.service.types.IType;
import com.belbelio.debug.service.variables.IValue;
import com.belbelio.debug.service.variables.IVariableLocation;
import com.belbelio.debug.service.variables.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SymbolService implements ISymbolService {

	/**
	 * Collects low-level data and code objects for listAllGlobalLowLevelSymbols. It walks from the
	 * root to images, then to their image-symbol containers, and adds a DataServiceSymbol or
	 * CodeServiceSymbol for each data or code object it meets. Every other kind is dropped.
	 */
	private static class ServiceSymbolVisitor implements SymbolVisitor {

		/**
		 * Used only to compute each leaf symbol's size through SymbolUtil.
		 */
		private final ISymbolContext symbolContext;
		/**
		 * The caller's collection, appended to in visit order and never cleared, so one visitor
		 * instance can accumulate across several root visits.
		 */
		private final Collection<IServiceSymbol> result;

		private ServiceSymbolVisitor(ISymbolContext symbolContext, Collection<IServiceSymbol> result) {
			this.symbolContext = symbolContext;
			this.result = result;
		}

		@Override
		public void visit(ISymbol symbol) throws DebugException {
			// The root and image levels are filtered, so only images and image-symbol containers
			// are descended. IMAGE_SYMBOLS uses a null filter, and each of its direct children
			// reaches this switch. Data and code objects at that level are collected. Other kinds,
			// such as FILE, hit default, and anything nested under them is not reached by this
			// visitor.
			switch (symbol.getKind()) {
			case SymbolKinds.IMAGE_SYMBOLS:
				for (ISymbol image : symbol.findChildSymbols(null)) {
					visit(image);
				}
				break;
			case SymbolKinds.ROOT:
				for (ISymbol image : symbol.findChildSymbols(SymbolFilterFactory.IMAGE_FILTER)) {
					visit(image);
				}
				break;
			case SymbolKinds.IMAGE:
				for (ISymbol imageSymbols : symbol.findChildSymbols(SymbolFilterFactory.IMAGE_SYMBOLS_FILTER)) {
					visit(imageSymbols);
				}
				break;
			case SymbolKinds.DATA_OBJECT:
				// Address and size are read once here and stored in the wrapper. The address comes
				// from SymbolUtil with a null second argument, and the size is resolved against
				// the shared symbol context.
				result.add(new DataServiceSymbol(symbol.getName(), SymbolUtil.getAddress(symbol, null), SymbolUtil.getSymbolSize(symbol, symbolContext)));
				break;
			case SymbolKinds.CODE_OBJECT:
				result.add(new CodeServiceSymbol(symbol.getName(), SymbolUtil.getAddress(symbol, null), SymbolUtil.getSymbolSize(symbol, symbolContext)));
			default:
				break;
			}
		}
	}

	/**
	 * Builds IFunctionSymbol objects for listFunctionSymbols. It uses the same root, image and
	 * image-symbols path as the low-level visitor, plus a FILE case. That extra case means code
	 * objects grouped under file symbols are found as well as those directly under an
	 * image-symbols container.
	 */
	private static class ServiceSymbolFunctionVisitor implements SymbolVisitor {

		private final ISymbolContext symbolContext;
		private final Collection<IFunctionSymbol> result;
		private final DebugServiceProxy proxy;

		/**
		 * Reads the symbol context from the proxy once, so the whole walk uses one context. This
		 * can throw DebugException, so creating the visitor may fail before any symbol is visited.
		 */
		private ServiceSymbolFunctionVisitor(DebugServiceProxy proxy, Collection<IFunctionSymbol> result) throws DebugException {
			this.proxy = proxy;
			this.symbolContext = proxy.getSymbolContext();
			this.result = result;
		}

		@Override
		public void visit(ISymbol symbol) throws DebugException {
			switch (symbol.getKind()) {
			case SymbolKinds.IMAGE_SYMBOLS:
				for (ISymbol image : symbol.findChildSymbols(null)) {
					visit(image);
				}
				break;
			case SymbolKinds.ROOT:
				for (ISymbol image : symbol.findChildSymbols(SymbolFilterFactory.IMAGE_FILTER)) {
					visit(image);
				}
				break;
			case SymbolKinds.IMAGE:
				for (ISymbol imageSymbols : symbol.findChildSymbols(SymbolFilterFactory.IMAGE_SYMBOLS_FILTER)) {
					visit(imageSymbols);
				}
				break;
			case SymbolKinds.FILE:
				// Only code-object children of a file are visited. Data objects under files never
				// reach this switch.
				for (ISymbol fileSymbol : symbol.findChildSymbols(SymbolFilterFactory.CODE_OBJECT_FILTER)) {
					visit(fileSymbol);
				}
				break;
			case SymbolKinds.CODE_OBJECT:
				// SymbolFactory receives the proxy as well as the context, so each produced
				// function symbol can query the engine later.
				result.add(SymbolFactory.createFunctionSymbol(proxy, symbolContext, symbol));
			default:
				break;
			}
		}
	}

	/**
	 * Builds IImageSymbol objects for listImageSymbols. From the root it descends only to images
	 * and wraps each one through asImageSymbol; it never looks below image level.
	 */
	private static class ServiceSymbolImageVisitor implements SymbolVisitor {

		private final ISymbolContext symbolContext;
		private final Collection<IImageSymbol> result;
		private final DebugServiceProxy proxy;

		private ServiceSymbolImageVisitor(DebugServiceProxy proxy, Collection<IImageSymbol> result) throws DebugException {
			this.proxy = proxy;
			this.symbolContext = proxy.getSymbolContext();
			this.result = result;
		}

		@Override
		public void visit(ISymbol symbol) throws DebugException {
			switch (symbol.getKind()) {
			case SymbolKinds.ROOT:
				for (ISymbol image : symbol.findChildSymbols(SymbolFilterFactory.IMAGE_FILTER)) {
					visit(image);
				}
			break;
			case SymbolKinds.IMAGE:
				result.add(SymbolFactory.createImageSymbol(proxy, symbolContext, symbol.asImageSymbol()));

			default:
				break;
			}
		}
	}

	/**
	 * Builds ICompilationUnitSymbol objects for listCompilationUnitSymbols. Unlike the other
	 * visitors, it descends from an image into its debug-symbols containers rather than its
	 * image-symbols containers, then takes only compilation-unit children.
	 */
	private static class ServiceSymbolCompilationUnitVisitor implements SymbolVisitor {

		private final ISymbolContext symbolContext;
		private final Collection<ICompilationUnitSymbol> result;
		private final DebugServiceProxy proxy;

		private ServiceSymbolCompilationUnitVisitor(DebugServiceProxy proxy, Collection<ICompilationUnitSymbol> result) throws DebugException {
			this.proxy = proxy;
			this.symbolContext = proxy.getSymbolContext();
			this.result = result;
		}

		@Override
		public void visit(ISymbol symbol) throws DebugException {
			switch (symbol.getKind()) {
			case SymbolKinds.DEBUG_SYMBOLS:
				for (ISymbol cuSymbol : symbol.findChildSymbols(SymbolFilterFactory.COMPILATION_UNIT_FILTER)) {
					visit(cuSymbol);
				}
				break;
			case SymbolKinds.ROOT:
				for (ISymbol image : symbol.findChildSymbols(SymbolFilterFactory.IMAGE_FILTER)) {
					visit(image);
				}
			break;
			case SymbolKinds.IMAGE:
				for (ISymbol dbgSymbol : symbol.findChildSymbols(SymbolFilterFactory.DEBUG_SYMBOLS_FILTER)) {
					visit(dbgSymbol);
				}
				break;
			// Full and partial units are wrapped identically, so both appear in the result list
			// without distinction.
			case SymbolKinds.COMPILATION_UNIT:
				//$FALL-THROUGH$
			case SymbolKinds.PARTIAL_UNIT:
				result.add(SymbolFactory.createCompilationUnitSymbol(proxy, symbolContext, symbol.asCompilationUnitSymbol()));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The only link to the engine. Every list call asks it again for the connection, symbol
	 * controller and table, so each result reflects the table at call time rather than a cached
	 * copy.
	 */
	private final DebugServiceProxy proxy;
	
	private static final Log log = LogFactory.getLog(SymbolService.class);

	public SymbolService(DebugServiceProxy proxy) {
		this.proxy = proxy;
	}
	
	@Override
	public IDebugService getDebugService() {
		return proxy.getService();
	}
	
	/**
	 * Returns a new list on each call; it is empty when the root has no images. For example, an
	 * image whose image-symbols container holds two data objects and one code object yields three
	 * entries: two DataServiceSymbol and one CodeServiceSymbol, in the order findChildSymbols
	 * returns them.
	 */
	@Override
	public Collection<IServiceSymbol> listAllGlobalLowLevelSymbols() throws DebugException {
		final ISymbolTable table = proxy.getConnection().getSymbolController().getSymbolTable();
		final Collection<IServiceSymbol> result = new ArrayList<IServiceSymbol>();
		final ServiceSymbolVisitor visitor = new ServiceSymbolVisitor(proxy.getSymbolContext(), result);
		final ISymbol root = table.getRootSymbol();
		visitor.visit(root);
		return result;
	}

	/**
	 * The "finished" trace sits in finally, so it is logged even when the table walk throws
	 * DebugException. The same pattern is used by the other logged methods below.
	 */
	@Override
	public Collection<IImageSymbol> listImageSymbols() throws DebugException {
		log.trace("starting listImageSymbols");
		try {
			final ISymbolTable table = proxy.getConnection().getSymbolController().getSymbolTable();
			final Collection<IImageSymbol> result = new ArrayList<IImageSymbol>();
			final ServiceSymbolImageVisitor visitor = new ServiceSymbolImageVisitor(proxy, result);
			final ISymbol root = table.getRootSymbol();
			visitor.visit(root);
			return result;
		} finally {
			log.trace("finished listImageSymbols");
		}
	}

	@Override
	public Collection<ICompilationUnitSymbol> listCompilationUnitSymbols() throws DebugException {
		log.trace("starting listCompilationUnitSymbols");
		try {
			final ISymbolTable table = proxy.getConnection().getSymbolController().getSymbolTable();
			final Collection<ICompilationUnitSymbol> result = new ArrayList<ICompilationUnitSymbol>();
			final ServiceSymbolCompilationUnitVisitor visitor = new ServiceSymbolCompilationUnitVisitor(proxy, result);
			final ISymbol root = table.getRootSymbol();
			visitor.visit(root);
			return result;
		} finally {
			log.trace("finished listCompilationUnitSymbols");
		}
	}

	/**
	 * Collections.emptyList is immutable, so callers must not add to the returned collection.
	 */
	@Override
	public Collection<ITypeSymbol> listTypeSymbols() throws DebugException {
		log.trace("starting listTypeSymbols");
		try {
			return Collections.emptyList();
		} finally {
			log.trace("finished listTypeSymbols");
		}
	}

	@Override
	public Collection<IVariableSymbol> listVariableSymbols(boolean sourceLevelOnly) throws DebugException {
		log.trace("starting listVariableSymbols");
		try {
			return Collections.emptyList();
		} finally {
			log.trace("finished listVariableSymbols");
		}
	}

	/**
	 * The symbol table is walked only after source files have been listed and passed to the source
	 * locator.
	 */
	@Override
	public Collection<IFunctionSymbol> listFunctionSymbols(boolean sourceLevelOnly) throws DebugException {
		log.trace("starting listFunctionSymbols");
		try {
    		ISymbolController symbolController = proxy.getConnection().getSymbolController();
    		// Source files are listed through the controller's source search and then handed to
    		// findSourceFiles on its source locator. The call order in this method ensures that
    		// this step finishes before any function symbol is built.
    		Collection<ISourceFileName> files = symbolController.getSourceLocationSearch().listSourceFiles();
    		symbolController.getSourceLocate().findSourceFiles(files);
			final ISymbolTable table = symbolController.getSymbolTable();
			final Collection<IFunctionSymbol> result = new ArrayList<IFunctionSymbol>();
			final ServiceSymbolFunctionVisitor visitor = new ServiceSymbolFunctionVisitor(proxy, result);
			final ISymbol root = table.getRootSymbol();
			visitor.visit(root);
			return result;
		} finally {
			log.trace("finished listFunctionSymbols");
		}
	}

	/**
	 * The scope-bound variants below do not walk the table. They cast the given symbol to its
	 * concrete class and let it list its own children.
	 */
	@Override
	public Collection<ICompilationUnitSymbol> listCompilationUnitSymbols(IImageSymbol imageSymbol) throws DebugException {
		log.trace("starting listCompilationUnitSymbols");
		try {
			return getSymbol(imageSymbol).listCompilationUnitSymbols();
		} finally {
			log.trace("finished listCompilationUnitSymbols");
		}
	}

	@Override
	public Collection<ITypeSymbol> listTypeSymbols(IScopeSymbol scopeSymbol, boolean sourceLevelOnly) throws DebugException {
		log.trace("starting listTypeSymbols");
		try {
			return getSymbol(scopeSymbol).listTypeSymbols(sourceLevelOnly);
		} finally {
			log.trace("finished listTypeSymbols");
		}
	}

	@Override
	public Collection<IVariableSymbol> listVariableSymbols(IScopeSymbol scopeSymbol, boolean sourceLevelOnly) throws DebugException {
		log.trace("starting listVariableSymbols");
		try {
			// The null first argument is passed through unchanged to
			// AbstractScopeSymbol.listVariableSymbols.
			return getSymbol(scopeSymbol).listVariableSymbols(null, sourceLevelOnly);
		} finally {
			log.trace("finished listVariableSymbols");
		}
	}

	@Override
	public Collection<IFunctionSymbol> listFunctionSymbols(IScopeSymbol scopeSymbol, boolean sourceLevelOnly) throws DebugException {
		log.trace("starting listFunctionSymbols");
		try {
			return getSymbol(scopeSymbol).listFunctionSymbols(sourceLevelOnly);
		} finally {
			log.trace("finished listFunctionSymbols");
		}
	}

	/**
	 * Each type predicate below casts the argument to CType and asks it directly. A null argument
	 * passes through the cast and then fails with NullPointerException on the method call.
	 */
	@Override
	public boolean isArrayType(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting isArrayType");
		try {
			return getSymbol(typeSymbol).isArrayType();
		} finally {
			log.trace("finished isArrayType");
		}
	}

	@Override
	public boolean isBaseType(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting isBaseType");
		try {
			return getSymbol(typeSymbol).isBaseType();
		} finally {
			log.trace("finished isBaseType");
		}
	}

	@Override
	public boolean isBitfieldType(ITypeSymbol typeSymbol) {
		log.trace("starting isBitfieldType");
		try {
			return getSymbol(typeSymbol).isBitfieldType();
		} finally {
			log.trace("finished isBitfieldType");
		}
	}

	@Override
	public boolean isFloatingPointType(ITypeSymbol typeSymbol) {
		log.trace("starting isFloatingPointType");
		try {
			return getSymbol(typeSymbol).isFloatingPointType();
		} finally {
			log.trace("finished isFloatingPointType");
		}
	}

	@Override
	public boolean isFunctionType(ITypeSymbol typeSymbol) {
		log.trace("starting isFunctionType");
		try {
			return getSymbol(typeSymbol).isFunctionType();
		} finally {
			log.trace("finished isFFunctionType");
		}
	}

	@Override
	public boolean isPointerType(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting isPointerType");
		try {
			return getSymbol(typeSymbol).isPointerType();
		} finally {
			log.trace("finished isPointerType");
		}
	}

	@Override
	public boolean isPointerToMemberType(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting isPointerToMemberType");
		try {
			return getSymbol(typeSymbol).isPointerToMemberType();
		} finally {
			log.trace("finished isPointerToMemberType");
		}
	}

	@Override
	public boolean isReferenceType(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting isReferenceType");
		try {
			return getSymbol(typeSymbol).isReferenceType();
		} finally {
			log.trace("finished isReferenceType");
		}
	}

	@Override
	public boolean isStringType(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting isStringType");
		try {
			return getSymbol(typeSymbol).isStringType();
		} finally {
			log.trace("finished isStringType");
		}
	}

	@Override
	public boolean isStructureType(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting isStructureType");
		try {
			// The service name isStructureType maps onto CType.isStructuredType.
			return getSymbol(typeSymbol).isStructuredType();
		} finally {
			log.trace("finished isStructureType");
		}
	}

	@Override
	public boolean isConstType(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting isConstType");
		try {
			return getSymbol(typeSymbol).isConstType();
		} finally {
			log.trace("finished isConstType");
		}
	}

	@Override
	public boolean isVolatileType(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting isVolatileType");
		try {
			return getSymbol(typeSymbol).isVolatileType();
		} finally {
			log.trace("finished isVolatileType");
		}
	}

	@Override
	public boolean isRestrictType(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting isRestrictType");
		try {
			return getSymbol(typeSymbol).isRestrictType();
		} finally {
			log.trace("finished isRestrictType");
		}
	}

	@Override
	public long getSize(ITypeSymbol typeSymbol) throws DebugException {
		log.trace("starting getSize");
		try {
			return getSymbol(typeSymbol).getSize();
		} finally {
			log.trace("finished getSize");
		}
	}

	@Override
	public long getBitfieldSize(ITypeSymbol typeSymbol) {
		return 0;
	}

	@Override
	public IBaseTypeSymbol getBaseTypeSymbol(ITypeSymbol typeSymbol) throws IllegalArgumentException {
		log.trace("starting getBaseTypeSymbol");
		try {
			return getSymbol(typeSymbol).getBaseTypeSymbol();
		} finally {
			log.trace("finished getBaseTypeSymbol");
		}
	}

	@Override
	public IArrayTypeSymbol getArrayTypeSymbol(ITypeSymbol typeSymbol) throws IllegalArgumentException {
		log.trace("starting getArrayTypeSymbol");
		try {
			return getSymbol(typeSymbol).getArrayTypeSymbol();
		} finally {
			log.trace("finished getArrayTypeSymbol");
		}
	}

	@Override
	public IStructureTypeSymbol getStructureTypeSymbol(ITypeSymbol typeSymbol) throws IllegalArgumentException {
		log.trace("starting getStructureTypeSymbol");
		try {
			return getSymbol(typeSymbol).getStructureTypeSymbol();
		} finally {
			log.trace("finished getStructureTypeSymbol");
		}
	}

	@Override
	public IDerivedTypeSymbol getDerivedTypeSymbol(ITypeSymbol typeSymbol) throws IllegalArgumentException {
		log.trace("starting getDerivedTypeSymbol");
		try {
			return getSymbol(typeSymbol).getDerivedTypeSymbol();
		} finally {
			log.trace("finished getDerivedTypeSymbol");
		}
	}

	@Override
	public Encoding getEncoding(IBaseTypeSymbol typeSymbol) throws DebugException {
		log.trace("starting getEncoding");
		try {
			return getSymbol(typeSymbol).getEncoding();
		} finally {
			log.trace("finished getEncoding");
		}
	}

	@Override
	public long getNumberOfElements(IArrayTypeSymbol typeSymbol) throws DebugException {
		log.trace("starting getNumberOfElements");
		try {
			return getSymbol(typeSymbol).getNumberOfElements();
		} finally {
			log.trace("finished getNumberOfElements");
		}
	}

	/**
	 * Gets the derived-type view of the argument, casts it to CDerivedType, and returns its base
	 * type as the referenced ITypeSymbol. A view of any other class throws ClassCastException
	 * here.
	 */
	@Override
	public ITypeSymbol getType(IDerivedTypeSymbol typeSymbol) {
		log.trace("starting getType");
		try {
			return ((CDerivedType) getSymbol(typeSymbol).getDerivedTypeSymbol()).getBaseType();
		} finally {
			log.trace("finished getType");
		}
	}

	@Override
	public boolean isUnionType(IStructureTypeSymbol typeSymbol) {
		log.trace("starting isUnionType");
		try {
			return getSymbol(typeSymbol).isUnionType();
		} finally {
			log.trace("finished isUnionType");
		}
	}

	@Override
	public boolean isClassType(IStructureTypeSymbol typeSymbol) {
		log.trace("starting isClassType");
		try {
			return getSymbol(typeSymbol).isClassType();
		} finally {
			log.trace("finished isClassType");
		}
	}

	@Override
	public boolean isStructType(IStructureTypeSymbol typeSymbol) {
		log.trace("starting isStructType");
		try {
			return getSymbol(typeSymbol).isStructType();
		} finally {
			log.trace("finished isStructType");
		}
	}

	/**
	 * Copies the base classes into a new mutable list, casting each IType to IStructureTypeSymbol.
	 * A base that does not implement that interface throws ClassCastException partway through, and
	 * no partial list is returned.
	 */
	@Override
	public List<IStructureTypeSymbol> listBaseClasses(IStructureTypeSymbol typeSymbol) throws DebugException {
		log.trace("starting listBaseClasses");
		try {
			ArrayList<IStructureTypeSymbol> baseClasses = new ArrayList<IStructureTypeSymbol>();
			for (IType base : getSymbol(typeSymbol).getBaseClasses()) {
				baseClasses.add((IStructureTypeSymbol) base);
			}
			return baseClasses;
		} finally {
			log.trace("finished listBaseClasses");
		}
	}

	@Override
	public Collection<ITypeSymbol> listTypeSymbols(IStructureTypeSymbol typeSymbol) throws DebugException {
		log.trace("starting listTypeSymbols");
		try {
			return getSymbol(typeSymbol).listTypeSymbols();
		} finally {
			log.trace("finished listTypeSymbols");
		}
	}

	/**
	 * Works like listBaseClasses. Each IMember from the CTypeStructure is cast to IMemberSymbol
	 * and copied into a new list the caller may modify.
	 */
	@Override
	public Collection<IMemberSymbol> listMembers(IStructureTypeSymbol typeSymbol) throws DebugException {
		log.trace("starting listBaseClasses");
		try {
			ArrayList<IMemberSymbol> members = new ArrayList<IMemberSymbol>();
			for (IMember member : getSymbol(typeSymbol).getMembers()) {
				members.add((IMemberSymbol) member);
			}
			return members;
		} finally {
			log.trace("finished listBaseClasses");
		}
	}

	@Override
	public Collection<IVariableSymbol> listStaticMembers(IStructureTypeSymbol typeSymbol) throws DebugException {
		log.trace("starting listStaticMembers");
		try {
			return getSymbol(typeSymbol).listStaticMembers();
		} finally {
			log.trace("finished listStaticMembers");
		}
	}

	@Override
	public Collection<IFunctionSymbol> listMethods(IStructureTypeSymbol typeSymbol) throws DebugException {
		log.trace("starting listMethods");
		try {
			return getSymbol(typeSymbol).listMethods();
		} finally {
			log.trace("finished listMethods");
		}
	}

	@Override
	public ITypeSymbol getType(IVariableSymbol variableSymbol) throws DebugException {
		return null;
	}

	@Override
	public IVariableLocation getLocation(IVariableSymbol variableSymbol) throws DebugException {
		return null;
	}

	@Override
	public boolean isExternal(IVariableSymbol variableSymbol) {
		return false;
	}

	@Override
	public boolean isStaticLocal(IVariableSymbol variableSymbol) throws DebugException {
		return false;
	}

	@Override
	public boolean isStaticMember(IVariableSymbol variableSymbol) {
		return false;
	}

	@Override
	public boolean isFileScopedGlobal(IVariableSymbol variableSymbol) {
		return false;
	}

	/**
	 * Variable queries cast the IVariableSymbol to Value and delegate to it, so the readability,
	 * writability and register flags all come from Value.
	 */
	@Override
	public boolean isLValue(IVariableSymbol variableSymbol) throws DebugException {
		log.trace("starting isLValue");
		try {
			return getSymbol(variableSymbol).isLValue();
		} finally {
			log.trace("finished isLValue");
		}
	}

	@Override
	public boolean isReadable(IVariableSymbol variableSymbol) {
		log.trace("starting isReadable");
		try {
			return getSymbol(variableSymbol).isReadable();
		} finally {
			log.trace("finished isReadable");
		}
	}

	@Override
	public boolean isWritable(IVariableSymbol variableSymbol) {
		log.trace("starting isWritable");
		try {
			return getSymbol(variableSymbol).isWritable();
		} finally {
			log.trace("finished isWritable");
		}
	}

	@Override
	public boolean isRegister(IVariableSymbol variableSymbol) {
		log.trace("starting isRegister");
		try {
			return getSymbol(variableSymbol).isRegister();
		} finally {
			log.trace("finished isRegister");
		}
	}

	@Override
	public boolean isThis(IVariableSymbol variableSymbol) throws DebugException {
		return false;
	}

	@Override
	public IVariableSymbol getChild(IVariableSymbol variableSymbol, int index) throws DebugException, IllegalArgumentException {
		log.trace("starting getChild");
		try {
			return getSymbol(variableSymbol).getChild(index);
		} finally {
			log.trace("finished getChild");
		}
	}

	@Override
	public int getChildCount(IVariableSymbol variableSymbol) throws DebugException {
		log.trace("starting getChildCount");
		try {
			return getSymbol(variableSymbol).getChildCount();
		} finally {
			log.trace("finished getChildCount");
		}
	}

	/**
	 * Each IValue is added to a List<IVariableSymbol>, which compiles only because IValue is
	 * assignable to IVariableSymbol. No per-element cast is needed, and the copy detaches the
	 * result from Value's own collection.
	 */
	@Override
	public List<IVariableSymbol> getChildren(IVariableSymbol variableSymbol) throws DebugException {
		log.trace("starting getChildren");
		try {
			List<IVariableSymbol> children = new ArrayList<IVariableSymbol>();
			for (IValue child : getSymbol(variableSymbol).getChildren()) {
				children.add(child);
			}
			return children;
		} finally {
			log.trace("finished getChildren");
		}
	}

	/**
	 * startIndex and endIndex are forwarded unchanged to Value.getChildren, which defines the
	 * bounds and their inclusiveness. This method only copies what it gets back.
	 */
	@Override
	public List<IVariableSymbol> getChildren(IVariableSymbol variableSymbol, int startIndex, int endIndex) throws DebugException {
		log.trace("starting getChildren");
		try {
			List<IVariableSymbol> children = new ArrayList<IVariableSymbol>();
			for (IValue child : getSymbol(variableSymbol).getChildren(startIndex, endIndex)) {
				children.add(child);
			}
			return children;
		} finally {
			log.trace("finished getChildren");
		}
	}

	@Override
	public byte[] getRawValue(IVariableSymbol variableSymbol) throws DebugException {
		log.trace("starting getRawValue");
		try {
			return getSymbol(variableSymbol).getRawValue();
		} finally {
			log.trace("finished getRawValue");
		}
	}

	@Override
	public String getValue(IVariableSymbol variableSymbol) throws DebugException {
		log.trace("starting getValue");
		try {
			return getSymbol(variableSymbol).getValue();
		} finally {
			log.trace("finished getValue");
		}
	}

	@Override
	public List<String> getValue(List<? extends IVariableSymbol> values) {
		return null;
	}

	@Override
	public IAddress getValueAsAddress(IVariableSymbol variableSymbol) throws DebugException {
		return null;
	}

	/**
	 * Passes the expression text to Value.writeExpr with null as the first argument. Any
	 * evaluation or write failure surfaces as the DebugException thrown from there.
	 */
	@Override
	public void write(IVariableSymbol variableSymbol, String expression) throws DebugException {
		log.trace("starting write");
		try {
			getSymbol(variableSymbol).writeExpr(null, expression);
		} finally {
			log.trace("finished write");
		}
	}

	/**
	 * The return type comes from the concrete FunctionSymbol.
	 */
	@Override
	public ITypeSymbol getReturnType(IFunctionSymbol functionSymbol) throws DebugException {
		log.trace("starting write");
		try {
			return getSymbol(functionSymbol).getReturnType();
		} finally {
			log.trace("finished write");
		}
	}

	@Override
	public Collection<IVariableSymbol> listParameters(IFunctionSymbol functionSymbol) throws DebugException {
		log.trace("starting listParameters");
		try {
			return getSymbol(functionSymbol).listParameters();
		} finally {
			log.trace("finished listParameters");
		}
	}

	/**
	 * Casts to BlockSymbol and returns the nested blocks it reports.
	 */
	@Override
	public Collection<IBlockSymbol> listBlocks(IBlockSymbol blockSymbol) throws DebugException {
		log.trace("starting listBlocks");
		try {
			return getSymbol(blockSymbol).listBlocks();
		} finally {
			log.trace("finished listBlocks");
		}
	}

	@Override
	public boolean isEnumerationType(ITypeSymbol typeSymbol) {
		log.trace("starting isEnumerationType");
		try {
			return getSymbol(typeSymbol).isEnumerationType();
		} finally {
			log.trace("finished isEnumerationType");
		}
	}

	@Override
	public IEnumerationTypeSymbol getEnumerationTypeSymbol(ITypeSymbol typeSymbol) throws IllegalArgumentException {
		log.trace("starting getDerivedTypeSymbol");
		try {
			return getSymbol(typeSymbol).getEnumerationTypeSymbol();
		} finally {
			log.trace("finished getDerivedTypeSymbol");
		}
	}

	/**
	 * Returns the enumerator-name to integer-value map produced by CEnumerationType.
	 */
	@Override
	public Map<String, Integer> getEnumerations(IEnumerationTypeSymbol typeSymbol) throws DebugException {
		log.trace("starting getDerivedTypeSymbol");
		try {
			return getSymbol(typeSymbol).getEnumerations();
		} finally {
			log.trace("finished getDerivedTypeSymbol");
		}
	}

	/**
	 * Which getSymbol overload runs is chosen at compile time from the argument's declared type,
	 * not its runtime class. So a structure passed as ITypeSymbol reaches the CType cast, while
	 * the same object passed as IStructureTypeSymbol reaches the CTypeStructure cast. This
	 * overload is the fallback for any IDebugSymbol. Null passes through every cast unchanged.
	 */
	AbstractSymbol getSymbol(IDebugSymbol symbol) {
		return (AbstractSymbol) symbol;
	}

	CType getSymbol(ITypeSymbol symbol) {
		return (CType) symbol;
	}

	CBaseType getSymbol(IBaseTypeSymbol symbol) {
		return (CBaseType) symbol;
	}

	CArrayType getSymbol(IArrayTypeSymbol symbol) {
		return (CArrayType) symbol;
	}

	CTypeStructure getSymbol(IStructureTypeSymbol symbol) {
		return (CTypeStructure) symbol;
	}

	Value getSymbol(IVariableSymbol symbol) {
		return (Value) symbol;
	}

	CEnumerationType getSymbol(IEnumerationTypeSymbol symbol) {
		return (CEnumerationType) symbol;
	}

	CompilationUnitSymbol getSymbol(ICompilationUnitSymbol symbol) {
		return (CompilationUnitSymbol) symbol;
	}

	FunctionSymbol getSymbol(IFunctionSymbol symbol) {
		return (FunctionSymbol) symbol;
	}

	BlockSymbol getSymbol(IBlockSymbol symbol) {
		return (BlockSymbol) symbol;
	}

	ImageSymbol getSymbol(IImageSymbol symbol) {
		return (ImageSymbol) symbol;
	}

	/**
	 * Scope symbols of any kind, including images and compilation units when passed as
	 * IScopeSymbol, are treated as AbstractScopeSymbol by the scope-bound list methods.
	 */
	AbstractScopeSymbol getSymbol(IScopeSymbol symbol) {
		return (AbstractScopeSymbol) symbol;
	}
}
