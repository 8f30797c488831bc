package com.belbelio.debug.os.mqx;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.expressions.IExpressionResult;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 *  
 *This class implements a typical queue_struct (without the HEAD pointer) found in MQX.
 *Typically, a queue_struct is represented as:
 *
 *                 Head
 *                   |
 *                   |
 *      SIZE--Next-->X-->X
 *                   ^  |
 *                   |  V
 *                   X<-X-->Tail
 *
 *The relationship between NEXT and PREVIOUS is undefined when there are zero elements.
 *
 *The constructor requires the queue struct itself as second parameter, for a task scheduler list
 *this would typically be _mqx_kernel_data->TD_LIST. This struct must at least contain
 *the elements 'SIZE' and 'NEXT'.
 *An exception is thrown when SIZE is less than zero.
 *The Iterator always stops iterating when currentIndex >= SIZE, even if NEXT is not yet NULL
 *
 *A type name must be supplied, for example "TD_STRUCT"; each element is evaluated as
 *"*(TD_STRUCT*)address". An offset can be supplied that will be added to the 
 *current NEXT address (read as address) before the cast expression is evaluated, for example, if 
 *NEXT points to the middle of the object, then the offset is needed to find the address of 
 *the beginning of the structure.
 *In the case of TD_STRUCT the distance can be found by evaluating &(((TD_STRUCT*)0x0)->TD_LIST_INFO)
 *in the debug console.
 *If an invalid offset is given, attempts to get the next IExpressionResult
 *will lead to NoSuchElementException.
 *
 *Note well: The queue struct does not maintain a copy of the values of NEXT, therefore if _mqx_kernel_data.TD_LIST.NEXT
 *changes during iteration, the iteration itself take the new values into account.
 *
 */
public class MqxQueueStructIterator implements Iterator<IExpressionResult>, Iterable<IExpressionResult> {
	
	protected final IDebugSession debugSession;
	protected final String castType;
	/**
	 * Fixed at construction from SIZE; later changes to the count on the target do not change how
	 * many elements are returned.
	 */
	protected final long size;
	/**
	 * Holds the NEXT member expression of the last visited node; hasNext treats null as the end.
	 */
	protected IExpressionResult currentElement;
	protected long currentIndex;
	/**
	 * Added to each NEXT address before the cast, negative when NEXT points into the middle of the
	 * struct. Stays 0 unless the four-argument constructor is used.
	 */
	protected long offset = 0;

	/** Constructor
	 * @param debugSession an IDebugSession object
	 * @param firstElement an IExpressionResult that refers to a struct with at least SIZE and NEXT
	 * @param castType The type name that shall be used later on to perform the cast operation, for example MyStruct
	 * @throws DebugSessionException 
	 */
	public MqxQueueStructIterator(IDebugSession debugSession, IExpressionResult firstElement, String castType) throws DebugSessionException{
		
		if(debugSession == null || firstElement == null || castType == null){
			throw new IllegalArgumentException();
		}
		
		this.debugSession = debugSession;
		
		// Get parameters from main struct
		Map<String, IExpressionResult> members = firstElement.getStructureMembers();
		this.size = members.get("SIZE").readAsNumber();		
		if(this.size < 0){
			throw new DebugSessionException("Number of elements in queue_struct cannot be less than 0");
		}
		
		this.currentIndex = 0;
		// Stored as a cast-and-dereference prefix: "TD_STRUCT" becomes "*(TD_STRUCT*)", and the
		// element address is appended in next().
		this.castType = "*(" + castType + "*)"; 
		this.currentElement = members.get("NEXT");
	}
	
	public MqxQueueStructIterator(IDebugSession debugSession, IExpressionResult firstElement, String castType, long offset) throws DebugSessionException {
		this(debugSession, firstElement, castType);
		// Set after delegation, so the three-argument constructor always leaves the offset at 0.
		this.offset = offset;
	}

	/** 
	 * @return The size reported by the struct at the time of creation of this object.
	 */
	public long size(){
		return size;
	}
	
	@Override
	public boolean hasNext() {
		// Stops after size elements even if the links continue; a SIZE of 0 yields nothing without
		// reading NEXT.
		if((currentElement != null) && (currentIndex < size)){
			return true;
		}
		return false;
	}
	
	/** Returns the next IExpressionResult that has been found in the queue.
	 *  The NEXT pointer is read at call time, must be call hasNext() before next() 
	 */
	@Override
	public IExpressionResult next() {
		IExpressionResult elementToReturn = null;
		// The offset only shifts the address that is cast; the following link is read through the
		// unshifted NEXT pointer, since links point at the link member.
		try {
			// elementToReturnAddress is numeric address of beginning of struct
			IAddress elementToReturnAddress  = currentElement.readAsAddress().addOffset(offset);

			// Evaluate cast and also dereference operator, the result IExpressionResult is the struct itself
			// with members accessible in Eclipse
			elementToReturn = debugSession.evaluateExpression(castType + elementToReturnAddress);
			// Read next pointer which is, by our definition, an address of the next object
			currentElement = currentElement.dereferencePointer().getStructureMembers().get("NEXT");
		} catch (DebugSessionException e) {
			// No next element in queue_struct
			throw new NoSuchElementException(e.getMessage());
		}
		// Reached only after both reads succeed; on failure the index and current link stay as
		// they were.
		currentIndex++;
		return elementToReturn;
	}

	/** Not implemented
	 * The queue struct from MQX should not be manipulated by the iterator implementation
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("It's not allowed to remove elements from queue_struct");
	}

	@Override
	public Iterator<IExpressionResult> iterator() {
		
		// Returns itself, so one instance can be looped over only once.
		return this;
	}
}
