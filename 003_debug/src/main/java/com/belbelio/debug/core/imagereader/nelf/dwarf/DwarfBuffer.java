/*
 * Wraps an IByteBuffer with the reads a DWARF parser needs: fixed-size integers, LEB128 values,
 * zero-terminated strings, initial lengths and target-sized addresses. A base address travels with
 * the bytes, and readAddress adds it to each raw address read. Every read advances the one
 * position of the underlying buffer, so fields must be read in file order or after repositioning
 * with position(int). readBlock hands out a bounded sub-buffer and moves the main buffer past it.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.nelf.ELFBuffer;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.imagereaders.fileio.DataByteBuffer;
import com.belbelio.imagereaders.fileio.IByteBuffer;
import com.belbelio.util.Tuple;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * A wrapper around IByteBuffer to decouple DWARF from file IO
 * 
 *
 */
public class DwarfBuffer {

	protected final IByteBuffer buffer;
	protected final IAddress baseAddress;

	public DwarfBuffer(IByteBuffer buffer, IAddress baseAddress) {
		this.buffer = buffer;
		this.baseAddress = baseAddress;
	}
	
	public DwarfBuffer(IELFBuffer elfBuffer, IAddress baseAddress) {
		// Requires the ELFBuffer implementation and reads from the IByteBuffer it exposes; any
		// other IELFBuffer fails the cast.
		this.buffer = ((ELFBuffer)elfBuffer).getBuffer();
		this.baseAddress = baseAddress;
	}
	
	/**
	 * Constructs a buffer for the given data.
	 * @param data
	 * @param byteOrder
	 * @param baseAddress
	 */
	public DwarfBuffer(byte[] data, ByteOrder byteOrder, IAddress baseAddress) {
		this.buffer = new DataByteBuffer(data);
		// Byte order is fixed here; any order other than BIG_ENDIAN is read as little-endian.
		this.buffer.setBigEndian(byteOrder == ByteOrder.BIG_ENDIAN);
		this.baseAddress = baseAddress;
	}

	public IAddress getBaseAddress() {
		return baseAddress;
	}

	public void position(int position) throws IOException {
		this.buffer.seek(position);
	}

	public int position() throws IOException {
		return (int)this.buffer.position();
	}

	public int read2UnsignedBytes() throws IOException, ImageReaderException {
		return this.buffer.read2bytesUnsigned();
	}

	public long read4UnsignedBytes() throws IOException, ImageReaderException {
		return this.buffer.read4bytesUnsigned();
	}

	public long read8UnsignedBytes() throws IOException, ImageReaderException {
		return this.buffer.read8bytesUnsigned();
	}

	public int read2SignedBytes() throws IOException, ImageReaderException {
		return this.buffer.read2bytes();
	}

	public long read4SignedBytes() throws IOException, ImageReaderException {
		return this.buffer.read4bytes();
	}

	public long read8SignedBytes() throws IOException, ImageReaderException {
		return this.buffer.read8bytes();
	}
	
	public boolean hasMore() throws IOException {
		return (this.buffer.position() < this.buffer.length());
	}
	
	// Returns a tuple of dwarf 64 bit form indicator and dwarf field length
	public Tuple<Boolean, Long> readLength() throws IOException, ImageReaderException {
		// DWARF initial length: a 4-byte value of 0xffffffff marks the 64-bit format and is
		// followed by the real 8-byte length, so that marker followed by an 8-byte 32 gives (true,
		// 32). Any other 4-byte value is the length itself, with the flag false.
		long length = read4UnsignedBytes();
		boolean is64bit = false;
        if (length == 0xffffffffL) {
            length = read8UnsignedBytes();
            is64bit = true;
        }
        return new Tuple<Boolean, Long>(is64bit, length);
	}

	public long readTargetAddressSize(int addressSize) throws ImageReaderException, IOException {
		long address;
		// Only sizes 2, 4 and 8 are accepted; any other size throws DwarfException before any
		// bytes are consumed.
		switch(addressSize) {
			case 2:
				address = buffer.read2bytesUnsigned();
				break;
			case 4:
				address = buffer.read4bytesUnsigned();
				break;
			case 8:
				address = buffer.read8bytesUnsigned();
				break;
			default:
				throw new DwarfException(Messages.INVALID_ADDRESS_SIZE.format(addressSize));
		}
		return address;
	}

	public IAddress readAddress(int addressSize) throws AddressFormatException, ImageReaderException, IOException {
		// The raw target value is treated as an offset from baseAddress, so a 4-byte 0x100 read
		// with base 0x8000 yields 0x8100.
		return this.baseAddress.addOffset(this.readTargetAddressSize(addressSize));
	}
	
	public short readFlag() throws IOException, ImageReaderException {
		return this.buffer.read1byteUnsigned();
	}
	
	public short readUnsignedByte() throws IOException, ImageReaderException {
		return this.buffer.read1byteUnsigned();
	}
	
	public short readSignedByte() throws IOException, ImageReaderException {
		return this.buffer.read1byte();
	}
	
	public long read4Or8UnsignedBytes(boolean is64bit) throws IOException, ImageReaderException {
		if (is64bit) {
			return read8UnsignedBytes();
		} else {
			return read4UnsignedBytes();
		}
	}
	
	public long readUnsignedLEB128() throws IOException, ImageReaderException {
		return this.buffer.readLEB128Unsigned();
	}
	
	public long readSignedLEB128() throws IOException, ImageReaderException {
		return this.buffer.readLEB128();
	}
	
	public String readString() throws IOException, ImageReaderException {
		return this.buffer.readZeroTerminatedString();
	}
	
	public DwarfBuffer readBlock(long length) throws IOException {
		long blockStart = this.buffer.position();
		// The sub-buffer covers length bytes from the current position and keeps the same base
		// address. The main position then moves to the end of the block, so the caller continues
		// with the field that follows it.
		DwarfBuffer blockBuffer = new DwarfBuffer(this.buffer.createSubBuffer(blockStart, length), this.baseAddress);
		this.buffer.seek(blockStart+length);
		return blockBuffer;
	}
	
	public int remaining() throws IOException {
		return (int)(this.buffer.length() - this.buffer.position());
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("DwarfBuffer(baseAddress = ")
				.append(this.baseAddress)
				.append(", buffer = ")
				.append(this.buffer)
				.append(")")
				.toString();
	}
	
	public boolean containsUnrelocatedData() {
		boolean isInvalidRange = false;
		try {
			// Only the unread part is checked, from the current position to the end; an
			// IOException leaves the answer false.
			isInvalidRange = this.buffer.isInvalidRange(this.buffer.position(), this.buffer.length());
		} catch (IOException e) {
			// Do nothing
		}
		return isInvalidRange;
	}
}
