/*
 * Runs DS scripts through DSInterpreter on a dummy connection and checks, line by line, what the
 * commands print. Each test passes its lines to run, which writes them to a temporary .ds file,
 * has the registry pick the interpreter for it and collects the listener's output. The registry is
 * initialised and the connection connected only on the first run of a test, so a test can change
 * the connection properties or the dummy target before that run. The connection, the registry and
 * the interpreter's settings persist across the runs of one test, so a later run sees what an
 * earlier one set or loaded.
 */
package com.belbelio.debug.interpreter.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyOperatingSystemAbstraction;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummySharedLibrary;
import com.belbelio.debug.core.engine.connection.dummy.DummySharedLibraryControl;
import com.belbelio.debug.core.engine.connection.dummy.DummySignal;
import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibrary;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.debug.logging.ILogContext;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DS scripts through DSInterpreter on the built-in dummy target, joined as ThinController
 * joins them. prog.axf is prog.c built for Cortex-M3 with DWARF 3 debug information:
 * arm-none-eabi-gcc -g -gdwarf-3 -gstrict-dwarf -O0 -nostdlib -mcpu=cortex-m3 -mthumb
 * -Wl,-e,main -Wl,-Ttext=0x8000 -o prog.axf prog.c
 */
public class DSInterpreterTest {

	/**
	 * Filled by the listener and cleared at the start of each run; run returns a copy, so a list
	 * kept from an earlier run is not emptied by a later one.
	 */
	private final List<String> output = new ArrayList<String>();
	private DummyConnection connection;
	private InterpreterRegistry registry;

	/**
	 * The same properties are passed to the root connection, the dummy connection, the registry
	 * and connect, and a test may add to them before its first run.
	 */
	private final ConnectionProperties properties = new ConnectionProperties();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void createTarget() throws Exception {
		// The memory access property is set before the DummyConnection is built from these
		// properties; the device is the first one the root connection discovers.
		DummyRootConnection root = new DummyRootConnection();
		root.connect(properties);
		properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
		connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
		registry = new InterpreterRegistry();
		DSInterpreter interpreter = new DSInterpreter(registry);
		// Continuing on error lets one script record several failing lines, each as its own
		// "error: " entry, and still run the lines after them.
		interpreter.setContinueOnError(true);
		interpreter.addListener(new IInterpreterListener() {
			@Override
			public void commandExecuted(ICommandResult result, ILogContext context) {
				// A message with an exception becomes a single "error: " entry; any other message
				// is split at each line end, so a table becomes one entry per row, as the four
				// entries of "info signals" with two signals show.
				for (ICommandMessage message : result.getMessages()) {
					if (message.getException() != null) {
						output.add("error: " + message.getException().getLocalizedMessage());
					} else {
						output.addAll(Arrays.asList(message.getMessage().getLocalisedValue().split("\\r?\\n")));
					}
				}
			}

			@Override
			public void handleError(DebugException e, ILogContext context) {
				// Errors reported outside a command result are recorded in the same form, so a
				// test sees them in script order among the other output.
				output.add("error: " + e.getLocalizedMessage());
			}

			@Override
			public boolean isErrorFree() {
				return true;
			}
		});
	}

	@After
	public void disconnect() throws Exception {
		// The registry is terminated before the connection it was initialised with is
		// disconnected.
		registry.terminate();
		connection.disconnect();
	}

