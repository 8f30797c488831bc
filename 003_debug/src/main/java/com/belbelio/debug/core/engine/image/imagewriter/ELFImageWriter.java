package com.belbelio.debug.core.engine.image.imagewriter;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.image.IImageWriter;
import com.belbelio.debug.core.interfaces.image.ImageException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class that handles writing a single memory image into a 32 or 64 bit ELF file
 */
public class ELFImageWriter implements IImageWriter {

// The offset in the file that the ProgramHeader should be written to
    private static final int HEADER32_SIZE = 52;

// The offset in the file that the ProgramHeader should be written to
    private static final int HEADER64_SIZE = 64;

// The size of the ProgramHeader for the 32bit Elf format
    private static final int PHEADER32_SIZE = 32;

// The size of the ProgramHeader for the 64bit Elf format
    private static final int PHEADER64_SIZE = 56;

    /**
     * The is64 bit property for ELF files.
     */
    private final boolean is64bit;

    /**
     * The machine value property for the ELF file.
     */
    private final int machine;

    /**
     * The byte order of the image, set when the header is written
     */
    private ByteOrder byteOrder;

    /**
     * The OutputStream used to do the writing
     */
    private OutputStream stream;

    /**
     * machineVal is written unchanged as e_machine. The byte order is not known until writeHeader.
     */
    public ELFImageWriter(boolean is64bit, int machineVal) {
        this.is64bit = is64bit;
        this.machine = machineVal;
    }

    @Override
    public void openFile(File file, boolean append) throws IOException, ImageException {
        // Refused because e_phoff and p_offset are absolute positions that assume the ELF header
        // starts the file.
        if (append == true) {
            throw new ImageException(Messages.UNABLE_TO_APPEND);
        }
        stream = new FileOutputStream(file);
    }

    @Override
    public void writeHeader(ByteOrder byteOrder) throws IOException {

        // Must be set before any multi-byte write. write2Bytes, write4Bytes and write8Bytes use
        // little-endian only for LE, and big-endian for any other value, including null.
        this.byteOrder = byteOrder;

        if (is64bit) {
            writeByte(0x7f);
            writeByte(0x45);
            writeByte(0x4c);
            writeByte(0x46);

            // e_ident: class 2 is 64-bit, data encoding is 1 for LE and 2 otherwise, version is 1,
            // then zero padding to 16 bytes.
            writeByte(0x02);
            if (byteOrder == ByteOrder.LE) {
                writeByte(0x01);
            } else {
                writeByte(0x02);
            }
            writeByte(0x01);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            // e_type 2 (executable), e_machine, e_version 1, e_entry 0, e_phoff right after this
            // 64-byte header, and e_shoff 0.
            write2Bytes(0x02);
            write2Bytes(machine);
            write4Bytes(0x01);
            write8Bytes(0x0000000000000000L);
            write8Bytes(HEADER64_SIZE);
            write8Bytes(0x0000000000000000L);

            // BE8 differs from the other orders only by bit 0x00800000 in e_flags.
            if (byteOrder == ByteOrder.BE8) {
                write4Bytes(0x05800000);
            } else {
                write4Bytes(0x05000000);
            }

            // "size of this header"
            write2Bytes(HEADER64_SIZE);
            // "size of a program header (one total)"
            write2Bytes(PHEADER64_SIZE);
            // "number of program headers"
            write2Bytes(0x01);
            // e_shentsize, e_shnum and e_shstrndx are 0 because the file carries no section
            // headers.
            write2Bytes(0x00);
            write2Bytes(0x00);
            write2Bytes(0x00);
        } else {
            // elf file magic number 0x7f45 4c46
            writeByte(0x7f);
            writeByte(0x45);
            writeByte(0x4c);
            writeByte(0x46);
            // word size is 32bit
            writeByte(0x01);
            // Data encoding byte: 1 for little-endian, 2 for any other order.
            if (byteOrder == ByteOrder.LE) {
                writeByte(0x01);
            } else {
                writeByte(0x02);
            }
            // ELF version 1, followed by zero padding up to the 16-byte identification block.
            writeByte(0x01);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            writeByte(0x00);
            // file type 2, executable
            write2Bytes(0x02);
            write2Bytes(machine);
            // e_version is 1.
            write4Bytes(0x01);
            // entry point, currently set to 0
            write4Bytes(0x00);
            //Start address of the program headers
            write4Bytes(HEADER32_SIZE);
            //start address of the section header
            write4Bytes(0x00);

            if (byteOrder == ByteOrder.BE8) {
                write4Bytes(0x05800000);
            } else {
                write4Bytes(0x05000000);
            }

            // "size of this header"
            write2Bytes(HEADER32_SIZE);
            // "size of a program header (one total)"
            write2Bytes(PHEADER32_SIZE);
            // "number of program headers"
            write2Bytes(0x01);

            // size of a section header
            write2Bytes(0x00);
            // number of section headers
            write2Bytes(0x00);
            // section name string table index
            write2Bytes(0x00);
        }
    }

