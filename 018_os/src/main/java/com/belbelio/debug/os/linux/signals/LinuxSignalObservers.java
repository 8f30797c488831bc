/*
 * Converts signal numbers reported by gdbserver into Linux signal numbers and logs a message when
 * the debugged program stops on, or exits with, a signal. The constructor builds two read-only
 * tables: one from Linux number to signal name and description, and one from gdbserver number to
 * Linux number. initialise registers two event observers on a connection and cleanup removes them,
 * so initialise must run first. Both observers feed printSignal, which converts the number, finds
 * the signal's ISignal through the connection and, if its properties ask for it, logs either a
 * custom printer's message or a generic one.
 */
package com.belbelio.debug.os.linux.signals;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ApplicationExitValueEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.SignalStatus;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.ISignalControl;
import com.belbelio.debug.core.interfaces.signals.ISignalPrinter;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.linux.Messages;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinuxSignalObservers {
	private static final Log log = LogFactory.getLog(LinuxSignalObservers.class);

	/**
	 * Keyed by Linux signal numbers 1 to 30; the name in each entry is the key used to look up the
	 * ISignal in printSignal.
	 */
	public final Map<Integer, SignalInfo> sigIntToName;

	/**
	 * Keyed by gdbserver's internal number and valued by the Linux number for the same name; for
	 * example, SIGBUS is 10 in gdbserver and 7 here, so 10 maps to 7.
	 */
	public final Map<Integer, Integer> gdbServerSigNumToLinuxSigNum;

	public static final class SignalInfo {
		public final String signame;
		public final IFormattedMessage message;
		public final boolean canModify;

		/**
		 * The message is formatted once, at construction, and kept only in formatted form.
		 */
		public SignalInfo(String signame, IMessage message, boolean canModify) {
			super();
			this.signame = signame;
			this.message = message.format();
			this.canModify = canModify;
		}
	}

	/**
	 * The observer instances are kept so that cleanup can remove exactly the ones initialise
	 * registered.
	 */
	private IEventObserver<ExecutionStateChangedEvent> executionStateChangedObserver;

	private IEventObserver<ApplicationExitValueEvent> applicationExitObserver;

	private IConnection connection;

	public LinuxSignalObservers() {
		// The boolean becomes SignalInfo.canModify; this class stores it but never reads it.
		final Map<Integer,SignalInfo> map =  new HashMap<Integer,SignalInfo>();
		map.put(1, new SignalInfo("SIGHUP", Messages.SIGHUP_DESC, true));
		map.put(2, new SignalInfo("SIGINT", Messages.SIGINT_DESC, false));
		map.put(3, new SignalInfo("SIGQUIT", Messages.SIGQUIT_DESC, true));
		map.put(4, new SignalInfo("SIGILL", Messages.SIGILL_DESC, true));
		map.put(5, new SignalInfo("SIGTRAP", Messages.SIGTRAP_DESC, false));
		map.put(6, new SignalInfo("SIGIOT", Messages.SIGIOT_DESC, true));
		map.put(7, new SignalInfo("SIGBUS", Messages.SIGBUS_DESC, true));
		map.put(8, new SignalInfo("SIGFPE", Messages.SIGFPE_DESC, true));
		map.put(9, new SignalInfo("SIGKILL", Messages.SIGKILL_DESC, false));
		map.put(10, new SignalInfo("SIGUSR1", Messages.SIGUSR1_DESC, true));
		map.put(11, new SignalInfo("SIGSEGV", Messages.SIGSEGV_DESC, true));
		map.put(12, new SignalInfo("SIGUSR2", Messages.SIGUSR2_DESC, true));
		map.put(13, new SignalInfo("SIGPIPE", Messages.SIGPIPE_DESC, true));
		map.put(14, new SignalInfo("SIGALRM", Messages.SIGALRM_DESC, true));
		map.put(15, new SignalInfo("SIGTERM", Messages.SIGTERM_DESC, true));
		map.put(16, new SignalInfo("SIGSTKFLT", Messages.SIGSTKFLT_DESC, true));
		map.put(17, new SignalInfo("SIGCHLD", Messages.SIGCHLD_DESC, true));
		map.put(18, new SignalInfo("SIGCONT", Messages.SIGCONT_DESC, true));
		map.put(19, new SignalInfo("SIGSTOP", Messages.SIGSTOP_DESC, false));
		map.put(20, new SignalInfo("SIGTSTP", Messages.SIGTSTP_DESC, true));
		map.put(21, new SignalInfo("SIGTTIN", Messages.SIGTTIN_DESC, true));
		map.put(22, new SignalInfo("SIGTTOU", Messages.SIGTTOU_DESC, true));
		map.put(23, new SignalInfo("SIGURG", Messages.SIGURG_DESC, true));
		map.put(24, new SignalInfo("SIGXCPU", Messages.SIGXCPU_DESC, true));
		map.put(25, new SignalInfo("SIGXFSZ", Messages.SIGXFSZ_DESC, true));
		map.put(26, new SignalInfo("SIGVTALRM", Messages.SIGVTALRM_DESC, true));
		map.put(27, new SignalInfo("SIGPROF", Messages.SIGPROF_DESC, true));
		map.put(28, new SignalInfo("SIGWINCH", Messages.SIGWINCH_DESC, true));
		map.put(29, new SignalInfo("SIGIO", Messages.SIGIO_DESC, true));
		map.put(30, new SignalInfo("SIGPWR", Messages.SIGPWR_DESC, true));

		// Map signal names to gdbserver internal signal numbers.
		final Map<String,Integer> gdbServerMap =  new HashMap<String,Integer>();
		gdbServerMap.put("SIGHUP", 1);
		gdbServerMap.put("SIGINT", 2);
		gdbServerMap.put("SIGQUIT", 3);
		gdbServerMap.put("SIGILL", 4);
		gdbServerMap.put("SIGTRAP", 5);
		gdbServerMap.put("SIGIOT", 6);
		// Names with no entry in the Linux table, such as SIGEMT, are skipped when the conversion
		// map is built.
		gdbServerMap.put("SIGEMT", 7);
		gdbServerMap.put("SIGFPE", 8);
		gdbServerMap.put("SIGKILL", 9);
		gdbServerMap.put("SIGBUS", 10);
		gdbServerMap.put("SIGSEGV", 11);
		gdbServerMap.put("SIGSYS", 12);
		gdbServerMap.put("SIGPIPE", 13);
		gdbServerMap.put("SIGALRM", 14);
		gdbServerMap.put("SIGTERM", 15);
		gdbServerMap.put("SIGURG", 16);
		gdbServerMap.put("SIGSTOP", 17);
		gdbServerMap.put("SIGTSTP", 18);
		gdbServerMap.put("SIGCONT", 19);
		gdbServerMap.put("SIGCHLD", 20);
		gdbServerMap.put("SIGTTIN", 21);
		gdbServerMap.put("SIGTTOU", 22);
		gdbServerMap.put("SIGIO", 23);
		gdbServerMap.put("SIGXCPU", 24);
		gdbServerMap.put("SIGXFSZ", 25);
		gdbServerMap.put("SIGVTALRM", 26);
		gdbServerMap.put("SIGPROF", 27);
		gdbServerMap.put("SIGWINCH", 28);
		gdbServerMap.put("SIGLOST", 29);
		gdbServerMap.put("SIGUSR1", 30);
		gdbServerMap.put("SIGUSR2", 31);
		gdbServerMap.put("SIGPWR", 32);
		gdbServerMap.put("SIGPOLL", 33);
		gdbServerMap.put("SIGWIND", 34);
		gdbServerMap.put("SIGPHONE", 35);
		gdbServerMap.put("SIGWAITING", 36);
		gdbServerMap.put("SIGLWP", 37);
		gdbServerMap.put("SIGDANGER", 38);
		gdbServerMap.put("SIGGRANT", 39);
		gdbServerMap.put("SIGRETRACT", 40);
		gdbServerMap.put("SIGMSG", 41);
		gdbServerMap.put("SIGSOUND", 42);
		gdbServerMap.put("SIGSAK", 43);
		gdbServerMap.put("SIGPRIO", 44);
		// SIGSTKFLT falls outside the consecutive run, so gdbserver number 143 converts to Linux
		// 16.
		gdbServerMap.put("SIGSTKFLT", 143);

		final Map<Integer,Integer> convertionMap =  new HashMap<Integer,Integer>();
		// Joins the two tables on signal name: each Linux entry whose name is also in the
		// gdbserver table adds one gdbserver-to-Linux pair. A stop reported with a gdbserver
		// number that has no pair is logged as an unknown internal signal.
		for (Map.Entry<Integer,SignalInfo> entry  : map.entrySet()) {
			final Integer gdbServerSignalNumber = gdbServerMap.get(entry.getValue().signame);
			if (gdbServerSignalNumber != null) {
				convertionMap.put(gdbServerSignalNumber, entry.getKey());
			}
		}
		
		// Both tables are wrapped read-only before being published through the public final
		// fields.
		this.sigIntToName = Collections.unmodifiableMap(map);
		this.gdbServerSigNumToLinuxSigNum = Collections.unmodifiableMap(convertionMap);
	}
	
	
	/**
	 * Each call registers a new pair of observers and overwrites the stored references, so cleanup
	 * removes only the most recent pair.
	 */
	public void initialise(IConnection connection) throws DebugException {
		this.connection = connection;
		
		this.executionStateChangedObserver = new ExecutionStateChangedEventObserver();
		this.applicationExitObserver = new ApplicationExitValueEventObserver();
		
		// Add observers for events
		connection.getEventManager().addEventObserver(ExecutionStateChangedEvent.class, executionStateChangedObserver);
		connection.getEventManager().addEventObserver(ApplicationExitValueEvent.class, applicationExitObserver);
	}
	
	/**
	 * Depends on the connection and observers saved by initialise.
	 */
	public void cleanup() throws DebugException {
		// Remove event observers
		connection.getEventManager().removeEventObserver(ExecutionStateChangedEvent.class, executionStateChangedObserver);
		connection.getEventManager().removeEventObserver(ApplicationExitValueEvent.class, applicationExitObserver);
	}
	
	/**
	 * DebugException never leaves this method: every failure, including one thrown by the signal
	 * control or a custom printer, ends in a log.error call.
	 */
	private void printSignal(IConnection connection, IExecutionContext context, int sigNum) {
		try {
			if (sigNum == 0) {
				// Nothing to print for signal 0.
				return;
			}
			
			// Convert the gdbserver internal signal number to linux and
			// get ISignal object associated with the number 
			final Integer linuxSigNum = gdbServerSigNumToLinuxSigNum.get(sigNum);
			if (linuxSigNum == null) {
				// Can't find gdbserver internal signal number in our map.
				log.error(new DebugException(Messages.UNKNOWN_INTERNAL_SIGNAL.format(sigNum)));
				return;
			}
			
			// Get the signal information
			final SignalInfo sigData = sigIntToName.get(linuxSigNum);
			if (sigData == null) {
				// Unknown signal number
				log.error(new DebugException(Messages.UNKNOWN_SIGNAL.format(linuxSigNum)));
				return;
			}
	
			// The ISignal object
			final String sigName = sigData.signame;
			final ISignalControl control = connection.getSignalControl();
			// The ISignal is looked up by name, so the names in the Linux table must match the
			// names the connection's signal control uses.
			final ISignal signal = control.getSignal(sigName);
			
			if (signal != null) {
				final SignalProperties sigProps = signal.getProperties();
				// Check to see if we should print on this signal 
				if (sigProps.contains(SignalProperties.PRINT_MESSAGE) && sigProps.getProperty(SignalProperties.PRINT_MESSAGE)) {
					IFormattedMessage message;
					// A SIGNAL_PRINTER property, such as a SignalPrinter, supplies a message that
					// may depend on the connection and the stopped context.
					if (sigProps.contains(SignalProperties.SIGNAL_PRINTER)) {
						final ISignalPrinter printer = sigProps.getProperty(SignalProperties.SIGNAL_PRINTER);
						message = printer.getMessage(connection, context);
					} else {
						// We don't have a custom printer for this signal so just print the known signal message
						message = Messages.KNOWN_SIGNAL.format(sigName);
					}
					log.info(message);
				}
			} else {
				// Can't find ISignal for sigName
				log.error(new DebugException(Messages.STOPPED_SIGNAL_WITH_DISC.format(linuxSigNum, sigData.signame, sigData.message)));
			}
		} catch (DebugException de) {
			log.error(de);
		}
	}
	
	private class ExecutionStateChangedEventObserver implements IEventObserver<ExecutionStateChangedEvent> {
		
		@Override
		public void observeEvent(ExecutionStateChangedEvent event) {
			// Events that are not in a consistent state are skipped; otherwise each context in the
			// event that stopped on a signal gets its own message.
			if (event.isConsistentState()) {
				// Stopped in a consistent state.
				// Look for contexts stopped due to a signal.
				final List<IExecutionStatus> states = event.getExecutionContextExecutionStatuses();
				for (IExecutionStatus stateEvent : states) {
					if (stateEvent.isStoppedDueToSignal()) {
						// Statuses that report a signal stop are cast to SignalStatus to read the
						// stop signal number, which printSignal treats as a gdbserver number.
						printSignal(event.getConnection(), stateEvent.getExecutionContext(), ((SignalStatus) stateEvent).getStopSignalNumber());
					}
				}
			}
		}
	}

	private class ApplicationExitValueEventObserver implements IEventObserver<ApplicationExitValueEvent> {

		@Override
		public void observeEvent(ApplicationExitValueEvent event) {
			// Every exit event is passed on; printSignal drops a signal value of 0 without
			// logging.
			printSignal(event.getConnection(), event.getExecutionContext(), event.getSignal());
		}
	}
}
