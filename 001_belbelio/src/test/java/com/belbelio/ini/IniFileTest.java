/*
 * Covers IniFileWriter and IniFileParser in two ways. One test writes the contents.ini and
 * trace.ini of a trace dump and reads them back through TraceDumpDirectory. The other parses
 * hand-written text to show how comments, whitespace, malformed lines and repeated sections are
 * handled.
 */
package com.belbelio.ini;

import static org.junit.Assert.assertEquals;

import com.belbelio.coresight.ds5_trace_dump.TraceDumpDirectory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A trace dump directory written as the DTSL metadata writer writes one. */
    @Test
    public void writtenDumpDirectoryReadsBack() throws Exception
    {
        // The canonical path lets the expected file equal the stream files the dump reports.
        final File dir = folder.getRoot().getCanonicalFile();
        final File data = new File(dir, "ETB_0.bin");
        // The buffer file must exist, because the dump refuses to list a file that is missing.
        data.createNewFile();

        final IniFileWriter contents = new IniFileWriter();
        contents.appendComment("CoreSight trace dump");
        contents.appendSection("trace");
        contents.appendProperty("metadata", "trace.ini");
        contents.appendProperty("buffer0", data.getName());
        // A null value is written as an empty property and reads back as "".
        contents.appendProperty("buffer1", null);
        contents.write(new File(dir, "contents.ini"));

        // LinkedHashMap keeps insertion order, which the key-order check at the end depends on.
        final Map<String, String> source = new LinkedHashMap<String, String>();
        source.put("name", "ETM_0");
        source.put("format", "etmv4");
        source.put("core", "Cortex-A53_0");
        // The key carries the register name and offset, so it reads back as register 0x10 with the
        // value 1.
        source.put("TRCCONFIGR(0x010)", "0x1");
        final IniFileWriter trace = new IniFileWriter();
        trace.appendSection("buffer0", "Trace data file ETB_0.bin");
        trace.appendProperty("format", "source_data");
        trace.appendProperty("sources", "trace_1");
        trace.appendSection("trace_1", "Trace source ETM_0");
        trace.appendProperties(source);
        trace.write(new File(dir, "trace.ini"));

        // Construction reads contents.ini and then the metadata file that it names.
        final TraceDumpDirectory dump = new TraceDumpDirectory(dir);
        assertEquals("trace.ini", dump.getContentsIniProperty("trace", "metadata"));
        assertEquals("", dump.getContentsIniProperty("trace", "buffer1"));
        assertEquals("source_data", dump.getMetadataProperty("buffer0", "format"));
        final TraceDumpDirectory.TraceStream stream = dump.getTraceStreams().get("ETM_0");
        assertEquals(Arrays.asList(data), stream.getPrimaryStreamFiles());
        assertEquals("Cortex-A53_0", stream.getSourceCore());
        assertEquals(Long.valueOf(1), stream.getRegisterProperty(0x10));
        assertEquals(Arrays.asList("name", "format", "core", "TRCCONFIGR(0x010)"), Arrays.asList(stream.getSection().keys().toArray()));
    }

    @Test
    public void parserSkipsCommentsAndTrimsAndMergesRepeatedSections() throws Exception
    {
        // The text has a property before any section, comment lines starting with "#" and ";", a
        // padded section name, a padded key and value, a line without "=", a blank line, and a
        // repeated [core].
        final String text = "orphan=1\n# comment=x\n[ core ]\n; key=ignored\n  R0 = 0x10  \nbad line\n\n[core]\nR1=a=b\nR0=0x20\n";
        final IniFile ini = IniFileParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));

        // The orphan property is dropped, and "[ core ]" and "[core]" merge after trimming.
        assertEquals(1, ini.sections().size());
        final IniFile.Section core = ini.section("core");
        // Keys keep the order in which they first appear. R0 keeps its first position but takes
        // the later value.
        assertEquals(Arrays.asList("R0", "R1"), Arrays.asList(core.keys().toArray()));
        assertEquals("0x20", core.property("R0"));
        // Only the first "=" splits the key from the value.
        assertEquals("a=b", core.property("R1"));
    }
}
