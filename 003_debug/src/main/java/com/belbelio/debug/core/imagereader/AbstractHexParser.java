package com.belbelio.debug.core.imagereader;

import com.belbelio.debug.core.imagereader.asciihex.RecordParseException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.blocks.IDataBlock;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.properties.PropertyException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Abstract ascii hex parser implementation
 */
public abstract class AbstractHexParser
{

    /**
     * Upper bound, in data bytes, on one merged index entry. With 16-byte records an entry holds
     * at most 25 records (400 / 16), so a lookup never scans more than 25 lines from the entry's
     * first line.
     */
    private static final long MAX_INDEX_ENTRY_SIZE =
	    400;

    private List<IDataBlock> dataBlockList;

    /** Sorted set of record index entries */
    private SortedSet<IndexEntry> imageIndex = null;

    /** Image reader */
    private IImageReader imageReader = null;

    /**
     * Stream length
     */
    public long streamLength = -1;

    /**
     * Original input stream (e.g. to check available bytes)
     */
    private FileInputStream inputStream;

    /**
     * Index of the current line of the file.
     */
    private long currentLine = -1;

    /**
     * Buffered version of the input stream (used to get readLine() function)
     */
    private BufferedReader bufferedStream;

    /**
     * Base address specified for loading
     */
    private final IAddress baseAddress;

    /**
     * Hex Parser constructor
     * 
     * @param baseAddress the reference base address for this image
     * @throws PropertyException When an error occurs retrieving a property.
     * @throws DebugException    When an error occurs retrieving properties.
     */
    public AbstractHexParser(IAddress baseAddress) throws PropertyException, DebugException
    {
	// Entries are ordered and deduplicated by IndexEntry.compareTo, which looks only at the start
	// address. Two entries with the same start address therefore count as the same element.
	imageIndex = new TreeSet<IndexEntry>(new Comparator<IndexEntry>()
	{
	    public int compare(IndexEntry o1, IndexEntry o2)
	    {
		return o1.compareTo(o2);
	    }
	});

	this.baseAddress = baseAddress;
    }

    /**
     * Set ImageReader to be used when parsing records.
     * @param imageReader ImageReader to be used when parsing records.
     */
    public void setImageReader(IImageReader imageReader)
    {
	this.imageReader = imageReader;
    }

    /**
     * This function opens the hex files and calculates the stream length.
     *
     * @param file File to open and parse.
     * @throws IOException If there was a problem accessing the file.
     */
    public void initialiseFile(File file) throws IOException
    {
	this.inputStream = new FileInputStream(file);
	// Read before any byte is consumed, so the figure covers the whole file.
	this.streamLength = inputStream.available();
    }

    /**
     * This function goes through the file parsing the records and generating the indices.
     *
     * @throws IOException If there was a problem accessing file.
     */
    public void parseFile() throws IOException, FileFormatException, EmptyFileException
    {
	// Records must be indexed before blocks can be derived from the index. The stream is closed
	// afterwards, and later record lookups reopen the file through checkStreamNeedsReopening.
	createRecordList(inputStream);
	generateDataBlocks();

	// Clean up after indexing is done
	if (this.inputStream != null)
	{
	    this.inputStream.close();
	    this.inputStream = null;
	}
    }

    /**
     * Function to retrieve streamLength or "-1" if the parser hasn't seen a file yet.
     *
     * @return Returns the streamLength (of the input stream)
     */
    public long getStreamLength()
    {
	return this.streamLength;
    }

    /**
     * Function for child concreteHexClass to implement to create the record list.
     * @throws FileFormatException 
     * @throws EmptyFileException 
     */
    protected abstract void createRecordList(InputStream inputStream) throws IOException, FileFormatException,
            EmptyFileException;

    /**
     * Function for child concreteHexClass to implement to work out where in the file we
     * are.
     * @return the inputed stream offset
     */
    public abstract long getStreamReadingProgress();

