package com.belbelio.debug.trace.events;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.ISTMSourceMatcher;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMSource;
import com.belbelio.debug.dtsl.interfaces.ITraceSource.TraceSourceEncodingType;
import com.belbelio.debug.events.itm.parser.IITMSourceMatcher;
import com.belbelio.debug.trace.TraceSourceData;
import com.belbelio.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p/>
 * The Configuration class holds a combination of data to configure the UI, including the trace source
 * objects for which information is currently being displayed and encoding information.
 */
public class Configuration implements ISTMSourceMatcher, IITMSourceMatcher
{
    public static final int MAX_STM_MASTERS = 128;
    public static final int MAX_STM_CHANNELS = 65535;
    public static final int MAX_ITM_PORTS = 255;
    public static final int DEFAULT_PAGE_SIZE = 100;
    public static final int MAX_PAGE_SIZE = 1000000;
    public static final int MIN_PAGE_SIZE = 1;
    public static final int DEFAULT_CHAR_WIDTH = 80;
    public static final int MAX_WIDTH = 1000;
    public static final int MIN_WIDTH = 10;

    private static final String CONFIGURATION_ROOT = "EventConfiguration"; //$NON-NLS-1$
    private static final String MASTER_ELEMENT = "Master"; //$NON-NLS-1$
    private static final String MASTER_NUMBER = "id"; //$NON-NLS-1$
    private static final String ENABLED_ATTR = "enabled"; //$NON-NLS-1$
    private static final String SOURCE_ATTR = "traceSource"; //$NON-NLS-1$
    private static final String DEVICE_ATTR = "traceDevice"; //$NON-NLS-1$
    private static final String SELECTED_CHANNEL_ATTR = "selectedMaster"; //$NON-NLS-1$
    private static final String PROTOCOL_ATTR = "protocol"; //$NON-NLS-1$
    private static final String MASTER_ENCODING = "Encoding"; //$NON-NLS-1$
    private static final String TIMESTAMP_IN_SECONDS_ATTR = "timestampInSeconds"; //$NON-NLS-1$
    private static final String PAGE_SIZE_ATTR = "pageSize"; //$NON-NLS-1$
    private static final String WIDTH_ATTR = "width"; //$NON-NLS-1$
    private static final String SHOW_LTS_ATTR = "showLocalTimestamps"; //$NON-NLS-1$
    private static final String SHOW_GTS_ATTR = "showGlobalTimestamps"; //$NON-NLS-1$
    private static final String SHOW_EVENT_COUNTER_WRAP_ATTR = "showEventCounterWrap"; //$NON-NLS-1$
    private static final String SHOW_EXCEPTION_TRACE_ATTR = "showExceptionTrace"; //$NON-NLS-1$
    private static final String SHOW_PC_SAMPLES_ATTR = "showPCSamples"; //$NON-NLS-1$
    private static final String SHOW_DATA_TRACE_ATTR = "showDataTrace"; //$NON-NLS-1$
    private static final String SHOW_LIVE_DECODE_ATTR = "showLiveDecode"; //$NON-NLS-1$

    private List<MasterChannelSet> mChannelSets = new ArrayList<MasterChannelSet>();
    /**
     * -1 means no channel set is selected. setSelectedChannelSet does not check the value against
     * the list.
     */
    private int mSelectedChannelSet = -1;
    private String mSelectedTraceSource;
    private String mSelectedTraceDevice;
    /**
     * While null, getChannelText returns null, matches(int) returns false and addAll adds nothing.
     */
    private TraceSourceEncodingType mEncodingType = null;
    private boolean mTimestampInSeconds = false;
    /**
     * Must match DEFAULT_PAGE_SIZE, because saveState omits the attribute at that value.
     */
    private int mPageSize = DEFAULT_PAGE_SIZE;
    /**
     * Must match DEFAULT_CHAR_WIDTH, because saveState omits the attribute at that value.
     */
    private int mWidth = DEFAULT_CHAR_WIDTH;
    private boolean mShowLTS = false;
    private boolean mShowGTS = false;
    private boolean mShowEventCounterWrap = false;
    private boolean mShowExceptionTrace = false;
    private boolean mShowPCSamples = false;
    private boolean mShowDataTrace = false;
    private boolean mShowLiveDecode = false;

