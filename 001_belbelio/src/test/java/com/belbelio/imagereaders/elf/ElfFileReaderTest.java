/*
 * Compiles a small C program with gcc into a temporary folder and reads the output with
 * ElfFileReader and with the flash programmer's image reader. The tests find sections by name
 * through the section-name string table and gather symbols with processSymbolTable. They then
 * follow symbol values into section bytes, load regions and relocation entries. Where gcc or the
 * requested options are not available, the tests are skipped rather than failed.
 */
package com.belbelio.imagereaders.elf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.debug.flashprogrammer.FlashProgrammerException;
import com.belbelio.debug.flashprogrammer.IImageReader;
import com.belbelio.debug.flashprogrammer.ILoadRegion;
import com.belbelio.debug.flashprogrammer.ImageReaderFactory;
import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads ELF files that gcc builds from a tiny C file.
 */
public class ElfFileReaderTest
{
    /**
     * counter starts at 5 so that its bytes can be found in the built file, and add reads counter
     * so that the object file needs a relocation for it.
     */
    private static final String SOURCE = "int counter = 5;\nint add(int a) { return a + counter; }\nint main(void) { return add(1); }\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** @return the file that gcc made with these options, skipping the test where gcc can't */
    private File gcc(String output, String... options) throws Exception
    {
        final File source = new File(folder.getRoot(), "tiny.c");
        Files.write(source.toPath(), SOURCE.getBytes("US-ASCII"));
        final File result = new File(folder.getRoot(), output);
        // -O0 is always passed, and the extra options follow the source path.
        final List<String> command = new ArrayList<String>(List.of("gcc", "-O0", "-o", result.getPath(), source.getPath()));
        command.addAll(List.of(options));
        int exitCode;
        try
        {
            // inheritIO sends gcc's messages to the test output, and waitFor blocks until the
            // compile ends.
            exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
        }
        catch (IOException noGcc)
        {
            // A missing gcc and a failed compile both end with a nonzero code, which the
            // assumption below turns into a skipped test.
            exitCode = -1;
        }
        Assume.assumeTrue("gcc " + String.join(" ", options) + " is not available", exitCode == 0);
        return result;
    }

    private static Map<String, Elf_Shdr> sectionsByName(ElfFileReader reader) throws IOException
    {
        // Section names are offsets into the string table whose index the ELF header gives, so
        // that table is read first and then passed to getName.
        final IByteBuffer names = reader.getSection(reader.getElfHeader().getIndexOfSectionNameTable());
        final Map<String, Elf_Shdr> result = new HashMap<String, Elf_Shdr>();
        for (Elf_Shdr section : reader.readSectionHeaders())
        {
            // If two sections shared a name, the later header would replace the earlier one.
            result.put(section.getName(names), section);
        }
        return result;
    }

