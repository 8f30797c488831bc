package com.belbelio.debug.interpreter.cmm.interpreter;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.interpreters.InterpreterRegistry;

import org.junit.Before;
import org.junit.Test;

public class CMMInterpreterTest
{
    private InterpreterRegistry registry;
    private CMMInterpreter cmm;

    @Before
    public void connect() throws Exception
    {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        IConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        registry = new InterpreterRegistry();
        cmm = new CMMInterpreter(registry);
        registry.initialise(connection, properties);
        connection.connect(properties);
        registry.getInterpreter(com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage.CMM);
    }

    @Test
    public void explore() throws Exception
    {
        String[] lines = {"Data.Set 0x1000 %Long 0x12345678", "Data.dump 0x1000--0x100f", "Register.Set R0 0x55", "Print \"r0=\" r0", "Print %hex R0",
            "Var.Set 1+2", "Var.Print 3*4", "Wait 1ms", "Break.Set 0x2000", "Break.Delete 0x2000", "Break.Set 0x3000 /R", "Help", "Help Break.Set", "Data.Frobnicate 1", "Var.Frame", "go", "sys.down", "sys.up", "Arm.PrintSymbols", "Var.Global", "Var.Local"};
        for (String l : lines) {
            try {
                ICommandResult r = cmm.executeLine(l, null, true);
                StringBuilder sb = new StringBuilder();
                for (ICommandMessage m : r.getMessages()) sb.append(" | ").append(m);
                System.out.println("LINE " + l + " errors=" + r.hasErrors() + sb);
            } catch (Throwable t) {
                System.out.println("LINE " + l + " THREW " + t);
            }
        }
    }
}