    /**
     * Function for child concreteHexClass to get the address from the file, 
     * which says where code execution should start.
     * 
     * @return The address in the file determining where the execution entry point is.
     */
    public abstract IAddress getExecutionStartAddress();

    /**
     * Generate contiguous blocks in data indexes, ignoring any
     * gaps between them, i.e. ensure indexes are contiguous.
     * @throws EmptyFileException Occured when the parsed file is empty.
     */
    protected void generateDataBlocks() throws EmptyFileException
    {
	// Walks entries in ascending address order and joins entries whose ranges touch. For example,
	// entries at 0x100 (size 0x10) and 0x110 (size 0x20) give one block at 0x100 of length 0x30,
	// and a following entry at 0x200 starts a new block. The value -1 marks "no entry seen yet".
	Iterator<IndexEntry> it = imageIndex.iterator();

	dataBlockList = new ArrayList<IDataBlock>();

	long blockStart = -1;
	long expectedNextAddr = -1;
	while (it.hasNext())
	{
	    IndexEntry record = it.next();

	    // initialise this block's start address
	    if (blockStart == -1)
	    {
		blockStart = record.getAddress();
	    }

	    // this record starts a new block, so add the previous
	    if (!(record.getAddress() == expectedNextAddr || expectedNextAddr == -1))
	    {
		addBlock(blockStart, expectedNextAddr);
		blockStart = record.getAddress();
	    }

	    expectedNextAddr = record.getAddress() + record.getSize();
	}

	// create the last block
	addBlock(blockStart, expectedNextAddr);

	// An empty index reaches addBlock(-1, -1), which gives a zero-length block that is dropped, so
	// the list ends up empty here.
	if (dataBlockList.size() == 0)
	{
	    throw new EmptyFileException(Messages.NO_DATA);
	}
    }

    /**
     * Add a new data block. Ignore blocks with zero (or lower) length.
     * @param blockStart Infimum block address.
     * @param blockEnd Supremum block address.
     */
    private void addBlock(long blockStart, long blockEnd)
    {
	// DataBlock rejects a null source, so setImageReader must be called before parseFile. A zero
	// length is accepted by the constructor and filtered out below.
	IDataBlock block = new DataBlock(blockStart, blockEnd - blockStart, imageReader);
	if (block.getLength() > 0)
	{
	    dataBlockList.add(block);
	}
    }

    /**
     * Returns a list of blocks in the file.
     *
     * @return List of data blocks in the file
     */
    public List<IDataBlock> getBlocks()
    {
	return dataBlockList;
    }

    /**
     * Function to take the records and insert them into the image data index.
     *
     * @param newRecord AbstractHexRecord that we are going to put into the data index.
     * @throws RecordParseException This is thrown if we try to add a duplicate address to the array.
     */
    protected void insertRecordIntoList(AbstractHexRecord newRecord) throws RecordParseException
    {
	// Linear scan for an entry that ends exactly where this record begins. A record merges only if
	// the grown entry stays within MAX_INDEX_ENTRY_SIZE and its data length equals the entry's
	// per-record length. That uniform length is what lets findRecordWithinIndexEntry compute a
	// line from an offset.
	IndexEntry result = null; /* if still null we need to add a new entry. */

	Iterator<IndexEntry> indexIterator = imageIndex.iterator();
	while (indexIterator.hasNext())
	{
	    IndexEntry entry = indexIterator.next();

	    if (entry.getAddress() + entry.getSize() == newRecord.getAbsDataAddress())
	    /* this record directly follows the entry */
	    {
		if(entry.getSize() + newRecord.getDataLength() > MAX_INDEX_ENTRY_SIZE)
		{
		    // adding the current record to this entry would exceed the maximum entry size
		    continue;
		}
		
		// Only merge records with the same data size per record
		if (newRecord.getDataLength() == entry.getDataLengthPerRecord())
		{
		    result = entry;
		    // Growing the size in place keeps the set ordered, because ordering depends only on
		    // the unchanged start address.
		    result.setSize(result.getSize() + newRecord.getDataLength());
		    break;
		}
	    }
	}

	if (result == null)
	/* we need a new entry. */
	{
	    createNewIndexEntry(newRecord);
	}
    }

