/*
 * Walks a circular linked list in target memory whose links are embedded inside a containing
 * struct. The constructor evaluates the head expression from a setting and resolves the containing
 * struct type. It then measures where the link member sits in that struct. Each iterator step
 * subtracts that offset from a link address to reach the containing struct, reads the next link,
 * and hands the struct value to the subclass's createElement to build a T. Iteration ends when the
 * walk comes back to the head's address or reaches a zero address.
 */
package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.stopmode.DebuggerIterator;

import java.util.List;
import java.util.NoSuchElementException;

public abstract class KernelList<T> {

	private static final Log log = LogFactory.getLog(KernelList.class);
	
	private static final String LIST_HEAD_NEXT = "next";	

	private final IExpressionValueFactory factory = new ExpressionLocationFactory();
	/**
	 * Head expressions are evaluated as C.
	 */
	private final IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
	
	private final IConnection connection;
	
	/**
	 * Value of the head expression, evaluated once in the constructor; its location is where the
	 * list starts and ends.
	 */
	protected IExpressionValue head;

	private final IMemberSymbol headlistMember;
	private final IMemberSymbol nextMember;

	protected final ITypeSymbol structType;
	
	private final long typeContainerSize;
	private final long typeSize;
	/**
	 * Byte offset of the link member inside the containing struct, used to step back from a link
	 * address to the struct's start.
	 */
	private final long headListMemberOffset;
	/**
	 * When true, the struct containing the head link is itself returned as the first element.
	 */
	private final boolean includeHead;
	protected final IAddressFactory addressFactory;
	protected final IExecutionContext creatingContext;
	
	private final LinuxKernelOSAbstraction abstraction;
	
	public KernelList(final IConnection connection, final KernelListHeadExpressionSetting listHeadSetting, final String structTypeName, final String headListMemberName, final boolean includeHead, final IExecutionContext creatingContext, final LinuxKernelOSAbstraction abstraction) throws DebugException {
		this.connection = connection;
		this.abstraction = abstraction;
		this.creatingContext = creatingContext;
		this.includeHead = includeHead;
		addressFactory = connection.getAddressFactory();

		final ISymbolContext context = connection.getSymbolContext(creatingContext);
		
		head = evaluate(context, listHeadSetting.getStringValue(creatingContext));
		
		final ISymbol headType = head.getTypeSymbol().getUnqualifiedType();
		ITypeSymbol structTypeCandidate = null;
		// A struct with this name in the head type's own compilation unit takes priority; the
		// global search below is used only when none is found there.
		structTypeCandidate = getStructTypeCandidate(structTypeName, headType, structTypeCandidate);
		
		if (structTypeCandidate != null) {
			structType = structTypeCandidate;
		}
		else {
			structType = SymbolSearchHelper.getStructureTypeSymbol(context, structTypeName);
		}
		
		headlistMember = KernelDataStructureHelper.findMember(structType, headListMemberName);
		// computeMemberOffset gives bits, so dividing by 8 yields the byte offset that next()
		// subtracts from link addresses.
		headListMemberOffset = KernelDataStructureHelper.computeMemberOffset(structType, headlistMember, context)/8; 
		final ITypeSymbol listHead = headlistMember.getType();
		nextMember = KernelDataStructureHelper.findMember(listHead, LIST_HEAD_NEXT);
		
		// Both sizes are in bits and are used by createTypeLocation for every element.
		typeContainerSize = structType.getContainerSizeInBits(context).readTypedAsLong(creatingContext);
		typeSize = structType.getSizeInBits(context).readTypedAsLong(creatingContext);
		
		if(log.isDebugEnabled()) {
			log.debug("Kernel: sizeof("+structTypeName+")="+this.typeSize+" bits");
		}
	}

