package com.belbelio.debug.core.imagereader.intel32;

import com.belbelio.debug.core.imagereader.AbstractHexParser;
import com.belbelio.debug.core.imagereader.AbstractHexRecord;
import com.belbelio.debug.core.imagereader.EmptyFileException;
import com.belbelio.debug.core.imagereader.FileFormatException;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.asciihex.RecordParseException;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32Virtual;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Intel32Parser extends AbstractHexParser {
	private boolean foundEOF = false;
	/**
	 * The line count is 1-based so parse errors report the line number as a user would count it.
	 */
	private int linecount = 1;
	/**
	 * Extended address values persist across records. Each one applies to every following data
	 * record until another record of the same type replaces it.
	 */
	private long offsetAddr = 0, segmentAddr = 0;
	private IAddress executionStartAddr = null;
	private long streamProgress = 0;

	/**
	 * Constructor for Intel32Parser.
	 * 
	 * @param loadAddress
	 *            the load address used to calculate the offset
	 * @throws DebugException
	 *             if the parser cannot be constructed
	 */
	public Intel32Parser(IAddress loadAddress) throws PropertyException, DebugException {
		super(loadAddress);
	}

	/**
	 * Returns the execution start address from a start linear address record, if one was read.
	 * <p>
	 * Otherwise null is returned.
	 * 
	 * @return the execution start address, or null.
	 */
	@Override
	public IAddress getExecutionStartAddress() {
		return executionStartAddr;
	}

	/**
	 * Checks that the specified file is in the correct format and if so generates <code>Record</code> objects for each data element within the file and inserts them into the record list.
	 *
	 * @param fileInputStream
	 *            the input file stream containing the sections
	 * @throws IOException
	 *             when upper stream close causes an error
	 * @throws FileFormatException
	 *             if the file is not in the correct format
	 * @throws EmptyFileException
	 *             if no records were found within the file
	 */
	@Override
	public void createRecordList(InputStream fileInputStream) throws IOException, FileFormatException, EmptyFileException {
		BufferedReader is = openStream(fileInputStream);

		// Pass through file stream checking its valid and creating records
		String rawRecord = null;
		while ((rawRecord = is.readLine()) != null) {
			Intel32Record record = (Intel32Record) createRecord();

			try {
				record.parseRecord(rawRecord);
				// The line number stored with each record matches the one used in error messages.
				record.setFilePosition(linecount);

				if (record.getType() == Intel32Record.TYPE_EOF) {
					// Lines after the EOF record are never read or validated.
					processEOFRecord();
					break;
				}
				else if (record.getType() == Intel32Record.TYPE_EXTENDED_SEGMENT_ADDRESS) {
					processExtendedSegmentAddressRecord(record);

				}
				else if (record.getType() == Intel32Record.TYPE_START_SEGMENT_ADDRESS) {
					// Start segment address records are ignored

				}
				else if (record.getType() == Intel32Record.TYPE_EXTENDED_LINEAR_ADDRESS) {
					processExtendedLinearAddressRecord(record);
				}
				else if (record.getType() == Intel32Record.TYPE_START_LINEAR_ADDRESS) {
					processStartLinearAddressRecord(record);
				}
				else if (record.getType() == Intel32Record.TYPE_DATA) {
					processDataRecord(record);
					// The load offset is added after the segment and linear parts, so the base
					// address property shifts the whole image.
					record.setAbsDataAddress(record.getAbsDataAddress() + getLoadOffset());
					insertRecordIntoList(record);
				}

				// The count advances only after a successful parse. On failure, linecount still
				// names the offending line.
				linecount++;
			}
			catch (RecordParseException e) {
				throw new FileFormatException(Messages.PARSE_ERROR.format(Integer.valueOf(linecount), e.getMessage()));
			}

			// The progress value is estimated from the bytes the stream reports as still
			// available.
			streamProgress = getStreamLength() - fileInputStream.available();
		}

		// A file that ends without an EOF record is rejected even if every line parsed.
		if (!foundEOF) {
			throw new FileFormatException(Messages.UNABLE_FIND_EOF);
		}
	}

	private void processEOFRecord() {
		this.foundEOF = true;
	}

	private void processExtendedSegmentAddressRecord(Intel32Record record) throws RecordParseException {
		segmentAddr = record.getDataAs32BitAddress();
	}

	private void processExtendedLinearAddressRecord(Intel32Record record) throws RecordParseException {
		offsetAddr = record.getDataAs32BitAddress();
	}

	private void processStartLinearAddressRecord(Intel32Record record) throws RecordParseException {

		try {
			// The start address keeps all 32 bits formed from the record's data bytes.
			executionStartAddr = new AddressARM32Virtual(record.getDataAs32BitAddress());
		}
		catch (AddressFormatException afe) {
			throw new RecordParseException(afe.getFormattedMessage());
		}
		
	}

	private void processDataRecord(Intel32Record record) throws RecordParseException {
		// Linear and segment parts are both added to the record's 16-bit offset. For example,
		// linear 0x0800 gives 0x08000000 and segment 0x1000 gives 0x10000.
		long absOffset = (offsetAddr << 16) + (segmentAddr << 4);
		long absAddress = record.getLoadOffset() + absOffset;

		record.setAbsDataAddress(absAddress);
	}

	/**
	 * Get the current progress when reading the stream.
	 *
	 * @return the number of bytes read from the stream
	 */
	@Override
	public long getStreamReadingProgress() {
		return streamProgress;
	}

	@Override
	protected AbstractHexRecord createRecord() {
		return new Intel32Record();
	}

	@Override
	protected BufferedReader openStream(InputStream fis) throws FileNotFoundException {
		return new BufferedReader(new InputStreamReader(fis));
	}
}
