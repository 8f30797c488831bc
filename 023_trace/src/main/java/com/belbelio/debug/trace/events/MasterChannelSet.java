/*
 * A channel set tied to one trace master number and a Configuration; the constructor that takes a
 * configuration labels it "master N". Two such sets overlap only when their masters match and the
 * base overlap test also agrees. Against a plain ChannelSet the base test alone decides.
 */
package com.belbelio.debug.trace.events;

public class MasterChannelSet extends ChannelSet {

	public MasterChannelSet(Configuration selection, int master) {
		super(selection.getTraceSourceEncodingType(), "master "
				+ Integer.toString(master));
		mConfiguration = selection;
		mMaster = master;
	}
	
    /**
     * Copy constructor; the Configuration reference is shared with the other set, not copied.
     */
    public MasterChannelSet(final MasterChannelSet other) {
        super(other);
        mMaster = other.mMaster;
        mConfiguration = other.mConfiguration;
    }

    public MasterChannelSet(Configuration selection, final ChannelSet other, int master) {
    	super(other);
        mMaster = master;
        mConfiguration = selection;
    }

	public int getMaster() {
		return mMaster;
	}

	public Configuration getConfiguration() {
		return mConfiguration;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Skips the base call when the enabled state would not change.
		if( isEnabled() == enabled )
		{
			return;
		}
		super.setEnabled(enabled);
	}

	public void setConfiguration(Configuration configuration) {
		mConfiguration = configuration;

	}


	public void setMaster(int targetMaster) {
		mMaster = targetMaster;
	}

	/**
	 * Replaces the channels with those of the other set; the master and configuration stay as they
	 * are.
	 */
	public void updateChannelSet(ChannelSet otherChannelSet) {
		clear();
		addChannelSet(otherChannelSet);
	}
	
    @Override public synchronized boolean overlaps(ChannelSet otherSet) {        
        if (otherSet instanceof MasterChannelSet) {
            return (mMaster == ((MasterChannelSet)otherSet).getMaster()) ? super.overlaps(otherSet) : false;
        } else  {
            return super.overlaps(otherSet);
        }
    }

    /**
     * Prefixes the base text, e.g. master 3 gives "(master 3): " followed by the channel set's own
     * text.
     */
    @Override public synchronized String toString() {
        StringBuilder str = new StringBuilder("(");
        str.append("master ");
        str.append(mMaster);
        str.append("): ");
        str.append(super.toString());
        return str.toString();
    }
    

	private int mMaster;
	private Configuration mConfiguration;

}
