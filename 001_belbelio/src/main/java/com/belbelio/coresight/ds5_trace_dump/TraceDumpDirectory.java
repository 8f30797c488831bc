/*
 * Reads a trace dump directory and groups its buffer files into named trace streams. The
 * constructor parses contents.ini and takes its [trace] section. It collects the files listed
 * under each bufferN key and loads the metadata INI file that the section names. Each buffer whose
 * metadata section has format=source_data is linked to a trace source section. Its files are added
 * to a TraceStream keyed by that source's name: to the secondary list when every name matches the
 * _DATA_ pattern, otherwise to the primary list. Wrappers over the streams are built on request,
 * trying ITM first and then STM.
 */
package com.belbelio.coresight.ds5_trace_dump;

import com.belbelio.ini.IniFile;
import com.belbelio.ini.IniFile.Section;
import com.belbelio.ini.IniFileParser;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.text.BasicNumberUtils;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class TraceDumpDirectory implements ITraceDumpDirectory {

	public static class TraceStream implements ITraceDumpTraceStream {

		private static final @NonNull String CORE_KEY_NAME = "core";
		/**
		 * The whole key must match: group 1 is the register name (no '(' allowed) and group 2 is a
		 * decimal or 0x-prefixed hex offset, so "CTRL(0x10)" gives name "CTRL" and offset "0x10".
		 */
		private static final Pattern REGISTER_KEY_PATTERN = Pattern.compile("([^(]+)\\(((?:\\d+)|(?:0[xX][0-9A-Fa-f]+))\\)"); //$NON-NLS-1$

		/**
		 * Files are appended through add() in the order the enclosing directory walks its buffer
		 * lists.
		 */
		private final @NonNull List<@NonNull File> primaryStreamFileSections = new ArrayList<>();
		private final @NonNull Map<String,Long> registerPropertiesByName = new HashMap<>();
		/**
		 * Capacity 10, load factor 0.5, and Integer.MIN_VALUE as Trove's no-entry key; get() on an
		 * absent offset returns null.
		 */
		private final @NonNull TIntObjectMap<Long> registerPropertiesByOffset = new TIntObjectHashMap<>(10, 0.5F, Integer.MIN_VALUE);
		private final @NonNull List<@NonNull File> secondaryStreamFileSections = new ArrayList<>();
		private final Section section;
		private final @NonNull String streamFormat;
		private final @NonNull String streamName;
		private final @NonNull TraceDumpDirectory traceDumpDirectory;

		public TraceStream(@NonNull TraceDumpDirectory traceDumpDirectory, @NonNull String streamName, @NonNull String streamFormat, @NonNull Section section) {
			this.traceDumpDirectory = traceDumpDirectory;
			this.streamName = streamName;
			this.streamFormat = streamFormat;
			this.section = section;

			// Keys that do not match the pattern, or that have no value, are skipped. For
			// "ctrl(0x10)=5" the name map gets "CTRL"→5 and the offset map gets 16→5. A later key
			// with the same name or offset overwrites the earlier value.
			for (String key: section.keys()) {
				final Matcher matcher = REGISTER_KEY_PATTERN.matcher(key);
				if (matcher.matches()) {
					// Names are upper-cased so the by-name lookup ignores case.
					final String registerName = NullChecking.neverNull(matcher.group(1));
					final @NonNull String address = NullChecking.neverNull(matcher.group(2));
					final String valueString = section.property(key);
					if (valueString != null) {
						final Long value = BasicNumberUtils.decodeUnsignedLong(valueString);
						registerPropertiesByName.put(registerName.toUpperCase(), value);
						// Integer.decode accepts both forms the pattern allows, but the offset
						// must fit in an int.
						registerPropertiesByOffset.put(Integer.decode(address).intValue(), value);
					}
				}
			}
		}

		@Override
		public List<@NonNull File> getPrimaryStreamFiles() {
			// Read-only view of the live list, so files added later are visible through it.
			return Collections.unmodifiableList(primaryStreamFileSections);
		}

		public @Nullable Long getRegisterProperty(int offset) {
			// Only values whose keys carried an offset in parentheses can be found here.
			return registerPropertiesByOffset.get(offset);
		}

		/**
		 * The upper-cased name map is checked first, so "ctrl" finds a key written as
		 * "CTRL(0x10)". Otherwise the name is looked up as a plain section key. A value that will
		 * not decode gives null, not an exception.
		 */
		public @Nullable Long getRegisterProperty(@NonNull String name) {
			Long result = registerPropertiesByName.get(name.toUpperCase());
			if (result != null) {
				return result;
			}
			final String property = section.property(name);
			if (property != null) {
				try {
					result = BasicNumberUtils.decodeUnsignedLong(property);
					return result;
				} catch(NumberFormatException nfe) {
					return null;
				}
			}
			return null;
		}

		@Override
		public @NonNull List<@NonNull File> getSecondaryStreamFiles() {
			return Collections.unmodifiableList(secondaryStreamFileSections);
		}

		/**
		 * @return The INI file section providing data for this trace stream.
		 */
		public Section getSection() {
			return section;
		}

		/*
		 * (non-Javadoc)
		 * @see com.belbelio.coresight.ds5_trace_dump.ITraceDumpTraceStream#getSourceCore()
		 */
		@Override
		public @Nullable String getSourceCore() {
			// Null when the section has no core key.
			return section.property(CORE_KEY_NAME);
		}

		/*
		 * (non-Javadoc)
		 * @see com.belbelio.coresight.ds5_trace_dump.ITraceDumpTraceStream#getSourceFormat()
		 */
		@Override
		public @NonNull String getSourceFormat() {
			return streamFormat;
		}

		@Override
		public @NonNull String getStreamName() {
			return streamName;
		}

		/*
		 * (non-Javadoc)
		 * @see com.belbelio.coresight.ds5_trace_dump.ITraceDumpTraceStream#getTraceDumpDirectory()
		 */
		@Override
		public @NonNull ITraceDumpDirectory getTraceDumpDirectory() {
			return traceDumpDirectory;
		}

		/**
		 * The name lookup wins: when both name and offset resolve, the offset's value is never
		 * consulted.
		 */
		public @Nullable Long optionalRegister(@NonNull String regName, int offset) {
			Long result;
			result = getRegisterProperty(regName);
			if (result != null) {
				return result;
			}
			result = getRegisterProperty(offset);
			if (result != null) {
				return result;
			}
			return null;
		}

		/**
		 * The default is used only when neither the name nor the offset resolves.
		 */
		public long optionalRegister(@NonNull String regName, int offset, long defaultValue) {
			final Long result = optionalRegister(regName, offset);
			if (result == null) {
				return defaultValue;
			}
			return result;
		}

		/**
		 * A missing register raises AssertionError, not a checked exception. The message shows the
		 * offset in hex, so ("CTRL", 16) reports "CTRL(0x10)".
		 */
		public long requireRegister(@NonNull String regName, int offset) {
			final Long result = optionalRegister(regName, offset);
			if (result == null) {
				throw new AssertionError(String.format("Could not find register value property %s(0x%x)", regName, offset)); //$NON-NLS-1$
			}
			return result;
		}

		private void add(boolean secondary, @NonNull File file) {
			// A true secondary flag, set by the directory when all of a buffer's files are _DATA_
			// files, selects the secondary list.
			List<File> listToUse = !secondary ? primaryStreamFileSections : secondaryStreamFileSections;
			listToUse.add(file);
		}

	}
	/**
	 * Used with matches(), so only "buffer" plus digits qualifies: "buffer0" does, but "buffers"
	 * and "buffer0x" do not.
	 */
	private static final Pattern BUFFER_KEY_NAME_PATTERN = Pattern.compile("buffer(\\d+)"); //$NON-NLS-1$
	private static final @NonNull String CONTENTS_INI_FILENAME = "contents.ini"; //$NON-NLS-1$
	private static final @NonNull String CONTENTS_TRACE_METADATA_KEY_NAME = "metadata"; //$NON-NLS-1$
	private static final @NonNull String CONTENTS_TRACE_SECTION_NAME = "trace"; //$NON-NLS-1$

	/**
	 * Used with find(): the name must end in "_DATA_", one digit, and an optional ".ext".
	 * "ETM_DATA_0.bin" matches, but "ETM_DATA_10.bin" does not, because a second digit cannot
	 * follow.
	 */
	private static final Pattern DATA_FILENAME_PATTERN = Pattern.compile("_DATA_\\d(\\..+)?$"); //$NON-NLS-1$

	private static final @NonNull String METADATA_TRACE_BUFFER_SECTION_FORMAT_KEY_NAME = "format"; //$NON-NLS-1$

	private static final @NonNull String METADATA_TRACE_BUFFER_SECTION_FORMAT_SOURCE_DATA_VALUE = "source_data"; //$NON-NLS-1$

	private static final @NonNull String METADATA_TRACE_BUFFER_SECTION_SOURCES_KEY_NAME = "sources"; //$NON-NLS-1$
	private static final @NonNull String METADATA_TRACE_SOURCE_SECTION_FORMAT_KEY_NAME = "format"; //$NON-NLS-1$
	private static final @NonNull String METADATA_TRACE_SOURCE_SECTION_NAME_KEY_NAME = "name"; //$NON-NLS-1$
	private static final @NonNull String DSTREAM_PREFIX = "DSTREAM_"; //$NON-NLS-1$

	private static @NonNull Map<String,List<File>> collectBufferFilesFromContents(@NonNull File directory, @NonNull Section contentsTraceSection) throws FileNotFoundException {

		// Map each bufferN key to its readable files, skipping DSTREAM_ entries and blanks:
		final Map<String, List<File>> result = new HashMap<>();
		// A bufferN key with a null or empty value gets no map entry. A key listing only DSTREAM_
		// names maps to an empty list, which the constructor skips. For "a_DATA_0.bin, DSTREAM_x"
		// the list is just [a_DATA_0.bin].
		for (final String key: contentsTraceSection.keys()) {
			final Matcher matcher = BUFFER_KEY_NAME_PATTERN.matcher(key);
			if (matcher.matches()) {
				final String propertyValue = contentsTraceSection.property(key);
				if (propertyValue != null && !propertyValue.isEmpty()) {
					final String[] fileNames = propertyValue.split(","); //$NON-NLS-1$
					final List<File> files = new ArrayList<>();
					for (String fileName: fileNames) {
						fileName = fileName.trim();
						if (fileName.startsWith(DSTREAM_PREFIX) || fileName.isEmpty()) {
							continue;
						}
						final File bufferFile = new File (directory, fileName);
						// The first missing or unreadable file aborts the whole scan with
						// FileNotFoundException.
						if (!bufferFile.exists() || !bufferFile.isFile() || !bufferFile.canRead()) {
							throw new FileNotFoundException(String.format("'%s' is not found/accessible", bufferFile)); //$NON-NLS-1$
						}
						files.add(bufferFile);
					}
					result.put(key,files);
				}
			}
		}

		return result;
	}

	/**
	 * Lookup the trace source sections used by specified buffer sections.
	 * @param bufferKeys
	 * @param traceIni
	 * @return A map of buffer section key to trace source section
	 * @throws IOException
	 */
	private static @NonNull Map<String,Section> getBufferSourceSections(@NonNull Collection<String> bufferKeys, @NonNull IniFile traceIni) throws IOException {
		// A map of buffer section key to source INI file section:
		final @NonNull Map<String,Section> result = new HashMap<>();
		// Every buffer key must have a metadata section. Only sections whose format is exactly
		// "source_data" are linked, and those without a sources property are skipped silently.
		// Buffers left out never become trace streams.
		for (String key: bufferKeys) {
			final Section bufferSection = traceIni.section(key);
			if (bufferSection == null) {
				throw new IOException(String.format("Missing [%s] section in metadata file", key)); //$NON-NLS-1$
			}
			final String formatValue = bufferSection.property(METADATA_TRACE_BUFFER_SECTION_FORMAT_KEY_NAME);
			if (formatValue != null && formatValue.equals(METADATA_TRACE_BUFFER_SECTION_FORMAT_SOURCE_DATA_VALUE)) {
				final String sourcesValue = bufferSection.property(METADATA_TRACE_BUFFER_SECTION_SOURCES_KEY_NAME);
				if (sourcesValue == null) {
					continue;
				}
				// The sources value is the name of another metadata section, which must exist.
				final Section sourcesSection = traceIni.section(sourcesValue);
				if (sourcesSection == null) {
					throw new IOException(String.format("Missing [%s] section in metadata file", sourcesValue)); //$NON-NLS-1$
				}
				result.put(key, sourcesSection);
			}
		}
		return result;
	}


	private static @NonNull IniFile getContentsIni(@NonNull File directory) throws IOException {
		final File contentsFile = new File(directory, CONTENTS_INI_FILENAME);
		if (contentsFile.exists() && contentsFile.isFile() && contentsFile.canRead()) {
			// The stream is closed by try-with-resources once parsing returns or throws.
			try (FileInputStream contentsFileStream = new FileInputStream(contentsFile)) {
				return NullChecking.neverNull(IniFileParser.parse(contentsFileStream));
			}
		} else {
			throw new FileNotFoundException(String.format("'%s' is not found/accessible", contentsFile)); //$NON-NLS-1$
		}
	}
	private static @NonNull Section getContentsIniTraceSection(@NonNull IniFile contentsIni) throws IOException {
		final Section contentsTraceSection = contentsIni.section(CONTENTS_TRACE_SECTION_NAME);
		if (contentsTraceSection == null) {
			// Without a [trace] section there are neither buffer keys nor a metadata file name, so
			// construction cannot continue.
			throw new IOException(String.format("Invalid contents - missing [%s] section in %s", CONTENTS_TRACE_SECTION_NAME, CONTENTS_INI_FILENAME));		 //$NON-NLS-1$
		}
		return contentsTraceSection;
	}

	private static @NonNull IniFile getTraceIni(@NonNull File directory, @NonNull Section contentsTraceSection) throws IOException {
		// Get metadata file from content INI file:
		final String metadataFileName = contentsTraceSection.property(CONTENTS_TRACE_METADATA_KEY_NAME);
		if (metadataFileName == null) {
			throw new IOException(String.format("Missing %s property in %s", CONTENTS_TRACE_METADATA_KEY_NAME, CONTENTS_INI_FILENAME));
		}
		// The metadata file name is resolved relative to the dump directory.
		final File metadataFile = new File(directory, metadataFileName);
		if (metadataFile.exists() && metadataFile.isFile() && metadataFile.canRead()) {
			try (FileInputStream metadataFileStream = new FileInputStream(metadataFile)) {
				return NullChecking.neverNull(IniFileParser.parse(metadataFileStream));
			}
		} else {
			throw new FileNotFoundException(String.format("'%s' is not found/accessible", metadataFile)); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("null")
	private static @Nullable ITraceSourceStreamWrapper wrapTraceStream(@NonNull TraceStream traceStream) {
		ITraceSourceStreamWrapper result;
		// ITM is tried before STM; if both return null the stream is dropped by the caller's
		// filter. Nothing is cached, so this runs again on every request.
		result = ITMTraceSourceStreamWrapper.tryCreateITMTraceStream(traceStream);
		if (result == null) {
			result = STMTraceSourceStreamWrapper.tryCreateSTMTraceStream(traceStream);
		}
		return result;
	}

	private final @NonNull IniFile contentsIni;

	private @NonNull File directory;

	/**
	 * The property 'name' is the key for the map. The values are the TraceStream objects.
	 */
	private final @NonNull Map<String,TraceStream> traceStreams = new HashMap<>();

	private final @NonNull IniFile traceIni;

	public TraceDumpDirectory(@NonNull File directory) throws IOException {
		// Relative paths are resolved before the checks. The parameter is reassigned so every
		// later helper gets the canonical path too.
		this.directory = directory = NullChecking.neverNull(directory.getCanonicalFile());
		if (!directory.exists() || !directory.isDirectory()) {
			throw new FileNotFoundException(String.format("'%s' is not a valid directory path", directory)); //$NON-NLS-1$
		}

		// Get contents INI file:
		this.contentsIni = getContentsIni(directory);
		// Must come first: the [trace] section supplies both the buffer file lists and the
		// metadata file name.
		final Section contentsTraceSection = getContentsIniTraceSection(this.contentsIni);

		// A map of buffer section key to buffer file list
		/**
		 * The keys are the buffer section names (e.g. buffer0, buffer1, ...), and
		 * the values are lists of buffer files for that section.
		 */
		final @NonNull Map<String,List<File>> buffers = collectBufferFilesFromContents(directory, contentsTraceSection);

		// Use the metadata file name to get its INI file:
		this.traceIni = getTraceIni(directory, contentsTraceSection);

		// Register the files of each buffer section under the trace source it refers to:
		final @NonNull Map<String,Section> bufferSourceSections = getBufferSourceSections(NullChecking.neverNull(buffers.keySet()), traceIni);
		// HashMap order is unspecified, so the order in which different buffer keys add files is
		// arbitrary. Within one key the listed order is kept, and buffers that share a source
		// section feed the same stream.
		for (Map.Entry<String, Section> bufferSourceSectionsEntry : bufferSourceSections.entrySet()) {
			final String key = bufferSourceSectionsEntry.getKey();
			final Section section = NullChecking.neverNull(bufferSourceSectionsEntry.getValue());
			// Cannot be null, because every key here came from buffers.keySet().
			final List<File> files = NullChecking.neverNull(buffers.get(key));
			final String sourceName = section.property(METADATA_TRACE_SOURCE_SECTION_NAME_KEY_NAME);
			final String sourceFormat = section.property(METADATA_TRACE_SOURCE_SECTION_FORMAT_KEY_NAME);
			// Source sections missing either name or format are skipped silently.
			if (sourceName != null && sourceFormat != null) {
				final int filesLength = files.size();
				if (filesLength == 0) {
					continue;
				}
				boolean allData = false; //will be set to true or false before used
				// The first file decides allData and every later file must agree. ["x_DATA_0.bin",
				// "x.bin"] throws on the second file.
				for (int i=0; i< filesLength; ++i) {
					final File file = files.get(i);
					final Matcher matcher = DATA_FILENAME_PATTERN.matcher(file.getName());
					final boolean isData = matcher.find();
					if (i > 0) {
						if (isData != allData) {
							throw new AssertionError(String.format("Mixed data and instruction file names list %s", files)); //$NON-NLS-1$
						}
					} else {
						allData = isData;
					}
					addTraceStreamFile(file, sourceName, sourceFormat, allData, section);
				}
			}
		}
	}

	@Override
	public List<@NonNull ITraceSourceStreamWrapper> getAllTraceSourceStreamWrappers() {
		// Passes an always-true filter, so every stream that ITM or STM accepts is returned.
		return getAllTraceSourceStreamWrappers(s -> true);
	}

	@Override
	public List<@NonNull ITraceSourceStreamWrapper> getAllTraceSourceStreamWrappers(Predicate<@NonNull ITraceSourceStreamWrapper> filter) {

        // Nulls are removed before the caller's filter runs, so the filter never sees null. The
        // list order follows the HashMap's value order.
        return traceStreams.values().stream()
        	.map(s -> wrapTraceStream(s))
        	.filter(s -> s != null && filter.test(s))
        	.collect(Collectors.toList());
	}

	@Override
	public String getContentsIniProperty(String sectionName, String keyName) {
		// Null when either the section or the key is absent.
		final Section section = contentsIni.section(sectionName);
		if(section == null) {
			return null;
		}
		return section.property(keyName);
	}

	@Override
	public File getDirectory() {
		return directory;
	}

	@Override
	public String getMetadataProperty(String sectionName, String keyName) {
		// Same lookup as above, but against the metadata INI file instead of contents.ini.
		final Section section = traceIni.section(sectionName);
		if(section == null) {
			return null;
		}
		return section.property(keyName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.belbelio.coresight.ds5_trace_dump.ITraceDumpDirectory#getTraceStreams()
	 */
	@Override
	public Map<String,TraceStream> getTraceStreams() {
		// Read-only view over the live map.
		return Collections.unmodifiableMap(traceStreams);
	}

	/**
	 * The first file for a stream name creates the stream with its format; later calls reuse it
	 * and ignore their own format. Sections are compared by identity, so the same name coming from
	 * a different section object raises IOException.
	 */
	private void addTraceStreamFile(@NonNull final File file, @NonNull final String streamName, @NonNull final String streamFormat, boolean secondary, @NonNull final Section section) throws IOException {
		TraceStream bufferStream;
		// test if object exists already (look up by name):
		bufferStream = traceStreams.get(streamName);
		if (bufferStream != null) {
			// existing object - check that the trace INI section in the metadata file matches:
			if (bufferStream.getSection() != section) {
				throw new IOException("Multipart trace stream associated with multiple trace sources");
			}
		} else {
			// Trace stream buffer name not yet seen, create a TraceStream:
			bufferStream = new TraceStream(this, streamName, streamFormat, section);
			traceStreams.put(streamName, bufferStream);
		}
		bufferStream.add(secondary, file);
	}

}
