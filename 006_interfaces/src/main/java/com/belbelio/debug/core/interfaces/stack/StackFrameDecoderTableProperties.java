package com.belbelio.debug.core.interfaces.stack;

import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;

/**
 * Properties of each address range in the stack frame decoder table: the decoder for frames there
 * and their image.
 */
public class StackFrameDecoderTableProperties extends MemoryTableProperties {
	/**
	 * A callback for the stack frame decoder providing a resource.
	 */
	public static final PropertyKey<IStackFrameDecoder> DECODER = new PropertyKey<>("decoder");

	/**
	 * An image symbol for the given resource.
	 */
	public static final PropertyKey<IImageSymbol> IMAGE = new PropertyKey<>("image");
}
