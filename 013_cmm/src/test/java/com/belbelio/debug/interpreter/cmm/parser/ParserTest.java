/*
 * Feeds CMM lines to Parser.parseLine and checks the result: the canonical line with expanded
 * keywords, the device prefix, parameters and options with their arguments, comments, the
 * exception a rejected line throws and the hand parser used for ELF loads. The rejected helper
 * turns a line that should fail into its CMMParsingException.
 */
package com.belbelio.debug.interpreter.cmm.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.debug.interpreter.cmm.parser.Parser.Token;
import com.belbelio.debug.interpreter.cmm.parser.antlr.CMMParsingException;

import org.junit.Test;

/**
 * CMM lines through the grammar, and through the hand parser where the grammar fails.
 */
public class ParserTest
{
    /**
     * Returns the exception of a line that must not parse and fails the test when the line parses.
     */
    private static CMMParsingException rejected(String line)
    {
        try
        {
            Parser.parseLine(line);
        }
        catch (CMMParsingException e)
        {
            return e;
        }
        fail(line);
        // Only reached in theory, since fail throws; the return satisfies the compiler.
        return null;
    }

    @Test
    public void keywordsAreShortenedToTheirCapitalsInAnyCase() throws Exception
    {
        // Each keyword becomes its full spelling: w.d.d expands to WinPrint.Data.dump, /long
        // becomes /Long, and the option argument 4 is kept.
        ParsedCMMCommand command = Parser.parseLine("w.d.d 0x1000--0x100f /long /WIDTH 4");
        assertEquals("WinPrint.Data.dump 0x1000--0x100f /Long /WIDTH 4", command.canonicalLine);
        assertEquals(Token.WINPRINT, command.precommand);

        command = Parser.parseLine("B::sys.up");
        // The device prefix B:: is written as ::B:: in the canonical line and kept apart as the
        // character B.
        assertEquals("::B::SYStem.Up", command.canonicalLine);
        assertEquals(Character.valueOf('B'), command.device);
        assertEquals("Break.DISable", Parser.parseLine("b.dis").canonicalLine);
        // A keyword shorter than its capitals is rejected: sy for SYStem fails while sys and dis
        // pass.
        rejected("sy.up");
        rejected("Break.Set main /R");
    }

    @Test
    public void parametersThenOptionsWithTheirArguments() throws Exception
    {
        // The backslash stays in the parameter, and CONDition takes two arguments, the second
        // keeping its quotes.
        ParsedCMMCommand command = Parser.parseLine("Break.Set main\\3 /CONDition x==1 \"a b\" /DISable");
        assertEquals(1, command.parameters.length);
        assertEquals("main\\3", command.parameters[0].getContent());
        assertArrayEquals(new Token[] { Token.CONDITION }, command.options[0].option);
        assertArrayEquals(new String[] { "x==1", "\"a b\"" }, command.options[0].arguments);
        assertArrayEquals(new Token[] { Token.DISABLE }, command.options[1].option);
    }

    @Test
    public void commentsEndTheLineOutsideQuotes() throws Exception
    {
        // Inside quotes neither ';' nor '//' ends the line; the '; note' outside does, leaving
        // three parameters, and the first loses its quotes but stays marked as quoted.
        Parameter[] parameters = Parser.parseLine("Print \"a;b//c\" %hex r(R1) ; note").parameters;
        assertEquals(3, parameters.length);
        assertEquals("a;b//c", parameters[0].getContent());
        assertTrue(parameters[0].isQuoted());
        assertEquals("r(R1)", parameters[2].getContent());
        // A line with only a comment parses to null rather than to a command.
        assertNull(Parser.parseLine("  // only a note"));
    }

    @Test
    public void rejectedLinesNameTheLineAndWhereTheyFailed()
    {
        assertEquals("Failed to parse the line: Data.Frobnicate 1",
                rejected("Data.Frobnicate 1").getDebugException().getMessage());
        // The unclosed quote of "Print \"abc" is at index 6: P0 r1 i2 n3 t4, space 5, quote 6.
        assertEquals(6, rejected("Print \"abc").charPositionInLine);
    }

    @Test
    public void elfLoadsThatTheGrammarRejectsAreParsedByHand() throws Exception
    {
        ParsedCMMCommand command = Parser.parseLine("d.load.elf /tmp/a.axf /NOCODE");
        assertEquals("Data.LOAD.Elf /tmp/a.axf /NOCODE", command.canonicalLine);
        // Three words after the option exceed the one or two parameters the hand parser allows.
        assertTrue(rejected("d.load.elf /tmp/a b c").getDebugException().getMessage().contains("needs 1 to 2"));
        // a lone quote is kept as it is
        assertEquals("'", Parser.parseLine("d.load.elf /tmp/a.axf '").parameters[1].getContent());
    }
}