	/**
	 * Runs the lines as a DS script and returns what the commands printed, one entry per line.
	 */
	private List<String> run(String... lines) throws Exception {
		// sharedLibrariesAreMatchedByPattern relies on this: its operating system property is set
		// before the first run, so connect is called with it.
		if (!connection.isConnected()) {
			registry.initialise(connection, properties);
			connection.connect(properties);
		}
		output.clear();
		// The .ds suffix is what the registry is given to choose the interpreter; the Jython
		// interpreter, for one, claims only names ending in .py.
		File script = File.createTempFile("session", ".ds");
		script.deleteOnExit();
		Files.write(script.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		registry.getInterpreter(script).executeScript(script, null, true);
		return new ArrayList<String>(output);
	}

	private static String image() throws Exception {
		// prog.axf is read from the test resources beside this class, so its path is absolute and
		// does not depend on the working directory.
		return new File(DSInterpreterTest.class.getResource("prog.axf").toURI()).getPath();
	}

	private static List<String> lines(String... lines) {
		return Arrays.asList(lines);
	}

	@Test
	public void scriptRunsOnTheDummyTarget() throws Exception {
		List<String> out = run("print 6*7",
				"set var *(int*)0x100 = 0x11223344",
				"x/1xw 0x100",
				"info registers",
				"symbol-file " + image(),
				// loaded again, its symbols are looked up as before
				"symbol-file " + image(),
				"print main",
				"list add,5",
				"show listsize",
				"nosuchcommand");
		assertEquals("$1 = 42", out.get(0));
		assertEquals("0x00000100:  0x11223344", out.get(1));
		// print and x each give one line, so the third entry is the first line of "info
		// registers".
		assertTrue(out.get(2).startsWith("R0 "));
		assertTrue(out.stream().anyMatch(line -> line.startsWith("PC ")));
		assertTrue(out.toString(), out.contains("$2 = 0x0000801A int main( void )"));
		// The list output is found by its first line, because the number of lines the earlier
		// commands print can vary.
		int list = out.indexOf("4\t{");
		assertEquals(lines("4\t{", "5\t    return a + b;", "Number of source lines listed by default: 10",
				"error: Command not found: nosuchcommand"), out.subList(list, out.size()));
	}

	@Test
	public void listFollowsEachFormOfLocation() throws Exception {
		String file = "symbol-file " + image();
		// listsize 3 is kept for the later runs of this test, so each bare list shows at most
		// three lines.
		assertEquals(lines("8\tint main(void)", "9\t{", "10\t    counter = add(2, 3);"),
				run(file, "set listsize 3", "list main"));
		// the next lines, then those before the first listed
		assertEquals(lines("11\t    return counter;", "12\t}"), run("list"));
		assertEquals(lines("error: Line number out of range"), run("list"));
		assertEquals(lines("8\tint main(void)", "9\t{", "10\t    counter = add(2, 3);"), run("list -"));
		assertEquals(lines("1\tint counter;", "2\t", "3\tint add(int a, int b)", "2\t", "3\tint add(int a, int b)"),
				run("list ,3", "list 2,3"));
		assertEquals(lines("5\t    return a + b;", "6\t}", "7\t"), run("list prog.c:6"));
		assertEquals(lines("3\tint add(int a, int b)", "4\t{", "5\t    return a + b;"), run("list *0x8000"));
		assertEquals(lines("error: Invalid range", "error: No such compilation unit: other.c",
				"error: The function nosuch is not defined"), run("list 5,2", "list other.c:1", "list nosuch"));
	}

	@Test
	public void settingsAreShownByPrefixOfGroupAndName() throws Exception {
		// "lists" is a prefix of listsize, the only setting it matches.
		assertEquals(lines("Number of source lines listed by default: 4"), run("set listsize 4", "show lists"));
		List<String> all = run("show");
		assertEquals("Settings:", all.get(0));
		assertTrue(all.contains("Number of source lines listed by default: 4"));
		List<String> print = run("show print");
		assertFalse(print.contains("Number of source lines listed by default: 4"));
		// A group prefix shows some settings but not all of them, and listsize is not among those
		// under print.
		assertTrue(print.size() > 1 && print.size() < all.size());
		List<String> errors = run("show nosuch", "show listsize 4", "show s");
		assertEquals(lines("error: No such setting: nosuch", "error: Unsupported parameters"), errors.subList(0, 2));
		assertTrue(errors.get(2), errors.get(2).startsWith("error: Ambiguous setting s: "));
	}

	@Test
	public void commandWordsMatchByUniquePrefixOrAlias() throws Exception {
		List<String> out = run("pri 1+1", "p 3", "di 1");
		assertEquals("$1 = 2", out.get(0));
		assertEquals("$2 = 3", out.get(1));
		// An ambiguous prefix is reported with every command it matches, in the order shown.
		assertEquals("error: Ambiguous command di: diagnostic, directory, dis, disable, disassemble, discard-symbol-file", out.get(2));
	}

	@Test
	public void helpDescribesCommandsAndGroups() throws Exception {
		List<String> out = run("help", "help l", "help data");
		assertTrue(out.get(0), out.get(0).endsWith("The groups are: breakpoints, data, files, flash, running, stack, status, support."));
		assertTrue(out.get(1), out.get(1).startsWith("list [LOCATION | FIRST,LAST | -]: lists source lines."));
		assertEquals("Examining and changing memory, variables and expressions: disassemble, inspect, memory, output, preprocess, print, restore, x.", out.get(2));
	}

	@Test
	public void signalsAreListedAndHandled() throws Exception {
		// The dummy target starts with no signals, so the unfiltered message is printed rather
		// than an empty table.
		assertEquals(lines("No signals"), run("info signals"));
		DummySignal printed = new DummySignal(true, "SIGB", new UnlocalisedMessage("Bus error"));
		printed.getProperties().setProperty(SignalProperties.PRINT_MESSAGE, true);
		// SIGA has no print property, so it is shown as not printed, and "handle SIGA print" fails
		// below.
		connection.getSignalControl().registerSignal(new DummySignal(true, "SIGA", new UnlocalisedMessage("Abort")));
		connection.getSignalControl().registerSignal(printed);

		List<String> all = run("info signals");
		// Two heading lines come before one row for each signal.
		assertEquals(4, all.size());
		assertTrue(all.get(2), all.get(2).matches("SIGA\\s+\\|\\s+Yes\\s+\\|\\s+No\\s+\\|\\s+Abort\\s*"));
		assertTrue(all.get(3), all.get(3).matches("SIGB\\s+\\|\\s+Yes\\s+\\|\\s+Yes\\s+\\|\\s+Bus error\\s*"));
		// The filter keeps only SIGA, giving the same heading lines and its row.
		assertEquals(all.subList(0, 3), run("info handle SIGA"));
		assertEquals(lines("No signals match the filter"), run("info signals X*"));

		List<String> handled = run("handle SIGB nostop noprint", "handle SIGA print", "handle SIGC stop", "handle SIGA sometimes");
		// The first handle prints the headings and then the changed SIGB row.
		assertTrue(handled.get(2), handled.get(2).matches("SIGB\\s+\\|\\s+No\\s+\\|\\s+No\\s+\\|\\s+Bus error\\s*"));
		assertEquals(lines("error: The signal SIGA does not support printing", "error: Unknown signal: SIGC",
				"error: Unknown argument: sometimes"), handled.subList(3, 6));
		// The change is checked on the registered signal object as well as in the printed table.
		assertFalse(printed.stopOnSignal());
	}

	@Test
	public void sharedLibrariesAreMatchedByPattern() throws Exception {
		final List<String> loaded = new ArrayList<String>();
		// Loading symbols is only recorded, so the test can check which library was loaded and
		// from which host path.
		final DummySharedLibraryControl libraries = new DummySharedLibraryControl() {
			@Override
			public void loadSymbolsForObject(IExecutionContext execContext, IDynamicLibrary library, IPathString path) {
				loaded.add(library.getName() + " from " + path);
			}
		};
		properties.setProperty(ConnectionProperties.OPERATING_SYSTEM, new DummyOperatingSystemAbstraction() {
			@Override
			public IDynamicLibraryControl getDynamicLibraryControl() {
				return libraries;
			}
		});
		// The operating system's library control has no objects yet.
		assertEquals(lines("No shared library found"), run("sharedlibrary"));
		IAddress base = connection.getAddressFactory().createAddress(
				connection.getExecutionContextSupport().listAllExecutionContexts().get(0), "0x1000");
		// Only libc gets a local path, so libm cannot be loaded and is reported as such.
		DummySharedLibrary libc = new DummySharedLibrary(base, "libc.so", "libc.so");
		libc.setLocalPathName(new PathString("/host/libc.so"));
		libraries.addObject(null, libc);
		libraries.addObject(null, new DummySharedLibrary(base, "libm.so", "libm.so"));

		assertEquals(lines("No shared library matches libz*", "Unable to load the library libm.so",
				"error: The command takes no arguments"), run("sharedlibrary libz*", "sharedlibrary", "nosharedlibrary now"));
		assertEquals(lines("libc.so from /host/libc.so"), loaded);
	}

	/**
	 * Intel hex, S-record and VHX images load at their own addresses; a binary one has no header,
	 * so restore names it.
	 */
	@Test
	public void imagesLoadInEachFormat() throws Exception {
		// Each image writes one little-endian word: Intel hex at 0x1000, S-record at 0x1004, VHX
		// at 0x1008 and the binary at 0x100C, so x/4xw reads them back as one line.
		write("a.hex", ":041000001122334442\n:00000001FF\n");
		write("a.srec", "S1071004556677882A\n");
		write("a.vhx", "@00001008\n99AABBCC\n");
		Files.write(new File(folder.getRoot(), "a.bin").toPath(), new byte[] { (byte) 0xdd, (byte) 0xee, (byte) 0xff, 0 });
		List<String> out = run("cd " + folder.getRoot(), "load a.hex", "load a.srec", "load a.vhx",
				"restore a.bin binary 0x100c", "x/4xw 0x1000", "load a.bin", "load " + image());
		assertTrue(out.toString(), out.contains("0x00001000:  0x44332211\t0x88776655\t0xCCBBAA99\t0x00FFEEDD"));
		assertTrue(out.toString(), out.contains("error: Failed to load a.bin"));
		// prog.axf is linked with main as its entry; the entry point is printed as 0x0000801B,
		// while print shows main at 0x0000801A.
		assertEquals("Entry point 0x0000801B", out.get(out.size() - 1));
	}

	/**
	 * File names, "/" included, resolve against the directory that cd sets, not the process's own;
	 * sources are also searched in the directories that directory adds.
	 */
	@Test
	public void pathsFollowTheWorkingDirectory() throws Exception {
		// A copy of prog.axf in the temporary folder can be found by its bare name only when cd
		// has made that folder the working directory.
		Files.copy(new File(image()).toPath(), new File(folder.getRoot(), "prog.axf").toPath());
		write("inc.ds", "echo sourced\\n\n");
		String dir = folder.getRoot().getPath();
		// prog.c is beside prog.axf in the test resources, so adding that directory lets the
		// second "list add,4" read the source that the first could not.
		String sources = new File(image()).getParent();
		// with the PC in prog.c, its compile directory "." stands for $cdir
		List<String> out = run("cd " + dir, "ls", "source inc.ds", "shell pwd", "file prog.axf", "set var $pc = 0x8000",
				"break add", "info breakpoints", "list add,4",
				"directory " + sources, "list add,4", "add-symbol-file prog.axf 0x100", "reload-symbol-file prog.axf",
				"discard-symbol-file prog.axf", "info files", "print main", "cd /", "pwd");
		assertTrue(out.toString(), out.contains("f-rw inc.ds"));
		assertEquals(lines("sourced", dir, "Breakpoint 1 at 0x00008000", "file prog.c, line 4",
				"Num Type       Disp Enb Address    What", "1   breakpoint keep y   0x00008000 in add at prog.c:4",
				"error: Unable to read the source file prog.c",
				"Source directories searched: " + sources + ":$cdir:$cwd:$idir", "4\t{",
				"Discarded the symbols of " + new File(dir, "prog.axf"), "error: Cannot find the symbol main",
				"Working directory /", "Working directory /"),
				out.subList(out.indexOf("sourced"), out.size()));
	}

	@Test
	public void disassemblesThumbAndArm() throws Exception {
		// The image is loaded to fill target memory and then read with file, so that the
		// disassembly can show symbol names.
		List<String> out = run("load " + image(), "file " + image(), "x/2i add", "disassemble 0x8022 0x8022",
				"set arm force-mode arm", "x/1i 0x8000");
		// With ARM mode forced, the same bytes at 0x8000 are decoded as an ARM instruction rather
		// than Thumb ones.
		assertEquals(lines("0x00008000 <add>: push {r7}", "0x00008002 <add+2>: sub sp, #0xc", "0x00008022 : bl add ; 0x8000",
				"0x00008000 <add>: addlt r11, r3, r0, lsl #9"), out.subList(out.size() - 4, out.size()));
	}

	private void write(String name, String text) throws Exception {
		// Image text is written as US-ASCII, so each record is exactly the characters given.
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * VHX data words may be split by tabs. A strict ELF load sizes a segment by its memory, so the
	 * zero-filled part past mqx.axf's file data is read as well.
	 */
	@Test
	public void tabbedVhxAndStrictElfImagesLoad() throws Exception {
		write("tabs.vhx", "@00001000\n11223344\t55667788\n");
		// mqx.axf is found at an absolute resource path, not beside this class.
		String mqx = new File(DSInterpreterTest.class.getResource("/com/belbelio/debug/os/mqx/mqx.axf").toURI()).getPath();
		List<String> out = run("cd " + folder.getRoot(), "load tabs.vhx", "x/2xw 0x1000", "set strict-elf-loading on",
				"load " + mqx, "x/2xw 0x90F8");
		assertTrue(out.toString(), out.contains("0x00001000:  0x44332211\t0x88776655"));
		assertTrue(out.toString(), out.contains("0x000090F8:  0x00009060\t0x00000000"));
		// Neither image may report any error line.
		assertFalse(out.toString(), out.stream().anyMatch(line -> line.startsWith("error:")));
	}

	/**
	 * prog-dwarf4.axf is prog.axf with its debug information rewritten as DWARF 4 emits it: each
	 * high_pc a data4 offset from low_pc, stmt_list a sec_offset and each location an exprloc.
	 */
	@Test
	public void dwarf4SymbolsLoad() throws Exception {
		String image = new File(DSInterpreterTest.class.getResource("prog-dwarf4.axf").toURI()).getPath();
		// Loaded from DWARF 4 forms, main must print exactly as it does from prog.axf's DWARF 3.
		assertEquals(lines("$1 = 0x0000801A int main( void )"), run("symbol-file " + image, "print main"));
	}
}
