/*
 * Holds the settings for a trace export and converts them to and from string form. A map of string
 * keys, such as one produced by parameterMap, can seed the fields at construction. Each key is
 * read in its own try block, so a missing or malformed value leaves that field at its initial
 * value instead of stopping construction. setParam updates one field per keyword and reports bad
 * values as TraceCommandException, and parameterMap writes most fields back out under the same
 * keys. Port and decoder lists are parsed from comma-separated text by the private helpers at the
 * end, and turned back into that text for the map.
 */
package com.belbelio.debug.trace.report;

import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.trace.commands.TraceCommandException;
import com.belbelio.io.FilePath;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ReportParameters
{
	private static final String KEY_FORMAT = "FORMAT";
	private static final String KEY_OUTPUT_PATH = "OUTPUT_PATH";
	private static final String KEY_FILE = "FILE";
	private static final String KEY_COLUMNS = "COLUMNS";
	private static final String KEY_REPORT_SOURCE = "REPORT_SOURCE";
	private static final String KEY_HEADERS = "HEADERS";
	private static final String KEY_INCLUDE_CORE = "INCLUDE_CORE";
	private static final String KEY_INCLUDE_TIMEDATE = "TIMEDATE";
	private static final String KEY_SPLIT_FILE_SIZE = "SPLIT_FILE_SIZE";
	private static final String KEY_CORE = "CORE";
	private static final String KEY_SOURCE = "SOURCE";
	private static final String KEY_END = "END";
	private static final String KEY_START = "START";
	private static final String KEY_CONFIG = "CONFIG";
	private static final String KEY_DWT = "DWT";
	private static final String KEY_PORTS = "PORTS";
	private static final String KEY_DECODERS = "DECODERS";

	/**
	 * Initial source for the path and map constructors; the no-argument constructor replaces it
	 * with TRACE_BUFFER.
	 */
	private UXReportSource mReportSource = UXReportSource.TRACE_WINDOW;
	private long mStart = 0;
	/**
	 * Long.MAX_VALUE leaves the range with no upper bound; setParam turns any END below 1 back
	 * into this value.
	 */
	private long mEnd = Long.MAX_VALUE;
	/**
	 * Null means no explicit choice, so getColumnsToExport and parameterMap fall back to the
	 * default columns for the trace source.
	 */
	private List<ExportColumns> mColumnsToExport = null;
	private String mOutputPath = null;
	private String mFileName = Messages.DEFAULT_TRACE_FILE_NAME.getLocalisedValue();
	private OutputFormat mFormat = OutputFormat.TSV;
	private boolean mHeaders = false;
	private boolean mDWT = false;
	private Set<Integer> mPorts = Collections.emptySet();
	private Map<Integer, String> mDecoders = Collections.emptyMap();
	/**
	 * Field initialisers run in declaration order, so this reads the default name already assigned
	 * to mFileName above; moving this line above that field would give null.
	 */
	private String mDisplayFilename = getFileName();
	private boolean mIncludeCore = true;
	private boolean mTimeDate = true;
	/**
	 * 1073741824 bytes is 1024 * 1024 * 1024.
	 */
	private long mSplitFileSize = 1073741824L;
	private String mTraceSourceCore = null;
	private String mTraceSource = null;
	private String mEventConfigFile;

	/**
	 * Constructor
	 * 
	 * @param outputPath
	 */
	public ReportParameters(String outputPath)
	{
		setOutputPath(outputPath);
	}
	
	/**
	 * Constructor
	 * 
	 * @param parameterMap
	 */
	public ReportParameters(Map<String, String> parameterMap)
	{
		/* fire off a few useful things to catch on the first try */
		try
		{
			// SOURCE can name either a report source constant or a trace source: the enum lookup
			// is tried first, and a name it rejects is kept as the trace source name. The
			// REPORT_SOURCE step below runs later and replaces any report source set here.
			String val = parameterMap.get(KEY_SOURCE);
			if (val != null)
			{
				try
				{
					setReportSource(UXReportSource.valueOf(val));
				}
				catch (IllegalArgumentException iae)
				{
					setTraceSource(val);
				}
			}
		}
		catch (Exception e)
		{
			// use default
		}
		
		try
		{
			String val = parameterMap.get(KEY_CORE);
			if (val != null)
			{
				// Only the exact lowercase strings "true" and "false" set the include-core flag;
				// any other value, such as a core name, is stored as the trace source core.
				if (Boolean.TRUE.toString().equals(val))
				{
					setIncludeCore(Boolean.TRUE);
				}
				else if (Boolean.FALSE.toString().equals(val))
				{
					setIncludeCore(Boolean.FALSE);
				}
				else
				{
					setTraceSourceCore(val);
				}
			}
		}
		catch (Exception e)
		{
			// use default
		}
		
		/*
		 * try to get all values, even try to get values that aren't used (i.e.
		 * end date for a non-selected part of the trace), so if later change
		 * 'source' type values the other values will be set.
		 */
		try
		{
			// A missing key passes null to valueOf, which throws, and the catch keeps the current
			// source.
			String val = parameterMap.get(KEY_REPORT_SOURCE);
			setReportSource(UXReportSource.valueOf(val));
		}
		catch (Exception e)
		{
			// use default
		}

		try
		{
			// This must come after the SOURCE step, because the column type is derived from the
			// trace source name set there. On any failure mColumnsToExport stays null and the
			// defaults are used.
			ExportColumnType exportColumnType = ExportColumnType.forTraceSource(getTraceSource());
			String val = parameterMap.get(KEY_COLUMNS);
			setColumnsToExport(ExportColumns.parseList(exportColumnType, val));
		}
		catch (Exception e)
		{
			// default columns are used
		}
		
		try
		{
			String val = parameterMap.get(KEY_OUTPUT_PATH);
			if (val != null)
			{
				setOutputPath(val);
			}
		}
		catch (Exception e)
		{
			// use default
		}

		try
		{
			String val = parameterMap.get(KEY_FILE);
			// Accepts only a value that is its own leaf name, so a value with directory parts is
			// ignored and the default file name stays.
			if (FilePath.getLeafName(val).equals(val))
			{
				setFileName(val);
			}
		}
		catch (Exception e)
		{
			// use default
		}

		try
		{
			String val = parameterMap.get(KEY_FORMAT);
			// Unlike setParam, the value is not upper-cased here, so it must match an OutputFormat
			// constant name exactly.
			setFormat(OutputFormat.valueOf(val));
		}
		catch (Exception e)
		{
			// use default
		}

		try
		{
			// Boolean.parseBoolean returns false for null or for anything but "true" (case
			// ignored), so a missing HEADERS key sets the flag to false. The same holds for DWT,
			// INCLUDE_CORE and TIMEDATE below.
			setHeaders(Boolean.parseBoolean(parameterMap.get(KEY_HEADERS)));
		}
		catch (Exception e)
		{
			// use default
		}

		try
		{
			setDWT(Boolean.parseBoolean(parameterMap.get(KEY_DWT)));
		}
		catch (Exception e)
		{
			// use default
		}

		try
		{
			// A missing key gives null, which makes split in listify throw NullPointerException;
			// setPorts does not convert that, so this catch keeps the empty set. DECODERS below
			// behaves the same way.
			setPorts(parameterMap.get(KEY_PORTS));
		}
		catch (Exception e)
		{
			// use default
		}

		try
		{
			setDecoders(parameterMap.get(KEY_DECODERS));
		}
		catch (Exception e)
		{
			// use default
		}

		try
		{
			// Runs after the CORE step, so its result replaces any flag set from a "true" or
			// "false" CORE value, and it is false when this key is absent.
			setIncludeCore(Boolean.parseBoolean(parameterMap.get(KEY_INCLUDE_CORE)));
		}
		catch (Exception e)
		{
			// use default
		}

		try
		{
			setTimeDate(Boolean.parseBoolean(parameterMap.get(KEY_INCLUDE_TIMEDATE)));
		}
		catch (Exception e)
		{
			// use default
		}

		try
		{
			// A missing or non-numeric value makes parseLong throw and keeps the default. Values
			// below 1 are stored as given, unlike in setParam.
			setSplitFileSize(Long.parseLong(parameterMap.get(KEY_SPLIT_FILE_SIZE)));
		}
		catch (Exception e)
		{
			// use default
		}
		
		try
		{
			String val = parameterMap.get(KEY_CONFIG);
			setEventConfigFile(val);
		}
		catch (Exception e)
		{
			// use default
		}
	}
	
	/**
	 * Constructor
	 * 
	 */
	public ReportParameters()
	{
		mReportSource = UXReportSource.TRACE_BUFFER;
	}

	/**
	 * @return a map of the reporting parameters
	 */
	public Map<String, String> parameterMap()
	{
		HashMap<String, String> out = new HashMap<>();
		
		// START, END and the display file name are not written, so a round trip through the map
		// constructor resets them. Fields that are still null, such as source, core, output path
		// or config, go into the HashMap as null entries.
		out.put(KEY_REPORT_SOURCE, getReportSource().name());
		// Read back by the map constructor, which first tries this name as a report source
		// constant and otherwise restores it as the trace source.
		out.put(KEY_SOURCE, getTraceSource());
		out.put(KEY_CORE, getTraceSourceCore());
		// This writes the list set through setColumnsToExport, or the default columns for the
		// trace source when none is set.
		out.put(KEY_COLUMNS, ExportColumns.createList(mColumnsToExport != null ? mColumnsToExport
			: ExportColumns.defaultColumns(getTraceSource())));
		out.put(KEY_OUTPUT_PATH, getOutputPath());
		out.put(KEY_FILE, getFileName());
		out.put(KEY_FORMAT, getFormat().name());
		out.put(KEY_HEADERS, Boolean.toString(isHeaders()));
		out.put(KEY_DWT, Boolean.toString(isDWT()));
		// Ports and decoders are written in the same comma-separated text their setters parse, in
		// the iteration order of the stored set and map.
		out.put(KEY_PORTS, getPortsAsString());
		out.put(KEY_DECODERS, getDecodersAsString());
		out.put(KEY_INCLUDE_CORE, Boolean.toString(isIncludeCore()));
		out.put(KEY_INCLUDE_TIMEDATE, Boolean.toString(isTimeDate()));
		out.put(KEY_SPLIT_FILE_SIZE, Long.toString(getSplitFileSize()));
		out.put(KEY_CONFIG, mEventConfigFile);

		return out;
	}

	public String getOutputPath()
	{
		return mOutputPath;
	}

	public void setOutputPath(String outputPath)
	{
		this.mOutputPath = outputPath;
	}

	public String getFileName()
	{
		return mFileName;
	}

	public void setFileName(String fileName)
	{
		this.mFileName = fileName;
	}

	public boolean isIncludeCore()
	{
		return mIncludeCore;
	}

	public void setIncludeCore(boolean core)
	{
		this.mIncludeCore = core;
	}

	public boolean isTimeDate()
	{
		return mTimeDate;
	}

	public void setTimeDate(boolean timeDate)
	{
		this.mTimeDate = timeDate;
	}

	public long getSplitFileSize()
	{
		return mSplitFileSize;
	}

	public void setSplitFileSize(long splitFileSize)
	{
		this.mSplitFileSize = splitFileSize;
	}

	public UXReportSource getReportSource()
	{
		return mReportSource;
	}

	public void setReportSource(UXReportSource source)
	{
		mReportSource = source;
	}

	public long getStart()
	{
		return mStart;
	}

	public void setStart(long start)
	{
		mStart = start;
	}

	public long getEnd()
	{
		return mEnd;
	}

	public void setEnd(long end)
	{
		mEnd = end;
	}
	
	/**
	 * While no list is set, the defaults are computed again on each call and are not stored, so a
	 * later setColumnsToExport still takes effect.
	 */
	public List<ExportColumns> getColumnsToExport(ExportColumnType type)
	{
		if (mColumnsToExport == null)
		{
			return ExportColumns.defaultColumns(type);
		}
		return mColumnsToExport;
	}
	
	public List<ExportColumns> getColumnsToExport(ITraceSource source)
	{
		if (mColumnsToExport == null)
		{
			return ExportColumns.defaultColumns(source);
		}
		return mColumnsToExport;
	}

	public void setColumnsToExport(List<ExportColumns> columnsToExport)
	{
		this.mColumnsToExport = columnsToExport;
	}

	public OutputFormat getFormat()
	{
		return mFormat;
	}

	public void setFormat(OutputFormat format)
	{
		this.mFormat = format;
	}

	public boolean isHeaders()
	{
		return mHeaders;
	}

	public void setHeaders(boolean headers)
	{
		this.mHeaders = headers;
	}

	public boolean isDWT()
	{
		return mDWT;
	}

	public void setDWT(boolean dwt)
	{
		this.mDWT = dwt;
	}

	public String getDisplayFilename()
	{
		return mDisplayFilename;
	}

	public void setDisplayFilename(String displayFilename)
	{
		this.mDisplayFilename = displayFilename;
	}

	/**
	 * Define the trace source that should be the locus of reporting.
	 * 
	 * @param traceSource
	 *            name of the trace source
	 */
	public void setTraceSource(String traceSource)
	{
		mTraceSource = traceSource;
	}

	/**
	 * @return name of the candidate ITraceSource used for reporting.
	 */
	public String getTraceSource()
	{
		return mTraceSource;
	}

	public void setTraceSourceCore(String traceSourceCore)
	{
		this.mTraceSourceCore = traceSourceCore;
	}

	public String getTraceSourceCore()
	{
		return mTraceSourceCore;
	}
	
	public String getEventConfigFile()
	{
		return this.mEventConfigFile;
	}
	
	public void setEventConfigFile(String eventConfigFile)
	{
		this.mEventConfigFile = eventConfigFile;
	}
	
	public void setParam(String parm, String value) throws TraceCommandException
	{
		// Keys are matched without regard to case by upper-casing them. Values keep their case,
		// except FORMAT, which is upper-cased before the enum lookup. REPORT_SOURCE, INCLUDE_CORE
		// and TIMEDATE are not handled here and fall through to the unrecognised-parameter error.
		String upperParm = parm.toUpperCase();

		if (upperParm.equals(KEY_FILE))
		{
			// only accept a bare leaf name
			if (FilePath.getLeafName(value).equals(value))
			{
				setFileName(value);
			}
		}
		else if (upperParm.equals(KEY_OUTPUT_PATH))
		{
			setOutputPath(value);
		}
		else if (upperParm.equals(KEY_FORMAT))
		{
			OutputFormat format;
			try
			{
				format = OutputFormat.valueOf(value.toUpperCase());
			}
			catch (IllegalArgumentException e)
			{
				throw new TraceCommandException(Messages.UNRECOGNISED_FORMAT.getLocalisedValue(value));
			}
			setFormat(format);
		}
		else if (upperParm.equals(KEY_COLUMNS))
		{
			// The column type comes from the current trace source, so SOURCE should be set before
			// COLUMNS. Exceptions from parseList reach the caller unwrapped.
			ExportColumnType exportColumnType = ExportColumnType.forTraceSource(getTraceSource());
			setColumnsToExport(ExportColumns.parseList(exportColumnType, value));
		}
		else if (upperParm.equals(KEY_HEADERS))
		{
			setHeaders(Boolean.parseBoolean(value));
		}
		else if (upperParm.equals(KEY_DWT))
		{
			setDWT(Boolean.parseBoolean(value));
		}
		else if (upperParm.equals(KEY_PORTS))
		{
			setPorts(value);
		}
		else if (upperParm.equals(KEY_DECODERS))
		{
			setDecoders(value);
		}
		else if (upperParm.equals(KEY_START))
		{
			try
			{
				long start = Long.parseLong(value);
				// Negative starts are clamped, so "-5" becomes 0; a non-numeric value becomes a
				// TraceCommandException.
				if (start < 0)
				{
					start = 0;
				}
				setStart(start);
			}
			catch (NumberFormatException e)
			{
				throw new TraceCommandException(Messages.UNRECOGNISED_START.getLocalisedValue(value));
			}
		}
		else if (upperParm.equals(KEY_END))
		{
			try
			{
				long end = Long.parseLong(value);
				// Zero or negative means no end, so "0" is stored as Long.MAX_VALUE.
				if (end < 1)
				{
					end = Long.MAX_VALUE;
				}
				setEnd(end);
			}
			catch (NumberFormatException e)
			{
				throw new TraceCommandException(Messages.UNRECOGNISED_END.getLocalisedValue(value));
			}
		}
		else if (upperParm.equals(KEY_SPLIT_FILE_SIZE))
		{
			try
			{
				long splitFileSize = Long.parseLong(value);
				// As with END, a size below 1, such as "0", is stored as Long.MAX_VALUE.
				if (splitFileSize < 1)
				{
					splitFileSize = Long.MAX_VALUE;
				}
				setSplitFileSize(splitFileSize);
			}
			catch (NumberFormatException e)
			{
				throw new TraceCommandException(Messages.UNRECOGNISED_SPLIT_FILE_SIZE.getLocalisedValue(value));
			}
		}
		else if (upperParm.equals(KEY_SOURCE))
		{
			setTraceSource(value);
		}
		else if (upperParm.equals(KEY_CORE))
		{
			setTraceSourceCore(value);
		}
		else if (upperParm.equals(KEY_CONFIG))
		{
			setEventConfigFile(value);
		}
		else
		{
			throw new TraceCommandException(Messages.UNRECOGNISED_PARAMETER.getLocalisedValue(parm));
		}
	}

	/*
	 * The port list arrives as comma-separated port numbers. The decoder list
	 * arrives as a series of P0:PTM, etc.
	 */

	private static List<String> listify(String s, String sep)
	{
		// String.split takes a regular expression; the "," and ":" separators used here match
		// themselves literally.
		return Arrays.asList(s.split(sep));
	}

	private void tryToSetPorts(String value)
	{
		// Duplicate ports collapse, so "1,3,1" gives {1, 3}. Any entry that is not a plain
		// integer, including one with a space such as " 3", raises NumberFormatException.
		mPorts = listify(value, ",").stream().map(Integer::parseInt).collect(Collectors.toSet());
	}

	/**
	 * Only NumberFormatException is converted; other exceptions reach the caller.
	 */
	private void setPorts(String value) throws TraceCommandException
	{
		try
		{
			tryToSetPorts(value);
		}
		catch (NumberFormatException nfe)
		{
			throw new TraceCommandException(Messages.BAD_PORT_LIST.getLocalisedValue(value));
		}
	}

	private static List<String> splitOneMapping(String mapping)
	{
		List<String> parts = listify(mapping, ":");
		// A mapping such as "P1:ETM:X" splits into three parts and is rejected.
		if (parts.size() != 2)
		{
			throw new IllegalArgumentException();
		}
		return parts;
	}
	
	private static int portOf(String mapping)
	{
		String key = splitOneMapping(mapping).get(0);
		// matches() requires the whole key to fit, so "P12" gives 12, while "P12a" or "p12" is
		// rejected. A number beyond int range makes parseInt throw NumberFormatException, which is
		// itself an IllegalArgumentException.
		Pattern pattern = Pattern.compile("^P(\\d+)");
		Matcher matcher = pattern.matcher(key);
		if (!matcher.matches())
		{
			throw new IllegalArgumentException();
		}
		return Integer.parseInt(matcher.group(1));
	}
	
	private static String decoderOf(String mapping)
	{
		return splitOneMapping(mapping).get(1);
	}
	
	private void tryToSetDecoders(String value)
	{
		// "P0:PTM,P2:ETM" becomes {0=PTM, 2=ETM}. Each entry is split twice, once by portOf and
		// once by decoderOf, and a repeated port makes toMap throw IllegalStateException.
		mDecoders = listify(value, ",").stream()
			.collect(Collectors.toMap(ReportParameters::portOf, ReportParameters::decoderOf));
	}

	private void setDecoders(String value) throws TraceCommandException
	{
		// IllegalStateException is caught alongside IllegalArgumentException because toMap reports
		// duplicate ports with it.
		try
		{
			tryToSetDecoders(value);
		}
		catch (IllegalArgumentException | IllegalStateException iae)
		{
			throw new TraceCommandException(Messages.BAD_DECODER_MAP.getLocalisedValue(value));
		}
	}
	
	private String getPortsAsString()
	{
		return mPorts.stream().map(String::valueOf).collect(Collectors.joining(","));
	}
	
	private String getDecodersAsString()
	{
		// Rebuilds the "P<port>:<decoder>" form that tryToSetDecoders parses, so {2=ETM} gives
		// "P2:ETM".
		return mDecoders.entrySet().stream()
			.map(e -> new StringBuilder().append("P").append(e.getKey()).append(":").append(e.getValue()).toString())
			.collect(Collectors.joining(","));
	}

	public Set<Integer> getPorts()
	{
		return mPorts;
	}

	public Map<Integer, String> getDecoders()
	{
		return mDecoders;
	}
}
