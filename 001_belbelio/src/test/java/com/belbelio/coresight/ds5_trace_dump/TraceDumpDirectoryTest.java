/*
 * Builds small trace dump directories in a temporary folder and checks what TraceDumpDirectory
 * makes of them. writeDump writes contents.ini, which names the metadata file and two buffers, and
 * trace.ini, which maps each buffer to a trace source. Each test then constructs the directory
 * over the folder root and either queries its streams, registers and wrappers or expects
 * construction to throw.
 */
package com.belbelio.coresight.ds5_trace_dump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraceDumpDirectoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String... lines) throws IOException {
		final File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	private void writeDump(String buffer0) throws IOException {
		// Only buffer0 takes the caller's value, so each test can vary the files listed for the
		// STM source; buffer1 always names etm.bin.
		write("contents.ini", "[trace]", "metadata=trace.ini", "buffer0=" + buffer0, "buffer1=etm.bin");
		write("trace.ini", "[buffer0]", "format=source_data", "sources=trace_1",
				"[buffer1]", "format=source_data", "sources=trace_2",
				"[trace_1]", "name=STM_0", "format=STM", "STMTCSR(0xE80)=0x00010003",
				"[trace_2]", "name=ETM_0", "format=ETM4.0", "core=Cortex-A53_0");
		// The data files are written empty, because the tests only check which files exist and how
		// the dump names them.
		write("stm.bin", "");
		write("stm_DATA_0.bin", "");
		write("etm.bin", "");
	}

	@Test
	public void streamsOfADumpAreFoundAndWrapped() throws IOException {
		writeDump("stm.bin, DSTREAM_raw.bin");
		final TraceDumpDirectory dump = new TraceDumpDirectory(folder.getRoot());

		final TraceDumpDirectory.TraceStream stm = dump.getTraceStreams().get("STM_0");
		// The expected file is built on the canonical root, so the reported stream files are
		// compared as canonical paths.
		assertEquals(Arrays.asList(new File(folder.getRoot().getCanonicalFile(), "stm.bin")), stm.getPrimaryStreamFiles());
		// The key "STMTCSR(0xE80)" carries both the register name and its offset, and its value
		// 0x00010003 reads back as 0x10003 through both lookups.
		assertEquals(0x10003L, stm.requireRegister("STMTCSR", 0xE80));
		assertEquals(0x10003L, (long) stm.getRegisterProperty(0xE80));
		assertEquals("Cortex-A53_0", dump.getTraceStreams().get("ETM_0").getSourceCore());
		assertEquals("trace.ini", dump.getContentsIniProperty("trace", "metadata"));

		final List<ITraceSourceStreamWrapper> wrappers = dump.getAllTraceSourceStreamWrappers();
		// Two sources are described, but only one wrapper comes back: the STM stream gets a
		// wrapper and the ETM stream gets none here.
		assertEquals(1, wrappers.size());
		assertTrue(wrappers.get(0) instanceof STMTraceSourceStreamWrapper);
		assertEquals("STM_0", wrappers.get(0).getTraceStream().getStreamName());
	}

	@Test
	public void badDumpsAreRefused() throws IOException {
		// Nothing has been written yet, so contents.ini is missing.
		assertRefused(FileNotFoundException.class);
		// Each writeDump overwrites the files of the step before it. A listed file that does not
		// exist gives FileNotFoundException, while listing stm_DATA_0.bin, which does exist, gives
		// an AssertionError.
		writeDump("stm.bin, missing.bin");
		assertRefused(FileNotFoundException.class);
		writeDump("stm.bin, stm_DATA_0.bin");
		assertRefused(AssertionError.class);
	}

	/**
	 * Catches Throwable so that an AssertionError can count as the expected refusal. The
	 * exception's text is the failure message when the type differs, and fail runs only when
	 * construction succeeds.
	 */
	private void assertRefused(Class<? extends Throwable> expected) {
		try {
			new TraceDumpDirectory(folder.getRoot());
		} catch (Throwable e) {
			assertTrue(e.toString(), expected.isInstance(e));
			return;
		}
		fail("no " + expected.getSimpleName());
	}
}
