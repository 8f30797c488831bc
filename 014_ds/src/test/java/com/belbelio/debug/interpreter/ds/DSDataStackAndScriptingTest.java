package com.belbelio.debug.interpreter.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.debug.logging.ILogContext;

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
 * DS data, stack and register, status and scripting commands run as a DS script through
 * DSInterpreter on the built-in dummy target, joined as ThinController joins them. prog.axf is
 * described in DSInterpreterTest.
 */
public class DSDataStackAndScriptingTest {

	private final List<String> output = new ArrayList<String>();
	private final ConnectionProperties properties = new ConnectionProperties();
	private DummyConnection connection;
	private InterpreterRegistry registry;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void connect() throws Exception {
		DummyRootConnection root = new DummyRootConnection();
		root.connect(properties);
		properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
		connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
		registry = new InterpreterRegistry();
		DSInterpreter interpreter = new DSInterpreter(registry);
		interpreter.setContinueOnError(true);
		interpreter.addListener(new IInterpreterListener() {
			@Override
			public void commandExecuted(ICommandResult result, ILogContext context) {
				for (ICommandMessage message : result.getMessages()) {
					if (message.getException() != null) {
						output.add("error: " + message.getException().getLocalizedMessage());
					} else {
						output.addAll(Arrays.asList(message.getMessage().getLocalisedValue().trim().split("\\r?\\n")));
					}
				}
			}

			@Override
			public void handleError(DebugException e, ILogContext context) {
				output.add("error: " + e.getLocalizedMessage());
			}

			@Override
			public boolean isErrorFree() {
				return true;
			}
		});
		registry.initialise(connection, properties);
		connection.connect(properties);
	}

	@After
	public void disconnect() throws Exception {
		registry.terminate();
		connection.disconnect();
	}

	/**
	 * Loads the symbols of prog.axf, then runs the lines as a DS script and returns what they
	 * printed, one entry per line.
	 */
	private List<String> run(String... lines) throws Exception {
		String image = new File(DSDataStackAndScriptingTest.class.getResource("prog.axf").toURI()).getPath();
		execute("symbol-file " + image);
		output.clear();
		execute(lines);
		return output;
	}

