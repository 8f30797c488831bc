package com.belbelio.debug.trace.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds and parses the parameters of the "trace dump" command.
 * 
 */
public class TraceDumpParameters {

	/** Dump raw (uninterpreted) trace data? */
	private boolean mRaw = false;

	/** Do not create the metadata? */
	private boolean mNoMetadata = false;

	/** Do not dump the trace data? */
	private boolean mNoTracedata = false;

	/** Maximum dumped file size in bytes */
	private long mFileSizeLimit = DEFAULT_FILE_SIZE_LIMIT;

	/** Where to save the dump output */
	private String mOutputPath;

	/** Sources specified by the user */
	private List<String> mDumpSources;

	/** Minimum file size anyone would consider meaningful */
	public static final long MIN_FILE_SIZE = 65536L;
	/** Default dump file size limit (1 GB) */
	public static final long DEFAULT_FILE_SIZE_LIMIT = 1073741824L;

	private static final String OPTION_PREFIX = "-";
	public static final String NO_TRACEDATA_OPTION = "NO_TRACEDATA";
	public static final String NO_METADATA_OPTION = "NO_METADATA";
	public static final String RAW_OPTION = "RAW";
	public static final String SPLIT_FILE_SIZE_OPTION = "SPLIT_FILE_SIZE";

	/**
	 * Extracts the options and arguments.
	 * 
	 * @param args
	 *        arguments for "trace dump"
	 * @throws Exception
	 *         on various parse errors
	 */
	public TraceDumpParameters(List<String> args) throws Exception {
		ArrayList<String> argsOut = new ArrayList<String>();
		// Options may appear anywhere in the list. The first non-option argument is the output
		// path, and the rest are source names.
		for (String arg : args)
		{
			// all options start with "-" just like most unix commands
			if (arg.startsWith(OPTION_PREFIX)) {
				String param = arg.substring(1);

				// check if param is one of options
				if (param.equalsIgnoreCase(RAW_OPTION)) {
					mRaw = true;
					continue;
				}
				if (param.equalsIgnoreCase(NO_METADATA_OPTION)) {
					mNoMetadata = true;
					continue;
				}
				if (param.equalsIgnoreCase(NO_TRACEDATA_OPTION)) {
					mNoTracedata = true;
					continue;
				}

				// if parameter starts with SPLIT_FILE_SIZE_OPTION, it has to be SPLIT_FILE_SIZE_OPTION=<number>
				if (!param.toUpperCase().startsWith(SPLIT_FILE_SIZE_OPTION)) {
					String error = Messages.UNKNOWN_OPTION.getLocalisedValue(param);
			        throw new Exception(error);
				}
				
				// retrieve maximum file size in bytes from SPLIT_FILE_SIZE_OPTION
				int i = param.indexOf('=');
				int length = param.length();
				// Rejects a missing '=' and an empty value, such as "-SPLIT_FILE_SIZE=".
				if (i < 0 || length <= i + 1) {
					String error = Messages.BAD_SPLIT_FILE_SIZE_OPTION.getLocalisedValue(arg);
			        throw new Exception(error);
				}
				String maxTraceCaptureFileSizeStr = param.substring(i + 1, length);
				
				try {
					this.mFileSizeLimit = Long.parseLong(maxTraceCaptureFileSizeStr);

					// -1 means no limit. Any other value below 65536 is rejected, including 0 and
					// other negative numbers.
					if (getFileSizeLimit() == -1) {
						this.mFileSizeLimit = Long.MAX_VALUE;
					}
					if (getFileSizeLimit() < MIN_FILE_SIZE) {
						String error = Messages.SPLIT_FILE_SIZE_OPTION_TOO_SMALL.getLocalisedValue(getFileSizeLimit());
						throw new Exception(error);
					}
					
				} catch (NumberFormatException e) {
					String error = Messages.BAD_SPLIT_FILE_SIZE_OPTION.getLocalisedValue(arg);
					throw new Exception(error);
				}	

				continue;
			}

			argsOut.add(arg);
		}

		// An output path is mandatory, even when no sources are named.
		if (argsOut.size() == 0) {
			throw new Exception(Messages.EXPECTING_TRACE_DUMP_OUTPUT_PATH.getLocalisedValue());
		}
		
		mOutputPath = argsOut.remove(0);
		
		// so the argsOut now contains just the non-option arguments
		mDumpSources = argsOut;
	}

	/**
	 * Dump raw trace data?
	 */
	public boolean isRaw() {
		return mRaw;
	}

	/**
	 * Supress metadata creation?
	 */
	public boolean isNoMetadata() {
		return mNoMetadata;
	}

	/**
	 * Supress raw dump?
	 */
	public boolean isNoTracedata() {
		return mNoTracedata;
	}

	/**
	 * Size limit imposed on a file. Dumps larger than this will be split to
	 * smaller files.
	 */
	public long getFileSizeLimit() {
		return mFileSizeLimit;
	}

	public String getOutputPath() {
		return mOutputPath;
	}

	/**
	 * Names of the sources that should be dumped.
	 */
	public List<String> getDumpSources() {
		return mDumpSources;
	}

}
