package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

import java.util.HashMap;
import java.util.Set;

/**
 * Address matchers helper base class.
 * 
 * Manages address comparison data.
 * 
 * The Instruction Address Comparators allow you to trigger when matching values are found on the address bus.
 * Implementations that can trigger on addresses will make use of this class.
 *
 */
class TraceAddressStore {

    /**
     * Lightweight class to hold the address for an allocated comparator.
     */
    public static class AddressData {
        private long address;
        int offset;

        /**
         * Allow for the expression of id and address with a single class
         * 
         * @param off
         *            The instance id for this comparator
         * @param addr
         *            The address to assign to this comparator.
         */
        public AddressData(int off, long addr) {
            this.offset = off;
            this.address = addr;
        }

        /**
         * Change the address data
         * 
         * @param address
         *            The new address for this comparator
         */
        public void setAddress(long address) {
            this.address = address;
        }

        /**
         * The address this comparator is programmed to match on
         * 
         * @return An address value property of an Address Comparator
         */
        public long getAddress() {
            return this.address;
        }

        /**
         * The instance id for this comparator (in the underlying hardware)
         * 
         * @return The comparator number
         */
        public int getOffset() {
            return this.offset;
        }
    }

    /**
     * Handle to comparator mapping. Handles come from m_nextId, which only counts up, so a cleared
     * handle is not handed out again by this instance.
     */
    private HashMap<Integer, AddressData> m_addresses = new HashMap<Integer, AddressData>();
    ETMComparatorAllocator m_comparatorIDs;
    private int m_nextId = 0;

    TraceAddressStore(ETMComparatorAllocator comparatorIDs) {
        m_comparatorIDs = comparatorIDs;
    }

    /**
     * Method to associate an address value with a comparator
     * 
     * @param address
     *            Address to match
     * @return A handle to this comparator mapping
     * @throws DTSLException
     *             No comparator available
     */
    public int add(long address) throws DTSLException {
        // The allocator is asked first, so if it throws, no handle is used up and nothing is
        // stored.
        int offset = m_comparatorIDs.get();
        int id = m_nextId++;
        m_addresses.put(id, new AddressData(offset, address));
        return id;
    }

    /**
     * Takes the comparator offset from the caller, not the allocator. clear() still frees that
     * offset through the allocator.
     */
    protected int addAt(int offset, long address) throws DTSLException {
        int id = m_nextId++;
        m_addresses.put(id, new AddressData(offset, address));
        return id;
    }

    /**
     * Clear a single comparator
     * 
     * @param id
     *            The handle to clear
     */
    public void clear(Integer id) {
        // An unknown or already cleared handle is ignored, so clearing twice does nothing.
        AddressData data = m_addresses.get(id);
        if (data != null) {
            this.m_comparatorIDs.free(data.getOffset());
            m_addresses.remove(id);
        }
    }

    /**
     * Clear a single comparator
     * 
     * @param id
     *            The int of the ID to clear
     */
    public void clear(int id) {
        this.clear(Integer.valueOf(id));
    }

    /**
     * Clear all the comparators registered with this address matcher
     */
    public void clearAll() {
        // Keys are copied out first because clear() removes entries. Removing during a walk of the
        // live key set would throw ConcurrentModificationException.
        Integer[] keys = new Integer[m_addresses.size()];
        Set<Integer> ids = m_addresses.keySet();
        ids.toArray(keys);
        for (Integer id : keys)
            this.clear(id);
    }

    /**
     * @return The ids used to address registered comparators
     */
    public Set<Integer> getIdsToSet() {
        // Returns the map's live key view, not a copy: it changes with add and clear. Removing
        // through it drops the mapping without freeing the comparator.
        return m_addresses.keySet();
    }

    /**
     * Get the address which this comparator is setup for
     * 
     * @param id
     *            A handle to a comparator
     * @return The address this comparator is matching on
     * @throws DTSLException
     *             No such matcher assigned (yet?)
     */
    public long getAddress(Integer id) throws DTSLException {
        // An unknown handle throws instead of returning a default address.
        AddressData data = m_addresses.get(id);
        if (data != null)
            return data.getAddress();
        else
            throw new DTSLException(Messages.TRIGGER_NOT_SET);
    }

    /**
     * Get the address which this comparator is setup for
     * 
     * @param id
     *            A handle to a comparator
     * @return The address this comparator is matching on
     * @throws DTSLException
     *             No such matcher assigned (yet?)
     */
    public long getAddress(int id) throws DTSLException {
        return this.getAddress(Integer.valueOf(id));
    }

    /**
     * Get the comparator (stored as an offset) associated with
     * 
     * @param id
     *            This identifier for a comparator
     * @return A hardware comparator
     * @throws DTSLException
     *             A bad match handle was presented
     */
    public int getOffset(Integer id) throws DTSLException {
        AddressData data = m_addresses.get(id);
        if (data != null)
            return data.getOffset();
        else
            throw new DTSLException(Messages.TRIGGER_NOT_SET);
    }

    /**
     * Get the comparator (stored as an offset) associated with
     * 
     * @param id
     *            This identifier for a comparator
     * @return A hardware comparator
     * @throws DTSLException
     *             A bad match handle was presented
     */
    public int getOffset(int id) throws DTSLException {
        return this.getOffset(Integer.valueOf(id));
    }

    /**
     * Returns the number of comparitors which are actually in use.
     * 
     * @return Number of comparitors in use
     */
    public int comparitorsUsed() {
        // Counts handles, including those made with addAt, not allocator state.
        return m_addresses.size();
    }
}