    public Configuration()
    {
        // default value for the encoding type is null
    }

    public Configuration(TraceSourceEncodingType encodingType)
    {
        mEncodingType = encodingType;
    }

    /**
     * This is a copy constructor.
     *
     * @param other The configuration to be copied.
     */
    public Configuration(Configuration other)
    {
        // Each set is rebuilt against this configuration, so the copy does not share set objects
        // with other.
        for (MasterChannelSet channel : other.mChannelSets)
            mChannelSets.add(new MasterChannelSet(this, channel, channel.getMaster()));

        mSelectedTraceSource = other.mSelectedTraceSource;
        mSelectedTraceDevice = other.mSelectedTraceDevice;
        mSelectedChannelSet = other.mSelectedChannelSet;
        mEncodingType = other.mEncodingType;
        mTimestampInSeconds = other.mTimestampInSeconds;
        mPageSize = other.mPageSize;
        mWidth = other.mWidth;
        mShowLTS = other.mShowLTS;
        mShowGTS = other.mShowGTS;
        mShowEventCounterWrap = other.mShowEventCounterWrap;
        mShowExceptionTrace = other.mShowExceptionTrace;
        mShowPCSamples = other.mShowPCSamples;
        mShowDataTrace = other.mShowDataTrace;
        mShowLiveDecode = other.mShowLiveDecode;
    }

    /**
     * @return the current encoding type for the selected trace source (which may be null if not yet initialised)
     */
    public TraceSourceEncodingType getTraceSourceEncodingType()
    {
        return mEncodingType;
    }

    /**
     * @return the name of the selected trace source.
     */
    public String getSelectedTraceSource()
    {
        return mSelectedTraceSource;
    }

    /**
     * @return the name of the selected trace device.
     */
    public String getSelectedTraceDevice()
    {
        return mSelectedTraceDevice;
    }

    /**
     * Sets the selected trace source from the given trace source data.
     *
     * @param data Data from which source name, device and encoding will be extracted; null clears the selection.
     */
    public void setSelectedTraceSource(TraceSourceData data)
    {
        if (data != null)
            setSelectedTraceSource(data.getDeviceName(), data.getSourceName(), data.getEncodingName());
        else
            setSelectedTraceSource(null, null, null);
    }

    /**
     * This method sets the selected trace source.
     *
     * @param traceDevice The trace device.
     * @param traceSource The trace source.
     * @param encodingType The trace encoding type.
     */
    private void setSelectedTraceSource(String traceDevice, String traceSource, TraceSourceEncodingType encodingType)
    {
        // Empty names are stored as null. That way getTraceSourceText, isEmpty and saveState treat
        // a missing name the same as an empty one.
        mSelectedTraceDevice = (traceDevice == null) ? null : (traceDevice.isEmpty() ? null : traceDevice);
        mSelectedTraceSource = (traceSource == null) ? null : (traceSource.isEmpty() ? null : traceSource);
        mEncodingType = encodingType;
    }

    /**
     * @return A copy of the list of channel sets.
     */
    public List<MasterChannelSet> listMasters()
    {
        // Only the list is copied. The channel set objects are still shared with this
        // configuration.
        return new ArrayList<MasterChannelSet>(mChannelSets);
    }

    /**
     * @return A string describing the configured channels and selected trace source.
     */
    public String getText()
    {
        StringBuilder sb = new StringBuilder();
        String channelText = getChannelText();
        // Channel text comes first with the source in brackets. When there is no channel text,
        // only the source is shown.
        if (channelText != null && !channelText.isEmpty())
            sb.append(channelText).append(" (").append(getTraceSourceText()).append(")");
        else
            sb.append(getTraceSourceText());
        return sb.toString();
    }

