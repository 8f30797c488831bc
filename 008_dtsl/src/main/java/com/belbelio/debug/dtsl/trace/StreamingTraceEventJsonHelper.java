package com.belbelio.debug.dtsl.trace;

import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener.BufferFillUpdate;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener.StreamingTraceMessage;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener.StreamingTraceMessage.MessageLevel;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;

/**
 * Helper class to decode JSON-encoded streaming trace events.
 */
public class StreamingTraceEventJsonHelper {
        
    /**
     * Enum containing the possible streaming event types.
     */
    public enum StreamingTraceEventType {
        /**
         * These strings are the wire keys compared by every decoder. Changing one breaks decoding
         * of existing input even if the constant name stays.
         */
        STREAMING_TRACE_MESSAGE("streamingTraceMessage"),
        BUFFER_FILL_UPDATE("bufferFillUpdate"),
        TRIGGER_POSITION("triggerPosition"),
        TRIGGER_RUN_LENGTH_DONE("triggerRunLengthDone");

        private final String jsonName;

        StreamingTraceEventType(String eventName) {
            this.jsonName = eventName;
        }
        
        /**
         * The name of the event type in the JSON string.
         * 
         * @return Json event type name.
         */
        public String getEventName() { return jsonName; }
    };
    
    /**
     * Only static decoders are offered, so no instance is ever created.
     */
    private StreamingTraceEventJsonHelper() {}
    
    /**
     * Reads the Json to determine the event type. Does not decode the full Json.
     * 
     * @param jsonStr JSON-encoded string 
     * @return StreamingTraceEventType value
     * 
     * @throws IllegalArgumentException if unable to recognise the event type.
     * @throws IOException if unable to read the Json.
     */
    public static StreamingTraceEventType determineEventType(String jsonStr) throws IOException {
        String eventType;
        
        // Only the first key of the outer object is read, e.g. {"bufferFillUpdate": {...}} gives
        // BUFFER_FILL_UPDATE. The rest of the text is never parsed here, so malformed content
        // after that key still yields a type.
        try (JsonReader reader = new JsonReader(new StringReader(jsonStr))) {
            reader.beginObject();

            // An empty object such as "{}" has no name to read, so it fails in the reader and
            // never reaches the match below.
            eventType = reader.nextName();
        }
        
        // Matching is exact and case-sensitive against the JSON names. A new enum constant needs
        // its own branch here, or it is reported as unrecognised.
        if (eventType.equals(StreamingTraceEventType.STREAMING_TRACE_MESSAGE.getEventName())) {
            return StreamingTraceEventType.STREAMING_TRACE_MESSAGE;
        }
        else if (eventType.equals(StreamingTraceEventType.BUFFER_FILL_UPDATE.getEventName())) {
            return StreamingTraceEventType.BUFFER_FILL_UPDATE;
        }
        else if (eventType.equals(StreamingTraceEventType.TRIGGER_POSITION.getEventName())) {
            return StreamingTraceEventType.TRIGGER_POSITION;
        }
        else if (eventType.equals(StreamingTraceEventType.TRIGGER_RUN_LENGTH_DONE.getEventName())) {
            return StreamingTraceEventType.TRIGGER_RUN_LENGTH_DONE;            
        }
        else {
            throw new IllegalArgumentException("Unrecognised event: " + eventType);
        }
    }
    
    /**
     * Decodes a Json-encoded 'streaming trace message' event.
     * 
     * @param jsonStr StreamingTraceMessage JSON-encoded string
     *  
     * @return StreamingTraceMessage instance
     * 
     * @throws IllegalArgumentException if unable to decode the message
     * @throws IOException if unable to read the Json.
     */
    public static StreamingTraceMessage decodeStreamingTraceMessage(String jsonStr) throws IOException {
        StreamingTraceMessage message;
        
        try (JsonReader reader = new JsonReader(new StringReader(jsonStr))) {
            reader.beginObject();

            String fieldName = reader.nextName();
            if (!fieldName.equals(StreamingTraceEventType.STREAMING_TRACE_MESSAGE.getEventName())) {
                throw new IllegalArgumentException("Expected an encoded streaming trace message");
            }

            // This consumes the whole inner object, including its closing brace. The reader is
            // left inside the outer object, ready for the check below.
            message = readStreamingTraceMessageContents(reader);

            // A second key in the outer object is rejected rather than skipped.
            if (reader.hasNext()) {
                throw new IllegalArgumentException("Can only handle one message");
            }

            reader.endObject();
        }
        
        return message;
    }
    