    /**
     * Create and store a new index entry for this record.
     *
     * @param newRecord AbstractHexRecord we want to add to the records array.
     * @throws RecordParseException This is thrown if we try to add a duplicate address to the array.
     * @return The newly created index entry
     */
    private IndexEntry createNewIndexEntry(AbstractHexRecord newRecord) throws RecordParseException
    {
	IndexEntry result = new IndexEntry(newRecord);
	// add returns false when an entry already starts at the same address.
	if (imageIndex.add(result) == false) // This shouldn't happen.
	{
	    throw new RecordParseException(Messages.DUPE_ADDRESS);
	}
	return result;
    }

    /**
     * Access function to return a sorted set containing the data index.
     * @return SortedSet containing the data index.
     */
    public SortedSet<IndexEntry> getDataIndex()
    {
	return imageIndex;
    }

    /**
     * Function to gather the details of a record if supplied with the line number.
     *
     * @param lineNum line number that we are trying to extract the record from.
     * @return AbstractHexRecord extracted from the line.
     */
    protected AbstractHexRecord getRecordAtLine(long lineNum) throws FileNotFoundException, IOException,
            FileFormatException, RecordParseException
    {
	// Reads forward only, and currentLine counts the lines already consumed. After a reopen
	// currentLine is 0, so the first line read is line 1. lineNum must exceed currentLine,
	// otherwise the loop runs to end of file and throws.
	String nextLine = null;
	AbstractHexRecord record = null;
	do
	{
	    nextLine = this.bufferedStream.readLine();

	    if (null == nextLine)
	    {
		// Reports how many lines were read before the end of file.
		throw new FileFormatException(Messages.UNABLE_TO_FIND_RECORD.format(currentLine));
	    }

	    this.currentLine++;
	} while (this.currentLine != lineNum);

	record = createRecord();
	record.parseRecord(nextLine);

	return record;
    }

    /**
     * Function for child concreteHexClasses to open the inputed stream and get a BufferedReader version of it.
     * @throws FileNotFoundException 
     */
    protected abstract BufferedReader openStream(InputStream stream) throws FileNotFoundException;

    /**
     * Function for child concreteHexClasses to create the correct type of AbstractHexRecord.
     * @return an empty AbstractHexRecord child
     */
    protected abstract AbstractHexRecord createRecord();

    /**
     * Function to return the record within a given entry across the original file that
     * contains the given offset. It parses the record information and adds data information to it. 
     *
     * @param inOriginalFile File to extract data from (needed for on-demand parsing).
     * @param entry IndexEntry to extract information from.
     * @param offset Offset we are interested in.
     * @return Record within index entry at given offset.
     */
    public AbstractHexRecord findRecordWithinIndexEntry(File inOriginalFile, IndexEntry entry, long offset)
            throws IOException, FileFormatException, EmptyFileException
    {
	/* Start address needs to rolled on to the offset being required. */
	long absDataAddress = entry.getAddress();

	/* we could be quite a bit out, try and get a starting line as late as possible. */
	long currentLine = entry.getLineNumber();
	// Skips whole records between the entry start and the offset. Example: entry at 0x1000 on line
	// 10 with 16-byte records and offset 0x1025: 0x25 / 16 = 2, giving line 12 at address 0x1020.
	currentLine += (offset - absDataAddress) / entry.getDataLengthPerRecord();
	absDataAddress += (currentLine - entry.getLineNumber()) * entry.getDataLengthPerRecord();

	// The stream is reopened when the target line is at or before the last line already read.
	checkStreamNeedsReopening(inOriginalFile, currentLine);

	AbstractHexRecord record = null;
	try
	{
	    record = getRecordAtLine(currentLine);
	    currentLine++;
	    // Steps one line at a time until the loaded record's range [absDataAddress, absDataAddress
	    // + length) holds the offset.
	    while (offset < absDataAddress || offset >= absDataAddress + record.getDataLength())
	    {
		/* Not in this line of the file that we just loaded increment the start address
		 * by the data read of the record. */
		absDataAddress += record.getDataLength();
		record = getRecordAtLine(currentLine);
		currentLine++;
	    }
	    /* Fix up record information */
	    populateRecord(absDataAddress, record);
	    return record;
	}
	catch (RecordParseException exc)
	{
	    // Parse failures are reported against the entry's first line, not the line that failed.
	    throw new FileFormatException(Messages.PARSE_ERROR.format(entry.getLineNumber(), exc.getMessage()));
	}
    }

