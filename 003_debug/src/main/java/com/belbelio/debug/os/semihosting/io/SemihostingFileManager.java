package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.FileMode;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingFile;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.settings.SemihostingFileBaseSetting;
import com.belbelio.util.HostInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class manages all files that are opened by this connection through semihosting.
 */
public class SemihostingFileManager implements ISemihostingFileManager {
    /** Log */
    private static final Log LOG = LogFactory.getLog(SemihostingFileManager.class);

    private final IConnection connection;

    /** The set of open "files" for this connection */
    private final List<ISemihostingFile> files;

    /**
     * The next file pointer to pass back to semihosting to identify the local file handle. It
     * increments for every file opened. It starts at 4 to allow use for the values STDIN_FILEHANDLE,
     * STDOUT_FILEHANDLE and STDERR_FILEHANDLE)
     */
    private long nextFilePointer;

    /**
     * A {@link InputStream} object for communicating with a ":tt" file resource on target.
     */
    private final InputStream inputStream;

    /**
     * A {@link PrintStream} object for communicating with a ":tt" file resource on target.
     */
    private final PrintStream errorStream;

    /**
     * A {@link PrintStream} object for communicating with a ":tt" file resource on target.
     */
    private final PrintStream outputStream;

    /**
     * A Map with the iExecutionContext and the amount of times the user has opened the output/error
     * stream, in order to use the output stream if there is an odd number and the error stream if an
     * even number
     */
    private Map<IExecutionContext, Integer> outStreamCount;

    /**
     * Used to match a DOS absolute path
     */
    private final static Pattern DOS_ABSOLUTE_PATH_PATTERN = Pattern
            .compile("^[A-Za-z]:\\\\(.*)");

    public SemihostingFileManager(IConnection connection, InputStream inputStream, PrintStream outputStream,
            PrintStream errorStream) {
        outStreamCount = new HashMap<>();
        this.connection = connection;
        this.files = new ArrayList<>();
        this.nextFilePointer = 4;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.errorStream = errorStream;
    }

    @Override
    public boolean isTTY(ISemihostingFile file) {
        long fileHandle = file.getFileHandle();
        if (fileHandle == STDIN_FILEHANDLE || fileHandle == STDOUT_FILEHANDLE
                || fileHandle == STDERR_FILEHANDLE) {
            return true;
        }
        return false;
    }

    @Override
    public ISemihostingFile openFile(IExecutionContext execContext, String fileName,
            FileMode mode) throws DebugException, IOException {
        if (mode == null)
            throw new IOException("invalid mode");

        // See if we're dealing with suporting a stream pointer for a console
        ISemihostingFile file = null;

        if (fileName.equals(":tt")) {
            // Console streams are shared; an existing one is reused
            file = openConsoleStreams(execContext, fileName, mode);
        } else {
            File pathName = normaliseFilename(fileName);
            file = new SemihostingRandomAccessFile(pathName, mode, this.nextFilePointer++);
            files.add(file);
        }
        if (file == null) {
            throw new IOException("File " + fileName + " not found");
        }

        try {
            file.open();
        } catch (IOException exc) {
            files.remove(file);
            throw exc;
        }
        return file;
    }

    @Override
    public void closeFile(ISemihostingFile file) throws IOException {
        file.close();
        files.remove(file);
    }

    @Override
    public ISemihostingFile getFile(long fileHandle) throws IOException {
        ISemihostingFile file = null;

        for (ISemihostingFile h : files) {
            if (h.getFileHandle() == fileHandle) {
                file = h;
                break;
            }
        }

        if (file == null) {
            throw new IOException("Unknown file semihosting file handle: " + fileHandle);
        }

        return file;
    }

    @Override
    public int readFromInputStream() throws IOException {
        return inputStream.read();
    }

