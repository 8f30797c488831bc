/*
 * Runs once for each class name from enums(), loading the class reflectively and treating each
 * enum constant as an IMessage. For every text it takes the highest parameter index, builds that
 * many Integer arguments, then checks the raw pattern for stray quotes and the formatted result
 * for parameters left unreplaced.
 */
package com.belbelio.debug.logging;

import static org.junit.Assert.assertFalse;

import com.belbelio.text.IMessage;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Formats every key of each Messages enum of the parts 003, 004, 005, 006, 008, 009, 011, 012, 013,
 * 014, 015, 017, 018, 022 and 023 with as many arguments as its text has: a missing class or key,
 * or a pattern that MessageFormat refuses or that quotes away a parameter, fails.
 */
@RunWith(Parameterized.class)
public class MessagesBundleTest
{
    /**
     * Captures the index digits after an opening brace, with an optional word-and-colon prefix
     * before them; in 'at {0} of {2}' it finds 0 and 2.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{(?:\\w+:)?(\\d+)");

    /**
     * The name pattern {0} labels each run with its class name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> enums()
    {
        return Arrays.asList(new Object[][] {
                { "com.belbelio.debug.config.Messages" },
                { "com.belbelio.debug.cli.Messages" },
                { "com.belbelio.debug.cli.version.Messages" },
                { "com.belbelio.debug.events.itm.parser.Messages" },
                { "com.belbelio.debug.interpreter.cmm.Messages" },
                { "com.belbelio.debug.interpreter.ds.Messages" },
                { "com.belbelio.debug.interpreter.jython.Messages" },
                { "com.belbelio.debug.interpreter.jython.v2.debugger.Messages" },
                { "com.belbelio.debug.logging.Messages" },
                { "com.belbelio.debug.os.extension.Messages" },
                { "com.belbelio.debug.os.linux.Messages" },
                { "com.belbelio.debug.os.linuxkernel.Messages" },
                { "com.belbelio.debug.os.stopmode.Messages" },
                { "com.belbelio.debug.configdatabase.Messages" },
                { "com.belbelio.debug.configdatabase.internal.parser.Messages" },
                { "com.belbelio.debug.core.engine.Messages" },
                { "com.belbelio.debug.core.engine.expreval.Messages" },
                { "com.belbelio.debug.core.imagereader.Messages" },
                { "com.belbelio.debug.core.interfaces.Messages" },
                { "com.belbelio.debug.core.targetabstraction.Messages" },
                { "com.belbelio.debug.core.targetabstraction.oban.Messages" },
                { "com.belbelio.debug.dtsl.impl.Messages" },
                { "com.belbelio.debug.dtsl.tools.Messages" },
                { "com.belbelio.debug.flashprogrammer.Messages" },
                { "com.belbelio.debug.icodec.asm.Messages" },
                { "com.belbelio.debug.interpreters.Messages" },
                { "com.belbelio.debug.targetaccess.device.Messages" },
                { "com.belbelio.debug.trace.commands.Messages" },
                { "com.belbelio.debug.trace.decode.Messages" },
                { "com.belbelio.debug.trace.events.Messages" },
                { "com.belbelio.debug.trace.events.itm.Messages" },
                { "com.belbelio.debug.trace.events.report.Messages" },
                { "com.belbelio.debug.trace.events.stm.Messages" },
                { "com.belbelio.debug.trace.report.Messages" } });
    }

    private final String className;

    public MessagesBundleTest(String className)
    {
        this.className = className;
    }

    @Test
    public void everyKeyFormats() throws Exception
    {
        // Class.forName fails for a missing class; getEnumConstants returns null for a class that
        // is not an enum, and the loop then fails with a NullPointerException.
        for (Object constant : Class.forName(className).getEnumConstants())
        {
            IMessage message = (IMessage) constant;
            String text = message.getEnglishValue();
            int count = 0;
            for (Matcher m = PARAMETER.matcher(text); m.find();)
            {
                // The count is the highest index plus one, not the number of matches: 'at {0} of
                // {2}' gives 3 arguments although {1} is absent, and a repeated {0} still gives 1.
                count = Math.max(count, Integer.parseInt(m.group(1)) + 1);
            }
            Object[] arguments = new Object[count];
            for (int i = 0; i < count; i++)
            {
                // The arguments are 1, 2, 3 and so on; none of them contains a brace, so any match
                // left after formatting is a parameter that was not replaced.
                arguments[i] = Integer.valueOf(i + 1);
            }
            String where = className + "." + constant + ": " + text;
            // In MessageFormat a lone single quote starts quoted text that would hide the
            // parameters after it, while doubled quotes are literal and are removed before the
            // search; texts without parameters are not checked.
            assertFalse(where, count > 0 && text.replace("''", "").indexOf('\'') >= 0);
            // Formatting must replace every parameter, and a pattern that the formatter rejects
            // fails here by throwing.
            assertFalse(where, count > 0 && PARAMETER.matcher(message.getEnglishValue(arguments)).find());
        }
    }
}
