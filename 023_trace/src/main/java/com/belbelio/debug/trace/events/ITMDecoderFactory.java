/*
 * Finds custom ITM decoders written as Jython scripts. The constructor finds the .py files under
 * each configuration root and runs each one in its own interpreter. It records every local that is
 * a Python class whose Java proxy directly implements ITMCustomDecoder, keyed by its name. create
 * later calls that class with the sink to get a decoder. Script failures are reported and skipped.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.configdatabase.interfaces.IConfigDatabase;
import com.belbelio.debug.trace.events.itm.ITMCustomDecoder;
import com.belbelio.jython.Jython;
import com.belbelio.jython.JythonInterpreterFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyType;
import org.python.util.PythonInterpreter;

public class ITMDecoderFactory implements IDecoderFactory {
	/**
	 * Holds one discovered Python class; each create call makes a new instance of it.
	 */
	private static class FactoryImpl {

		FactoryImpl(PyObject obj) {
			this.klass = obj;
		}

		ITMCustomDecoder create(Consumer<String> sink) {
			// The Java sink is converted to a Python object and passed as the only constructor
			// argument, and the result is converted back to the interface.
			return (ITMCustomDecoder) klass.__call__(Py.java2py(sink))
					.__tojava__(ITMCustomDecoder.class);
		}

		private final PyObject klass;
	}

	private static <T> List<T> safeToList(T[] arr) {
		return arr == null ? Collections.emptyList() : Arrays.asList(arr);
	}

	private static boolean implementsInterface(Class<?> klass, Class<?> infc) {
		// Only directly implemented interfaces are checked.
		return Arrays.asList(klass.getInterfaces()).contains(infc);
	}

	/**
	 * Only Python types with a Java proxy type can qualify; any other object yields false.
	 */
	private static boolean isCustomDecoder(PyObject obj) {
		if (obj instanceof PyType) {
			Class<?> proxyType = ((PyType) obj).getProxyType();
			if (proxyType != null
					&& implementsInterface(proxyType, ITMCustomDecoder.class)) {
				return true;
			}
		}
		return false;
	}

	private void tryToAssimilate(PythonInterpreter interpreter, File script)
			throws IOException {
		Jython.runScript(interpreter, script.getAbsoluteFile());
		PyObject locals = interpreter.getLocals();
		// Every local name is examined. A class name found in a later script replaces the earlier
		// entry in the map.
		for (PyObject key : locals.asIterable()) {
			String className = key.toString();
			PyObject val = interpreter.get(className);
			if (isCustomDecoder(val)) {
				m_map.put(className, new FactoryImpl(val));
			}
		}
	}

	private void assimilate(PythonInterpreter interpreter, File script) {
		// Catching Throwable stops one broken script from ending the scan of the remaining ones.
		try {
			tryToAssimilate(interpreter, script);
		} catch (Throwable e) {
			m_err_sink.report(String.format(
					"Problem interpreting script at %s",
					script.getAbsolutePath()), e);
		}
	}

	/**
	 * Scans Scripts/itm_event_decode under every root for .py files. listFiles returns null for a
	 * missing directory, which becomes an empty list, and so does a missing database.
	 */
	private static List<File> findDecoderScripts(IConfigDatabase cdb) {
		List<File> results = new ArrayList<File>();
		for (File root : cdb == null ? Collections.<File>emptyList() : cdb.getFileSystemRoots()) {
			File dir = new File(new File(root, "Scripts"), "itm_event_decode");
			results.addAll(safeToList(dir.listFiles(x -> x.getName().endsWith(
					".py"))));
		}
		return results;
	}

	public ITMDecoderFactory(IConfigDatabase cdb, IErrorSink errSink) {
		m_err_sink = errSink;
		for (File f : findDecoderScripts(cdb)) {
            // Each script gets a fresh interpreter, closed after assimilation, so scripts do not
            // see each other's names.
            try (PythonInterpreter interpreter = JythonInterpreterFactory
                    .getInterpreter()) {
                assimilate(interpreter, f);
            }
		}
	}

	@Override
	public Set<String> decoderNames() {
		// Returns the map's live key set, not a copy.
		return m_map.keySet();
	}

	@Override
	public ITMCustomDecoder create(String name, Consumer<String> sink) {
		FactoryImpl fact = m_map.get(name);
		// Unknown names throw IllegalArgumentException, which ITMCustomDecoders catches to report
		// a bad port.
		if (fact == null) {
			throw new IllegalArgumentException(name);
		}
		return fact.create(sink);
	}

	private final Map<String, FactoryImpl> m_map = new HashMap<>();
	private final IErrorSink m_err_sink;

}