    /**
     * @return A string describing the selected trace source and trace device.
     */
    public String getTraceSourceText()
    {
        StringBuilder sb = new StringBuilder();

        if (mSelectedTraceDevice != null)
            sb.append(mSelectedTraceDevice);

        // Produces "device: source", or whichever of the two is set.
        if (mSelectedTraceSource != null)
        {
            if (sb.length() > 0)
                sb.append(": ");
            sb.append(mSelectedTraceSource);
        }

        if (sb.length() == 0)
            return Messages.NO_TRACE_SOURCE.getLocalisedValue();
        else
            return sb.toString();
    }

    /**
     * @return The channel selection text for STM traces.
     */
    private String getSTMChannelText()
    {
        // Masters are collected in a set, so several channel sets for the same master count as one
        // master.
        Set<Integer> masters = new HashSet<Integer>();
        for (MasterChannelSet set : mChannelSets)
            masters.add(set.getMaster());
        int masterCount = masters.size();

        if (mEncodingType == TraceSourceEncodingType.STM)
        {
            if (masterCount == 0)
                return Messages.NO_MASTERS.getLocalisedValue();

            if (masterCount == 1) // one or more channel sets for one master
            {
                if (mChannelSets.size() == 1) // all the channels are in one channel set
                {
                    MasterChannelSet channels = mChannelSets.get(0);
                    // A single disabled set does not return here. It falls through to the summary
                    // after the STM block with a channel total of 0.
                    if (channels.isEnabled())
                    {
                        if (channels.getSize() == 0)
                            return Messages.ONE_MASTER_NO_CHANNELS.getLocalisedValue(Integer.toString(channels.getMaster()));

                        if (channels.getSize() == 1)
                            return Messages.ONE_MASTER_ONE_CHANNEL.getLocalisedValue(Integer.toString(channels.getMaster()), channels.getText());

                        // 65536 is MAX_STM_CHANNELS + 1, the count for channels 0 to 65535
                        // inclusive.
                        if (channels.getSize() == 65536)
                            return Messages.ONE_MASTER_ALL_CHANNELS.getLocalisedValue(Integer.toString(channels.getMaster()));

                        // Fewer than 6 blocks are listed in full. Longer selections are summarised
                        // by channel count.
                        if (channels.getBlockCount() < 6)
                            return Messages.ONE_MASTER_SOME_CHANNELS.getLocalisedValue(Integer.toString(channels.getMaster()), channels.getText());
                        else
                            return Messages.ONE_MASTER_MANY_CHANNELS.getLocalisedValue(Integer.toString(channels.getMaster()), NumberUtils.format(channels.getSize()));
                    }
                }
                else
                {
                    // All sets share one master here, so the first set's number stands for all of
                    // them.
                    int master = mChannelSets.get(0).getMaster();
                    int channels = 0;
                    for (MasterChannelSet channelSet : mChannelSets)
                        if (channelSet.isEnabled())
                            channels += channelSet.getSize();
                    if (channels == 0)
                        return Messages.ONE_MASTER_NO_CHANNELS.getLocalisedValue(Integer.toString(master));
                    if (channels == 65536)
                        return Messages.ONE_MASTER_ALL_CHANNELS.getLocalisedValue(Integer.toString(master));
                    return Messages.ONE_MASTER_MANY_CHANNELS.getLocalisedValue(Integer.toString(master), NumberUtils.format(channels));
                }
            }
            else if (masterCount < 6) // a few masters, listed by number
            {
                int channels = 0;

                // sort masters
                StringBuilder sb = new StringBuilder();
                List<Integer> masterArray = new ArrayList<Integer>(masters);
                Collections.sort(masterArray);
                for (int master : masterArray)
                    sb.append(Integer.toString(master)).append(",");

                for (MasterChannelSet channelSet : mChannelSets)
                    if (channelSet.isEnabled())
                        channels += channelSet.getSize();

                // Drops the trailing comma left by the loop above.
                if (sb.length() > 0)
                    sb.setLength(sb.length() - 1);
                String masterList = sb.toString();

                // Every listed master has all its channels only when the enabled total equals
                // masterCount * 65536. For example, 3 masters need 196,608 channels.
                if (channels == masterCount * 65536)
                    return Messages.SOME_MASTERS_ALL_CHANNELS.getLocalisedValue(masterList);
                return Messages.SOME_MASTERS_MANY_CHANNELS.getLocalisedValue(masterList, NumberUtils.format(channels));
            }
        }

        // Reached for STM with 6 or more masters, and for any configuration where the
        // single-master branch returned nothing.
        int channels = 0;
        for (MasterChannelSet channelSet : mChannelSets)
            if (channelSet.isEnabled())
                channels += channelSet.getSize();

        // 129 masters is what addAll creates for STM, numbers 0 to MAX_STM_MASTERS inclusive, so
        // this case means every master is configured.
        if (masterCount == 129)
        {
            // The largest product here is 129 * 65536 = 8,454,144, which fits in an int.
            if (channels == masterCount * 65536)
                return Messages.ALL_MASTERS_ALL_CHANNELS.getLocalisedValue();
            return Messages.ALL_MASTERS_MANY_CHANNELS.getLocalisedValue(NumberUtils.format(channels));
        }

        if (channels == masterCount * 65536)
            return Messages.MANY_MASTERS_ALL_CHANNELS.getLocalisedValue(NumberUtils.format(masterCount));
        else
            return Messages.MANY_MASTERS_MANY_CHANNELS.getLocalisedValue(NumberUtils.format(masterCount), NumberUtils.format(channels));
    }

