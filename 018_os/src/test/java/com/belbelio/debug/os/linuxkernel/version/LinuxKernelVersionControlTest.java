/*
 * Tests how LinuxKernelVersionControl reads the kernel release, both called directly and through a
 * command-line session. Before each test, a dummy connection with demand memory access gets the
 * image and symbols of nsproxy.axf loaded into its first execution context. The release string can
 * then be rewritten through the C expression evaluator. Two tests drive the control directly. The
 * other two run a script with StartTest on the dummy target under --target-os linux-kernel and
 * match the printed output.
 */
package com.belbelio.debug.os.linuxkernel.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.debug.cli.Launcher;
import com.belbelio.debug.cli.StartTest;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.linuxkernel.Messages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The kernel version is read from init_nsproxy in the image nsproxy.axf (built from nsproxy.c and
 * the kernel's tasks, modules and log beside it), loaded into the dummy target.
 */
public class LinuxKernelVersionControlTest {

    /**
     * Each test gets fresh script and target files in a folder that is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DummyConnection connection;
    private IExecutionContext execContext;

    @Before
    public void loadKernel() throws Exception {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        // This is set before the DummyConnection is built on the next lines, because the same
        // properties object is handed to it there.
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        connection.connect(properties);
        execContext = connection.getExecutionContextSupport().listAllExecutionContexts().get(0);
        // Building a File from the resource URI works only when the resource is a plain file on
        // disk, not an entry inside a jar.
        File image = new File(getClass().getResource("nsproxy.axf").toURI());
        connection.getImageControl().loadImage(execContext, new NullProgressMonitor(), image, null, null);
        // The symbols make names such as init_uts_ns resolvable in the symbol context that
        // writeRelease uses.
        connection.getImageControl().loadSymbols(execContext, new NullProgressMonitor(), image, null, false, false, null);
    }

    /**
     * Overwrites the kernel's release string in target memory. Arrays.copyOf pads with zeros up to
     * 65 bytes, so the string ends in NUL and any longer release left from before is cleared. For
     * example, "4.19.1" is written as 6 bytes followed by 59 zeros. A release longer than 65 bytes
     * would be cut off with no terminator.
     */
    private void writeRelease(String release) throws Exception {
        ExpressionEvaluatorFactory.createExpressionEvaluator("C")
                .evaluate("init_uts_ns.name.release", connection.getSymbolContext(execContext))
                .writeTyped(execContext, Arrays.copyOf(release.getBytes(StandardCharsets.US_ASCII), 65));
    }

    @Test
    public void theVersionIsReadWhenTheControlIsEnabled() throws Exception {
        LinuxKernelVersionControl control = new LinuxKernelVersionControl(connection);
        // Before enableControl, getVersion must fail with the not-active message rather than
        // return a version.
        try {
            control.getVersion();
            fail();
        } catch (DebugException e) {
            assertEquals(Messages.LINUX_SUPPORT_NOT_ACTIVE.getLocalisedValue(), e.getLocalizedMessage());
        }
        control.enableControl(execContext);
        // The display string comes from the data in the loaded image; nothing in this test writes
        // it.
        assertEquals("Linux board 3.10.0 #1 SMP armv7l", control.getVersion().getDisplayVersion());
    }

    @Test
    public void onlyTwoAndThreeSeriesReleasesAreAccepted() throws Exception {
        LinuxKernelVersionControl control = new LinuxKernelVersionControl(connection);
        // The control refuses a 4.x release in two ways: canReadKernelVersion returns false, and
        // enableControl throws with the unable-to-read message.
        writeRelease("4.19.1");
        assertFalse(control.canReadKernelVersion(execContext));
        try {
            control.enableControl(execContext);
            fail();
        } catch (DebugException e) {
            assertEquals(Messages.UNABLE_TO_READ_TARGET_KERNEL_VERSION.getLocalisedValue(), e.getLocalizedMessage());
        }
        // "4.2.0" shows that the rejection goes by the major number, not only by a large minor
        // number such as 19.
        writeRelease("4.2.0");
        assertFalse(control.canReadKernelVersion(execContext));
        writeRelease("2.6.32-rc1");
        assertTrue(control.canReadKernelVersion(execContext));
        control.enableControl(execContext);
        // The accepted release keeps its "-rc1" suffix exactly as it was written.
        assertEquals("2.6.32-rc1", ((LinuxVersion) control.getVersion()).getRelease());
    }

    /**
     * Only the kernel's symbols are loaded at first, so its memory holds no release and support
     * waits for the OS; switched off then, it must stay off when the kernel is loaded and the
     * target stops. Without that, the stop hangs in the support enabled beneath it.
     */
    @Test(timeout = 120000)
    public void kernelSupportSwitchedOffWhileWaitingForTheOSStaysOff() throws Exception {
        String image = new File(getClass().getResource("nsproxy.axf").toURI()).getPath();
        File script = folder.newFile("session.ds");
        // The symbols come first and support is switched off before the image is loaded. stepi
        // then makes the target stop, and show os enabled prints the setting after that stop.
        Files.write(script.toPath(), ("symbol-file \"" + image + "\"\nset os enabled off\nload \"" + image
                + "\"\nstepi\nshow os enabled\n").getBytes(StandardCharsets.UTF_8));

        List<Integer> exitCodes = new ArrayList<Integer>();
        // exitCodes receives the session's exit code and the call returns the console output. A
        // fresh empty file serves as the --target argument.
        String output = StartTest.runOnTheDummyTarget(exitCodes, "--target", folder.newFile("dummy.rvc").getPath(), "--target-os", "linux-kernel", "--script", script.getPath());
        // Passing the whole output as the assertion message shows the session transcript whenever
        // an assertion fails.
        assertEquals(output, Integer.valueOf(Launcher.EXIT_CODE_SUCCESS), exitCodes.get(0));
        assertFalse(output, output.contains("Enabled Linux kernel support"));
        // (?s) lets .* run across newlines. The pattern requires "off" on the line right after the
        // stop report.
        assertTrue(output, output.matches("(?s).*\\nExecution stopped at .*\\noff\\n.*"));
    }

    /**
     * From the start with --target-os linux-kernel: the core's stack pointer lies in the kernel
     * stack that begins at the image's entry point, so swapper runs on the core once the image is
     * loaded; the other tasks stop in schedule(), the pc saved in their thread_info.
     */
    @Test
    public void kernelSupportSwitchesOnWhenTheKernelIsLoadedFromTheCommandLine() throws Exception {
        File script = folder.newFile("session.ds");
        // $sp is set before loadfile, so the stack pointer is already in place when the image
        // arrives.
        Files.write(script.toPath(), ("set var $sp = 0x9F00\nloadfile \"" + new File(getClass().getResource("nsproxy.axf").toURI())
                + "\"\ninfo threads\ninfo os-version\ninfo os-log\ninfo os-modules\n").getBytes(StandardCharsets.UTF_8));

        List<Integer> exitCodes = new ArrayList<Integer>();
        String output = StartTest.runOnTheDummyTarget(exitCodes, "--target", folder.newFile("dummy.rvc").getPath(), "--target-os", "linux-kernel", "--script", script.getPath());
        assertEquals(output, Integer.valueOf(Launcher.EXIT_CODE_SUCCESS), exitCodes.get(0));
        assertTrue(output, output.contains("Enabled Linux kernel support for version Linux board 3.10.0 #1 SMP armv7l"));
        // The row for thread 2 carries the current-thread marker "*", names swapper as a running
        // kernel thread, and is matched with flexible padding between columns.
        assertTrue(output, output.matches("(?s).*\\* 2 +\\| 0 +\\| 0 +\\| 0 +\\| swapper +\\| KERNEL_THREAD +\\| Running +\\| 0 .*"));
        // The pc saved for kthreadd resolves to schedule() at init_task.c:27, which is how a
        // waiting task's location is shown.
        assertTrue(output, output.matches("(?s).*\\| kthreadd +\\| KERNEL_THREAD +\\| Uninterruptible +\\| +\\| stopped +\\| schedule\\(\\) at init_task.c:27\\n.*"));
        assertTrue(output, output.contains("OS version: Linux board 3.10.0 #1 SMP armv7l"));
        // The log lines must appear in order as consecutive lines.
        assertTrue(output, output.contains("Booting Linux on physical CPU 0x0\nLinux version 3.10.0 #1 SMP\n"));
        // The module row is matched by its address printed in eight hex digits, its name, and a
        // "No" in the next column.
        assertTrue(output, output.matches("(?s).*\\n0x00040000 +\\| hello +\\| No .*"));
    }
}
