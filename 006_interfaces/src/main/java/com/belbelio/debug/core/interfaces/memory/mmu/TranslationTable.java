/*
 * Collects the parts of one translation table in two growable lists, page descriptors and
 * sections, each kept in the order its add method was called.
 */
package com.belbelio.debug.core.interfaces.memory.mmu;

import java.util.ArrayList;
import java.util.List;

public class TranslationTable {

    private final List<TranslationTableDescriptor> descriptors = new ArrayList<>();
    private final List<TranslationTablePage> sections = new ArrayList<>();

    public void addPageDescriptior(TranslationTableDescriptor ttDescriptor) {
        descriptors.add(ttDescriptor);
    }

    public void addSection(TranslationTablePage section) {
        sections.add(section);
    }

    /**
     * Both getters hand back the backing list itself, so changes made through it change the table.
     */
    public List<TranslationTableDescriptor> getPageDescriptors() {
        return descriptors;
    }

    public List<TranslationTablePage> getSections() {
        return sections;
    }

}