    /**
     * @return The channel selection text for ITM traces.
     */
    private String getITMChannelText()
    {
        int channelCount = 0;

        // Sum channels over channel sets
        for (MasterChannelSet set : mChannelSets)
            channelCount += set.getSize();
        if (channelCount == 0)
            return Messages.NO_PORTS.getLocalisedValue();
        else if (channelCount == 1 && mChannelSets.size()==1)
            return Messages.ONE_PORT.getLocalisedValue(mChannelSets.get(0).getText());
        else if (channelCount == 256)
            return Messages.ALL_PORTS.getLocalisedValue();
        else if (mChannelSets.size() == 1 && mChannelSets.get(0).getBlockCount()<6)
            return Messages.SOME_PORTS.getLocalisedValue(mChannelSets.get(0).getText());
        else
            return Messages.MANY_PORTS.getLocalisedValue(NumberUtils.format(channelCount));
    }

    /**
     * @return The text describing the selected channels.
     */
    private String getChannelText()
    {
        // No encoding means no channel description, and getText shows only the source.
        if (mEncodingType == null)
            return null;

        switch (mEncodingType)
        {
            case ITM:
                return getITMChannelText();
            case STM:
                return getSTMChannelText();
        }

        return null;
    }

    @Override
    public String toString()
    {
        return getText();
    }

    /**
     * Removes all configured channel sets.
     */
    public void clearMasters()
    {
        mChannelSets.clear();
    }

    /**
     * Adds state representing all IDs to the list of channel sets.
     *
     * @param clear If true, existing channel sets will be removed.
     */
    public void addAll(boolean clear)
    {
        if (clear) mChannelSets.clear();
        // With a null encoding nothing is added. Encodings other than STM and ITM also add
        // nothing.
        if (mEncodingType != null)
        {
            switch (mEncodingType)
            {
                case STM:
                    // The bound is inclusive, so 129 sets are added, for masters 0 to 128.
                    // getSTMChannelText relies on this count.
                    for (int i = 0; i <= MAX_STM_MASTERS; i++)
                    {
                        MasterChannelSet set = new MasterChannelSet(this, i);
                        set.addAll();
                        mChannelSets.add(set);
                    }
                    break;
                case ITM:
                    // ITM has no masters, so one set numbered -1 holds all the ports.
                    MasterChannelSet set = new MasterChannelSet(this, -1);
                    set.addAll();
                    mChannelSets.add(set);
                    break;
            }
        }
    }

