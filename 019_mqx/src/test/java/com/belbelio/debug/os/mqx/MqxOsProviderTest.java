/*
 * Tests MqxOsProvider as an OS extension running through ExtensionOSAbstraction on a dummy target.
 * Before each test, an inline IOSExtension names the provider class and points at mqx.axf. It is
 * installed as the connection's operating system, the architecture is overridden to ARMv7-M, and
 * the image and symbols are loaded into the first context. Each test first calls processEvents so
 * the provider reacts to the load. The checks read data-model tables through rows and the list of
 * contexts through threadNames. Tests that change kernel variables switch support OFF, write, then
 * set DEFERRED, and the asserted state then follows the new data.
 */
package com.belbelio.debug.os.mqx;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelCellData;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelField;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelRecord;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.debug.core.interfaces.datamodel.IDataTableContent;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.extension.ExtensionOSAbstraction;
import com.belbelio.debug.os.stopmode.OsEnabledSetting.EnableMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The MQX provider, loaded by class name as an OS extension, on a Cortex-M dummy target holding
 * mqx.axf (built from mqx.c): OS support starts once the kernel symbols are loaded. The kernel
 * data is changed with OS support off, since a write hands the dummy's queued events on at once.
 */
public class MqxOsProviderTest {

    /**
     * The same abstraction is installed in the connection properties and queried directly for its
     * OS state.
     */
    private ExtensionOSAbstraction os;
    private DummyConnection connection;
    private IExecutionContext core;

