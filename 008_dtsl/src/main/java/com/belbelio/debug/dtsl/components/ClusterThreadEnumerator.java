package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.ICluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helps bind device instances in clusters to RDDI threads.
 * Each device belonging to a cluster will be bound to a different RDDI thread.
 * Devices belonging to same cluster will be bound to sequential RDDI thread numbers.
 */
public class ClusterThreadEnumerator
{
    /**
     * Mapping of device instances in clusters to RDDI threads.
     *
     */
    private Map<ICluster, List<Integer>> m_threadMap;

    /**
     * Thread ID for most recently created device instance. The next device instance will be bound to the next thread number.
     */
    private int m_lastNewDevice;

    /**
     * Construct cluster/thread mapper.
     */
    public ClusterThreadEnumerator()
    {
        // Thread IDs start at 0 and only ever increase for the life of this object.
        m_lastNewDevice = 0;
        m_threadMap = new HashMap<ICluster, List<Integer>>();
    }

    /**
     * Get list of thread IDs corresponding to the device instances in the cluster.
     * If a device isn't currently bound to a thread then it will be bound at this time.
     * Thread IDs are allocated sequencially in response to requests for thread IDs for new devices.
     *
     * @param cluster Cluster from which list of thread IDs is required.
     * @return Thread IDs for each device instance in the cluster.
     */
    public List<Integer> getThreadList(ICluster cluster)
    {
        // A repeat request for the same cluster returns the same list object, so IDs are handed
        // out once per cluster. Lookup depends on ICluster's equals and hashCode.
        List<Integer> threads = m_threadMap.get(cluster);
        if (threads != null)
            return threads;

        return addList(cluster);
    }

    /**
     * Add list of thread IDs corresponding to the device instances in the cluster.
     * Thread IDs are allocated sequencially in response to requests for thread IDs for new devices.
     *
     * @param cluster Cluster for which list of thread IDs is requested.
     */
    private List<Integer> addList(ICluster cluster)
    {
        // The device count is read only on the first request; devices added to the cluster later
        // get no IDs. IDs continue from the previous cluster. For example, clusters of 2 and then
        // 4 devices get [0,1] and then [2,3,4,5]. An empty cluster gets an empty list and uses no
        // IDs.
        final int devices = cluster.getDevices().size();
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < devices; i++)
            list.add(m_lastNewDevice++);

        m_threadMap.put(cluster, list);

        return list;
    }
}
