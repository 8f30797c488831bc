/*
 * Runs the command-line Launcher as an Equinox application: run installs an exit handler that
 * stores the exit code in a one-element array, calls Launcher.main with the "application.args"
 * arguments, then returns that stored code.
 */
package com.belbelio.debug.launcher;

import com.belbelio.debug.cli.IExitHandler;
import com.belbelio.debug.cli.Launcher;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class EclipseRunner implements IApplication {

	class IExitHandlerImplementation implements IExitHandler {

		Integer[] result;

		IExitHandlerImplementation(Integer[] result) {
			this.result = result;
		}

		@Override
		public void exit(int code) {
			result[0] = code;
		}
	}

	public Object run(IApplicationContext context) {

		Object argArray = context.getArguments().get("application.args");

		Integer[] result = new Integer[1];
		Launcher.setExitHandler(new IExitHandlerImplementation(result));
		System.setProperty("eclipse.exitdata", "");

		Launcher.main((String[])argArray);

		// Null if the launcher never called exit; a later exit call overwrites an earlier code.
		return result[0];
	}

	/*
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	public Object start(IApplicationContext context) throws Exception {
		return run(context);
	}

	/*
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
	}

}
