package com.belbelio.debug.os.mqx.tadManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This class reads all TAD files, converts them to a format which can be used
 * in translated message and writes them to a property file.
 */
public class TadReader {
	/** The ext. */
	static final String TAD_EXT = ".tad";
	/** The copyright msg. */
	static final String MSG_COPYRIGHT = "# Copyright (C) 2013-2014 Example Corp. All rights reserved.\n";
	/** The msg warning. */
	static final String MSG_WARNING = "# This is a machine generated file. Do not modify.\n";
	/** The JOINER signs */
	static final String STR_JOINTER = "_";
	/** The Section marker */
	static final String SEC_NAME = "Section: ";
	/** The OS line separator */
	static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/** The buffer write to the property file. */
	static BufferedWriter msgBuffer;

	/**
	 * This method is main entry for command line program
	 * 
	 * @param args
	 *            input arguments indicate inputPath and outputFile
	 * @throws TadParseException
	 */
	public static void main(final String[] args) throws TadParseException {
		try {
			tadConversion(args[0], args[1]);
		} catch (final IOException e) {
			throw new TadParseException(e.toString());
		}
	}

	/**
     * This TAD conversion function converts each TAD message file and writes the result to a property file.
     * 
     * @param inputPath
     *            - the input TAD files folder.
     * @param outputFile
     *            - the output messages property file.
     * @throws IOException
     *             the IO exception
     * @throws TadParseException
     *             the tad parse exception
     */
	public static void tadConversion(final String inputPath, final String outputFile) throws IOException, TadParseException {
		final File newMsg = new File(outputFile);

		// Processing continues only if the output path already is a file or can be created.
		if (!newMsg.isFile() && !newMsg.createNewFile()) {
			throw new TadParseException("Fail to create %s\n", outputFile);
		}
		try {
			final File tadFolder = new File(inputPath);

			final File[] tadFileList = tadFolder.listFiles();

			// listFiles returns null when inputPath is not a readable directory. In that case
			// nothing is written and no error is raised.
			if (tadFileList != null) {
				// The order of listFiles is unspecified. Sorting by name keeps the output order
				// the same across runs.
				Arrays.sort(tadFileList, new Comparator<File>() {
					@Override
					public int compare(final File o1, final File o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});

				// FileWriter truncates the file, so the header appears once, followed by every
				// file in name order.
				msgBuffer = new BufferedWriter(new FileWriter(newMsg));
				msgBuffer.write(MSG_COPYRIGHT);
				msgBuffer.write(MSG_WARNING);
				for (final File tadFile : tadFileList) {
					handleTadFile(tadFile);
				}
			}
		} catch (final IOException ioe) {
			throw new TadParseException(ioe.toString());
		} finally {
			// Closing flushes the buffered output. This also runs when a file fails to parse.
			if (msgBuffer != null) {
				msgBuffer.close();
			}
		}
	}

	/**
     * Checks the file extension, then reads the file with readSpecial() or readTadFile().
     * 
     * @param tadFile
     *            - the tad file to be read.
     * @throws FileNotFoundException
     *             the file not found exception
     * @throws IOException
     *             the IO exception
     * @throws TadParseException
     *             the tad parse exception
     */
	private static void handleTadFile(final File tadFile) throws FileNotFoundException, IOException, TadParseException {
		// Entries without the .tad suffix are skipped.
		if (tadFile.getName().endsWith(TAD_EXT)) {
			// This file has comma-separated lines and no sections, so it needs its own reader.
			if (tadFile.getName().equals("MPXS30.tad")) {
                // system errors with no section info numeric key part of ID
                readSpecial(tadFile);
            } else {
                readTadFile(tadFile);
            }

		}
	}

	/**
	 * This version is for the "special" case (MPXS30.tad), whose lines have the form
	 * '&lt;string&gt;, &lt;number&gt;, &lt;text message&gt;'. Any '__' in the output line is collapsed to '_'.
	 * 
	 * @param tadFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws TadParseException
	 */
	public static void readSpecial(final File tadFile) throws FileNotFoundException, IOException, TadParseException {
		String currentLine = "";
		String msgStr = "";

		// Open .tad file for reading
		final BufferedReader inBuffer = new BufferedReader(new FileReader(tadFile));

		try {
			currentLine = inBuffer.readLine();
			final String tadName = tadFile.getName();

			final String fileMarker = LINE_SEPARATOR + "#From file: " + "\"" + tadName + "\" " + LINE_SEPARATOR;
			msgBuffer.write(fileMarker);

			// Drops the 4-character ".tad" suffix, so "MPXS30.tad" becomes "MPXS30".
			final String tadNameStr = tadName.substring(0, tadName.length() - 4);
			while (currentLine != null) {
				currentLine = currentLine.trim();
				currentLine = currentLine.replaceAll("\t", "");
				// Lines beginning with ';' or '#' are comments. After trimming and tab removal,
				// lines shorter than 2 characters are skipped.
				if (!currentLine.startsWith(";") && !currentLine.startsWith("#")) {
					if (currentLine.length() < 2) {
						currentLine = inBuffer.readLine();
						continue;
					}
					// Message text that contains a comma splits into more than 3 parts and is
					// rejected.
					final String[] tadConstructions = currentLine.split(",");
					if (tadConstructions.length != 3) {
						final String message = "Unexpected format in TAD file: '" + tadFile.getAbsolutePath()
								+ "' Expect: '<string>, <number>, <text message>'\n";
						throw new TadParseException(message);
					}
					final String idStr = tadNameStr + STR_JOINTER + tadConstructions[0].trim() + STR_JOINTER
							+ tadConstructions[1].trim();

					// The text is not trimmed. For example, "ERR, 5, Bad value" gives
					// "MPXS30_ERR_5= Bad value".
					msgStr = idStr + "=" + tadConstructions[2] + LINE_SEPARATOR;

					// This is a single pass over the whole line, text included, so three
					// underscores become two.
					if (msgStr.contains(STR_JOINTER + STR_JOINTER)) {
						msgStr = msgStr.replaceAll(STR_JOINTER + STR_JOINTER, STR_JOINTER);
					}
					msgBuffer.write(msgStr);
				}
				currentLine = inBuffer.readLine();
			}

		} finally {
			inBuffer.close();
		}
	}

	/**
     * This method reads a tad file, and convert it to message items.
     * 
     * @param tadFile
     *            - the tad file can be read.
     * @throws FileNotFoundException
     *             the file not found exception
     * @throws IOException
     *             the IO exception
     * @throws TadParseException
     *             the tad parse exception
     */
	public static void readTadFile(final File tadFile) throws FileNotFoundException, IOException, TadParseException {
		String currentLine = "";
		String msgStr = null;

		// Open .tad file for reading
		final BufferedReader inBuffer = new BufferedReader(new FileReader(tadFile));

		try {
		currentLine = inBuffer.readLine();
		final String tadName = tadFile.getName();

		final String fileMarker = LINE_SEPARATOR + "#From file: " + "\"" + tadName + "\" " + LINE_SEPARATOR;
		msgBuffer.write(fileMarker);

		final String tadNameStr = tadName.substring(0, tadName.length() - 4);
		String idSectionName = null;
		while (currentLine != null) {
			currentLine = currentLine.trim();
			// Tabs are removed everywhere, including inside message text.
			currentLine = currentLine.replaceAll("\t", ""); // remove tabs
			if (!currentLine.startsWith(";")) {
				if (!currentLine.startsWith("#")) {
					if (currentLine.length() < 2) {
						currentLine = inBuffer.readLine();
						continue;
					}

					if (currentLine.startsWith("[")) {
						// This assumes ']' is the last character. For example, "[MSG:IO]" gives
						// section "IO" and the header #Section: "MSG:IO".
						final String strMsgProp = currentLine.substring(1, currentLine.length() - 1);
						final int index = strMsgProp.indexOf(":");
						// A header with no ':' after its first character is skipped, and the
						// previous section name stays in effect.
						if (index > 0) {
							idSectionName = strMsgProp.substring(index + 1);
							final String idSectionHeader = "#" + SEC_NAME + "\"" + strMsgProp.replace(" ", "_") + "\"";
							msgStr = idSectionHeader;
							msgBuffer.write(LINE_SEPARATOR + msgStr + LINE_SEPARATOR);
						}
						currentLine = inBuffer.readLine();
						continue;
					}

					final int separator = currentLine.indexOf("=");
					if (separator > 0) {
						String idStr = currentLine.substring(0, separator).trim();
						// Only a lowercase "0x" prefix is normalised, so "0x1a" and "0x1A" give
						// the same key.
						if(idStr.startsWith("0x")) {		// Handle hex ID's
							idStr = "0x"+idStr.substring(2).toUpperCase();
						}
					
						final int index = currentLine.indexOf("=");
						if (index > 0) {
							final String textStr = currentLine.substring(index + 1);

							// For example, file "IO.tad", section "ERR" and line "0x1f = Read
							// failed" give "IO_ERR_0x1F=Read failed".
							msgStr = tadNameStr + STR_JOINTER + idSectionName + STR_JOINTER + idStr + "="
									+ textStr.trim() + LINE_SEPARATOR;

							if (msgStr.contains(STR_JOINTER + STR_JOINTER)) {
								msgStr = msgStr.replaceAll(STR_JOINTER + STR_JOINTER, STR_JOINTER);
							}
						}
						// Lines with no '=' after their first character write nothing.
						msgBuffer.write(msgStr);
					}
				}
			}
			currentLine = inBuffer.readLine();
		}
		} finally {
			inBuffer.close();
		}
	}

}
