package com.belbelio.debug.os.mqx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.cli.Launcher;
import com.belbelio.debug.cli.StartTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MQX awareness as a user reaches it: --target-os names a folder holding the OS extension's
 * extension.xml. The provider starts once mqx.axf's kernel symbols are loaded, on the architecture
 * of the dummy's target connection, and lists the kernel's tasks as threads.
 */
public class MqxCommandLineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theOsExtensionNamedOnTheCommandLineStartsOnTheKernelSymbols() throws Exception {
        File extension = folder.newFolder("mqx");
        Files.write(new File(extension, "extension.xml").toPath(), ("<os id=\"mqx\" version=\"5.15\"><name>MQX</name>"
                + "<description>MQX</description><provider>" + MqxOsProvider.class.getName() + "</provider></os>").getBytes(StandardCharsets.UTF_8));
        File script = folder.newFile("session.ds");
        Files.write(script.toPath(), ("loadfile \"" + new File(getClass().getResource("mqx.axf").toURI()) + "\"\ninfo threads\ninfo mqx tasks\n").getBytes(StandardCharsets.UTF_8));

        List<Integer> exitCodes = new ArrayList<Integer>();
        String output = StartTest.runOnTheDummyTarget(exitCodes, "--target", folder.newFile("dummy.rvc").getPath(), "--target-os", extension.getPath(), "--script", script.getPath());
        assertEquals(output, Integer.valueOf(Launcher.EXIT_CODE_SUCCESS), exitCodes.get(0));
        assertTrue(output, output.contains("Enabled OS support for MQX"));
        assertTrue(output, output.matches("(?s).*\\* 2 +\\| 65537 +\\| main +\\| KERNEL_THREAD +\\| 0 .*\\n3 +\\| 65538 +\\| idle +\\| KERNEL_THREAD .*"));
        assertTrue(output, output.matches("(?s).*\\n0x10002 +\\| idle +\\| 15 +\\| BLOCKED \\(0x003\\) +\\| 256 .*"));
    }
}