	private void execute(String... lines) throws Exception {
		File script = File.createTempFile("session", ".ds", folder.getRoot());
		Files.write(script.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		registry.getInterpreter(script).executeScript(script, null, true);
	}

	@Test
	public void dataIsPrintedExaminedAndWritten() throws Exception {
		File file = new File(folder.getRoot(), "counter.bin");
		File value = new File(folder.getRoot(), "value.bin");
		List<String> out = run("print (2 + 3) * 4 - 10 / 3 % 2", "print (unsigned char)0x1ff + 1",
				"set var counter = 0x11223344", "print/x counter >> 16", "output counter & 0xff", "whatis &counter",
				"set var $r0 = 7", "inspect $r0 * 2", "print 1/0", "print nosuch", "print 1 +",
				// x goes on from the address that print gave, and after a size change from where it ended
				"print &counter", "x/2xh", "x/1xw",
				"dump memory " + file + " 0x9038 0x903B", "append memory " + file + " 0x9038 0x9039",
				"restore " + file + " binary 0x2000", "x/2xw 0x2000",
				// a value is dumped as the target holds it in memory
				"dump value " + value + " (int)0x55667788", "restore " + value + " binary 0x2008", "x/1xw 0x2008",
				// a style given to one float leaves the next one in the default format
				"print/x 1.5", "print 1.5",
				"memory set 0x2000 16 0xBEEF", "x/1xh");
		assertEquals(Arrays.asList("$1 = 19", "$2 = 256", "$3 = 0x1122", "68", "type = int*", "$4 = 14",
				"error: Division of 1 by zero", "error: Cannot find the symbol nosuch",
				"error: Could not parse the expression 1 +", "$5 = (int*) 0x00009038",
				"0x00009038 <__bss_start>:  0x3344\t0x1122", "0x0000903C:  0x00000000"), out.subList(0, 12));
		assertEquals(6, file.length());
		assertTrue(out.toString(), out.contains("0x00002000:  0x11223344\t0x00003344"));
		assertTrue(out.toString(), out.contains("0x00002008:  0x55667788"));
		assertTrue(out.toString(), out.contains("$7 = 1.5"));
		assertEquals("0x00002000:  0xBEEF", out.get(out.size() - 1));
	}

	@Test
	public void stackFramesRegistersAndSettings() throws Exception {
		List<String> out = run("set var $pc = 0x8000", "set var $lr = 0x8027", "backtrace", "frame 1", "up", "up",
				"down 2", "info registers pc", "set backtrace limit 1", "backtrace",
				// a limit of 0 shows every frame
				"set backtrace limit 0", "show backtrace limit", "where", "set step-mode bogus", "info frame");
		assertEquals(Arrays.asList("#0 add( a = 0, b = 0 ) at prog.c:4", "#1 main() at prog.c:10", "#2 [0x00000000]",
				"#1 main() at prog.c:10", "#2 [0x00000000]", "error: Already at the top of the stack",
				"#0 add( a = 0, b = 0 ) at prog.c:4", "PC          0x00008000   0x00008000 <add+0x0>",
				"#0 add( a = 0, b = 0 ) at prog.c:4", "(more stack frames follow...)",
				"Number of stack frames shown: unlimited", "#0 add( a = 0, b = 0 ) at prog.c:4",
				"#1 main() at prog.c:10", "#2 [0x00000000]", "error: Invalid argument bogus for set step-mode",
				"Stack frame at 0x00000000:", "pc = 0x00008000; saved pc = 0x00008026"), out.subList(0, 17));
		// main, the caller, has its frame at R7 + 8
		assertTrue(out.toString(), out.contains("called by frame at 0x00000008"));
	}

	/**
	 * block.axf is block.c built as prog.axf is; 0x8014 lies in the block inside add.
	 */
	@Test
	public void backtraceFullListsABlocksLocalsThenItsFunctions() throws Exception {
		String block = new File(DSDataStackAndScriptingTest.class.getResource("block.axf").toURI()).getPath();
		assertEquals(Arrays.asList("#0 add( a = 0, b = 0 ) at block.c:7", "\ttwice = 0", "\tsum = 0", "#1 [0x00000000]"),
				run("symbol-file " + block, "set var $pc = 0x8014", "backtrace full"));
	}

	@Test
	public void infoFrameDescribesTheOutermostFrameItself() throws Exception {
		List<String> out = run("set var $pc = 0x8000", "set var $lr = 0x8027", "frame 2", "info frame");
		assertEquals(Arrays.asList("#2 [0x00000000]", "pc = 0x00000000"), out.subList(0, 2));
	}

	@Test
	public void userCommandArgumentsKeepTheirBackslashes() throws Exception {
		assertEquals(Arrays.asList("a\\b"), run("define say", "echo $arg0\\n", "end", "say a\\\\b"));
	}

	@Test
	public void shellOutputWithoutALineEndIsKept() throws Exception {
		assertEquals(Arrays.asList("abc"), run("shell printf abc"));
	}

	@Test
	public void scriptsDefineBranchAndLoop() throws Exception {
		List<String> out = run("define twice", "print $arg0 * 2", "end", "document twice", "Doubles a number.", "end",
				"twice 21", "help twice", "newvar $i = 0",
				"while $i < 5", "set var $i = $i + 1", "if $i == 2", "loop_continue", "else", "output $i", "end",
				"if $i == 4", "loop_break", "end", "end",
				"pause 1", "log config info", "echo done\\n",
				// a line that fails inside a user command leaves no block open behind it
				"define broken", "if 0", "print $arg0", "end", "end", "broken", "echo after",
				// a DEFINE inside another block is kept whole for that block
				"if 1", "define thrice", "print $arg0 * 3", "end", "end", "thrice 2");
		assertEquals(Arrays.asList("$1 = 42", "Doubles a number.", "1", "3", "4", "done",
				"error: Argument 0 was not given", "after", "$2 = 6"), out);
	}

	@Test
	public void imagesAreDumpedAcross64KAndRestoredUpToAnInclusiveEnd() throws Exception {
		File hex = new File(folder.getRoot(), "wrap.hex");
		File bin = new File(folder.getRoot(), "four.bin");
		Files.write(bin.toPath(), new byte[] { 1, 2, 3, 4 });
		// the end is inclusive, so an end just past the file's last byte restores all of it
		List<String> out = run("dump ihex memory " + hex + " 0xFFF8 0x10017",
				"restore " + bin + " binary 0x3000 0x3000 0x3004", "x/1xw 0x3000");
		// the records past 0x10000 get their own extended linear address record
		assertTrue(Files.readAllLines(hex.toPath()).toString(),
				Files.readAllLines(hex.toPath()).contains(":020000040001F9"));
		assertEquals("0x00003000:  0x04030201", out.get(out.size() - 1));
	}
}
