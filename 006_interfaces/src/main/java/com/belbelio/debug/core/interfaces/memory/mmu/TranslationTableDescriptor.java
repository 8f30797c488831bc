/*
 * Pairs one address with a list of TranslationTablePage entries kept in addPage order; getPages
 * returns that same list rather than a copy, so edits through it reach the descriptor.
 */
package com.belbelio.debug.core.interfaces.memory.mmu;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

import java.util.ArrayList;
import java.util.List;

public class TranslationTableDescriptor {

    private IAddress address;
    private List<TranslationTablePage> pages = new ArrayList<>();

    public TranslationTableDescriptor(IAddress address) {
        this.address = address;
    }

    public IAddress getAddress() { return address; }

    public void addPage(TranslationTablePage page) {
        pages.add(page);
    }

    public List<TranslationTablePage> getPages() {
        return pages;
    }

}
