package com.belbelio.debug.core.interfaces.memory.mmu.translationtables;

import com.belbelio.debug.core.interfaces.registers.IRegisterName;

/**
 * A instance of a table of translation tables.
 */
public interface ITranslationTable extends ITableDescriptor {

    /**
     * The constants are ordered, so reordering them changes ordinal() for any code that relies on
     * it. The trailing comma is legal Java.
     */
    enum TranslationTables {
        NONSECURE,
        SECURE,
        HYPERVISOR,
        VIRTUALIZATION,
    };

    /**
     * The name of register which contains the value of the Base Address register.
     */
    IRegisterName getBaseAddressRegisterName();

    /**
     * @return All translation tables have at least one (eg First Level Translation Tables) so level will be at least 1.
     */
    Integer getTableLevel();

    /**
     * Retrieve the current translation stage.
     *
     * @return the current translation stage.
     */
    int getStage();

}
