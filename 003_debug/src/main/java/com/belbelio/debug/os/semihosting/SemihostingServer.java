/*
 * Serves semihosting requests from a target on one background thread, so the target stays halted
 * while the host handles each request. pushCommand queues a handler and suspends its context. The
 * worker thread takes handlers in order and runs them with a shared cancel checker. Afterwards it
 * resumes the context unless the request was cancelled, the connection is going away or the
 * handler has no context. The constructor wires a multiplexer, a server socket and a file manager
 * around the connection's streams. init must run before pushCommand, shutdown or
 * cancelOutstandingCommands, because init creates the worker thread.
 */
package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.OutOfMemoryException;
import com.belbelio.debug.core.interfaces.engine.UnexpectedException;
import com.belbelio.debug.core.interfaces.engine.UnrecoverableException;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerInfo;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.commands.ICommandHandler;
import com.belbelio.debug.os.semihosting.io.ISemihostingFileManager;
import com.belbelio.debug.os.semihosting.io.SemihostingFileManager;
import com.belbelio.debug.os.semihosting.io.SemihostingMultiplexer;
import com.belbelio.debug.os.semihosting.io.SemihostingServerSocket;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SemihostingServer {
	
	/**
	 * Static, so every instance's worker thread gets a distinct number in its name.
	 */
	private static final AtomicInteger threadId = new AtomicInteger(1);
	
	private final BlockingQueue<ICommandHandler> commandQueue = new LinkedBlockingQueue<ICommandHandler>();
	
	private final IConnection connection;
	private final SemihostingMultiplexer multiplexer;
	private final SemihostingServerSocket serverSocket;
	private final ISemihostingFileManager fileManager;

	/**
	 * Volatile because shutdown and the worker thread both set it; the loop reads it only between
	 * commands.
	 */
	private volatile boolean killed;
	private Thread commandExecutionThread;
	/**
	 * One checker shared by every queued command. While it is set, commands reaching the worker
	 * report cancelled instead of running.
	 */
	private final CancelChecker cancelChecker = new CancelChecker();

	private static final Log log = LogFactory.getLog(SemihostingServer.class);
	
	private final SemihostingHeapInfo heapInfo = new SemihostingHeapInfo(); 
	
	public SemihostingServer(IConnection connection) {
		this.connection = connection;
		multiplexer = new SemihostingMultiplexer();
		serverSocket = new SemihostingServerSocket(multiplexer);
		multiplexer.configureIO(connection);
		fileManager = new SemihostingFileManager(connection, multiplexer.getInputStream(), multiplexer.getOutputStream(), multiplexer.getErrorStream());
	}

	public void init() {
		
		killed = false;
		multiplexer.initialise();
		serverSocket.start();
		commandExecutionThread = new Thread("Debug Engine - Semihosting Command Server #" + threadId.getAndIncrement()) {
			public void run() {
				while (!killed) {
					ICommandHandler cmd = null;
					try {
						//blocks
						cmd = commandQueue.take();
					} catch (InterruptedException e1) {
						// An interrupt while waiting on the queue, such as the one sent by
						// shutdown, lands here and goes back to the killed check.
						continue;
					}
					try {
						cmd.execute(cancelChecker);
						// Only a context that is still attached is resumed. Handlers with a null
						// context, such as the cancel marker, never resume anything.
						if (connection != null && connection.isConnected() && !connection.isDisconnecting() && cmd.getExecutionContext() != null) {
					        if (!cancelChecker.isCanceled()) {/*
					         * not canceled so we must restart the program
					         */
					        	final IExecutionContext context = cmd.getExecutionContext();
					        	connection.execute(new IEngineTask<DebugException, Void>() {
									@Override
									public Void run() throws DebugException {
										connection.getRunControl().unSuspend(context);
										return null;
									}
						        });
					    	}
					    }
					} catch (DebugException e) {
						log.error(e);	
					} catch (DeviceExecutionFinished e) {
						// the target application has exited, so stop serving commands
						killed = true;
					} catch (RuntimeException e) {
						// catch all
						log.error(new UnexpectedException(e));
					} catch (Error e) {
						if (e instanceof OutOfMemoryError) {
							log.error(new OutOfMemoryException((OutOfMemoryError)e));						
						} else {
							log.error(new UnrecoverableException(e));
						}
						// Errors are logged and the loop carries on, except ThreadDeath, which is
						// rethrown so the thread can stop.
						if (e instanceof ThreadDeath) {
							throw e;
						}
					}					
				}
			}
		};	
		// A daemon thread, so a server left running does not keep the JVM alive.
		commandExecutionThread.setDaemon(true);
		commandExecutionThread.start();
	}

	public void shutdown() {
		// Cancelling waits for the worker thread to reach the marker, so it is skipped once that
		// thread has stopped.
		if (commandExecutionThread.isAlive()) {
			cancelOutstandingCommands();
			killed = true;
		}
		serverSocket.shutdown();
		multiplexer.shutdown();
		fileManager.shutdown();
		//get the server thread to exit
		commandExecutionThread.interrupt();
	}

	/**
	 * The context suspended here is resumed by the worker thread after the command finishes,
	 * unless it was cancelled.
	 */
	public void pushCommand(ICommandHandler command) throws DebugException {	
		commandQueue.add(command);
		connection.getRunControl().suspend(command.getExecutionContext());
	}
	
	public void cancelOutstandingCommands() {
		// Sets the cancel flag, then queues a marker that clears it. Every command already queued
		// runs while the flag is set and so reports cancelled. For example, with two commands
		// queued, both report cancelled, then the marker clears the flag and later commands run
		// normally.
		final CountDownLatch latch = new CountDownLatch(1);
		cancelChecker.setCancelled(true);
		commandQueue.add(new ICommandHandler() {
			@Override
			public void execute(ICancelChecker checker) throws DebugException, DeviceExecutionFinished { 
				cancelChecker.setCancelled(false);
				latch.countDown();
			}
			@Override
			public IExecutionContext getExecutionContext() { return null; }
		});
		// Wakes the worker; if it was waiting on the queue it loops back and then takes the
		// marker, after which the latch releases this caller.
		commandExecutionThread.interrupt();
		try {
			//blocks until the marker command is executed
			latch.await();
		} catch (InterruptedException e) {
			// stop waiting and keep the caller's interrupt status
			Thread.currentThread().interrupt();
		}
	}
		
	public ISemihostingFileManager getFileManager(){
		return fileManager;
	}
	
	public SemihostingHeapInfo getSemihostingHeapInfo() {
		return heapInfo;
	}
	
	/**
	 * Gets server info for the semihosting server
	 * @return the semihosting server info
	 * @throws DebugException
	 */
	public ISemihostingServerInfo getSemihostingServerInfo() throws DebugException {
		return serverSocket.getSemihostingServerInfo();
	}
	
	/**
	 * Gets client infos for any connected semihosting clients
	 * @return the semihosting client infos
	 * @throws DebugException
	 */
	public List<ISemihostingClientInfo> getSemihostingClientInfos() throws DebugException {
		return multiplexer.getClientInfo();
	}
	
	private static class CancelChecker implements ICancelChecker {
		
		private volatile boolean cancel = false;
		
		@Override
		public boolean isCanceled() {
			return cancel;
		}
		
		public void setCancelled(boolean cancel) {
			this.cancel = cancel;
		}
	}

}
