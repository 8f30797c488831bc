package com.belbelio.debug.core.interfaces.memory.mmu.translationtables;

/**
 * An invalid descriptor.
 */
public interface IInvalidDescriptor extends IPageDescriptor {
}