    /** @return the symbols by name, and by "#" and their number in the table */
    private static Map<String, Elf_Sym> symbols(ElfFileReader reader, Elf_Shdr symbolTable) throws IOException
    {
        final Map<String, Elf_Sym> result = new HashMap<String, Elf_Sym>();
        // The callback gets the symbol, the string table and the symbol's byte offset in the
        // table, and it returns true for each symbol.
        reader.processSymbolTable(symbolTable, (sym, strings, offset) -> {
            try
            {
                strings.seek(sym.st_name);
                result.put(strings.readZeroTerminatedString(), sym);
                // The byte offset divided by the entry size is the symbol's number. For example,
                // offset 48 with 16-byte entries gives "#3", the key the relocation test uses.
                result.put("#" + offset / symbolTable.sh_entsize, sym);
                return true;
            }
            catch (IOException e)
            {
                // A checked IOException cannot leave the lambda, so it is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        return result;
    }

    @Test
    public void readsAnExecutable() throws Exception
    {
        final ElfFileReader reader = new ElfFileReader(gcc("tiny"));
        final Elf_Ehdr header = reader.getElfHeader();
        final List<Elf_Shdr> sections = reader.readSectionHeaders();
        assertEquals(header.getNumberOfSectionHeaders(), sections.size());

        final Map<String, Elf_Sym> symbols = symbols(reader, sectionsByName(reader).get(".symtab"));
        // The low four bits of st_info hold the ELF symbol type: 2 for a function and 1 for a data
        // object. counter is a 4-byte int.
        assertEquals(2, symbols.get("main").st_info & 0xF);
        final Elf_Sym counter = symbols.get("counter");
        assertEquals(1, counter.st_info & 0xF);
        assertEquals(4, counter.st_size);

        // The variable's initial value, from its section.
        final Elf_Shdr data = sections.get(counter.st_shndx);
        final IByteBuffer sectionBytes = reader.getSection(data);
        // In an executable st_value is a virtual address, so subtracting the section's sh_addr
        // gives the offset within the section's bytes.
        sectionBytes.seek(counter.st_value - data.sh_addr);
        assertEquals(5, sectionBytes.read4bytes());

        for (Elf_Phdr segment : reader.readProgramHeaders())
        {
            // Program header type 2 is the dynamic segment, so tags are checked only for
            // dynamically linked output.
            if (segment.p_type == 2)
            {
                final List<Long> tags = new ArrayList<Long>();
                // List.add returns true, so the callback returns false exactly on tag 0, the end
                // marker. The asserts check that this tag was recorded last and that a
                // needed-library entry (tag 1) came before it.
                reader.processDynamicSegment(segment, (entry, offset) -> tags.add(entry.d_tag) && (entry.d_tag != 0));
                assertTrue("DT_NEEDED in " + tags, tags.contains(1L));
                assertEquals(0L, (long) tags.get(tags.size() - 1));
            }
        }
    }

    @Test
    public void flashProgrammerLoadsTheSegmentsOfAnExecutable() throws Exception
    {
        final File executable = gcc("tiny");
        final ElfFileReader reader = new ElfFileReader(executable);
        // The address comes from ElfFileReader, and the same file is then opened through
        // ImageReaderFactory so the two readers are checked against each other.
        final long counter = symbols(reader, sectionsByName(reader).get(".symtab")).get("counter").st_value;

        final IImageReader image = ImageReaderFactory.getReader(executable);
        int found = 0;
        for (ILoadRegion region : image.getLoadRegions())
        {
            // A region covers the addresses from its start up to, but not including, start plus
            // size. counter must fall in exactly one region.
            if ((region.getAddress() <= counter) && (counter < region.getAddress() + region.getData().getSize()))
            {
                region.getData().seek(counter - region.getAddress());
                // The expected bytes {5, 0, 0, 0} assume a little-endian target.
                assertArrayEquals(new byte[] { 5, 0, 0, 0 }, region.getData().getData(4));
                found++;
            }
        }
        image.close();
        assertEquals(1, found);

        try
        {
            // The C source is not ELF, so the factory refuses it; only the message code is
            // checked.
            ImageReaderFactory.getReader(new File(folder.getRoot(), "tiny.c"));
            fail("C source read as ELF");
        }
        catch (FlashProgrammerException e)
        {
            assertEquals(13, e.getFormattedMessage().getCode());
        }
    }

    @Test
    public void readsA32BitRelocatableObject() throws Exception
    {
        // -m32 needs 32-bit support, or the test is skipped. -c stops at an object file, and
        // -fno-pic gives the absolute reference to counter that the relocation check looks for.
        final ElfFileReader reader = new ElfFileReader(gcc("tiny.o", "-m32", "-fno-pic", "-c"));
        final Elf_Ehdr header = reader.getElfHeader();
        // e_ident[4] is the ELF class byte, which is 1 for a 32-bit file.
        assertEquals(1, header.e_ident[4]);
        assertEquals(Elf_Ehdr.ET_REL, header.e_type);

        final Map<String, Elf_Shdr> sections = sectionsByName(reader);
        final Elf_Shdr symbolTable = sections.get(".symtab");
        // A 32-bit symbol entry is 16 bytes.
        assertEquals(16, symbolTable.sh_entsize);
        final Map<String, Elf_Sym> symbols = symbols(reader, symbolTable);

        // Each relocation of .text (8 bytes: offset, then info with the symbol number above the
        // type) names its symbol by number; the one of type R_386_32 is "counter".
        final Elf_Shdr relocations = sections.get(".rel.text");
        // For a relocation section, sh_info is the index of the section it applies to; matching
        // file offsets shows that this index points at .text.
        assertEquals(sections.get(".text").sh_offset, reader.readSectionHeaders().get((int) relocations.sh_info).sh_offset);
        final IByteBuffer entries = reader.getSection(relocations);
        boolean found = false;
        while (entries.position() < entries.length())
        {
            // The offset word is read only to move on to the info word.
            entries.read4bytes();
            final long info = entries.read4bytesUnsigned();
            // For example, info 0x501 names symbol 5 with relocation type 1. Comparing st_name
            // with the "#5" entry checks that getSymbol numbers symbols the same way as the
            // offsets passed to the callback.
            final Elf_Sym byNumber = reader.getSymbol(symbolTable, info >>> 8);
            assertEquals(symbols.get("#" + (info >>> 8)).st_name, byNumber.st_name);
            found |= ((info & 0xFF) == 1) && (byNumber.st_name == symbols.get("counter").st_name);
        }
        assertTrue(found);
    }
}