    /*
     * Extracts the parameters of an encoded streaming trace message.
     * Reads from current position in a JsonReader which has already 
     * read the JSON object start and field name.
     */
    private static StreamingTraceMessage readStreamingTraceMessageContents(final JsonReader reader) throws IOException {
        // A null here means the field has not been seen yet. If a key repeats, the later value
        // overwrites the earlier one.
        String levelStr = null;
        String id = null;
        String output = null;
        
        reader.beginObject();
        
        while (reader.hasNext()) {
            final String fieldName = reader.nextName();
            if (fieldName.equals("level")) {
                levelStr = reader.nextString();
            }
            else if (fieldName.equals("id")) {
                id = reader.nextString();
            }
            else if (fieldName.equals("message")) {
                output = reader.nextString();
            }
            else {
                // Unknown keys are rejected rather than skipped, so a sender adding fields breaks
                // decoding here.
                throw new IllegalArgumentException("Unexpected field: " + fieldName);
            }
        }           
        reader.endObject();
        
        // Presence is checked only after the whole object is read, so fields may arrive in any
        // order.
        final MessageLevel level = MessageLevel.fromString(levelStr);
        if ((level != null) && (id != null) && (output != null)) {
            return new StreamingTraceMessage(level, id, output);
        }
        else {
            throw new IllegalArgumentException("Invalid Json streamingTraceMessage - required fields are level, id, and message");
        }
    }
    
    
    /**
     * Decodes a Json-encoded 'buffer fill update' event.
     * 
     * @param jsonStr BufferFillUpdate JSON-encoded string
     *  
     * @return BufferFillUpdate instance
     * 
     * @throws IllegalArgumentException if unable to decode the message
     * @throws IOException if unable to read the Json.
     */
    public static BufferFillUpdate decodeBufferFillUpdate(String jsonStr) throws IOException {
        BufferFillUpdate bufferFill;
        
        try (JsonReader reader = new JsonReader(new StringReader(jsonStr))) {
            reader.beginObject();

            String fieldName = reader.nextName();
            if (!fieldName.equals(StreamingTraceEventType.BUFFER_FILL_UPDATE.getEventName())) {
                throw new IllegalArgumentException("Expected an encoded buffer fill update");
            }

            bufferFill = readBufferFillUpdateContents(reader);

            if (reader.hasNext()) {
                throw new IllegalArgumentException("Can only handle one buffer fill update");
            }

            reader.endObject();
        }
        
        return bufferFill;
    }
    
    /*
     * Extracts the parameters of an encoded buffer fill update.
     * Reads from current position in a JsonReader which has already 
     * read the JSON object start and field name.
     */
    private static BufferFillUpdate readBufferFillUpdateContents(final JsonReader reader) throws IOException {
        // The fields are boxed so that null can mark a missing field. All five are required, and
        // there are no defaults.
        Long bytesWritten = null;
        Boolean wrapped = null; 
        Boolean full = null; 
        Boolean triggered = null;
        Long triggerPosition = null;
        
        reader.beginObject();
        
        while (reader.hasNext()) {
            final String fieldName = reader.nextName();
            if (fieldName.equals("bytesWritten")) {
                // The reader rejects a value that is not exactly representable as a long, such as
                // 1.5.
                bytesWritten = reader.nextLong();
            }
            else if (fieldName.equals("wrapped")) {
                wrapped = reader.nextBoolean();
            }
            else if (fieldName.equals("full")) {
                full = reader.nextBoolean();
            }
            else if (fieldName.equals("triggered")) {
                triggered = reader.nextBoolean();
            }
            else if (fieldName.equals("triggerPosition")) {
                triggerPosition = reader.nextLong();
            }
            else {
                throw new IllegalArgumentException("Unexpected field: " + fieldName);
            }
        }           
        reader.endObject();
        
        if ((bytesWritten != null) &&
            (wrapped != null) &&
            (full != null) &&
            (triggered != null) &&
            (triggerPosition != null)) {
            // All five values were checked non-null above, so unboxing here cannot throw.
            return new BufferFillUpdate(bytesWritten, wrapped, full, triggered, triggerPosition);
        }
        else {
            throw new IllegalArgumentException("Invalid Json bufferFillUpdate - required fields are bytesWritten, wrapped, full, triggered, triggerPosition");
        }
    }
    
    
    /**
     * Decodes a Json-encoded 'trigger position' event.
     * 
     * @param jsonStr triggerPosition JSON-encoded string
     *  
     * @return absolute trigger position
     * 
     * @throws IllegalArgumentException if unable to decode the message
     * @throws IOException if unable to read the Json.
     */
    public static long decodeTriggerPosition(String jsonStr) throws IOException {
        long position;
        
        try (JsonReader reader = new JsonReader(new StringReader(jsonStr))) {
            reader.beginObject();

            String fieldName = reader.nextName();
            if (!fieldName.equals(StreamingTraceEventType.TRIGGER_POSITION.getEventName())) {
                throw new IllegalArgumentException("Expected an encoded trigger position");
            }

            // Unlike the other events, the value is a bare number, not a nested object:
            // {"triggerPosition": 4096} returns 4096.
            position = reader.nextLong();

            if (reader.hasNext()) {
                throw new IllegalArgumentException("Can only handle one trigger position");
            }

            reader.endObject();
        }
        
        return position;
    }

}
