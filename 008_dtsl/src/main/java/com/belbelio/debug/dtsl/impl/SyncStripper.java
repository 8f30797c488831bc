package com.belbelio.debug.dtsl.impl;

/**
 * Strip out DSTREAM synchronisation sequences.
 */
public class SyncStripper extends PipelineStageBase 
{
    /**
     * Removes sync sequences of three 0xff bytes followed by 0x7f. Every input byte is either
     * pushed or consumed downstream, which keeps the counts aligned. Before the first sync, all
     * bytes are consumed.
     */
    private final IDataPipelineStage m_Dest;
    private boolean m_IsSynchronized = false;
    /**
     * Counts 0xff bytes that are not yet resolved. It carries across push calls, so a sequence
     * split between buffers is still found.
     */
    private int m_PendingSyncBytes = 0;

    public SyncStripper(IDataPipelineStage dest) 
    {
        m_Dest = dest;
    }
    
    /**
     * Lets a caller start synchronised, so data passes before any sync is seen.
     */
    public void forceSync(boolean sync) {
        m_IsSynchronized = sync;
    }
    
    @Override
    public void push(byte b) 
    {
        push(0, 1, new byte[]{b});
    }

    @Override
    public void push(byte[] buf) 
    {
        push(0, buf.length, buf);
    }

    @Override
    public void push(int start, int length, byte[] buf) 
    {
        super.push(start, length, buf);
        for(int i = start; i < start+length; i++) {
            
            if ( m_IsSynchronized && (m_PendingSyncBytes == 0) ) {
                //quick check for runs of data with no sync sequence
                //if found push them in bulk for performance
                int dataBytes = 0;
                // Stops at the next 0xff. A 0x7f with nothing pending is data, so it can go in the
                // bulk push.
                for(int j = i; j < start+length && buf[j] != (byte)0xff; j++) {
                    dataBytes++;
                }
                if ( dataBytes > 0 ) {
                    m_Dest.push(i, dataBytes, buf);
                    i += dataBytes;
                }
            }
            
            if ( i >= start + length )
                break;
            
            if ( buf[i] == 0x7f ) {
                // Example: five 0xff then 0x7f. The first two 0xff are data, or consumed before
                // sync, and the last three plus the 0x7f are consumed.
                if ( m_PendingSyncBytes > 3 ) {
                    // only the last 3 pending bytes belong to the sync sequence
                    if ( m_IsSynchronized ) {
                        for(int j = 0; j < m_PendingSyncBytes-3; j++) {
                            m_Dest.push((byte)0xff);
                        }
                    } else {
                        m_Dest.consume(m_PendingSyncBytes-3);
                    }
                    m_PendingSyncBytes = 3;
                }

                if ( m_PendingSyncBytes == 3 ) {
                    m_Dest.consume(4);
                    m_IsSynchronized = true;
                    m_PendingSyncBytes = 0;
                }
                else if ( m_PendingSyncBytes == 2 ) {
                    // For 0xff 0xff 0x7f, the first 0xff is kept as data and the other two bytes
                    // are consumed.
                    if ( m_IsSynchronized )
                        m_Dest.push((byte)0xff);
                    else
                        m_Dest.consume(1);

                    m_Dest.consume(2);
                    m_PendingSyncBytes = 0;
                }
                else if ( m_PendingSyncBytes == 1 ) {
                    // The pair 0xff 0x7f is removed entirely.
                    m_Dest.consume(2);
                    m_PendingSyncBytes = 0;
                }
                else if ( m_PendingSyncBytes == 0 ) {
                    if ( m_IsSynchronized )
                        m_Dest.push(buf[i]);
                    else
                        m_Dest.consume(1);
                }
                
            }
            else if ( buf[i] == (byte)0xff ) {
                m_PendingSyncBytes++;
            }
            else {
                // Only pass bytes if the stream is already synced. 
                // If it is not synced don't pass any as formatter will not know how to decode them. 
                if ( m_IsSynchronized ) {
                    // Pass all pending bytes as false sync.
                    for(int j = 0; j < m_PendingSyncBytes; j++) {
                        m_Dest.push((byte)0xff);
                    }
                    m_PendingSyncBytes = 0;
                    m_Dest.push(buf[i]);
                }
                else {
                    // Discard the data byte and any pending syncs
                    m_Dest.consume(m_PendingSyncBytes + 1);
                    m_PendingSyncBytes = 0;
                }
            }
        }
    }

    @Override
    public void consume(int count) 
    {
        m_Dest.consume(count);
    }

    @Override
    public void flush() 
    {
        // Trailing unresolved 0xff bytes are consumed, even when synchronised.
        if ( m_PendingSyncBytes > 0 ) {
            m_Dest.consume(m_PendingSyncBytes);
            m_PendingSyncBytes = 0;
        }

        m_Dest.flush();
    }
}
