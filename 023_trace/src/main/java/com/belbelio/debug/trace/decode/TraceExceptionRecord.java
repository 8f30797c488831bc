/*
 * A message record marking an exception, titled either with the exception's name and number or
 * with a generic processor-exception text. It can be flagged as canceled, which changes its
 * description.
 */
package com.belbelio.debug.trace.decode;

/**
 * A trace record which is used to indicate that a exception was taken.
 */
public class TraceExceptionRecord extends TraceMessageRecord {

    @Override
    public MessageType getMessageType() {
        return MessageType.EXCEPTION;
    }
    private boolean mCanceled;

    public TraceExceptionRecord(ITraceException exception) {
        // The localised pattern receives the title and then the number, for example "HARD_FAULT"
        // and 3.
        super(String.format(Messages.TRACE_RECORD_EXCEPTION.getLocalisedValue(), exception.getTitle(),
                exception.getNumber()));
    }

    public TraceExceptionRecord() {
        super(Messages.PROCESSOR_EXCEPTION.getLocalisedValue());
    }

    @Override
    public String getDescription() {
        // Returns null until setCanceled is called. Once set, the flag stays set because nothing
        // clears it.
        if(mCanceled){
            return Messages.CANCELED.getLocalisedValue();
        }
        return null;
    }

    public void setCanceled() {
        mCanceled = true;
    }

    @Override
    public String getRecordTypeString() {
        return Messages.RECORD_TYPE_TITLE_1.getLocalisedValue();
    }

}
