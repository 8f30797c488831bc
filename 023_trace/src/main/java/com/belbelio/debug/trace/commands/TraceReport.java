/*
 * Runs the trace report command: call parses key=value parameters into ReportParameters and picks
 * a trace source by name, by core, or from the current context. It then resolves and creates the
 * output folder, checks that the source has a capture device that is not active, and clamps the
 * requested range to the captured size. ARM core sources are written through TraceReporter and
 * NewTraceReportCommand. ITM and STM sources are written through an EventsReporter, fed by an
 * events Configuration that importData reads. Failures are added to the result object as errors
 * rather than thrown to the caller.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.debug.configdatabase.interfaces.IConfigDatabase;
import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IITMTraceSource;
import com.belbelio.debug.dtsl.interfaces.ISTMTraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceSource.TraceSourceEncodingType;
import com.belbelio.debug.events.trace.TraceDecodeCanceledByUserException;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalException;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalCommandResult;
import com.belbelio.debug.targetaccess.device.IRootConnection;
import com.belbelio.debug.trace.decode.TraceCaptureAdapter;
import com.belbelio.debug.trace.decode.TraceFilter;
import com.belbelio.debug.trace.decode.exceptions.TraceDecodeIOException;
import com.belbelio.debug.trace.events.Configuration;
import com.belbelio.debug.trace.events.IErrorSink;
import com.belbelio.debug.trace.events.ITMDecoderFactory;
import com.belbelio.debug.trace.events.report.EventsReporter;
import com.belbelio.debug.trace.events.report.ITMTraceReportCommand;
import com.belbelio.debug.trace.events.report.STMTraceReportCommand;
import com.belbelio.debug.trace.report.ReportParameters;
import com.belbelio.debug.trace.report.TraceReporter;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TraceReport extends TraceCommandAbstract
{	
	
	private static String COMMAND_NAME = "trace report";
		
	// represents a report batch command
	public TraceReport(TraceCommandManager traceCommandManager)
	{
		super(traceCommandManager);		
	}
		
	
	/**
	 * Returns null when the connection has no properties or lacks the database key, so the ITM
	 * decoder factory can be given null.
	 */
	private static IConfigDatabase configDb(IConnection connection) throws ConnectionException, DebugException
	{
		ConnectionProperties connectionProperties = connection.getProperties();
		IConfigDatabase configDb = null;
		if (connectionProperties != null) {
			if (connectionProperties.contains(IRootConnection.CDB_DEBUG_DATABASE_OBJECT)) {
				configDb = connectionProperties.getProperty(IRootConnection.CDB_DEBUG_DATABASE_OBJECT);
			}
		}
		return configDb;
	}
	
	
	// Port->Decoder mapping combined from the configuration and command parameters
	private static Map<Integer, String> combineDecoderOptions(Map<Integer, String> cfgDecoders, 
											   Set<Integer> portsParam,
											   Map<Integer, String> decodersParam)
	{
		// Keeps only configured ports (all of them when portsParam is empty) and swaps in the
		// decoder from decodersParam where one exists; ports that appear only in decodersParam are
		// dropped. Example: cfg {0:a, 1:b}, ports {1}, decoders {1:c, 2:d} gives {1:c}.
		return cfgDecoders.entrySet().stream()
				.filter(e -> portsParam.isEmpty() || portsParam.contains(e.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, e -> {
					return decodersParam.containsKey(e.getKey()) ? decodersParam.get(e.getKey()) : e.getValue();
				}));
	}

	/**
	 * Exceptions raised in the body are caught at the end and added to outputWriter as errors, so
	 * callers read failures from the result instead of catching them.
	 */
	public void call(List<String> paramList, IExternalCommandResult outputWriter, IConnection connection) throws ExternalException 
	{
		try {
			// Capture analytics information
			captureAnalytics(connection);

			// process the CLI param line to get a trace report parameters object
			ReportParameters params = new ReportParameters();
			for (String cliParam: paramList) {
				// Splits at the first '=', so "x=a=b" gives name "x" and value "a=b". A parameter
				// without '=' fails the whole command before anything is written.
				int iEquals = cliParam.indexOf('=');
				if (iEquals >= 0) {
					String name = cliParam.substring(0, iEquals);
					String value = cliParam.substring(iEquals + 1, cliParam.length());
					params.setParam(name, value);
				}
				else {
					throw new ExternalException(Messages.BAD_PARAM_FORMAT.getLocalisedValue(cliParam));
				}
			}

			ITraceSource dtslTraceSource = null;

			// Find the trace source to use.  Either the user selected trace source,
			// the trace source for the selected core, otherwise use what is associated with current context
			String traceSourceParam = params.getTraceSource();
			// Blank values count as not given, so "   " falls through to the next way of choosing
			// a source.
			if (traceSourceParam != null && traceSourceParam.trim().isEmpty()) {
				traceSourceParam = null;
			}
			String coreParam = params.getTraceSourceCore();
			if (coreParam != null && coreParam.trim().isEmpty()) {
				coreParam = null;
			}
			
			// Source and core are exclusive; giving both is an error rather than letting one win.
			if (traceSourceParam != null && coreParam != null) {
				throw new ExternalException(Messages.CANNOT_USE_SOURCE_AND_CORE.getLocalisedValue());
			}
			
			if (traceSourceParam != null) {
				dtslTraceSource = mTraceCommandManager.getTraceSource(traceSourceParam);
				if (dtslTraceSource == null) {
					throw new ExternalException(Messages.INVALID_TRACE_SOURCE.getLocalisedValue(traceSourceParam));
				}
			}
			else if (coreParam != null) {
				dtslTraceSource = mTraceCommandManager.getTraceSourceForCore(coreParam);
				if (dtslTraceSource == null) {
					throw new ExternalException(Messages.NO_TRACE_SOURCE_FOR_CORE.getLocalisedValue(coreParam));
				}
			}
			else {
				dtslTraceSource = mTraceCommandManager.getTraceSourceForCurrentContext();
				if (dtslTraceSource == null) {
					throw new ExternalException(Messages.NO_TRACE_SOURCE_AVAILABLE.getLocalisedValue());
				}
			}
			
			Set<TraceFilter> exportFilters = new HashSet<TraceFilter>();
			
			// work out the full output file path taking into account relative path
			
			File currentWorkingFolder = mTraceCommandManager.getCallbacks().getCurrentWorkingDirectoy();
			File proposedOutputFolder = null;
			
			// An absolute path is used as is, a relative one is resolved against the working
			// folder, and no path means the working folder itself.
			String requestedOutputFolder = params.getOutputPath();
			if (requestedOutputFolder != null) {
				File tmpFile = new File(requestedOutputFolder);
				if (tmpFile.isAbsolute() == true) {
					proposedOutputFolder = tmpFile;
				}
				else {
					proposedOutputFolder = new File(currentWorkingFolder, requestedOutputFolder);
				}
			} else {
				proposedOutputFolder = currentWorkingFolder;
			}
			
			File outputFile = new File(proposedOutputFolder, params.getFileName());

			// build the progress message
			IFormattedMessage progressMessage = Messages.GENERATING_TRACE_REPORT_0.format(dtslTraceSource.getName(), outputFile);
			// The progress line goes out before the folder and capture checks, so it can appear
			// even when the command then fails.
			outputWriter.addInfo(progressMessage.getLocalisedValue());
			
			// make sure output folder exists
			if (!proposedOutputFolder.exists())
			{
				try
				{
					// A false return from mkdirs is turned into an exception, so that case and any
					// exception mkdirs throws give the same directory error.
					if (!proposedOutputFolder.mkdirs()) {
						throw new IOException();
					}
				}
				catch (Exception e)
				{
					throw new ExternalException(Messages.FAILED_TO_CREATE_DIRECTORY_0_1.getLocalisedValue(proposedOutputFolder));
				}		
			}
			else
			{
				// An existing path that is a plain file cannot hold the report, so it gets the
				// same error.
				if (!proposedOutputFolder.isDirectory()) {
					throw new ExternalException(Messages.FAILED_TO_CREATE_DIRECTORY_0_1.getLocalisedValue(proposedOutputFolder));
				}
			}
			
			// work out what data is to be exported		
			ITraceCapture traceBufferDevice = mTraceCommandManager.getTraceCaptureForSource(dtslTraceSource);
			if (traceBufferDevice == null) {
				throw new ExternalException(Messages.TRACE_SOURCE_0_IS_NOT_CONNECTED_TO_A_TRACE_CAPTURE_DEVICE.getLocalisedValue(dtslTraceSource.getName()));
			}
			
			if (traceBufferDevice.isActive()) {
				throw new ExternalException(Messages.CANNOT_CREATE_TRACE_REPORT_FROM_CAPTURE_DEVICE_0_WHILE_ACTIVE.getLocalisedValue(traceBufferDevice.getName()));
			}
				
			// requested range, clamped to the captured buffer
			long timeStart = params.getStart();
			long timeEnd = params.getEnd();
				
			// t0 is 0 and t1 is the capture size. Example: start -5, end 1000 and size 400 give 0
			// to 400. Start is not clamped from above, so start 500 with size 400 leaves end below
			// start.
			long t0 = (long)0;
			long t1 = traceBufferDevice.getCaptureSize();
				
			if (timeStart < t0) {
				timeStart = t0;
			}
			
			if (timeEnd > t1) {
				timeEnd = t1;
			}
			
			// start has to be less than end and range cannot be zero
			if ((timeEnd - timeStart) < 1 && t1 != 0) {
				outputWriter.addError(new ExternalException(Messages.BUFFER_RANGE_END_START_IS_ZERO.getLocalisedValue()));
				return;
			}

			IExecutionContext context = mTraceCommandManager.getCallbacks().getExecutionContext();
			// The same job is handed to whichever report command runs below.
			ProgressJob job = new ProgressJob(connection, progressMessage);

			TraceSourceEncodingType encodingType = dtslTraceSource.getEncodingName();
			// The writer is opened, and headers are written when requested, before decoding of the
			// clamped range starts.
			if (dtslTraceSource instanceof IARMCoreTraceSource) {
				// creates the file writer for the type
				TraceReporter traceReporter = new TraceReporter(outputFile, 
						 					  params.getFormat(),
						 					  params.getColumnsToExport(dtslTraceSource),
						 					  exportFilters,
						 					  params.getSplitFileSize()
										  );
				
				// open the file set writer
				traceReporter.start();
				
				if (params.isHeaders()) {
					traceReporter.writeHeaders();
				}
				
				// create the export command object
				NewTraceReportCommand reportCommand = new NewTraceReportCommand(traceReporter, timeStart, timeEnd, job, connection, (IARMCoreTraceSource)dtslTraceSource, traceBufferDevice, context);
				
				// execute it
				TraceDecodeStopException decodeStopError = null;
				// execute returns why decoding stopped, or null. The finally block closes the
				// writer and ends the progress job even when a DebugException is raised.
				try {
					decodeStopError = reportCommand.execute();
				} catch (DebugException pe) {
					outputWriter.addError(new ExternalException(pe.getFormattedMessage().getLocalisedValue(), pe));
				}  finally {
					if (traceReporter != null) {
						traceReporter.close();
					}
					job.done();
				}
				
				// A user cancel produces a warning, and a read or write failure an error, instead of the
				// Done message.
				if (decodeStopError instanceof TraceDecodeCanceledByUserException) {
					// did not complete
					outputWriter.addWarning(Messages.TRACE_REPORT_CANCELED_BY_USER.getLocalisedValue());
				} else if (decodeStopError instanceof TraceDecodeIOException) {
					// The text shown is the cause's message, and the stop exception is kept as the
					// error's cause.
					outputWriter.addError(new ExternalException(decodeStopError.getCause().getLocalizedMessage(), decodeStopError));
				} else {
					outputWriter.addInfo(Messages.DONE.getLocalisedValue());
				}
			} else if (dtslTraceSource instanceof IITMTraceSource|| dtslTraceSource instanceof ISTMTraceSource) {
				Configuration eventsConfig = null;
				// Any parse or read failure, including a missing config file, becomes
				// INVALID_CONFIG naming the encoding.
				try {
				eventsConfig = importData(params.getEventConfigFile(), encodingType);
				} catch (ParserConfigurationException e) {
					throw new ExternalException(Messages.INVALID_CONFIG.getLocalisedValue(encodingType), e);
				} catch (SAXException e) {
					throw new ExternalException(Messages.INVALID_CONFIG.getLocalisedValue(encodingType), e);
				} catch (IOException e) {
					throw new ExternalException(Messages.INVALID_CONFIG.getLocalisedValue(encodingType), e);
				}

				EventsReporter reporter = new EventsReporter(outputFile, params.getFormat(), params.getColumnsToExport(dtslTraceSource), params.getSplitFileSize());
								
				// open the set of files for output
				reporter.start();
				
				// The finally block closes the reporter whether writing headers or decoding fails.
				try {
					if (params.isHeaders()) {
						reporter.writeHeaders();
					}

					// ITM decoders come from the configured port encodings, narrowed and
					// overridden by the ports and decoders parameters; any other encoding reaching
					// here goes to the STM command.
					if (encodingType == TraceSourceEncodingType.ITM) {
						IConfigDatabase configDatabase = TraceReport.configDb(connection);
						// decoder errors are ignored
						IErrorSink error = new IErrorSink() {
							@Override
							public void report(String message, Throwable exception) {
							}
						};
						ITMDecoderFactory factory = new ITMDecoderFactory(configDatabase, error);
						ITMTraceReportCommand reportCommand = new ITMTraceReportCommand(factory, reporter, job, dtslTraceSource.getStreamID(), new TraceCaptureAdapter(traceBufferDevice), combineDecoderOptions(eventsConfig.getPortEncodingsITM(), params.getPorts(), params.getDecoders()), error, params.isDWT());
						reportCommand.execute();
					} else {
						// STM uses the config's character width and STM port encodings directly;
						// the ports and decoders parameters are not applied.
						STMTraceReportCommand reportCommand = new STMTraceReportCommand(reporter, job, dtslTraceSource.getStreamID(), new TraceCaptureAdapter(traceBufferDevice), eventsConfig.getCharWidth(), eventsConfig.getPortEncodingsSTM(), eventsConfig);
						reportCommand.execute();
					}
				} finally {
					reporter.close();
				}
			}
		// top level exception handler
		} catch (FileNotFoundException e) {
			// Config-file errors are mapped to INVALID_CONFIG above, so a FileNotFoundException
			// reaching here is reported as a report-file failure.
			outputWriter.addError(new ExternalException(Messages.FAILED_TO_CREATE_REPORT_FILE.getLocalisedValue(), e));
		} catch (ExternalException e) {
			outputWriter.addError(e);
		} catch (Exception e) {
			// Any other exception is wrapped with its own message.
			outputWriter.addError(new ExternalException(e.getMessage(), e));
		}
	}

	/**
	 * A null or blank name gives a new Configuration for the encoding with addAll(true), and no
	 * file is read. A missing file raises IOException with CONFIG_FILE_NOT_FOUND. Otherwise the
	 * XML root element goes to Configuration.readState.
	 */
	private static Configuration importData(String filename, TraceSourceEncodingType encoding) throws ParserConfigurationException, SAXException, IOException {
		if (filename == null || filename.trim().isEmpty()) {
			Configuration result = new Configuration(encoding);
			result.addAll(true);
			return result;
		}
		Configuration eventsConfig;
		File inputFile = new File(filename);
		if (!inputFile.exists()) {
			throw new IOException(Messages.CONFIG_FILE_NOT_FOUND.getLocalisedValue());
		}
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the config file
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// XInclude and entity-reference expansion are also turned off before newDocumentBuilder,
		// since factory settings apply only to builders created afterwards.
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(inputFile);
		Element docElement = doc.getDocumentElement();
		
		eventsConfig = Configuration.readState(docElement);
		return eventsConfig;
	}
	
	@Override
	public String getHelpText()
	{
		return null;
	}

	@Override
	protected String getName() 
	{
		return TraceReport.COMMAND_NAME;
	}

}
