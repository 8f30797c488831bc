package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ISourceReader;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceSourceWithSeparateDataStream;
import com.belbelio.debug.dtsl.snapshot.SnapshotMetadataBuilder;
import com.belbelio.debug.dtsl.trace.CSLIBTraceDumpMetadata;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalException;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalCommandResult;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Platform;
import com.belbelio.util.Units;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements "trace dump". It writes each selected capture device's trace buffer, and the separate
 * data stream of each source that has one, into files in the output directory. Files are split at
 * the size limit, and metadata is written unless it is turned off.
 */
public class TraceDump extends TraceCommandAbstract {
	private static String TRACE_CAPTURE_DUMP_COMMAND = "trace dump";
	private static final String DATA_TRACE_FILE_MARKER = "_DATA";
	private static final String METADATA_FILENAME_SEPERATOR = ",";
	private static final String FILE_COUNTER_SEPERATOR = "_";
	private static final String TRACE_DATA_FILE_EXTENSION = ".bin";
	/**
	 * A buffer of 32 MB is allocated for each job that dumps trace data. Each read asks for at
	 * most this many bytes.
	 */
	private static final int READ_BUFFER_SIZE = (int) Units.ByteUnit.MB.toBase(32);
	private IConnection mConnection;
	public static final String USER_HOME = "user.home";
	public static final String TILDE = "~";
	
	public TraceDump(TraceCommandManager traceCommandManager) {
		super(traceCommandManager);
	}

	public void call(List<String> args, IExternalCommandResult externalResult,
			IConnection connection) throws ExternalException {
		captureAnalytics(connection);
		// Kept so that dump can create its progress job on this connection.
		mConnection = connection;
		
		try{
    		TraceDumpParameters params = new TraceDumpParameters(args);
    		dump(externalResult, params);
		}catch(Exception e) {
			externalResult.addError(new ExternalException(e.getMessage(), e));
			return;
		}
	}
	
	/**
	 * A unit that needs to be "dumped": metadata and data (i.e. source's
	 * reader).
	 */
	abstract static class AbstractDumpJob<T extends ITraceSource> {
		protected final String mArg;
		protected final ITraceCapture mTraceCapture;
		// note that source may be null
		protected final T mSource;

		protected AbstractDumpJob(String arg, ITraceCapture traceCapture, T source) {
			mArg = arg;
			mTraceCapture = traceCapture;
			mSource = source;
		}

		public abstract String formatJobTitle();

		public abstract String formatFileName(int fileCounter);

		/**
		 * Returns a reader to be used for writing the capture data.
		 * 
		 * @param rawReaderUserName
		 *        description of the user of a reader that does not interpret
		 *        data
		 * @param rawStreamID
		 *        the identifier of trace data buffer that the we want to read raw
		 *        data of
		 * @return reader, never <code>null</code>
		 * @throws DTSLException
		 *         if failed to allocate a reader
		 */
		public abstract ISourceReader borrowSourceReader(String rawReaderUserName, int rawStreamID)
			throws DTSLException;

		public String getArg() {
			return mArg;
		}

		/**
		 * Gives the reader back to the capture device or whatever resource provided
		 * it. Cannot fail.
		 * 
		 * @param reader
		 *        reader to return, never <code>null</code>
		 */
		public void returnSourceReader(ISourceReader reader) {
			mTraceCapture.returnSourceReader(reader);
		}

		/**
		 * Adds details of dumped data to metadata.
		 * <p>
		 * Can add the details of at most one trace data dump, that is just a file
		 * if raw dump used or files. Stream id is required only in raw dump, so can
		 * be skipped when not applicable.
		 * 
		 * @param metadataBuilder build for the metadata, never <code>null</code>
		 * @param filenames files used to dump trace data, where separator is comma
		 */
		public abstract void addMetadataDump(SnapshotMetadataBuilder metadataBuilder,
				int rawDataStreamID, String filenames);
	}

	/**
	 * A job that dumps data from trace source.
	 * <p>
	 * This is a "normal" dump job as it reads data via user's trace source, not
	 * directly from separate data stream.
	 */
	static class NormalDumpJob extends AbstractDumpJob<ITraceSource> {