    /**
     * Writes this configuration as a new child element of the given root element.
     *
     * @param document The document used to create the elements.
     * @param root The element to which the configuration element is appended.
     */
    public void saveState(Document document, Element root)
    {
        Element rootElement = document.createElement(CONFIGURATION_ROOT);
        root.appendChild(rootElement);
        if (mSelectedTraceDevice != null)
            rootElement.setAttribute(DEVICE_ATTR, mSelectedTraceDevice);
        if (mSelectedTraceSource != null)
            rootElement.setAttribute(SOURCE_ATTR, mSelectedTraceSource);
        if (mEncodingType != null)
            rootElement.setAttribute(PROTOCOL_ATTR, mEncodingType.name());
        // -1 means no selection, and no attribute is written for it.
        if (mSelectedChannelSet >= 0)
            rootElement.setAttribute(SELECTED_CHANNEL_ATTR, Integer.toString(mSelectedChannelSet));
        // Written only when true. An absent attribute reads back as false.
        if (mTimestampInSeconds)
            rootElement.setAttribute(TIMESTAMP_IN_SECONDS_ATTR, Boolean.toString(mTimestampInSeconds));
        // Page size and width are written only when they differ from the defaults. readState then
        // leaves the field initialisers in place, so those must stay equal to DEFAULT_PAGE_SIZE
        // and DEFAULT_CHAR_WIDTH.
        if (mPageSize != DEFAULT_PAGE_SIZE)
            rootElement.setAttribute(PAGE_SIZE_ATTR, Integer.toString(mPageSize));
        if (mWidth != DEFAULT_CHAR_WIDTH)
            rootElement.setAttribute(WIDTH_ATTR, Integer.toString(mWidth));
        rootElement.setAttribute(SHOW_LTS_ATTR, Boolean.toString(mShowLTS));
        rootElement.setAttribute(SHOW_GTS_ATTR, Boolean.toString(mShowGTS));
        rootElement.setAttribute(SHOW_EVENT_COUNTER_WRAP_ATTR, Boolean.toString(mShowEventCounterWrap));
        rootElement.setAttribute(SHOW_EXCEPTION_TRACE_ATTR, Boolean.toString(mShowExceptionTrace));
        rootElement.setAttribute(SHOW_PC_SAMPLES_ATTR, Boolean.toString(mShowPCSamples));
        rootElement.setAttribute(SHOW_DATA_TRACE_ATTR, Boolean.toString(mShowDataTrace));
        rootElement.setAttribute(SHOW_LIVE_DECODE_ATTR, Boolean.toString(mShowLiveDecode));

        for (MasterChannelSet master : mChannelSets)
        {
            Element masterElement = document.createElement(MASTER_ELEMENT);
            masterElement.setAttribute(MASTER_NUMBER, Integer.toString(master.getMaster()));
            masterElement.setAttribute(MASTER_ENCODING, master.getEncoding());
            // Written only when false. readState leaves the enabled state unchanged when the
            // attribute is absent.
            if (!master.isEnabled())
                masterElement.setAttribute(ENABLED_ATTR, Boolean.valueOf(master.isEnabled()).toString());

            CDATASection data = document.createCDATASection(master.getText());
            masterElement.appendChild(data);

            // Add the current master element to the root.
            rootElement.appendChild(masterElement);
        }
    }