    @Override
    public void writeToOutputStream(String string) {
        outputStream.print(string);
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public PrintStream getOutputStream() {
        return outputStream;
    }

    @Override
    public PrintStream getErrorStream() {
        return errorStream;
    }

    @Override
    public void shutdown() {
        if (files.size() > 0) {
            StringBuilder handles = new StringBuilder();
            String sep = "";
            for (ISemihostingFile file : files) {
                handles.append(sep);
                handles.append(file.getFileHandle()).append('[').append(file.getFilename())
                        .append(']');
                try {
                    file.close();
                } catch (IOException ex) {
                    SemihostingFileManager.LOG.debug(ex.getMessage(), ex);
                }
                sep = ", ";
            }

            files.clear();
            if (!connection.isDisconnecting()) {
                LOG.warn(Messages.FILE_HANDLE_CLOSED_BY_SEMIHOSTING, new Object[] { handles.toString() });
            }
        }
    }

    /**
     * Returns the filename or path used by the connection by looking in the 'searchpath' settings
     * and the 'root' folder.
     *
     * @param filename returns the filename or path used in the file semihosting operation
     * @throws SettingsException
     */
    private File normaliseFilename(String filename) throws SettingsException {
        // on unix absolute paths start with '/'
        if (HostInfo.isUnix() && filename.startsWith(File.separator) && filename.length() > 0) {
            // nothing to do - the client has given us an absolute path
            return new File(filename);
        } else if (HostInfo.isWindows()) {
            Matcher m = DOS_ABSOLUTE_PATH_PATTERN.matcher(filename);
            if (m.matches()) {
                return new File(filename);
            }
        }

        // if that file exists in any file base folder first of all use that
        // else pick the path that is highest up the list of searchpath
        // get the list of search paths and use the first one
        List<File> bases = getSetting(SemihostingFileBaseSetting.KEY).getValue();
        String name = filename.replace('\\', '/');
        for (File base : bases) {
            File candidate = new File(base, name);
            if (candidate.exists())
                return candidate;
        }
        return bases.isEmpty() ? new File(name) : new File(bases.get(0), name);
    }

    private <T extends ISetting> T getSetting(SettingKey<T> key) throws SettingsException {
        return connection.getSettingsRegistry().findSetting(key);
    }

    /**
     * Opens the various console streams
     *
     * @param context The context from which the open request came from.
     * @param filename The name given to the stream.
     * @param mode The mode the stream was opned with. Only read, write and append modes are supported.
     * @return the semihosting file object
     */
    private ISemihostingFile openConsoleStreams(IExecutionContext context, String filename,
            FileMode mode) {
        ISemihostingFile file = null;
        switch (mode) {
        // We only allow reading from the stdin stream
        case R:
        case RB:
            // Create a new object if one does not exist
            try {
                file = getFile(STDIN_FILEHANDLE);
            } catch (IOException e) {
                file = new SemihostStreamFile(filename, mode, STDIN_FILEHANDLE);
                ((SemihostStreamFile) file).setInputStream(inputStream);
                files.add(file);
            }
            break;
        // We only allow writing to the stdout and stderr streams
        case W:
        case WB:
        case A:
        case AB:

            if (!outStreamCount.containsKey(context)) {
                outStreamCount.put(context, 0);
            }

            int count = outStreamCount.get(context);
            ++count;

            // An odd count uses the output stream, an even count the error stream
            if (count % 2 != 0) {
                // Create a new object if one does not exist
                try {
                    file = getFile(SemihostingFileManager.STDOUT_FILEHANDLE);
                } catch (IOException e) {
                    file = new SemihostStreamFile(filename, mode, SemihostingFileManager.STDOUT_FILEHANDLE);
                    ((SemihostStreamFile) file).setOutputStream(outputStream);
                    files.add(file);
                }
            } else {
                // Create a new object if one does not exist
                try {
                    file = getFile(SemihostingFileManager.STDERR_FILEHANDLE);
                } catch (IOException e) {
                    file = new SemihostStreamFile(filename, mode, SemihostingFileManager.STDERR_FILEHANDLE);
                    ((SemihostStreamFile) file).setOutputStream(errorStream);
                    files.add(file);
                }
            }
            outStreamCount.put(context, count);
            break;
        default:
            break;
        }
        return file;
    }
}
