/*
 * Checks how MemoryAccess splits reads, writes and fills into device calls where a range crosses
 * 0xFFFFFFFF, and that a download the device reports as failed raises a MemoryException. The
 * IDevice proxy logs the first two arguments of each memRead, memWrite and memFill, writes
 * downloadError into the array given to memDownloadEnd, answers getName, and returns null for
 * anything else.
 */
package com.belbelio.debug.targetaccess.device;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.dtsl.interfaces.IDevice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MemoryAccessTest
{
    /** Each memRead, memWrite and memFill call as "page:offset". */
    private final List<String> accesses = new ArrayList<>();

    /** The error value that the device reports at the end of a download. */
    private int downloadError;

    private final IDevice device = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(),
            new Class<?>[] { IDevice.class }, (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "memRead":
                    case "memWrite":
                    case "memFill":
                        // Page and offset are logged in hex, so page 1 at offset 0x1000 appears as
                        // 1:1000.
                        accesses.add(Long.toHexString((Long) args[0]) + ":" + Long.toHexString((Long) args[1]));
                        break;
                    // memDownloadEnd returns its error through an int array, and the first element
                    // receives downloadError.
                    case "memDownloadEnd":
                        ((int[]) args[0])[0] = downloadError;
                        break;
                    case "getName":
                        return "device";
                    default:
                        break;
                }
                return null;
            });

    /**
     * The error callback ignores whatever it is given.
     */
    private final MemoryAccess memory = new MemoryAccess(device, error -> { });

    /**
     * A 64-bit address space lets a range that starts at 0xFFFFF000 run past 0xFFFFFFFF.
     */
    private static IAddress address(long value) throws Exception
    {
        return ARMAddressSpaces.EL1_NORMAL64.createAddress(value);
    }

    @Test
    public void chunksAfterThe32BitBoundaryGoToTheNextPage() throws Exception
    {
        // 3 * 4096 bytes from 0xFFFFF000: 4096 fit below 2^32 (0:fffff000), and the rest continue
        // on page 1 at offsets 0 and 0x1000.
        memory.readMemory(null, address(0xFFFFF000L), 3 * 4096);
        memory.writeMemory(null, address(0xFFFFF000L), new byte[2 * 4096], false);
        memory.fillMemory(null, address(0xFFFFF000L), 0, 2 * 4096, 8, false, new Listener());

        // Reads come first with three chunks, then the write with two and the fill with two, each
        // starting again at 0:fffff000.
        assertEquals("[0:fffff000, 1:0, 1:1000, 0:fffff000, 1:0, 0:fffff000, 1:0]", accesses.toString());
    }

    @Test(expected = MemoryException.class)
    public void downloadThatTheDeviceReportsAsFailedThrows() throws Exception
    {
        // With a nonzero value, memDownloadEnd reports a failed download.
        downloadError = 1;
        // downloadError is read only in memDownloadEnd, so the expected exception needs this 128
        // KiB write to reach it.
        memory.writeMemory(null, address(0x1000L), new byte[128 * 1024], false);
    }

    /**
     * A fill listener that never cancels and ignores state and progress.
     */
    private static class Listener implements IWriteMemoryListener
    {
        @Override
        public void stateChanged(WriteMemoryState state, String message)
        {
        }

        @Override
        public void updateProgress(int done, int total)
        {
        }

        @Override
        public boolean isCancelled()
        {
            return false;
        }
    }
}