    /**
     * Reads state from the provided element.
     *
     * @param root The xml data element containing the configuration information.
     *
     * @return The new read object.
     */
    static public Configuration readState(Element root)
    {
        // This variable is reused below to parse every master's channel text.
        TraceSourceEncodingType encodingType = null;
        Configuration config = new Configuration(encodingType);

        // Search for the configuration element
        NodeList nodes = root.getElementsByTagName(CONFIGURATION_ROOT);
        // The tag search covers all descendants of root. Anything other than exactly one
        // configuration element yields a default configuration with no encoding.
        if (nodes == null || nodes.getLength() != 1)
            return config;

        // Use the configuration element as the root for parsing the data.
        Element configurationRoot = (Element) nodes.item(0);

        // Get the trace source and encoding type.
        String traceSource = configurationRoot.getAttribute(SOURCE_ATTR);
        String traceDevice = configurationRoot.getAttribute(DEVICE_ATTR);

        // The encoding is read only when a trace source is present. Without a source, encodingType
        // stays null and the channel sets below are parsed with a null encoding.
        if (traceSource != null && !traceSource.isEmpty())
        {
            // Get the source encoding type selected.
            // This is a string corresponding to one of the enumerations so use a try/catch block
            String sProtocol = configurationRoot.getAttribute(PROTOCOL_ATTR);
            // An absent protocol attribute is returned by DOM as an empty string. valueOf rejects
            // that, as it rejects any unknown name, and the encoding stays null.
            try
            {
                encodingType = TraceSourceEncodingType.valueOf(sProtocol);
            }
            catch (Exception ex)
            {
                // Ignore the exception and leave the encoding type as null;
            }

            // Add the trace source and encoding type to the config
            config.setSelectedTraceSource(traceDevice, traceSource, encodingType);
        }

        String selectedChannelSet = configurationRoot.getAttribute(SELECTED_CHANNEL_ATTR);
        if (selectedChannelSet != null && !selectedChannelSet.isEmpty())
        {
            // A non-numeric value throws NumberFormatException out of readState. The same applies
            // to page size and width below.
            int selected = Integer.parseInt(selectedChannelSet);
            config.setSelectedChannelSet(selected);
        }

        String timestampInSeconds = configurationRoot.getAttribute(TIMESTAMP_IN_SECONDS_ATTR);
        if (timestampInSeconds != null && !timestampInSeconds.isEmpty())
            config.setTimestampInSeconds(Boolean.valueOf(timestampInSeconds));

        String pageSize = configurationRoot.getAttribute(PAGE_SIZE_ATTR);
        if (pageSize != null && !pageSize.isEmpty())
            config.setPageSize(Integer.parseInt(pageSize));

        String charWidth = configurationRoot.getAttribute(WIDTH_ATTR);
        if (charWidth != null && !charWidth.isEmpty())
            config.setCharWidth(Integer.parseInt(charWidth));

        String showLTS = configurationRoot.getAttribute(SHOW_LTS_ATTR);
        if (showLTS != null && !showLTS.isEmpty())
            config.setShowLTS(Boolean.valueOf(showLTS));

        String showGTS = configurationRoot.getAttribute(SHOW_GTS_ATTR);
        if (showGTS != null && !showGTS.isEmpty())
            config.setShowGTS(Boolean.valueOf(showGTS));

        String showEventCounterWrap = configurationRoot.getAttribute(SHOW_EVENT_COUNTER_WRAP_ATTR);
        if (showEventCounterWrap != null && !showEventCounterWrap.isEmpty())
            config.setShowEventCounterWrap(Boolean.valueOf(showEventCounterWrap));

        String showExceptionTrace = configurationRoot.getAttribute(SHOW_EXCEPTION_TRACE_ATTR);
        if (showExceptionTrace != null && !showExceptionTrace.isEmpty())
            config.setShowExceptionTrace(Boolean.valueOf(showExceptionTrace));

        String showPCSamples = configurationRoot.getAttribute(SHOW_PC_SAMPLES_ATTR);
        if (showPCSamples != null && !showPCSamples.isEmpty())
            config.setShowPCSamples(Boolean.valueOf(showPCSamples));

        String showDataTrace = configurationRoot.getAttribute(SHOW_DATA_TRACE_ATTR);
        if (showDataTrace != null && !showDataTrace.isEmpty())
            config.setShowDataTrace(Boolean.valueOf(showDataTrace));

        String showLiveDecode = configurationRoot.getAttribute(SHOW_LIVE_DECODE_ATTR);
        if (showLiveDecode != null && !showLiveDecode.isEmpty())
            config.setShowLiveDecode(Boolean.valueOf(showLiveDecode));

        // Extract each master configuration element, and add to the configuration.
        NodeList masterElements = configurationRoot.getChildNodes();
        if (masterElements == null || masterElements.getLength() <= 0)
            return config;

        for (int i = 0; i < masterElements.getLength(); ++i)
        {
            // Each element child is read as a Master element in the form written by saveState.
            // Other nodes, such as whitespace text, are skipped.
            if (!(masterElements.item(i) instanceof Element))
                continue;
            Element masterElement = (Element) masterElements.item(i);
            String strNumber = masterElement.getAttribute(MASTER_NUMBER);
            String strEnabled = masterElement.getAttribute(ENABLED_ATTR);
            String strEncoding = masterElement.getAttribute(MASTER_ENCODING);
            String strData = null;
            NodeList masterChildren = masterElement.getChildNodes();
            if (masterChildren != null)
            {
                for (int j = 0; j < masterChildren.getLength(); j++)
                {
                    Node node = masterChildren.item(j);
                    if (node instanceof CDATASection)
                    {
                        CDATASection data = (CDATASection) node;
                        // If a master holds several CDATA sections, the last one wins.
                        strData = data.getData();
                    }
                }
            }
            // A master whose number or channel text fails to parse is skipped. The rest of the
            // configuration is still loaded.
            try
            {
                int master = Integer.parseInt(strNumber);

                ChannelSet channelSet = ChannelSet.parse(encodingType, strData);
                MasterChannelSet masterChannelSet = new MasterChannelSet(config, channelSet, master);
                if (strEncoding != null)
                    masterChannelSet.setEncoding(fixupLegacy(strEncoding));
                if (strEnabled != null && !strEnabled.isEmpty())
                    masterChannelSet.setEnabled(Boolean.parseBoolean(strEnabled));
                config.addChannel(masterChannelSet);
            }
            catch (NumberFormatException e)
            {
            }
            catch (ChannelParseException e)
            {
            }
        }

        return config;
    }

