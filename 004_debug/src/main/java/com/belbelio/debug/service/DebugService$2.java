/*
 * Builds a complete debug service in one call. It registers the console for logging, connects the
 * root target connection, picks a device, wraps the device in a connection and starts an
 * interpreter on that connection. The single threader and each connection are handed to a
 * DebugServiceDisposables as they are created, and disposal also removes session log appenders. So
 * a DebugException from connecting onward tears down what was already built before the exception
 * is rethrown. The run ends by finding the thread that runs engine tasks and marking it reentrant
 * on the single threader.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.cli.ConnectEventObserver;
import com.belbelio.debug.cli.ConnectionCreatorHelper;
import com.belbelio.debug.cli.version.ProductVersion;
import com.belbelio.debug.core.engine.connection.Connection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ConnectEvent;
import com.belbelio.debug.core.interfaces.target.connection.IRootTargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreters.listeners.CLIInterpreterListener;
import com.belbelio.debug.logging.IConsole;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.targetaccess.device.TargetConnectionFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

class DebugService$2 implements IDebugServiceCall<DebugException, IDebugService> {
    private final SingleThreader singleThreader;
    private final IConsole console;
    private final ConnectionProperties props;
    private final String deviceFilter;

    DebugService$2(final SingleThreader singleThreader, final IConsole console, final ConnectionProperties props, final String deviceFilter) {
        this.singleThreader = singleThreader;
        this.console = console;
        this.props = props;
        this.deviceFilter = deviceFilter;
    }

    @Override
    public IDebugService run() throws DebugException {
        DebugServiceDisposables disposables = new DebugServiceDisposables();
        disposables.setSingleThreader(singleThreader);

        LogFactory.addConsoleAppender(console);

        IRootTargetConnection rootConnection = TargetConnectionFactory.createTargetConnection();
        disposables.setRootConnection(rootConnection);
        try {
            Date date = ProductVersion.getInstance().getDate();
            // The pattern puts a literal 5.0 before the four-digit year and two-digit month of the
            // product version date. The result is stored in the connection properties before
            // connect receives them.
            SimpleDateFormat sf = new SimpleDateFormat("5.0yyyyMM");
            props.setProperty(ConnectionProperties.DATE_STRING, sf.format(date));
            rootConnection.connect(props);

            // The device filter selects which device of the now connected root connection is used.
            ITargetConnection deviceConnection = ConnectionCreatorHelper.getDevice(deviceFilter, rootConnection);

            IConnection connection = new Connection(deviceConnection);
            disposables.setDeviceConnection(connection);

            connection.getEventManager().addEventObserver(ConnectEvent.class, new ConnectEventObserver());

            DSInterpreter interpreter = new DSInterpreter(new CLIInterpreterListener());
            interpreter.initialise(connection, props);

            // The task stores the thread it runs on in this one-slot array, which is how the
            // caller learns which thread runs engine tasks.
            Thread[] container = new Thread[1];
            interpreter.getConnection().execute(new DebugService$2$1(this, container));

            // Tell the singleThreader to allow calls made from this thread, otherwise it will hang forever waiting for
            // execution to complete.
            singleThreader.setReentrantThread(container[0]);

            return DebugService.getDebugService(interpreter,
                                                new CommandLogger(console),
                                                singleThreader,
                                                disposables);
        }
        catch (DebugException de) {
            // Releases the single threader, the device and root connections and the session log
            // appenders gathered so far; fields still unset are skipped.
            disposables.dispose();
            throw de;
        }
    }
}
