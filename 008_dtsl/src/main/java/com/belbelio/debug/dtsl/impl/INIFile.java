package com.belbelio.debug.dtsl.impl;

import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A basic support class for manipulating INI files.
 */
public class INIFile {
    /**
     * Entries read before any [section] header go under this name. write() gives this section an
     * explicit header like any other.
     */
    public static final String DEFAULT_SECTION = "default";
        
    /**
     * Entries keep insertion order, so write() emits them in the order they were put. Putting an
     * existing key again replaces the value but keeps its place.
     */
    public static class Section extends LinkedHashMap<String,String> {
        public Section() {
        }
        
        public Section(Map<String,String> values) {
            super(values);
        }
        
        /**
         * Written as a "; " line directly above the section header. read() skips comment lines, so
         * sections it builds have this null.
         */
        public String comment;
    }
    
    /**
     * Set the text to write at the top of an INI file. This header is written with before
     * any content in a preceeding comment.
     * 
     * @param header
     */
    public void setHeader(String header) {
        // Only one "; " prefix is written, so line breaks in the header leave the following lines
        // without it.
        m_Header = header;
    }
    
    /**
     * @return the set header text. Null if none set.
     */
    public String getHeader() {
        return m_Header;
    }
    
    /**
     * Add a new section with a given name. This call is assumed to be distinct as each name may
     * be associated with multiple sections.
     * 
     * @param name
     * @param values
     */
    public void addSection(String name, Section values) {
        m_Sections.add(name, values);
    }
    

    /**
     * Add a new section with a given name. This call is assumed to be distinct as each name may
     * be associated with multiple sections.
     * 
     * @param name
     * @param values
     */
    public void addSection(String name, Map<String,String> values) {
        // The entries are copied into a new Section, so later changes to values do not reach this
        // file.
        m_Sections.add(name, new Section(values));
    }

    /**
     * Add a new section with a given name. This call is assumed to be distinct as each name may
     * be associated with multiple sections.
     * 
     * @param name
     * @param values
     * @param comment
     */
    public void addSection(String name, Map<String,String> values, String comment) {
        Section s = new Section(values);
        s.comment = comment;        
        m_Sections.add(name, s);
    }

    /**
     * @param name the name of the section.
     * @return the first section with a given name, or null if there is none.
     */
    public Map<String,String> getSection(String name) {
        // Stops at the first stored match. Later sections with the same name are only reachable
        // through getSections.
        for (Tuple<String,Section> s : m_Sections) {
            if (s.ta.equals(name)) {
                return s.tb;
            }
        }
        return null;
    }

    /**
     * @param name the name of the desired sections.
     * @return a list of all sections with a given name.
     */
    public List<Section> getSections(String name) {
        List<Section> sections = new ArrayList<>();
        for (Tuple<String,Section> s : m_Sections) {
            if (s.ta.equals(name)) {
                sections.add(s.tb);
            }
        }
        return sections;
    }

    /**
     * 
     * @return A list of all the section names in order
     */
    public List<String> getSectionNames()
    {
    	List<String> names = new ArrayList<>();
    	for (Tuple<String,Section> s : m_Sections) {
    		names.add(s.ta);
        }
    	return names;
    }
    
    /**
     * Reads a INIFile from a file.
     * 
     * @param path
     * @return
     * @throws IOException
     */
    public static INIFile read(File path) throws IOException {
        // FileReader decodes with the platform default charset. read(Reader) closes it on normal
        // return.
        return read(new FileReader(path));
    }
    
    /**
     * Reads a INIFile from a file;
     * @param path
     * @return
     * @throws IOException
     */
    public static INIFile read(String path) throws IOException {
        return read(new FileReader(path));
    }
    
    public static INIFile read(Reader in) throws IOException {
        BufferedReader reader = new BufferedReader(in);
        INIFile ini = new INIFile();
        
        String curSectionName = DEFAULT_SECTION;
        Map<String,String> curSection = new LinkedHashMap<>();
        
        // '[' must be in the first column, and trailing blanks after ']' are allowed. The name is
        // everything between the first '[' and the last ']', untrimmed: "[ a ]" gives " a " and
        // "[a]b]" gives "a]b".
        Pattern sectionHeaderExp = Pattern.compile("^\\[(.*)\\](?:\\s*)$");
        // Blanks around the key are excluded, so "  k = v" gives key "k". The greedy key splits at
        // the last '=': "a=b=c" gives key "a=b" and value "c". A key must contain a non-blank
        // character.
        Pattern itemExp = Pattern.compile("(?:\\s*)(.*\\S)(?:\\s*)=(.*)");
        
        String l;
        while ((l = reader.readLine()) != null) {            
            // Only a ';' or '#' in the first column marks a comment. Indented lines go on to the
            // patterns below.
            if (l.startsWith(";") || l.startsWith("#")) {
                continue; // ignore comments
            }
            
            Matcher m = sectionHeaderExp.matcher(l);
            if (m.matches()) {
                // A header followed by no entries is dropped, so an empty section written by
                // write() does not come back on read.
                if (!curSection.isEmpty()) {
                    ini.addSection(curSectionName, curSection);
                }
                
                // A repeated header starts a separate section, and its entries are not merged with
                // the earlier one.
                curSectionName = m.group(1);
                curSection = new LinkedHashMap<>();
                continue;
            }
            
            m = itemExp.matcher(l);
            if (m.matches()) {
                String k = m.group(1);
                String v = m.group(2).trim();
                // A repeated key keeps its first position and takes the last value.
                curSection.put(k, v);
            }
        }
        
        if (!curSection.isEmpty()) {
            ini.addSection(curSectionName, curSection);
        }
        
        // Closing the BufferedReader already closes in. Closeable lets the second close do
        // nothing.
        reader.close();
        in.close();
                
        return ini;
    }
    
    /**
     * Write the INI file to disk.
     * 
     * @param path
     * @throws FileNotFoundException
     */
    public void write(File path) throws FileNotFoundException {
        write(new BufferedOutputStream(new FileOutputStream(path)));
    }
    
    /**
     * Write the INI file to disk.
     * 
     * @param path
     * @throws FileNotFoundException
     */
    public void write(String path) throws FileNotFoundException {
        write(new BufferedOutputStream(new FileOutputStream(path)));
    }
    
    /**
     * Encodes with the platform default charset and closes out afterwards. PrintWriter throws no
     * IOException, so write failures show only through its checkError.
     */
    public void write(OutputStream out) {
        PrintWriter w = new PrintWriter(out);
        
        if (m_Header != null) {
            w.print("; ");
            w.print(m_Header);
            w.println();
            w.println();
        }
        
        for (Tuple<String,Section> t : m_Sections) {
            String sectionName = t.ta;
            Section section = t.tb;
            
            if (section.comment != null) {
                w.print("; ");
                w.print(section.comment);
                w.println();
            }
            
            // Section header
            w.print("[");
            w.print(sectionName);
            w.println("]");
            
            // Section content
            for (Map.Entry<String, String> item : section.entrySet()) {
                w.print(item.getKey());
                w.print("=");
                w.println(item.getValue());
            }
            
            // Space after section
            w.println("");
        }
        
        // Flush and close
        w.flush();
        w.close();
    }
    
    /**
     * Stored as pairs rather than as a map keyed by name, so one name can hold several sections,
     * as getSections expects.
     */
    private TupleList<String,Section> m_Sections = new TupleList<>();
    private String m_Header = null;
}