    private static String fixupLegacy(String s)
    {
        // Map legacy upper case encoding names to their current form
        if ("BINARY".equals(s))
            return "Binary";
        else if ("TEXT".equals(s))
            return "Text";
        else
            return s;
    }

    public void setShowLTS(boolean show)
    {
        mShowLTS = show;
    }

    public boolean getShowLTS()
    {
        return mShowLTS;
    }

    public void setShowGTS(boolean show)
    {
        mShowGTS = show;
    }

    public boolean getShowGTS()
    {
        return mShowGTS;
    }

    public void setShowEventCounterWrap(boolean show)
    {
        mShowEventCounterWrap = show;
    }

    public boolean getShowEventCounterWrap()
    {
        return mShowEventCounterWrap;
    }

    public void setShowExceptionTrace(boolean show)
    {
        mShowExceptionTrace = show;
    }

    public boolean getShowExceptionTrace()
    {
        return mShowExceptionTrace;
    }

    public void setShowPCSamples(boolean show)
    {
        mShowPCSamples = show;
    }

    public boolean getShowPCSamples()
    {
        return mShowPCSamples;
    }

    public void setShowDataTrace(boolean show)
    {
        mShowDataTrace = show;
    }

    public boolean getShowDataTrace()
    {
        return mShowDataTrace;
    }

    public void setShowLiveDecode(boolean show)
    {
        mShowLiveDecode = show;
    }

    public boolean getShowLiveDecode()
    {
        return mShowLiveDecode;
    }

    public void setCharWidth(int width)
    {
        // Clamped to MIN_WIDTH..MAX_WIDTH. For example, 5 becomes 10 and 5000 becomes 1000.
        mWidth = Math.min(MAX_WIDTH, Math.max(MIN_WIDTH, width));
    }

    public int getCharWidth()
    {
        return mWidth;
    }

    public void setPageSize(int pageSize)
    {
        // Clamped to MIN_PAGE_SIZE..MAX_PAGE_SIZE. For example, 0 becomes 1 and 2,000,000 becomes
        // 1,000,000.
        mPageSize = Math.min(MAX_PAGE_SIZE, Math.max(MIN_PAGE_SIZE, pageSize));
    }

