package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.configdatabase.TCFParser;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.eclipse.targetregistereditor.core.convert.IGenerateTCF;
import com.belbelio.eclipse.targetregistereditor.core.convert.PerformConversion;
import com.belbelio.eclipse.targetregistereditor.core.convert.TargetConfigurationEditorException;
import com.belbelio.eclipse.targetregistereditor.core.xml.ConversionStatusMsg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;

/**
 * Converts SVD files to TCF files and records each source's MD5 in a catalog, so an unchanged SVD
 * is not converted again.
 */
public class SVDConversionManager {
	static class SVDConverterImpl implements SVDConverter {
		private File sourceDir;

		private File checksumFile;

		// Md5s of the various linked SVD files.
		private HashMap<File, String> m_convertedSVDFilesChecksums = new HashMap<File, String>();

		SVDConverterImpl(File root) {
			this.sourceDir = root;
			// The catalog sits in the root directory, while each TCF is written beside its SVD
			// file.
			this.checksumFile = new File(sourceDir, "catalog.ser");

			deserializeConvertedSVDFilesChecksums();
		}

		@Override
		public IRegisterList getPeripherals(File svd, IMemoryMap coreMemMap) {
			String encryptedSVDContents = encryptFileContentsInMD5(svd);

			File tcf = getConvertedTCF(svd, encryptedSVDContents);

			// Conversion runs when the SVD is new, has changed since its last conversion, or its
			// TCF file no longer exists.
			if (tcf == null || !tcf.exists()) {
				convertSVDToTCF(svd, encryptedSVDContents);
			}
			// Looked up again because a conversion that threw records no checksum, which gives
			// null below.
			tcf = getConvertedTCF(svd, encryptedSVDContents);

			// Conversion failed
			if (tcf == null || !tcf.exists())
				return null;

			return parseTCF(tcf, coreMemMap);
		}

		private void deserializeConvertedSVDFilesChecksums() {
			if (!checksumFile.exists())
				return;

			// A catalog that cannot be read leaves the map empty, so every file is converted
			// afresh.
			HashMap<File, String> result = deserializeHashMap(checksumFile);

			if (result != null)
				m_convertedSVDFilesChecksums = result;
		}