		public NormalDumpJob(String arg, ITraceCapture traceCapture, ITraceSource source) {
			super(arg, traceCapture, source);
		}

		@Override
		public String formatJobTitle() {
			String source;
			if (mSource == null) {
				source = Messages.WRITING_TRACE_DUMP_FROM_TRACE_CAPTURE_DEVICE_0.getLocalisedValue(mTraceCapture.getName());
			} else {
				source = Messages.WRITING_TRACE_DUMP_FROM_TRACE_SOURCE_0_ON_TRACE_CAPTURE_DEVICE_1.getLocalisedValue(mSource.getName(), mTraceCapture.getName());
			}
			return source;
		}

		@Override
		public String formatFileName(int fileCounter) {
			// For example, arg "etb" with counter 2 gives "etb_2.bin".
			return mArg + FILE_COUNTER_SEPERATOR + fileCounter + TRACE_DATA_FILE_EXTENSION;
		}

		@Override
		public ISourceReader borrowSourceReader(String rawReaderUserName, int rawStreamID)
			throws DTSLException {
			// Without a trace source, the stream id is the raw flag value that dump passes in (-1
			// or -2).
			int streamID;
			if (mSource != null) {
				streamID = mSource.getStreamID();
			} else {
				streamID = rawStreamID;
			}
			return mTraceCapture.borrowSourceReader(rawReaderUserName, streamID);
		}

		@Override
		public void addMetadataDump(SnapshotMetadataBuilder metadataBuilder,
				int rawDataStreamID, String filenames) {
			if (mSource != null) {
				metadataBuilder.addTraceDump(mSource.getName(), mTraceCapture, mSource, filenames);
			} else {
				metadataBuilder.addTraceDump(mTraceCapture.getName(), mTraceCapture, rawDataStreamID, filenames);
			}
		}
	}

	/**
	 * A job that dumps data from separate data trace stream, given a proper
	 * source is specified.
	 * <p>
	 * Despite the fact that it dumps the data directly from separate data
	 * stream, the source is required and information about it is saved to the
	 * metadata.
	 */
	static class SeparateDataDumpJob extends AbstractDumpJob<ITraceSourceWithSeparateDataStream> {

		public SeparateDataDumpJob(String arg, ITraceCapture traceCapture,
				ITraceSourceWithSeparateDataStream source) {
			super(arg, traceCapture, source);
			assert source != null;
		}

		@Override
		public String formatJobTitle() {
			return Messages.WRITING_TRACE_DUMP_FROM_DATA_TRACE_SOURCE_0_ON_TRACE_CAPTURE_DEVICE_1.getLocalisedValue(mSource.getName(), mTraceCapture.getName());
		}
		
		@Override
		public String formatFileName(int fileCounter) {
			// For example, arg "etb" with counter 2 gives "etb_DATA_2.bin", which keeps it apart
			// from the normal job's "etb_2.bin" for the same target.
			return mArg + DATA_TRACE_FILE_MARKER + FILE_COUNTER_SEPERATOR + fileCounter + TRACE_DATA_FILE_EXTENSION;
		}
		
		@Override
		public ISourceReader borrowSourceReader(String rawReaderUserName, int rawStreamID) throws DTSLException {
			// rawStreamID is ignored here; the source's data stream id is always used.
			return mTraceCapture.borrowSourceReader(rawReaderUserName, mSource.dataStreamID());
		}

		@Override
		public void addMetadataDump(SnapshotMetadataBuilder metadataBuilder,
				int rawDataStreamID, String filenames) {
			metadataBuilder.addTraceDump(
					mSource.getName() + DATA_TRACE_FILE_MARKER, // alter data
					// stream name a bit to distinguish it from normal trace, where this name is 
					// taken from trace source
					mTraceCapture,
					mSource, filenames);
		}
	}

