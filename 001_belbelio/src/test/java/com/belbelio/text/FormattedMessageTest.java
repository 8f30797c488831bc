/*
 * Defines a message enum with English and French text and uses it to check that FormattedMessage
 * renders parameters and nested messages in each language. It also checks the message's code, that
 * setAddLineSeparator leaves the original message unchanged, and that FormattedException exposes
 * both renderings.
 */
package com.belbelio.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.MessageFormat;

import org.junit.Test;

public class FormattedMessageTest
{
    /** A message as the parts' Messages enums make them: nested messages render in the same language. */
    private enum TestMessage implements IMessage
    {
        /**
         * {0} and {1} are MessageFormat placeholders, filled in order from the arguments given to
         * format.
         */
        CANNOT_READ("Cannot read {0}: {1}", "Lecture impossible de {0} : {1}"),
        NOT_FOUND("{0} not found", "{0} introuvable");

        private final String english;

        private final String localised;

        TestMessage(String english, String localised)
        {
            this.english = english;
            this.localised = localised;
        }

        @Override
        public IFormattedMessage format(Object... args)
        {
            return new FormattedMessage(this, args);
        }

        @Override
        public int getCode()
        {
            // Codes start at 1, so CANNOT_READ is 1 and NOT_FOUND is 2.
            return ordinal() + 1;
        }

        private static Object[] unnest(Object[] args, boolean inEnglish)
        {
            // Cloning keeps the caller's array unchanged when nested messages are replaced by
            // their text.
            final Object[] result = args.clone();
            for (int i = 0; i < result.length; i++)
            {
                if (result[i] instanceof IFormattedMessage)
                {
                    final IFormattedMessage nested = (IFormattedMessage) result[i];
                    // A nested message is rendered in the same language as the outer one, so
                    // English and French never mix in one result.
                    result[i] = inEnglish ? nested.getEnglishValue() : nested.getLocalisedValue();
                }
            }
            return result;
        }

        @Override
        public String getEnglishValue(Object... args)
        {
            // MessageFormat fills {0} with "a.elf" and {1} with the already rendered ".symtab not
            // found".
            return MessageFormat.format(english, unnest(args, true));
        }

        @Override
        public String getLocalisedValue(Object... args)
        {
            return MessageFormat.format(localised, unnest(args, false));
        }

        @Override
        public ILayer getLayer()
        {
            return null;
        }
    }

    @Test
    public void formatsParametersAndNestedMessagesInEachLanguage()
    {
        final IFormattedMessage message = TestMessage.CANNOT_READ.format("a.elf", TestMessage.NOT_FOUND.format(".symtab"));

        assertEquals("Cannot read a.elf: .symtab not found", message.getEnglishValue());
        assertEquals("Lecture impossible de a.elf : .symtab introuvable", message.getLocalisedValue());
        // toString gives the localised rendering.
        assertEquals(message.getLocalisedValue(), message.toString());
        assertEquals(1, message.getCode());

        // setAddLineSeparator returns a different message: the copy has the flag cleared, the
        // original keeps true, and the text is the same.
        final IFormattedMessage withoutSeparator = message.setAddLineSeparator(false);
        assertFalse(withoutSeparator.getAddLineSeparator());
        assertTrue(message.getAddLineSeparator());
        assertEquals(message.getEnglishValue(), withoutSeparator.getEnglishValue());

        // The exception takes its English and localised texts from the message it wraps.
        final FormattedException e = new FormattedException(message);
        assertEquals(message.getEnglishValue(), e.getMessage());
        assertEquals(message.getLocalisedValue(), e.getLocalizedMessage());
    }
}
