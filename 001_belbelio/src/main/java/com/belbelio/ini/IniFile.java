package com.belbelio.ini;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contents of an ini file: named sections of key=value properties, in the order of the file.
 * Names and keys are case-sensitive.
 */
public class IniFile
{
    /**
     * A named section and its properties.
     */
    public static class Section
    {
        private final String name;

        private final Map<String, String> properties = new LinkedHashMap<String, String>();

        Section(String name)
        {
            this.name = name;
        }

        public String name()
        {
            return name;
        }

        /**
         * @return the value of the key, or null if the section does not hold it
         */
        public String property(String key)
        {
            return properties.get(key);
        }

        /**
         * @return the keys in file order
         */
        public Collection<String> keys()
        {
            return Collections.unmodifiableSet(properties.keySet());
        }

        void put(String key, String value)
        {
            properties.put(key, value);
        }
    }

    private final Map<String, Section> sections = new LinkedHashMap<String, Section>();

    /**
     * @return the section of that name, or null
     */
    public Section section(String name)
    {
        return sections.get(name);
    }

    /**
     * @return the sections in file order
     */
    public List<Section> sections()
    {
        return Collections.unmodifiableList(new ArrayList<Section>(sections.values()));
    }

    /**
     * @return the section of that name, made empty if the file has none yet; a section that
     *         stands twice gathers the properties of both
     */
    Section addSection(String name)
    {
        return sections.computeIfAbsent(name, Section::new);
    }
}
