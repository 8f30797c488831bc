/*
 * Tests the option tree and how a DTSLv1 configuration applies it. size sits under the boolean
 * enable, and file sits under the slow value of the enum mode; both sit inside a TabSet named
 * options, so paths join the names with dots, as in options.enable.size. The tests cover lookup by
 * path and default values, callbacks and observer events on the configuration, resetting the
 * children of switched-off options, and refusal of bad values.
 */
package com.belbelio.debug.dtsl.configurations.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.DTSLv1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OptionsTest {

	/** A configuration whose option callbacks record the values set. */
	public static class Target extends DTSLv1 {
		/**
		 * Written only by setSize, which the size option names as its callback, so it stays 0
		 * until a value is applied.
		 */
		long size;

		public Target() {
			super(null);
		}

		public void setSize(long size) {
			this.size = size;
		}
	}

	private final IntegerOption size;
	private final StringOption file;
	private final EnumOption mode;
	private final Options options;

	public OptionsTest() throws Exception {
		// Default 0x1000, accepted range 0 to 0x10000, hex display; the hex format is why its
		// default appears as "0x1000" in the defaults map.
		size = new IntegerOption("size", "Size", null, null, true, 0x1000, 0, 0x10000, IIntegerOption.DisplayFormat.HEX);
		// Binds the option to Target.setSize by method name, so applying a value on a Target calls
		// that method.
		size.setCallback(Target.class, "setSize");
		BooleanOption enable = new BooleanOption("enable", "Enable", null, Arrays.<IOption>asList(size), false, true);
		file = new StringOption("file", "File", null, null, false, "out.bin");
		mode = new EnumOption("mode", "Mode", null, null, false, "fast",
				Arrays.<IValue>asList(new EnumOption.Value("fast", "Fast"), new EnumOption.Value("slow", "Slow", file)));
		// The TabSet adds the options prefix to every path but holds no value itself.
		options = new Options(Arrays.<IOption>asList(new TabSet("options", "Options", null, Arrays.<IOption>asList(enable, mode))));
	}

	@Test
	public void configurationAppliesOptionValuesAndTellsObservers() throws Exception {
		Target config = new Target();
		config.setOptions(options);
		List<String> events = new ArrayList<>();
		config.registerOptionsObserver(new IOptionObserver() {
			@Override
			public void notify(IOptionChangeEvent event) {
				events.add(event.getOption().getPath() + "=" + event.getValue());
			}

			@Override
			public void notify(List<IOptionChangeEvent> list) {
				events.add(list.size() + " changes");
			}
		});

		// Four options hold values (enable, size, mode and file), and their defaults arrive as one
		// batched notification rather than four single ones.
		config.applyOptionDefaultValues();
		assertEquals(0x1000, config.size);
		assertEquals(Arrays.asList("4 changes"), events);

		// A single change goes to the single-event notify and runs the callback with the parsed
		// value.
		config.setOptionValue("options.enable.size", "0x2000");
		assertEquals(0x2000, config.size);
		assertEquals(0x2000, config.getOptionValue("options.enable.size").asLong());
		assertEquals("options.enable.size=0x2000", events.get(1));
		assertEquals("fast", config.getOptionValue("options.mode").toString());
		// file keeps its value even though mode is fast and file belongs to slow.
		assertEquals("out.bin", config.getOptionValue("options.mode.file").toString());
	}

	@Test
	public void optionsAreFoundByPathWithTheirDefaults() {
		assertSame(size, options.getOption("options.enable.size"));
		assertSame(file, options.getOption("options.mode.file"));
		// Lookup needs the full dotted path; the bare name is not found.
		assertNull(options.getOption("size"));

		Map<String, String> defaults = options.getDefaultValues();
		assertEquals("0x1000", defaults.get("options.enable.size"));
		assertEquals("true", defaults.get("options.enable"));
		assertEquals("out.bin", defaults.get("options.mode.file"));
		assertFalse("a display element holds no value", defaults.containsKey("options"));
	}

	@Test
	public void childrenOfDisabledOptionsGoBackToDefaults() {
		Map<String, String> values = new HashMap<>();
		values.put("options.enable", "false");
		values.put("options.enable.size", "0x20");
		values.put("options.mode", "fast");
		values.put("options.mode.file", "other.bin");
		// enable is false and mode is fast, so neither size nor file is active and both go back to
		// their defaults.
		Map<String, String> reset = options.resetChildrenOfDisabledOptionsToDefault(values);
		assertEquals("0x1000", reset.get("options.enable.size"));
		assertEquals("out.bin", reset.get("options.mode.file"));

		values.put("options.enable", "true");
		values.put("options.mode", "slow");
		// With enable on and slow chosen, both children are active and keep the given values.
		reset = options.resetChildrenOfDisabledOptionsToDefault(values);
		assertEquals("0x20", reset.get("options.enable.size"));
		assertEquals("other.bin", reset.get("options.mode.file"));
	}

	@Test
	public void badValuesAreRefused() throws Exception {
		Target config = new Target();
		// Sixteen hex Fs overflow a positive long, and the parse yields the two's-complement value
		// -1, which lies inside the full long range.
		assertEquals(-1L, new IntegerOption("n", "N", null, null, false, 0, Long.MIN_VALUE, Long.MAX_VALUE, IIntegerOption.DisplayFormat.DEC)
				.valueOf("0xFFFFFFFFFFFFFFFF"));
		// 0x10001 is one past the 0x10000 maximum.
		assertRefused(() -> size.setValue("0x10001", config));
		assertRefused(() -> size.setValue("ten", config));
		assertRefused(() -> mode.setValue("medium", config));
		// Two children with the same name file are refused when the TabSet is built.
		assertRefused(() -> new TabSet("t", "T", null, Arrays.<IOption>asList(file, new StringOption("file", "F", null, null, false, ""))));
		// None of the refused values reached the setSize callback.
		assertEquals(0, config.size);
	}

	private interface Action {
		void run() throws DTSLException;
	}

	/**
	 * Passes only when the action throws DTSLException; any other exception, or the Error raised
	 * by fail, escapes and fails the test.
	 */
	private static void assertRefused(Action action) {
		try {
			action.run();
			fail("no DTSLException");
		} catch (DTSLException e) {
			// expected
		}
	}
}
