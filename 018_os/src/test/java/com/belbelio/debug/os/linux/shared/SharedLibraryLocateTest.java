/*
 * Checks that SharedLibraryLocate maps a path on the target to a host file under a configured
 * system root. The test connects a dummy target and copies an ELF test image into sysroot/usr/lib
 * under the library's name. It then asks for the library by a target path in another directory and
 * expects the copy back, so the lookup must match on the file name inside the standard directory.
 */
package com.belbelio.debug.os.linux.shared;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Shared libraries that the target loads are found on the host under the system root.
 */
public class SharedLibraryLocateTest {

    @Rule
    public TemporaryFolder sysRoot = new TemporaryFolder();

    @Test
    public void libraryIsFoundByNameInAStandardDirectory() throws Exception {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        DummyConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        connection.connect(properties);
        // newFolder creates both usr and lib under the temporary root, which is deleted after the
        // test.
        File library = new File(sysRoot.newFolder("usr", "lib"), "libns.so.1");
        // The library gets the contents of a real ELF image from the test resources, not an empty
        // file.
        try (InputStream elf = getClass().getResourceAsStream("/com/belbelio/debug/os/linuxkernel/version/nsproxy.axf")) {
            Files.copy(elf, library.toPath());
        }
        SharedLibraryLocate locate = new SharedLibraryLocate(connection);
        locate.setSysRoot(sysRoot.getRoot().getPath());

        // /opt/app/lib exists nowhere under the root, so only the name libns.so.1 can lead the
        // lookup to the copied file.
        assertEquals(library.getAbsolutePath(), locate.findFile("/opt/app/lib/libns.so.1").getLocalPathName().toString());
    }
}
