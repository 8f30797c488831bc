/*
 * Keeps option values as string name/value pairs in one Properties object, which can be filled
 * from and written to a file in the standard properties format. Reads and writes go straight to
 * that shared object, so values set after a load are included by the next store.
 */
package com.belbelio.debug.dtsl.configurations.options;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class OptionsStore implements IOptionsStore
{
    public OptionsStore() {
    }
    
    public OptionsStore(File path) throws FileNotFoundException, IOException {
        load(path);
    }

    @Override
    public String getOptionValue(String optName) {
        return props.getProperty(optName);
    }

    @Override
    public Map<String, String> getOptionValues() {
        // Returns a new map, so changes made to it do not reach the store.
        Map<String, String> valueMap = new HashMap<String, String>();
        Set<String> keys = props.stringPropertyNames();
        for (String k: keys) {
            valueMap.put(k, props.getProperty(k));
        }
        return valueMap;
    }

    @Override
    public void setOptionValue(String optName, String value) {
        props.setProperty(optName, value);
    }

    @Override
    public void setOptionValues(Map<String, String> valueMap) {
        // Merges into the existing values; names absent from the map keep their old values.
        for (Entry<String, String> e: valueMap.entrySet()) {
            props.setProperty(e.getKey(), e.getValue());
        }
    }

    @Override
    public void load(File path) throws FileNotFoundException, IOException {
        // Clearing first drops every earlier value, even if the file then fails to open or parse.
        props.clear();
        InputStream in = new FileInputStream(path);
        try {
            props.load(in);
        } finally {
            in.close();
        }
    }

    @Override
    public void store(File path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
    }

    private final Properties props = new Properties();
}
