package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 *  Creates a nice table for printing to screen
 */
public class TableRenderer {
    private String[] fieldNames;
    
    private List<String[]> rows = new ArrayList<String[]>();
    private int[] widths;
    private boolean outline = true;
    
    /**
     * Code points in this range are counted as two display columns.
     */
    private static final int CJK_UNIFIED_LOW = 0x4E00;
    private static final int CJK_UNIFIED_HIGH = 0x9FFF;
    
    // Creates an outlined table
    public TableRenderer(String... fields) 
    {
        this(true, fields);
    }
    
    public TableRenderer(boolean outline, String... fields)
    {
        this.outline = outline;
        this.fieldNames = fields;
        
        int i = 0;
        // Column widths start at the header widths and only ever grow in toString.
        this.widths = new int[fields.length];
        for (String field : fields) {
            this.widths[i++] = getExpectedWidth(field);
        }
    }
    
    public void addRow(String... values) 
    {
        rows.add(values);        
    }
    
    public void addUnformatedRow(IFormattedMessage message)
    {
        addRow(message.getLocalisedValue());
    }

    @Override
    public String toString()
    {
        // Adjust the widths to fit the longest one.
        // Make sure we don't go passed the widths array (ie the field names)
        // so we don't break the last column
        for (String[] row : rows) {
            // A row shorter than the header skips its last cell here, because that cell is printed
            // as a spanning field. For example, a 2-cell row under 3 headers can widen only column
            // 0. Cells beyond the header count are ignored.
            int noCols = (row.length < (widths.length)) ? row.length - 1 : widths.length;
            for (int i = 0; i < noCols; i++) {
                int width = getExpectedWidth(row[i]);
                if (width > widths[i])
                    widths[i] = width;
            }
        }            
            
        StringBuilder buffer = new StringBuilder();
        String columnSeparator = (outline) ? " | " : " "; //$NON-NLS-1$ //$NON-NLS-2$
        
        int i;
        
        //Put the headings in
        int lastCol = fieldNames.length-1;
        for ( i = 0; i<fieldNames.length; i++)
        {
            if (i > 0)
                buffer.append(columnSeparator);

            // The last heading is not padded, so lines carry no trailing spaces.
            if (i == lastCol) 
            {
                buffer.append(fieldNames[i]);
            }
            else {
                printPaddedField(buffer, fieldNames[i], widths[i]);
            }
        }
        buffer.append(Platform.LS);
        
        if (outline)
        {
            // Dash line width is the sum of the column widths plus the separators. For example,
            // widths 4 and 6 with " | " give 4 + 6 + 3 = 13.
            int totalWidth = (fieldNames.length - 1) * columnSeparator.length(); 
            for (int width : widths)
                totalWidth += width;
            char[] row = new char[totalWidth];
            Arrays.fill(row, '-');
            buffer.append(row);
            buffer.append(Platform.LS);
        }
        
        // The separator is prepended from the second row on, so no line break follows the last
        // row.
        String rowSeparator = ""; //$NON-NLS-1$
        //Fill in the rows
        for (String[] row : rows)
        {
            buffer.append(rowSeparator);
            
            // We allow for extension of the bottom row as a spanned field at the end
            boolean shortRow = row.length < fieldNames.length && row.length > 1; 
            int noCols = (row.length < fieldNames.length) ? row.length : fieldNames.length;
            lastCol = noCols - 1; 
            for (i = 0; i < noCols; i++)
            {
                
                if (i == lastCol && !shortRow) 
                {
                    buffer.append(row[i]);
                }
                else
                {
                    printPaddedField(buffer, row[i], widths[i]);
                    buffer.append(columnSeparator);
                }
            }
            rowSeparator = Platform.LS;
        }
        return buffer.toString();
    }
    
    private void printPaddedField(StringBuilder buffer, String value, int length)
    {
        int len = 0;
        if (value != null) 
        {
            buffer.append(value);
            len = getExpectedWidth(value);
        }
            
        // Padding counts display width, so CJK text receives fewer spaces than its char count
        // would suggest.
        while (len < length) {
            buffer.append(" "); //$NON-NLS-1$
            len++;
        }        
    }
    
    /**
     * Calculates the expected display width of the provided string.
     * @param value The string to calculate the width for.
     * @return The width of the string which would be displayed. CJK unified
     *          ideographs count as two, every other char counts as one.
     */
    private int getExpectedWidth(String value)
    {
        if (value == null)
        {
            return 0;
        }
        
        int width = 0;
        
        /*
         * This implementation is not complete: combining characters and
         * composite character sequences may display with a different width.
         */
        
        for (int i = 0; i < value.length(); i++)
        {
            int codepoint = Character.codePointAt(value, i);
            
            if ((codepoint >= CJK_UNIFIED_LOW) && (codepoint <= CJK_UNIFIED_HIGH))
            {
                width += 2;
            }
            else
            {
                width += 1;
            }
        }
        
        return width;
    }
}
