package com.belbelio.debug.core.interfaces.target.connection;

/**
 * Interface simplifying the handling of memory writes. It lets users
 * know about the progress of a write and provides a mechanism by which
 * the operation can be cancelled.
 */
public interface IWriteMemoryListener {

	/**
	 * Callback method for updating progress, if needed.
	 *
	 * @param units number of memory units OR lines updated since the last call to this
	 * method.
	 * @param totalUnits the total number of units being updated. Note that the number
	 * of units can change as smaller units are used on long lines with less data.
	 */
	void updateProgress(int units, int totalUnits);

	/**
	 * Updates the state along with an optional message.
	 *
	 * @param newState the state to update.
	 * @param message the message. It is expected to be English and
	 * should be intended for reporting purposes.
	 */
	void stateChanged(WriteMemoryState newState, String message);

	/**
	 * Do we need to cancel this?
	 *
	 * @return {@code true} if the operation should be cancelled, {@code false} otherwise.
	 */
 	boolean isCancelled();

	/**
	 * Utility/helper enum class to define state of writing to memory.
	 *
	 *
	 */
	public enum WriteMemoryState {
		/**
		 * The write hasn't started. This should only be true just before starting.
		 */
		NotStarted,

		/**
		 * The write in running.
		 */
		Running,

		/**
		 * The write is being cancelled.
		 */
		Cancelling,

		/**
		 * The write has completed successfully.
		 */
		Succeeded,

		/**
		 * The write has failed. Further information may be available elsewhere.
		 */
		Failed,

		/**
		 * The write has been cancelled.
		 */
		Cancelled
	}
}