    /**
     * Writes one program header, then the data. p_offset is 0x78 (64 + 56) for 64-bit and 0x54 (52
     * + 32) for 32-bit, so the data starts right after the single program header. The ELF header
     * declares exactly one program header, so only one block per file is described by it. The
     * 32-bit layout keeps only the low 32 bits of the address, and p_flags comes after p_memsz as
     * ELF32 requires.
     */
    @Override
    public void writeBlock(IAddress address, byte[] data) throws IOException, AddressFormatException {

        // program header for the block
        if (is64bit) {            
            // segment type 1, loadable
            write4Bytes(0x00000001);
            // flags, this makes the file writable and allocatable
            write4Bytes(0x00000006);
            // 64/32-bit Offset of the segment in the file image(p_offset)
            write8Bytes(0x78); 
            //Address in virtual memory (p_vaddr)
            write8Bytes(address.getAddress());
            //Offset in Physical memory (p_paddr)
            write8Bytes(address.getAddress());
            //Size of the segment in the file in bytes (p_filesz)
            write8Bytes(data.length);
            //size of the memory the segment occupies (p_memsz)
            write8Bytes(data.length);
            //alignment set to 0x00 (p_align)
            write8Bytes(0x0);

        } else {
            // segment type 1, loadable
            write4Bytes(0x00000001);
            // 64/32-bit Offset of the segment in the file image(p_offset)
            write4Bytes(0x54);
            //Address in virtual memory (p_vaddr)
            write4Bytes((int) address.getAddress());
            //Offset in Physical memory (p_paddr)
            write4Bytes((int) address.getAddress());
            //Size of the segment in the file in bytes (p_filesz)
            write4Bytes(data.length);
            //size of the memory the segment occupies (p_memsz)
            write4Bytes(data.length);
            // flags, this makes the file writable and allocatable
            write4Bytes(0x00000006);
            //alignment set to 0x00 (p_align)
            write4Bytes(0x0);
        }

        // write the data out
        writeBytes(data);
    }

    @Override
    public void writeFooter() {
        // currently blank no additional information is required 
    }

    @Override
    public void closeFile() throws IOException {
        stream.close();
    }

    /**
     * For example, 0x78 in LE is written as 78 00 00 00 00 00 00 00; any other order writes these
     * bytes reversed.
     */
    private void write8Bytes(long data) throws IOException {
        if (byteOrder == ByteOrder.LE) {
            stream.write((int) ((data) & 0xff));
            stream.write((int) ((data >> 8) & 0xff));
            stream.write((int) ((data >> 16) & 0xff));
            stream.write((int) ((data >> 24) & 0xff));
            stream.write((int) ((data >> 32) & 0xff));
            stream.write((int) ((data >> 40) & 0xff));
            stream.write((int) ((data >> 48) & 0xff));
            stream.write((int) ((data >> 56) & 0xff));
        } else {
            stream.write((int) ((data >> 56) & 0xff));
            stream.write((int) ((data >> 48) & 0xff));
            stream.write((int) ((data >> 40) & 0xff));
            stream.write((int) ((data >> 32) & 0xff));
            stream.write((int) ((data >> 24) & 0xff));
            stream.write((int) ((data >> 16) & 0xff));
            stream.write((int) ((data >> 8) & 0xff));
            stream.write((int) ((data) & 0xff));
        }

    }

    /**
     * Same rule as write8Bytes over 4 bytes; 0x05000000 in LE is written as 00 00 00 05.
     */
    private void write4Bytes(int data) throws IOException {
        if (byteOrder == ByteOrder.LE) {
            stream.write(data & 0xff);
            stream.write((data >> 8) & 0xff);
            stream.write((data >> 16) & 0xff);
            stream.write((data >> 24) & 0xff);
        } else {
            stream.write((data >> 24) & 0xff);
            stream.write((data >> 16) & 0xff);
            stream.write((data >> 8) & 0xff);
            stream.write(data & 0xff);
        }
    }

    private void write2Bytes(int data) throws IOException {
        if (byteOrder == ByteOrder.LE) {
            stream.write(data & 0xff);
            stream.write((data >> 8) & 0xff);
        } else {
            stream.write((data >> 8) & 0xff);
            stream.write(data & 0xff);
        }
    }

    /**
     * Single bytes are written raw, so byte order does not apply.
     */
    private void writeByte(int data) throws IOException {
        stream.write(data);
    }

    private void writeBytes(byte[] data) throws IOException {
        stream.write(data);
    }
}