		@SuppressWarnings("unchecked")
		HashMap<File, String> deserializeHashMap(File serializedMapSource) {
			HashMap<File, String> result = null;
			
			if (!serializedMapSource.exists())
				return null;

			try {
				FileInputStream fis = new FileInputStream(serializedMapSource);
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						// Only HashMap, File and String may appear in the catalog. Any other class
						// aborts the read, which is logged and treated as no catalog.
						String name = desc.getName();
						if (!name.equals(HashMap.class.getName())
								&& !name.equals(File.class.getName())
								&& !name.equals(String.class.getName())) {
							throw new InvalidClassException(name, "Unexpected class in catalog");
						}
						return super.resolveClass(desc);
					}
				};
				result = (HashMap<File, String>) ois.readObject();
				ois.close();
			} catch (FileNotFoundException e) {
				m_log.warn(Messages.UNEXPECTED_ERROR_WHILE_CONVERTING_SVD
						.format(e.getLocalizedMessage()));
			} catch (IOException e) {
				m_log.warn(Messages.UNEXPECTED_ERROR_WHILE_CONVERTING_SVD
						.format(e.getLocalizedMessage()));
			} catch (ClassNotFoundException e) {
				m_log.warn(Messages.UNEXPECTED_ERROR_WHILE_CONVERTING_SVD
						.format(e.getLocalizedMessage()));
			}
			return result;
		}

		/**
		 * Rewrites the whole map into destinationFile on every call.
		 */
		void serializeSVDMap(HashMap<File, String> svdMap, File destinationFile) throws IOException {
				FileOutputStream fos = new FileOutputStream(destinationFile);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(svdMap);
				oos.close();
		}
		
		void convertSVDToTCF(File svdFile, String encryptedContents) {

			PerformConversion tcfImporter = new PerformConversion();

			try {
				ConversionStatusMsg errors[] = tcfImporter.convertDataSource(
						svdFile, generateConvertedTCFFile(svdFile),
						IGenerateTCF.DataType.SVD, true);

				// Conversion messages are only logged. The checksum is still recorded, so a file
				// converted with errors is not retried until it changes.
				if (errors != null && errors.length > 0) {
					m_log.warn(Messages.CMSISTO_TCFCONVERSION_ERROR);
					for (ConversionStatusMsg error: errors)
						m_log.warn(Messages.TREERROR.format(error.toString()));
				}

				m_convertedSVDFilesChecksums.put(svdFile, encryptedContents);
				serializeSVDMap(m_convertedSVDFilesChecksums, checksumFile);

			} catch (TargetConfigurationEditorException e) {
				m_log.warn(Messages.UNEXPECTED_ERROR_WHILE_CONVERTING_SVD
						.format(e.getLocalizedMessage()));
			} catch (IOException e) {
				m_log.warn(Messages.UNEXPECTED_ERROR_WHILE_CONVERTING_SVD
						.format(e.getLocalizedMessage()));
			}
		}

		private IRegisterList parseTCF(File tcf, IMemoryMap memoryMap) {
			TCFParser tcfParser = new TCFParser(tcf, memoryMap, Collections.emptySet());

			tcfParser.parse();
			return tcfParser.getRegisterList();
		}

		private File getConvertedTCF(File svdFile, String encryptedFileContents) {
			if (!m_convertedSVDFilesChecksums.containsKey(svdFile)) {
				m_log.info(Messages.CONVERTING_SVDFILE.format(svdFile
						.getAbsolutePath()));
				return null;
			}

			String hashInStorage = m_convertedSVDFilesChecksums.get(svdFile);

			if (!hashInStorage.equals(encryptedFileContents)) {
				m_log.info(Messages.RECONVERTING_SVD_FILE.format(svdFile
						.getAbsolutePath()));
				return null;
			}

			return generateConvertedTCFFile(svdFile);
		}

		/**
		 * Only the last extension is replaced: "a.b.svd" becomes "a.b.tcf", and "a" becomes
		 * "a.tcf".
		 */
		private File generateConvertedTCFFile(File svdFile) {
			File parent = svdFile.getParentFile();
			String filename = svdFile.getName();

			int index = filename.lastIndexOf('.');

			if (index != -1) {
				filename = filename.substring(0, index);
			}

			filename = filename + ".tcf";

			return new File(parent, filename);
		}

		/**
		 * Logs the error and returns null when the file cannot be read or hashed.
		 */
		String encryptFileContentsInMD5(File file) {
			DigestInputStream dis = null;
			try {

				// Create MessageDigest instance for MD5
				MessageDigest md5 = MessageDigest.getInstance("MD5");

				// Create FileInputStream object for file to be checked
				InputStream in = new FileInputStream(file);

				// Add buffering to the stream
				in = new BufferedInputStream(in);

				// Create DigestInputStream object associated with the
				// FileInputStream
				dis = new DigestInputStream(in, md5);

				// Just read the stream in order to calculate the digest
				while (dis.read() != -1)
					;

				byte[] hash = md5.digest();

				return byteArray2Hex(hash);
			} catch (NoSuchAlgorithmException e) {
				m_log.warn(Messages.UNEXPECTED_ERROR_WHILE_CONVERTING_SVD
						.format(e.getLocalizedMessage()));
			} catch (UnsupportedEncodingException e) {
				m_log.warn(Messages.UNEXPECTED_ERROR_WHILE_CONVERTING_SVD
						.format(e.getLocalizedMessage()));
			} catch (IOException e) {
				m_log.warn(Messages.UNEXPECTED_ERROR_WHILE_CONVERTING_SVD
						.format(e.getLocalizedMessage()));
			} finally {
				if (dis != null){
					try {
						dis.close();
					} catch (IOException e) {}
				}
			}
			return null;
		}

		/**
		 * Each byte becomes two lowercase hex digits, with negative bytes shown unsigned: 0x0a
		 * gives "0a" and (byte)-1 gives "ff". A 16-byte MD5 gives 32 characters.
		 */
		private String byteArray2Hex(final byte[] hash) {
			Formatter formatter = new Formatter();
			for (byte b : hash) {
				formatter.format("%02x", b);
			}
			return formatter.toString();
		}
	}

	private static Log m_log = LogFactory.getLog(SVDConversionManager.class);
	
	static SVDConverter getInstance(File sourceDir) {
		return new SVDConverterImpl(sourceDir);
	}

}
