/*
 * Opens a file for reading on demand and closes it when a scheduled timer task fires, so the
 * handle is held only between uses. The modification time is recorded at construction and checked
 * before every reopen. All access to the handle and the pending task synchronizes on fileName,
 * which keeps callers and the timer thread apart.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.engine.connection.ConnectionTimer;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TimerTask;

/**
 * Encapsulates a RandomAccessFile to manage its lifetime. A timer closes the
 * file when it fires. An error is reported if the timestamp of the file
 * changes before it is reopened.
 * 
 *
 */
public class TimerFile {

	private RandomAccessFile randomAccessFile;
	private final File fileName;
	private FileCloser closer;
	private final long timeStamp;

	public TimerFile(File fileName) {
		super();
		this.fileName = fileName;
		// Baseline for detecting that the file changed on disk between openings.
		this.timeStamp = fileName.lastModified();
	}
	
	public RandomAccessFile getRandomAccessFile() throws FileNotFoundException, ImageReaderException {
		synchronized(fileName) {
			if (randomAccessFile == null) {
				// A reopen after a timed close proceeds only if the file still has the timestamp
				// seen at construction; otherwise access fails.
				if (this.timeStamp == fileName.lastModified()) {
					try {
						randomAccessFile = new RandomAccessFile(fileName, "r"); //$NON-NLS-1$
					} catch (FileNotFoundException e) {
						throw new ImageReaderException(Messages.OPEN_FAILED.format(this.fileName.getAbsolutePath()), e) ;
					}
				} else {
					throw new ImageReaderException(Messages.FILE_MODIFIED.format(this.fileName.getAbsolutePath())) ;
				}
			} 
			return randomAccessFile;
		}
	}

	public void close() throws IOException {
		synchronized(fileName) {
			if (closer != null) {
				closer.cancel();
				closer = null;
				ConnectionTimer.getTimer().purge();
			}
			if (randomAccessFile != null) {
				randomAccessFile.close();
				randomAccessFile = null;
			}
		}
	}

	public void setTimer(int delay) {
		synchronized(fileName) {
			// Only one close task is pending at a time: a new delay replaces the old task, and
			// purge drops the cancelled task from the shared timer's queue.
			if (closer != null) {
				closer.cancel();
				closer = null;
				ConnectionTimer.getTimer().purge();
			}
			closer = new FileCloser();
			try {
				ConnectionTimer.getTimer().schedule(closer, delay);
			} catch (IllegalStateException e) {
				// ignore: the timer has already been cancelled
			}
		}
		
	}

	
	
	class FileCloser extends TimerTask {

		public FileCloser() {
			super();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			synchronized(fileName) {
				if (randomAccessFile != null) {
					try {
						randomAccessFile.close();
					} catch (IOException e) {
					} finally {
							// Cleared even if close fails, so the next getRandomAccessFile opens a
							// fresh handle.
							randomAccessFile = null;
					}
				}
				closer = null;
			}
		}
		
	}

}