    public int getPageSize()
    {
        return mPageSize;
    }

    public void addChannel(MasterChannelSet masterChannelSet)
    {
        mChannelSets.add(masterChannelSet);
    }

    public void removeChannel(int index)
    {
        // Uses List.remove, which throws IndexOutOfBoundsException for an index outside the list.
        mChannelSets.remove(index);
    }

    /**
     * @return True if there are no channel sets or the source device/trace source is not defined.
     */
    public boolean isEmpty()
    {
        // Empty when there are no channel sets, or when neither a device nor a source is selected.
        if (mChannelSets.isEmpty())
            return true;

        String device = getSelectedTraceDevice();
        String source = getSelectedTraceSource();

        if (device == null && source == null)
            return true;

        return false;
    }

    /**
     * This check ignores the enabled flag, unlike matches(int).
     */
    public boolean matches(int masterID, int sourceID)
    {
        for (MasterChannelSet channels : mChannelSets)
        {
            if (channels.getMaster() == masterID && channels.find(sourceID) != null)
                return true;
        }

        return false;
    }

    @Override
    public boolean matches(STMSource source)
    {
        return matches(source.masterID, source.channelID);
    }

    @Override
    public boolean matches(int id)
    {
        if (mEncodingType == null)
            return false;

        // For ITM the id is a port. For STM it is a master, and any enabled set for that master
        // matches whatever the channel.
        switch (mEncodingType)
        {
            case ITM:
                for (MasterChannelSet channels : mChannelSets)
                {
                    if (channels.isEnabled() && channels.find(id) != null)
                        return true;
                }
                break;
            case STM:
                for (MasterChannelSet channels : mChannelSets)
                {
                    if (channels.isEnabled() && channels.getMaster() == id)
                        return true;
                }
                break;
        }
        return false;
    }

    public void setSelectedChannelSet(int channel)
    {
        mSelectedChannelSet = channel;
    }

    /**
     * Gets the encoding for a specified port (ITM).
     *
     * @param port The port.
     *
     * @return The encoding.
     */
    public String getEncoding(int port)
    {
        // Sets are searched in list order, and the first one holding the port decides the
        // encoding. Returns null when no set holds it.
        for (MasterChannelSet channelSet : mChannelSets)
        {
            if (channelSet.find(port) != null)
            {
                return channelSet.getEncoding();
            }
        }
        return null;
    }

    /**
     * Gets the encoding for a specified master/port (STM).
     *
     * @param master The master.
     * @param port The port.
     *
     * @return The encoding.
     */
    public String getEncoding(int master, int port)
    {
        for (MasterChannelSet channelSet : mChannelSets)
        {
            if (channelSet.getMaster() == master)
            {
                if (channelSet.find(port) != null)
                {
                    return channelSet.getEncoding();
                }
            }
        }
        return null;
    }

    /**
     * <p/>
     * This method returns a Map of the encodings for ports.
     * This map is for ITM Encoding.
     *
     * @return Map of encodings for ports.
     */
    public Map<Integer, String> getPortEncodingsITM()
    {
        Map<Integer, String> result = new HashMap<Integer, String>();
        for (MasterChannelSet channelSet : mChannelSets)
        {
            // A port held by several sets takes the encoding of the last one, because later puts
            // overwrite earlier ones.
            for (int port : channelSet.listPorts())
            {
                result.put(port, channelSet.getEncoding());
            }
        }

        return result;
    }

    /**
     * @return A pseudo-map between master/port and encoding, based on configuration.
     */
    public PortEncodingTableSTM getPortEncodingsSTM()
    {
        return new PortEncodingTableSTM(mChannelSets);
    }

    /**
     * @return True if timestamps should be formatted in seconds rather than as numbers.
     */
    public boolean isTimestampInSeconds()
    {
        return mTimestampInSeconds;
    }

    /**
     * @param selection True if timestamps should be formatted in seconds rather than as numbers.
     */
    public void setTimestampInSeconds(boolean selection)
    {
        mTimestampInSeconds = selection;
    }

}
