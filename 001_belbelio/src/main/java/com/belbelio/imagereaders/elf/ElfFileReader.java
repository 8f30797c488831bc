package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.UnrecognisedFileFormatException;
import com.belbelio.imagereaders.fileio.DataByteBuffer;
import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an ELF file (ELF32 or ELF64, either byte order): its header, section and program headers,
 * the contents of sections and segments, and the entries of symbol tables and dynamic sections.
 * The file is mapped into memory once; every read goes through a window onto that mapping, so one
 * reader may serve several threads. Section and segment contents come back as copies, which the
 * caller may change (to relocate them, for example).
 */
public class ElfFileReader implements Closeable
{
    private static final long SHT_NOBITS = 8;

    private final IByteBuffer buffer;

    private final boolean elf64;

    private final boolean bigEndian;

    private final Elf_Ehdr header;

    /**
     * @param file the ELF file
     * @throws java.io.FileNotFoundException if the file can't be opened
     * @throws UnrecognisedFileFormatException if it is not an ELF file
     */
    public ElfFileReader(File file) throws IOException
    {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            buffer = new DataByteBuffer(raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length()));
        }
        final byte[] ident = new byte[16];
        if (buffer.length() >= 52)
        {
            buffer.readBytes(ident);
        }
        if ((ident[0] != 0x7F) || (ident[1] != 'E') || (ident[2] != 'L') || (ident[3] != 'F'))
        {
            throw new UnrecognisedFileFormatException("Not an ELF file: " + file);
        }
        // An unknown class is read as ELF32 and an unknown data encoding as big-endian; the
        // callers judge the identification bytes themselves.
        elf64 = ident[4] == 2;
        bigEndian = ident[5] != 1;
        buffer.setBigEndian(bigEndian);
        header = new Elf_Ehdr(ident, buffer, elf64);
        if ((header.e_shoff != 0) && ((header.e_shnum == 0) || (header.e_shstrndx == Elf_Ehdr.SHN_XINDEX)
                        || (header.e_phnum == Elf_Ehdr.PN_XNUM)))
        {
            final Elf_Shdr first = readSectionHeader(0);
            if (header.e_shnum == 0)
            {
                header.numberOfSectionHeaders = first.sh_size;
            }
            if (header.e_shstrndx == Elf_Ehdr.SHN_XINDEX)
            {
                header.indexOfSectionNameTable = first.sh_link;
            }
            if (header.e_phnum == Elf_Ehdr.PN_XNUM)
            {
                header.numberOfSegmentHeaders = first.sh_info;
            }
        }
    }

    /**
     * The file is mapped, so the system's page cache holds its blocks; the cache sizes that this
     * form takes are not needed.
     */
    public ElfFileReader(File file, int cacheBlocks, long blockSize, int cacheEntries) throws IOException
    {
        this(file);
    }

    /** @return a window onto the file, in its byte order */
    private IByteBuffer window(long offset, long size) throws IOException
    {
        return buffer.createSubBuffer(offset, size);
    }

    /** @return a copy of the bytes, in the file's byte order */
    private IByteBuffer copy(long offset, long size) throws IOException
    {
        final byte[] bytes = new byte[(int) size];
        window(offset, size).readBytes(bytes);
        final IByteBuffer result = new DataByteBuffer(bytes);
        result.setBigEndian(bigEndian);
        return result;
    }

    public Elf_Ehdr getElfHeader()
    {
        return header;
    }

    /**
     * @return the whole file, read only
     */
    public IByteBuffer getBuffer()
    {
        return buffer;
    }

    private Elf_Shdr readSectionHeader(long index) throws IOException
    {
        return new Elf_Shdr(window(header.e_shoff + index * header.e_shentsize, header.e_shentsize), elf64);
    }

    /**
     * @return the section headers in section order
     */
    public List<Elf_Shdr> readSectionHeaders() throws IOException
    {
        final List<Elf_Shdr> result = new ArrayList<Elf_Shdr>();
        for (long i = 0; (header.e_shoff != 0) && (i < header.getNumberOfSectionHeaders()); i++)
        {
            result.add(readSectionHeader(i));
        }
        return result;
    }

    /**
     * @return the program headers in file order
     */
    public List<Elf_Phdr> readProgramHeaders() throws IOException
    {
        final List<Elf_Phdr> result = new ArrayList<Elf_Phdr>();
        for (long i = 0; (header.e_phoff != 0) && (i < header.getNumberOfSegmentHeaders()); i++)
        {
            result.add(new Elf_Phdr(window(header.e_phoff + i * header.e_phentsize, header.e_phentsize), elf64));
        }
        return result;
    }

    /**
     * @param index the section's number
     */
    public IByteBuffer getSection(long index) throws IOException
    {
        return getSection(readSectionHeader(index));
    }

    /**
     * @return a copy of the section's contents; empty for a section that takes no room in the file
     */
    public IByteBuffer getSection(Elf_Shdr section) throws IOException
    {
        return copy(section.sh_offset, (section.sh_type == SHT_NOBITS) ? 0 : section.sh_size);
    }

    /**
     * @return a copy of the segment's bytes in the file
     */
    public IByteBuffer getSegment(Elf_Phdr segment) throws IOException
    {
        return copy(segment.p_offset, segment.p_filesz);
    }

    private long symbolSize(Elf_Shdr symbolTable)
    {
        return (symbolTable.sh_entsize != 0) ? symbolTable.sh_entsize : (elf64 ? 24 : 16);
    }

    /**
     * @return entry number index of the symbol table
     */
    public Elf_Sym getSymbol(Elf_Shdr symbolTable, long index) throws IOException
    {
        final long size = symbolSize(symbolTable);
        return new Elf_Sym(window(symbolTable.sh_offset + index * size, size), elf64);
    }

    /**
     * Hands each entry of the symbol table, with the string table that its sh_link names, to the
     * callback until the callback answers false.
     */
    public void processSymbolTable(Elf_Shdr symbolTable, IElfSymCallback callback) throws IOException
    {
        final IByteBuffer strings = getSection(symbolTable.sh_link);
        final long size = symbolSize(symbolTable);
        final IByteBuffer entries = window(symbolTable.sh_offset, symbolTable.sh_size);
        for (long offset = 0; offset + size <= symbolTable.sh_size; offset += size)
        {
            entries.seek(offset);
            if (!callback.proccess(new Elf_Sym(entries, elf64), strings, offset))
            {
                break;
            }
        }
    }

    public void processDynamicSection(Elf_Shdr section, IElfDynCallback callback) throws IOException
    {
        processDynamic(window(section.sh_offset, section.sh_size), callback);
    }

    public void processDynamicSegment(Elf_Phdr segment, IElfDynCallback callback) throws IOException
    {
        processDynamic(window(segment.p_offset, segment.p_filesz), callback);
    }

    /**
     * Hands each entry to the callback until the callback answers false or the entries end.
     */
    private void processDynamic(IByteBuffer entries, IElfDynCallback callback) throws IOException
    {
        final int size = elf64 ? 16 : 8;
        for (long offset = 0; offset + size <= entries.length(); offset += size)
        {
            if (!callback.process(new Elf_Dyn(entries, elf64), offset))
            {
                break;
            }
        }
    }

    /**
     * The mapping is released when the reader is no longer referenced.
     */
    @Override
    public void close() throws IOException
    {
    }
}
