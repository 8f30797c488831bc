package com.belbelio.debug.core.imagereader.nelf;

/**
 * Relocates elf sections by applying an offset to all symbol values.
 */
public class ELFOffsetRelocator implements IELFSymbolRelocator {

	private final long loadOffset;

	/**
	 * Creates a new elf symbol relocator.
	 * 
	 * @param loadOffset number of bytes to add to symbol values when calling {@link #relocateSymbol(long, long)}.
	 */
	public ELFOffsetRelocator(long loadOffset) {
		this.loadOffset = loadOffset;
	}

	/**
	 * The offset is the same for every symbol, so any symbol table can be relocated.
	 */
	@Override
	public boolean canRelocateRelativeTo(long symbolTable) {
		return true;
	}

	@Override
	public long relocateSymbol(long value, long symbolTable) {
		// symbolTable is ignored. For example, value 0x1000 with loadOffset 0x8000 gives 0x9000.
		return value + loadOffset;
	}

}
