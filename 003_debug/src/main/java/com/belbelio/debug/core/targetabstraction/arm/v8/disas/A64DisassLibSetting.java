/*
 * Holds, per setting instance, which library disassembles A64 code; the only choice is ROSETTA,
 * which is also the default, and both reads and writes ignore the execution context they are
 * given.
 */
package com.belbelio.debug.core.targetabstraction.arm.v8.disas;

import com.belbelio.debug.core.engine.settings.EnumSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Selects the library that disassembles A64 code.
 */
public class A64DisassLibSetting extends EnumSetting<A64DisassLibSetting.A64DisassLib>
{
    /**
     * Both KEY and NAME are handed to the EnumSetting constructor along with the enum class.
     */
    public static final SettingKey<A64DisassLibSetting> KEY = new SettingKey<A64DisassLibSetting>("DS_A64DisassLib");

    public static final String NAME = "a64-disassembly-library";

    public enum A64DisassLib implements SettingValue
    {
        ROSETTA("rosetta");

        private final String name;

        A64DisassLib(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        @Override
        public List<String> strings()
        {
            return Collections.singletonList(name);
        }
    }

    private A64DisassLib value = A64DisassLib.ROSETTA;

    public A64DisassLibSetting()
    {
        super(A64DisassLib.class, KEY, NAME);
    }

    @Override
    public A64DisassLib getValue(IExecutionContext execContext) throws SettingsException
    {
        return value;
    }

    @Override
    public List<IFormattedMessage> setValue(IExecutionContext execContext, A64DisassLib value) throws SettingsException
    {
        // The choice is kept in this instance's field, shared by all execution contexts alike, and
        // the empty list means there are no messages to report.
        this.value = value;
        return Collections.emptyList();
    }

    @Override
    public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
    {
        // Formats the chosen library's name, e.g. "rosetta" for the default, into the
        // A64_DISASSEMBLY_LIBRARY message.
        return Messages.A64_DISASSEMBLY_LIBRARY.format(value.getName());
    }
}
