package com.belbelio.debug.core.engine.stack;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.stack.StackFrameDecoderTableProperties;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInlinedFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one frame per execution context: the deepest frame decoded so far. Shallower frames are
 * found by following getPreviousStackFrame back to the top frame.
 */
public class StackWalker implements IStackWalker {
	final IConnection connection;
	private Map<IExecutionContext, IStackFrame> stackCache;

	public StackWalker(IConnection connection) throws FeatureNotSupportedException {
		this.connection = connection;
		stackCache = new HashMap<>();
	}

	/**
	 * Returns the top (currently active) stack frame for the specified execution context
	 */
	@Override
	public IStackFrame getTopStackFrame(IExecutionContext executionContext) throws DebugException {
		// attempt to get the top of stack from the cache using null for this parameter
		IStackFrame currentFrame = findCachedFrame(null, executionContext);

		// Passing null matches the cached frame with no previous frame, which is the top frame.
		if (currentFrame != null) {
			return currentFrame;
		}

		// create the top frame for the execution context
		TopStackFrame topStackFrame = new TopStackFrame(connection, executionContext);

		// put this frame in the cache as top of stack
		stackCache.put(executionContext, topStackFrame);

		return topStackFrame;
	}

	/**
	 * Returns the next stack frame, or null if likely that this was the
	 * outermost frame so far.
	 */
	@Override
	public IStackFrame nextStackFrame(IStackFrame previousStackFrame) throws DebugException {
		// previousStackFrame must not be null.
		IExecutionContext executionContext = previousStackFrame.getExecutionContext();

		// attempt to get the frame for the previous frame in this execution
		// context from the cache
		IStackFrame currentFrame = findCachedFrame(previousStackFrame, executionContext);

		if (currentFrame != null) {
			return currentFrame;
		}

		// we are looking for a frame beyond a cached (i.e. already decoded)
		// frame so now actually decode another frame

		IStackFrameDecoder frameDecoder = null;
		// Decoders are tried in a fixed order, and the first non-null one wins. The order is
		// inlined function, then operating system, then the decoder table for the program address,
		// then the target default. This lets an inlined scope unwind before its enclosing
		// function.
		Object scope = previousStackFrame.getSymbolContext()
				.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
		frameDecoder = findInlinedFunctionDecoder(previousStackFrame, (ISymbol) scope);

		if (frameDecoder == null) {
			frameDecoder = ((IConnectionPrivateImplementation) connection).getOperatingSystemAbstraction()
					.getStackFrameDecoder(previousStackFrame);
		}

		if (frameDecoder == null) {
			IMemoryAreaTable<StackFrameDecoderTableProperties> frameDecoderTable = connection.getStackContext()
					.getStackFrameDecoderTable();

			if (frameDecoderTable != null) {
				StackFrameDecoderTableProperties decoderProperties = frameDecoderTable
						.find(previousStackFrame.getProgramAddress());

				if (decoderProperties != null) {
					frameDecoder = decoderProperties
							.getProperty(StackFrameDecoderTableProperties.DECODER);
				}
			}
		}

		if (frameDecoder == null) {
			frameDecoder = ((IConnectionPrivateImplementation) connection).getTargetAbstraction()
					.getStackFrameDecoder();
		}

		// With no decoder at all, currentFrame stays null and the walk ends here.
		if (frameDecoder != null) {
			currentFrame = frameDecoder.getFrame(previousStackFrame);
		}

		try {
			// Drops a frame that repeats one already in the chain. Otherwise a decoder that
			// returns the same frame again would make the walk go on forever.
			if (isDuplicateStackFrame(currentFrame, previousStackFrame)) {
				currentFrame = null;
			}
		} catch (DebugException e) {
			// treat a failure to compare frames as end of stack
			currentFrame = null;
		}

		// temporarily cache the memory between the two call frame addresses
		try {
			// Prefetches the stack memory between the two CFAs. For example, a start of 0x2000 and
			// a next CFA of 0x2040 cache 0x2000 to 0x203F. A range that does not grow is skipped,
			// and failures here are ignored.
			if (currentFrame != null && previousStackFrame.getCallFrameAddress() != null
					&& currentFrame.getCallFrameAddress() != null) {
				IAddress start = previousStackFrame.getCallFrameAddress();
				IAddress end = currentFrame.getCallFrameAddress().addOffset(-1);

				if (end.offsetFrom(start) > 0) {
					IAddressRange range = AddressRangeFactory.getAddressRange(start, end);

					connection.getMemoryContext().getMemoryManager().cacheRangeTemporarily(range);
				}
			}
		} catch (DebugException de) {
		}

		if (currentFrame != null) {
			// Replaces the entry so it is always the deepest frame. findCachedFrame relies on
			// walking back from it.
			stackCache.put(currentFrame.getExecutionContext(), currentFrame);
		}

		return currentFrame;
	}

