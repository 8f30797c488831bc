package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;

/**
 * Abstract class to define the interface for creating stack frame decoders for Linux Kernel.
 */
public abstract class LinuxKernelStackFrameDecoderFactory {
	
	/**
	 * Constructs a IStackFrameDecoder for the specified stack frame.
	 * 
	 * @param previousStackFrame The stack frame for which a decoder will be created.
	 * @return The stack frame decoder
	 */
	public abstract IStackFrameDecoder createStackFrameDecoder(IStackFrame previousStackFrame);

}