    /**
     * Checks whether current stream is usable or whether it needs to be reopened
     * 
     * @param inOriginalFile The original stream we are after the data from
     * @param currentLine The current line being accessed
     * 
     * @throws IOException  Throws error if the file cannot be accessed or read
     */
    private void checkStreamNeedsReopening(File inOriginalFile, long currentLine) throws IOException,
            FileNotFoundException
    {
	if (this.currentLine == -1 /* Ouch, start of the stream */
	        || bufferedStream == null /* stream isnt open, this should never happen. */
	        || currentLine <= this.currentLine /* We can't get to the wanted line without restarting the stream. */)
	{
	    /* Close the old stream. */
	    if (bufferedStream != null)
	    {
		bufferedStream.close();
	    }
	    if (inputStream != null)
	    {
		inputStream.close();
	    }
	    /* Reopen the stream from the start of the file. */
	    this.inputStream = new FileInputStream(inOriginalFile);
	    this.bufferedStream = openStream(inputStream);
	    // Reset to 0 so the next readLine is counted as line 1.
	    this.currentLine = 0;
	}
    }

    /**
     * Basic implementation of a populate function that moves the address information.
     * @param startAddress Address to assign to the record data.
     * @param record Record to be populated and be returned to the memory window.
     * @throws RecordParseException Record parse error.
     * @throws FileFormatException Invalid file format, record couldn't be retrieved.
     */
    protected void populateRecord(long startAddress, AbstractHexRecord record) throws RecordParseException,
            FileFormatException
    {
	// The default only overwrites the record's address with the one computed from the entry.
	// Subclasses may fill in more.
	record.setAbsDataAddress(startAddress);
    }

    /**
     * Closes the parser and any streams associated to it. Care should be taken when using this function
     * as the parsed hex files cannot be lazy loaded once closed.
     */
    public void close() throws IOException
    {
	if (this.bufferedStream != null)
	{
	    this.bufferedStream.close();
	}
	if (this.inputStream != null)
	{
	    this.inputStream.close();
	}
    }

    /**
     * Find index entry of a given address.
     *
     * @param atOffset Address to find index entry from.
     * @return Index entry containing the address, or null if none.
     */
    public IndexEntry findRecordByAddress(long atOffset)
    {
	IndexEntry indexEntry;
	// Linear scan that returns the first entry whose range holds the address, or null when the
	// address falls in a gap.
	Iterator<IndexEntry> it = imageIndex.iterator();
	while (it.hasNext())
	{
	    indexEntry = it.next();
	    if (containsAddress(indexEntry, atOffset))
	    {
		return indexEntry;
	    }
	}
	return null;
    }

    /**
     * Checks whether the index entry contains the given offset.
     *
     * @param indexEntry Index record containing this address
     * @param offset Address to check whether it lies within the given entry range
     * @return true if found and false if not
     */
    private boolean containsAddress(IndexEntry indexEntry, long offset)
    {
	// Half-open range: an entry at 0x100 of size 0x10 holds 0x100 to 0x10F but not 0x110.
	if (offset >= indexEntry.getAddress() && offset < indexEntry.getAddress() + indexEntry.getSize())
	{
	    return true;
	}
	return false;
    }

    /**
     * Access to the base address set
     * 
     * @return value of the base address set
     */
    protected long getLoadOffset()
    {
	return baseAddress.getAddress();
    }
}