    @Before
    public void loadKernel() throws Exception {
        final URL location = getClass().getResource("mqx.axf");
        // isApplicable always returns true and the compatibility is COMPATIBLE, so nothing about
        // the dummy target excludes this extension.
        os = new ExtensionOSAbstraction(new IOSExtension() {
            public String getId() { return "mqx"; }
            public String getName() { return "mqx"; }
            public String getDescription() { return null; }
            public URL getLocation() { return location; }
            public String getProvider() { return MqxOsProvider.class.getName(); }
            public InputStream getLogo() { return null; }
            public boolean isApplicable(String soc, String platform, String core) { return true; }
            public String getVersion() { return "1"; }
            public OSExtensionCompatibility getCompatibility() { return OSExtensionCompatibility.COMPATIBLE; }
        });
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        // This is set before the connection is built, because the properties object is handed to
        // the constructor.
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        properties.setProperty(ConnectionProperties.OPERATING_SYSTEM, os);
        // The anonymous subclass makes the dummy report ARMv7-M from getArchitecture, the
        // architecture the provider starts on in these tests.
        connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false) {
            @Override
            public IArchitecture getArchitecture() {
                return ARMArchitectures.ARM_V7M;
            }
        };
        connection.connect(properties);
        core = connection.getExecutionContextSupport().listAllExecutionContexts().get(0);
        File image = new File(location.toURI());
        connection.getImageControl().loadImage(core, new NullProgressMonitor(), image, null, null);
        connection.getImageControl().loadSymbols(core, new NullProgressMonitor(), image, null, false, false, null);
    }

    /**
     * Evaluates a C expression in the core's symbol context. The value it returns can be read or
     * written on the core.
     */
    private IExpressionValue evaluate(String expression) throws Exception {
        return ExpressionEvaluatorFactory.createExpressionEvaluator("C").evaluate(expression, connection.getSymbolContext(core));
    }

    /**
     * Flattens a table of the first data model into one string per record, with cells joined by "
     * | " in field order. A cell shows its text if it has any, otherwise its number, so a cell
     * with neither prints "null", as in the System row. If the content reports an error, the
     * result is a single "error: ..." row instead of records.
     */
    private List<String> rows(String tableId) throws Exception {
        IDataModelTable table = connection.getDataModelControl().getDataModels().get(0).getTable(tableId);
        IDataTableContent content = connection.getDataModelControl().getRecords(core, table);
        List<String> rows = new ArrayList<String>();
        if (content.hasError()) {
            rows.add("error: " + content.getError());
            return rows;
        }
        for (IDataModelRecord record : content.getRecords()) {
            StringBuilder row = new StringBuilder();
            for (IDataModelField field : table.getFields()) {
                IDataModelCellData cell = record.getCellData(field);
                row.append(row.length() == 0 ? "" : " | ").append(cell.getText() != null ? cell.getText() : cell.getNumber());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Returns the context names in the order the connection lists them, so tests can check that
     * task threads come before the core.
     */
    private List<String> threadNames() throws Exception {
        List<String> names = new ArrayList<String>();
        for (IExecutionContext context : connection.getExecutionContextSupport().listAllExecutionContexts()) {
            names.add(context.getName());
        }
        return names;
    }

    @Test
    public void tasksAreShownOnceTheKernelSymbolsAreLoaded() throws Exception {
        // processEvents delivers the events queued by the load, and that is what lets the provider
        // start before its state is checked.
        connection.processEvents();
        assertEquals(OSState.ACTIVE, os.getOSState());
        assertEquals(Arrays.asList(
                "65537 | main | 8 | READY (0x002) | 256 | 25 | MQX_OK (0x0)",
                "65538 | idle | 15 | BLOCKED (0x003) | 256 | 100 | 0x1F"), rows("tasks"));
        // Both tasks appear as threads ahead of the core's own context.
        assertEquals(Arrays.asList("main", "idle", core.getName()), threadNames());
        // The mutexes table reports an error instead of an empty list when that component is
        // missing from the kernel.
        assertEquals(Arrays.asList("error: Mutexes component not installed"), rows("mutexes"));
    }

    @Test
    public void aWaitingTaskReadsItsRegistersFromItsStack() throws Exception {
        connection.processEvents();
        // Index 1 is idle, since main is listed first.
        IExecutionContext idle = connection.getExecutionContextSupport().listAllExecutionContexts().get(1);
        long savedStack = evaluate("tasks[1].STACK_PTR").readTypedAsAddress(core).getAddress();
        // The idle thread's $sp is read through its own context and must equal the saved stack
        // pointer plus 76 bytes. For example, a saved pointer of 0x2000 gives $sp 0x204C.
        assertEquals(savedStack + 76, ExpressionEvaluatorFactory.createExpressionEvaluator("C")
                .evaluate("$sp", connection.getSymbolContext(idle)).readTypedAsLong(idle));
    }

    @Test
    public void withoutTasksOnlyTheSystemIsShown() throws Exception {
        connection.processEvents();
        // Support goes OFF first, so both writes below are in memory before the provider looks at
        // the kernel again.
        os.setEnableMode(core, EnableMode.OFF);
        evaluate("kernel.TD_LIST.SIZE").writeTyped(core, 0);
        // An empty task list with the active pointer at the system descriptor leaves only the
        // System task.
        evaluate("kernel.ACTIVE_PTR").writeTyped(core, evaluate("&kernel.SYSTEM_TD").readTypedAsAddress(core).getAddress());
        os.setEnableMode(core, EnableMode.DEFERRED);
        assertEquals(OSState.ACTIVE, os.getOSState());
        // The System task has id 65536 (0x10000). It has no values for the other columns, so each
        // prints as null.
        assertEquals(Arrays.asList("65536 | System | null | null | null | null | null"), rows("tasks"));
        assertEquals(Arrays.asList("System", core.getName()), threadNames());
    }

    @Test
    public void aKernelWithoutItsValidMarkerIsNotYetRunning() throws Exception {
        connection.processEvents();
        os.setEnableMode(core, EnableMode.OFF);
        // Clearing VALID alone is enough to keep the provider waiting instead of active.
        evaluate("kernel.TASK_CREATE_LWSEM.VALID").writeTyped(core, 0);
        os.setEnableMode(core, EnableMode.DEFERRED);
        assertEquals(OSState.WAITING_FOR_STOP_ACTIVATE, os.getOSState());
    }
}