	/**
	 * Returns memberTypeCandidate unchanged when the type has no compilation unit or the unit has
	 * no structure of that name; otherwise it returns the first match.
	 */
	private ITypeSymbol getStructTypeCandidate(String typeName, final ISymbol headType, ITypeSymbol memberTypeCandidate)
			throws DebugException {
		final ISymbol compUnit = headType.findParentSymbol(SymbolFilterFactory.COMPILATION_UNIT_FILTER);
		if (compUnit != null) {
			List<ISymbol> memberTypeCandidates = compUnit.findChildSymbols(new NameFilter(typeName, SymbolFilterFactory.STRUCTURE_TYPE_FILTER));
			if (memberTypeCandidates.size() > 0) {
				memberTypeCandidate = memberTypeCandidates.get(0).asTypeSymbol();
			}
		}
		return memberTypeCandidate;
	}
	
	public ITypeSymbol getTypeSymbol() {
		return structType;
	}
	public ISymbol getMemberSymbol() {
		return headlistMember;
	}
	
	public DebuggerIterator<T> iterator() throws DebugException {
		final ISymbolContext symbolContext = connection.getSymbolContext(creatingContext);
		final IAddress first;
		// A null start tells next() to begin at the head itself.
		if(includeHead) {
			first = null;
		} else {
			// Without the head, the walk starts at the head's next pointer.
			first = nextMember.getMemberLocation(symbolContext, head).readTypedAsAddress(creatingContext);
		}
		// The location's bit offset is converted to bytes so headAddress matches the raw pointer
		// values read from next fields.
		final IAddress headAddress = head.getLocation().getAddress().addOffset( head.getLocation().getOffset() / 8);
		return new KernelListIterator<T>(headAddress, first) {

			@Override
			public T createElement(IAddressSpace addressSpace, IExpressionValue structValue) throws DebugException {
				return KernelList.this.createElement(addressSpace, structValue, symbolContext);
			}
		};
	}
	
	private abstract class KernelListIterator<E> implements DebuggerIterator<E> {

		private IAddress head;
		private IAddress next;
		
		public KernelListIterator(final IAddress head, final IAddress first) {
			this.head = head;
			next = first;
		}

		@Override
		public boolean hasNext() {
			// Reaching the head's address again means the circular list has wrapped, and a zero
			// address ends a broken or empty list. A null next, used only for the includeHead
			// start, counts as having a next element.
			if (head.equals(next) || (next != null && next.getAddressSpace().getZeroAddress().equals(next))) {			
				return false;
			} 
			return true;
		}

		@Override
		public E next() throws DebugException {
			if(!hasNext()) throw new NoSuchElementException();
			if(next == null) {
				next = head;
			}
			// Steps from the embedded link back to the start of its struct. For example, a link at
			// 0x1000 with a 16-byte member offset gives a struct at 0xFF0.
			final IAddress itemAddress = next.addOffset(-headListMemberOffset);
			final IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(creatingContext);
			final IExpressionValue item = createTypeLocation(itemAddress);
			abstraction.cachePage(itemAddress);
			final ISymbolContext symbolContext = connection.getSymbolContext(creatingContext);
			final IExpressionValue list = headlistMember.getMemberLocation(symbolContext, item);
			final IExpressionValue nextPtr = nextMember.getMemberLocation(symbolContext, list);
			// The next link is read and stored before the current element is built.
			next = nextPtr.readTypedAsAddress(creatingContext);
			return createElement(addressSpace, item);
		}
				
		protected abstract E createElement(final IAddressSpace addressSpace, IExpressionValue structValue) throws DebugException;
	}

	/**
	 * Subclasses turn each containing struct value into the element type returned by the iterator.
	 */
	protected abstract T createElement(final IAddressSpace addressSpace, final IExpressionValue structValue, ISymbolContext symbolContext) throws DebugException;
		
	protected IExpressionValue createTypeLocation(final IAddress address) throws DebugException {
		// The struct type is laid over memory at the given address with offset 0, using the bit
		// sizes computed in the constructor.
		return factory.createAddressLocation(connection.getSymbolContext(creatingContext), structType, typeContainerSize, typeSize, 0, address, connection);
	}

	private IExpressionValue evaluate(final ISymbolContext context, final String expression) throws DebugException {
		return evaluator.evaluate(expression, context);
	}	
	

}