	private void dump(IExternalCommandResult externalResult, TraceDumpParameters params) {
		IUpdatableProgressMonitor monitor = null;
		File dir = null;
		List<String> dumpSources = params.getDumpSources();

		// When no source is named, every connected capture device is dumped in name order. The
		// names are appended to the list that params holds.
		if (dumpSources.isEmpty()) {
			for (ITraceCapture trace : mTraceCommandManager.getConnectedCaptureDevicesOrderedByName()) {
				dumpSources.add(trace.getName());
			}
		}
		String outputPath = params.getOutputPath();
		boolean noTracedata = params.isNoTracedata();

		String filenames = "";

		try {
			// if RAW then don't interpret
			int rawStreamID = params.isRaw() ? -1 : -2;

			File currentWorkingDirectoy = mTraceCommandManager.getCallbacks().getCurrentWorkingDirectoy();

			if (outputPath != null) {
				// A "~/" prefix is expanded before the absolute-path check. A relative outputPath
				// is resolved against the current working directory.
				String fixedPath = expandTilde(outputPath);
				File f = new File(fixedPath);			
				if (f.isAbsolute()) {
					dir = f;
				} else {
					dir = new File(currentWorkingDirectoy, outputPath);
				}
			} else {
				dir = currentWorkingDirectoy; // just use current directory
			}

			// mkdirs reports failure by returning false, so the second exists check catches a
			// directory that was not created.
			if (!dir.exists()) {
				try {
					dir.mkdirs();
				}catch (Exception e) {
					throw new ExternalException(Messages.FAILED_TO_CREATE_DIRECTORY_0.getLocalisedValue(dir), e);
				}
															
				if (!dir.exists()) {
					throw new ExternalException(Messages.FAILED_TO_CREATE_DIRECTORY_1.getLocalisedValue(dir));
				}
			}

			SnapshotMetadataBuilder metadataBuilder = null;
			if (!params.isNoMetadata()) {
				// get a DTSL connection to be used for creating metadata
				// builder. mConnection won't do because its type is different
				com.belbelio.debug.dtsl.interfaces.IConnection connection = mTraceCommandManager.getDTSLConnection();
				if (connection != null) {
					IConfiguration config = connection.getConfiguration();
					metadataBuilder = new SnapshotMetadataBuilder(config);
				}
			}

			List<AbstractDumpJob<?>> dumpJobs = new ArrayList<AbstractDumpJob<?>>();
			// total work for the progress monitor
			long totalBytesAllDevices = 0;
			// Each name is looked up first as a capture device, then as a trace source on its
			// device. A name matching neither is an error. An unconnected source or a disabled
			// device only gives a warning. All three are skipped.
			for (String theTarget : dumpSources) {
				ITraceCapture traceCaptureDevice = mTraceCommandManager.getCaptureDevice(theTarget);
				ITraceSource traceSource = mTraceCommandManager.getTraceSource(theTarget);
				// find device
				if (traceCaptureDevice == null) {
					if (traceSource == null) {
						String error = Messages.NO_TRACE_CAPTURE_DEVICE_FOUND.getLocalisedValue(theTarget);
						externalResult.addError(new ExternalException(error));
						continue;
					} else {
						// find device for the source
						traceCaptureDevice = mTraceCommandManager.getTraceCaptureForSource(traceSource);
						if (traceCaptureDevice == null) {
							externalResult.addWarning(Messages.TRACE_SOURCE_0_IS_NOT_CONNECTED_TO_A_TRACE_CAPTURE_DEVICE.getLocalisedValue(traceSource.getName()));
							continue;
						}
					}
				} else {
					if (!mTraceCommandManager.isEnabled(traceCaptureDevice)) {
						externalResult.addWarning(Messages.TRACE_CAPTURE_DEVICE_0_IS_NOT_ENABLED.getLocalisedValue(traceCaptureDevice.getName()));
						continue;
					}
				}
				// An active device aborts the whole command. No file has been written yet, because
				// writing starts only after this loop.
				if (traceCaptureDevice.isActive()) {
					throw new ExternalException(Messages.CANNOT_DUMP_TRACE_FROM_CAPTURE_DEVICE_0_WHILE_ACTIVE.getLocalisedValue(traceCaptureDevice.getName()));
				}
				dumpJobs.add(new NormalDumpJob(theTarget, traceCaptureDevice, traceSource));
				// only for progress instruments!
				if (!noTracedata) {
					totalBytesAllDevices += traceCaptureDevice.getCaptureSize();
				}
				// separate stream from target
				if (traceSource instanceof ITraceSourceWithSeparateDataStream) {
					ITraceSourceWithSeparateDataStream dataTraceSource = (ITraceSourceWithSeparateDataStream) traceSource;
					if (dataTraceSource.dataTraceEnabled()) {
						dumpJobs.add(new SeparateDataDumpJob(theTarget, traceCaptureDevice, dataTraceSource));
						if (!noTracedata) {
							totalBytesAllDevices += traceCaptureDevice.getCaptureSize();
						}
					}
				}
			}
			IFormattedMessage jobTitle = Messages.BEGINING_TRACE_DUMP_TO_0.format(dir);
			externalResult.addInfo(jobTitle.getLocalisedValue());

			if (dumpJobs.isEmpty()) {
				externalResult.addWarning(Messages.NO_VALID_TRACE_CAPTURE_DEVICE_OR_TRACE_SOURCE_SPECIFIED_NO_TRACE_DUMP_GENERATED.getLocalisedValue());
			} else {
				monitor = new ProgressJob(mConnection, jobTitle);
				// Clamped to at least 1, so start never gets 0 when nothing is counted, for
				// example with NO_TRACEDATA.
				long progressMax = totalBytesAllDevices < 1 ? 1 : totalBytesAllDevices;
				monitor.start(progressMax);

				for (AbstractDumpJob<?> dumpJob : dumpJobs) {
					if (monitor.isCancelled()) {
						break;
					}
					externalResult.addInfo(dumpJob.formatJobTitle());

					if (!noTracedata) {
						// trace capture device file index of 0
						int fileCounter = 0;
						// trace capture file size
						long fileSize = 0;
						// trace capture file name
						String traceFileName = dumpJob.formatFileName(fileCounter);
						// Reset for each job, so addMetadataDump receives only this job's files,
						// separated by commas.
						filenames = traceFileName;
						File traceCaptureFile = new File(dir, traceFileName);

						// createNewFile returns false if the file already exists, so an existing
						// dump file stops the command instead of being overwritten.
						if (traceCaptureFile.createNewFile() == false) {
							throw new IOException(Messages.CANNOT_CREATE_FILE.getLocalisedValue(traceCaptureFile));
						}
						FileOutputStream traceCaptureStream = new FileOutputStream(traceCaptureFile);
						ISourceReader sourceReader = null;
						try {
							byte[] buffer = new byte[READ_BUFFER_SIZE];

							sourceReader = dumpJob.borrowSourceReader("trace dump", rawStreamID); //$NON-NLS-1$
							long offset = 0;
							long bytesDumpedSoFar = 0;
							// read stores the next offset in element 0. Progress advances by how
							// far the offset moved, which can differ from bytesRead.
							long[] postDataMoveState = new long[1];
							while (!monitor.isCancelled()) {

								int bytesRead = (int) sourceReader.read(offset, buffer.length, buffer, postDataMoveState);
								if (monitor.isCancelled()) {
									break;
								}
								long bytesReadThisIteration = (postDataMoveState[0] - offset);
								offset = postDataMoveState[0];
								if (bytesRead > 0) {
									// For example, with a limit of 65536, fileSize 60000 and
									// bytesRead 10000: 5536 bytes finish this file, 4464 bytes
									// start the next file, and fileSize becomes 4464.
									long bytesAvailableInCurrentTraceCaptureFile = params.getFileSizeLimit() - fileSize;
									bytesDumpedSoFar += bytesRead;

									int bufferOffset = 0;
									int bytesLeft = bytesRead;
									while (bytesLeft > bytesAvailableInCurrentTraceCaptureFile) {
										// don't forget about writing
										traceCaptureStream.write(buffer, bufferOffset, (int) bytesAvailableInCurrentTraceCaptureFile);
										traceCaptureStream.close();
										// switch to next trace file
										fileCounter++;
										traceFileName = dumpJob.formatFileName(fileCounter);
										filenames += METADATA_FILENAME_SEPERATOR;
										filenames += traceFileName;
										traceCaptureFile = new File(dir, traceFileName);
										if (traceCaptureFile.createNewFile() == false) {
											throw new IOException(Messages.CANNOT_CREATE_FILE.getLocalisedValue(traceCaptureFile));
										}
										traceCaptureStream = new FileOutputStream(traceCaptureFile);
										bufferOffset += (int) bytesAvailableInCurrentTraceCaptureFile;
										bytesLeft -= (int) bytesAvailableInCurrentTraceCaptureFile;
										// new file starts empty
										fileSize = 0;
										bytesAvailableInCurrentTraceCaptureFile = params.getFileSizeLimit();
									}
									traceCaptureStream.write(buffer, bufferOffset, bytesLeft);
									// add to file size
									fileSize += bytesLeft;
								}

								IFormattedMessage processing = Messages.PROCESSING_0_1_BYTES_WRITTEN.format(dumpJob.getArg(), bytesDumpedSoFar);
								monitor.message(processing);
								monitor.increment(bytesReadThisIteration);

								// The loop ends on the first read that returns no bytes, after
								// progress has been updated for that read.
								if (bytesRead <= 0) {
									break;
								}
							}
						}
						finally {
							if (sourceReader != null) {
								dumpJob.returnSourceReader(sourceReader);
							}
							// Closes whichever file is current. After a split this is the newest
							// file, because the older stream was closed when the split happened.
							traceCaptureStream.close();
						}
					}

					// metadata
					if (metadataBuilder != null) {
						dumpJob.addMetadataDump(metadataBuilder, rawStreamID, filenames);
					}
				}
				// Also written after a cancellation. It then includes the job that was interrupted
				// and any jobs that finished before it.
				if (metadataBuilder != null) {
					// All dumps completed -> write the metadata.
					CSLIBTraceDumpMetadata.write(metadataBuilder.getMetadata(), dir);
				}

				if (monitor.isCancelled()) {
					externalResult.addWarning(Messages.TRACE_DUMP_CANCELED.getLocalisedValue());
				} else {
					externalResult.addInfo(Messages.TRACE_DUMP_COMPLETE.getLocalisedValue());
				}
			}
		}
		catch (ExternalException e) {
			externalResult.addError(e);
		}
		catch (Exception e) {
			// Other exceptions are reported with their message only.
			externalResult.addError(new ExternalException(e.getLocalizedMessage()));
		}
		finally {
			if (monitor != null) {
				monitor.done();
			}
				
			// Empty files whose names occur in filenames are deleted with a warning. filenames
			// holds only the last job's files, and the check matches substrings. If the directory
			// then has no entries, it is removed as well.
			if (dir != null && dir.exists() && dir.isDirectory()) {
				String[] fileList = dir.list();
				if (fileList != null && fileList.length > 0) {
					for (int i = 0; i < fileList.length; i++) {
						File file = new File(dir, fileList[i]);
						if (file.length() == 0 && filenames.contains(file.getName()))
						{	
							file.delete();
							externalResult.addWarning(Messages.FILE_NOT_CREATED_NO_TRACE.getLocalisedValue(file.getName()));
						}
					}
					fileList = dir.list();
				}
				
				if (fileList != null && fileList.length == 0)
				{
					dir.delete();			
				}
			}
		}			
	}

	/**
	 * Expands only a leading "~" followed by the separator, and not on Windows. For example,
	 * "~/dumps" becomes the user.home value followed by "/dumps". "~" alone and "~name" are left
	 * unchanged.
	 */
	private static String expandTilde(String pathName) {
		String expandedPathName = pathName;
		
		if(Platform.isWindows()) {
			return expandedPathName;
		}
		
		if (pathName.startsWith(TILDE + File.separator)) {
			expandedPathName = System.getProperty(USER_HOME) + pathName.substring(1);
		}
		
		return expandedPathName;
	}
	
	@Override
	public String getHelpText() {
		return null;
	}

	@Override
	protected String getName() {
		return TRACE_CAPTURE_DUMP_COMMAND;
	}
}
