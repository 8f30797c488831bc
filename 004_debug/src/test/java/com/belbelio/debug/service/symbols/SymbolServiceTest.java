/*
 * Builds a dummy connection by hand, wraps it in a debug service, loads the mqx.axf test resource
 * with the file command, and checks through the symbol service that char* derives from char. The
 * root connection is connected first, and its first discovered device is used. A
 * DummyDemandTargetMemoryAccess goes into the properties before the device connection is created
 * and connected, and the target is marked not running before the service is built.
 */
package com.belbelio.debug.service.symbols;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.service.DebugService;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.debug.service.symbols.types.ITypeSymbol;

import java.io.File;

import org.junit.Test;

/**
 * Reads the types of an image loaded on the built-in dummy target through the debug service's
 * symbol service.
 */
public class SymbolServiceTest {

    @Test
    public void derivedTypeGivesTheTypeItRefersTo() throws Exception {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        // The connection takes its memory access from these properties, so MEM_ACCESS must be set
        // before this line.
        DummyConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        connection.connect(properties);
        connection.setRunning(false);
        IDebugService service = DebugService.createDebugService(connection, System.out);
        File image = new File(getClass().getResource("/com/belbelio/debug/os/mqx/mqx.axf").toURI());
        service.execute("file \"" + image.getPath() + "\"");
        ISymbolService symbols = service.getSymbolService();
        // Only the first compilation unit's type list is searched; the false argument is passed as
        // it stands.
        for (ITypeSymbol type : symbols.listTypeSymbols(symbols.listCompilationUnitSymbols().iterator().next(), false)) {
            if (type.toString().equals("char*")) {
                assertEquals("char", symbols.getType(symbols.getDerivedTypeSymbol(type)).toString());
                // The connection is disconnected only on the success path, right before returning.
                connection.disconnect();
                return;
            }
        }
        // Reached only when no type in that unit prints as char*.
        throw new AssertionError("no char* in the image");
    }
}