	/**
	 * Checks whether the next frame is the previous frame or repeats one of its callees.
	 */
	private static boolean isDuplicateStackFrame(IStackFrame nextFrame, IStackFrame previousFrame)
			throws DebugException {
		// Walks from previousFrame towards the top. It returns true if nextFrame is one of those
		// frames, or if it matches one on program address, CFA and most-local scope. A null
		// nextFrame or the end of the chain gives false.
		while (nextFrame != previousFrame) {
			if (nextFrame == null || previousFrame == null) {
				return false;
			}

			if (isSameAddress(nextFrame.getProgramAddress(), previousFrame.getProgramAddress())) {
				if (isSameAddress(nextFrame.getCallFrameAddress(), previousFrame.getCallFrameAddress())) {

					Object scopeForNextFrame = nextFrame.getSymbolContext().getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);

					Object scopeForPreviousFrame = previousFrame.getSymbolContext().getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);

					// Scopes are compared by reference, not with equals.
					if (scopeForNextFrame == scopeForPreviousFrame) {
						return true;
					}
				}
			}

			previousFrame = previousFrame.getPreviousStackFrame();
		}

		return true;
	}

	private static boolean isSameAddress(IAddress address1, IAddress address2) {
		// Two null addresses count as the same.
		if (address1 == null && address2 == null) {
			return true;
		}

		if (address1 == null || address2 == null) {
			return false;
		}

		return address1.equals(address2);
	}

	private static IStackFrameDecoder findInlinedFunctionDecoder(IStackFrame previousStackFrame, ISymbol scope)
			throws DebugException {
		// is this pc at inline function ?
		ISymbol symbol = scope;

		// Walks outward from the most-local scope. The first function scope ends the search with
		// no decoder, and the first inlined scope decides.
		while (true) {
			if (symbol == null) {
				break;
			}

			// kind 10 is a function, kind 11 an inlined function
			switch (symbol.getKind()) {
			case SymbolKinds.FUNCTION:
				return null; // The pc may at the function end where inlined
								// func is after it
			case SymbolKinds.INLINED_FUNCTION:

				// An inlined scope with no ranges, or one that ends exactly where its enclosing
				// function ends, gets no inlined decoder.
				if (!atParentFunctionEndOrInlineFunction(symbol.asInlinedFunctionSymbol())) {
					return null;
				}

				return new InlinedFunctionStackFrameDecoder(symbol.asInlinedFunctionSymbol());
			default:
				break;
			}

			symbol = symbol.getParentSymbol();
		}

		return null;
	}

	private static boolean atParentFunctionEndOrInlineFunction(IInlinedFunctionSymbol inlineScope)
			throws DebugException {
		IAddress lastInlineFuncAddress = getLastAddressInFunc(inlineScope);
		if (lastInlineFuncAddress == null) {
			return false;
		}

		// Returns true at once if an enclosing inlined scope is found before any function scope.
		// It returns false if no function scope is found at all, or if the function has no ranges.
		ISymbol scopeSymbol = inlineScope.getParentSymbol();
		while (true) {
			if (scopeSymbol == null) {
				return false;
			}

			// kind 10 is a function, kind 11 an inlined function
			switch (scopeSymbol.getKind()) {
			case SymbolKinds.FUNCTION:
				IAddress lastFileFuncAddress = getLastAddressInFunc(scopeSymbol.asFunctionSymbol());
				if (lastFileFuncAddress != null) {
					return !lastFileFuncAddress.equals(lastInlineFuncAddress);
				}

				return false;
			case SymbolKinds.INLINED_FUNCTION:
				return true;
			default:
				break;
			}

			scopeSymbol = scopeSymbol.getParentSymbol();
		}
	}

	/**
	 * Returns one past the highest range end, or null with no ranges. For example, ranges
	 * 0x100-0x1FF and 0x400-0x47F give 0x480.
	 */
	private static IAddress getLastAddressInFunc(IFunctionSymbol funcScope) throws PropertyException, DebugException {
		IAddress lastAddress = null;

		if (funcScope.hasRanges()) {
			List<IAddressRange> ranges = funcScope.getRanges();
			for (IAddressRange range : ranges) {
				if (lastAddress == null) {
					lastAddress = range.getEnd().addOffset(1);
				} else {
					if (lastAddress.compareTo(range.getEnd()) < 0) {
						lastAddress = range.getEnd().addOffset(1);
					}
				}
			}
		}

		return lastAddress;
	}

	/**
	 * Searches the cache for the frame that follows the specified frame and returns it, or null if it's not there.
	 */
	private IStackFrame findCachedFrame(IStackFrame previousStackFrame, IExecutionContext executionContext)
			throws DebugException {
		IStackFrame cachedFrame = stackCache.get(executionContext);

		// Frames are matched by reference to the given previous frame. A frame unwound from some
		// other object is not found.
		while (cachedFrame != null) {
			if (previousStackFrame == cachedFrame.getPreviousStackFrame()) {
				return cachedFrame;
			}

			cachedFrame = cachedFrame.getPreviousStackFrame();
		}

		return null;
	}

	// Implement IStackWalker
	@Override
	public void invalidateStack() throws DebugException {
		// Only the cache is emptied. Frames already handed out keep their cached addresses.
		stackCache.clear();
	}
}
