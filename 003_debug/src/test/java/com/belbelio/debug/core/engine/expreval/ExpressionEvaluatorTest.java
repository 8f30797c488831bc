/*
 * Evaluates C expressions against one dummy connection shared by every test and compares the
 * results read as long values. Because the fields are static and set once in connect(), values a
 * test writes, such as $R0 or memory at 0x1000, stay visible to later tests.
 */
package com.belbelio.debug.core.engine.expreval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationNotAlive;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C expressions evaluated by the connection's own evaluator on the built-in dummy target, set up
 * as the command line program does with USE_CONNECTIONLESS_CONNECTION.
 */
public class ExpressionEvaluatorTest {

    private static DummyConnection connection;
    private static IExecutionContext execContext;
    private static ISymbolContext context;

    @BeforeClass
    public static void connect() throws DebugException {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        connection.connect(properties);
        execContext = connection.getExecutionContextSupport().listAllExecutionContexts().get(0);
        context = connection.getSymbolContext(execContext);
    }

    /**
     * Evaluates, then reads the result as a long in the shared execution context, so every check
     * compares integers; comparisons come back as 0 or 1.
     */
    private static long evaluate(String expression) throws DebugException {
        return connection.getExpressionEvaluator().evaluate(expression, context).readTypedAsLong(execContext);
    }

    @Test
    public void operatorsBindByCPrecedence() throws DebugException {
        assertEquals(7, evaluate("1 + 2 * 3"));
        assertEquals(9, evaluate("(1 + 2) * 3"));
        assertEquals(3, evaluate("10 - 4 - 3"));
        // Addition binds tighter than shift, so 1 << (2 + 1) = 8.
        assertEquals(8, evaluate("1 << 2 + 1"));
        assertEquals(1, evaluate("2 > 1 && 0 || 1"));
        // The conditional groups to the right: 0 ? 10 : (1 ? 20 : 30) gives 20.
        assertEquals(20, evaluate("0 ? 10 : 1 ? 20 : 30"));
        assertEquals(15, evaluate("~0 & 0xF"));
        assertEquals(-6, evaluate("-3 * 2"));
    }

    @Test
    public void literalsKeepTheirBaseAndSuffix() throws DebugException {
        // Hex 0x1F = 31, binary 0b11 = 3, octal 017 = 15, 'A' = 65 and the escape '\n' = 10, total
        // 124.
        assertEquals(31 + 3 + 15 + 65 + 10, evaluate("0x1F + 0b11 + 017 + 'A' + '\\n'"));
        assertEquals(4294967295L, evaluate("4294967295u"));
    }

    @Test
    public void castsConvertToTheNamedType() throws DebugException {
        // Casts truncate: 0x1234 keeps its low byte 0x34, 255 as signed char is -1, -1 as unsigned
        // short is 65535, 3.75 drops its fraction, and the nonzero 0.5 becomes bool 1.
        assertEquals(0x34, evaluate("(unsigned char)0x1234"));
        assertEquals(-1, evaluate("(signed char)255"));
        assertEquals(65535, evaluate("(unsigned short)-1"));
        assertEquals(3, evaluate("(int)3.75"));
        assertEquals(1, evaluate("(bool)0.5"));
        assertEquals(8, evaluate("sizeof(long long)"));
    }

    @Test
    public void registersAreReadAndWritten() throws DebugException {
        evaluate("$R0 = 41");
        assertEquals(42, evaluate("$R0 + 1"));
        // A fresh evaluator called with false as the third argument refuses the assignment, and
        // the message equals the English EXPRESSION_CONTAINS_SIDE_EFFECTS text.
        DebugException e = assertThrows(DebugException.class,
                () -> new ExpressionEvaluator().evaluate("$R0 = 1", context, false));
        assertEquals(Messages.EXPRESSION_CONTAINS_SIDE_EFFECTS.getEnglishValue(), e.getMessage());
    }

    @Test
    public void memoryIsReadableAndDeadLocationsAreNot() throws DebugException {
        assertTrue(connection.getExpressionEvaluator().evaluate("*(int*)0x1000", context).getLocation().isReadable());
        assertFalse(new LocationNotAlive(32).isReadable());
    }

    @Test
    public void badExpressionsAreReported() {
        // Each input is an incomplete or malformed expression whose parse error message includes
        // the text itself.
        for (String bad : new String[] {"1 +", "(1", "1 # 2", "1 2"}) {
            DebugException e = assertThrows(DebugException.class, () -> evaluate(bad));
            assertEquals(Messages.COULD_NOT_PARSE_EXPRESSION.getEnglishValue(bad), e.getMessage());
        }
        DebugException e = assertThrows(DebugException.class, () -> evaluate("nosuchsymbol + 1"));
        assertEquals(Messages.CANT_FIND_SYMBOL.getEnglishValue("nosuchsymbol"), e.getMessage());
    }

    @Test
    public void builtinStringComparesReadTheAskedBytes() throws DebugException {
        // The strings first differ at index 1, and the result is that byte difference: 'b' - 'x' =
        // 98 - 120 = -22.
        assertEquals('b' - 'x', evaluate("strcmp(\"abc\", \"axc\")"));
        // A count of 0 compares no bytes, so even differing strings give 0.
        assertEquals(0, evaluate("strncmp(\"abc\", \"xbd\", 0)"));
    }

    @Test
    public void infiniteFloatCastsToDouble() throws DebugException {
        // 0x7f800000 is the IEEE 754 single-precision bit pattern for positive infinity; widened
        // to double it stays infinite and so exceeds 1e300.
        evaluate("*(unsigned int*)0x1000 = 0x7f800000");
        assertEquals(1, evaluate("(double)*(float*)0x1000 > 1e300"));
    }
}
