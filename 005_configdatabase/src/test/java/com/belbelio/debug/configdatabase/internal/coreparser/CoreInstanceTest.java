/*
 * Checks that regions from a board's TCF reach a CoreInstance's memory map without changing the
 * core definition it wraps. It writes a database with one core and one TCF under SoCs/Acme, then
 * loads the core through ConfigDatabase. Next it wraps the core in a CoreInstance with one
 * extension entry, sets its address spaces, and finally compares the region counts of both memory
 * maps.
 */
package com.belbelio.debug.configdatabase.internal.coreparser;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.configdatabase.ConfigDatabase;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.internal.CoreExtensionInfo;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARM32AddressSpacePhysical;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A core definition joined with a board's target configuration file (TCF).
 */
public class CoreInstanceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void boardRegionsStayOutOfTheCoreDefinition() throws Exception
    {
        File root = tmp.newFolder("db");
        File cores = new File(root, "Cores");
        File socs = new File(root, "SoCs/Acme");
        cores.mkdirs();
        socs.mkdirs();
        Files.write(new File(cores, "core.xml").toPath(), ("<core_definition architecture=\"ARMv7M\"><name>Core1</name>"
                + "<internal_name>Core1</internal_name></core_definition>").getBytes(StandardCharsets.UTF_8));
        // The board declares one memory region named RAM, at offset 0 with 0x100 (256) bytes.
        Files.write(new File(socs, "board1.tcf").toPath(), ("<boards><board><memory name=\"RAM\" offset=\"0x0\" size=\"0x100\"/>"
                + "</board></boards>").getBytes(StandardCharsets.UTF_8));
        List<File> roots = Collections.singletonList(root);
        ICoreDefinition core = new ConfigDatabase(null, roots, tmp.newFolder("compiled")).getAllKnownCores().get(0);
        // The first CoreExtensionInfo argument is the same name as the TCF file without its
        // extension.
        CoreInstance instance = new CoreInstance(core, Collections.singletonList(new CoreExtensionInfo("board1", "P", false)), roots);
        // The address spaces are set before the memory map is read.
        instance.setAddressSpaces(Collections.<IAddressSpace> singleton(new ARM32AddressSpacePhysical()));
        assertEquals(1, instance.getMemoryMap().getMemoryRegions().size());
        // The core from getAllKnownCores still has no regions, so the board's RAM went only into
        // the instance's map.
        assertEquals(0, core.getMemoryMap().getMemoryRegions().size());
    }
}
