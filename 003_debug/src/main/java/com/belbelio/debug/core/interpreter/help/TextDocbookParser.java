package com.belbelio.debug.core.interpreter.help;

import com.belbelio.debug.interpreters.Messages;
import com.belbelio.util.Platform;
import com.belbelio.util.XPathAPIWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The purpose of this parser is to convert a specific document typed compliant
 * xml of the Documentation bookType into a Text String
 */
public class TextDocbookParser
    implements DocbookParser
{
    // Some variables, these are all fairly self explanitory, but are here to control formatting between nodes
    private int indent = 0;
    /**
     * True straight after a line end, until text is next written. While true, a non-forced
     * appendLineEnd adds nothing, so repeated calls give only one line end.
     */
    private boolean appendLineEnd = false;
    /**
     * Set once the indent is written on the current line, so a line is indented only once. Both
     * flags belong to the parser, not to a buffer, so rendering into a temporary buffer changes
     * them for the main buffer as well.
     */
    private boolean indentDone = false;
    // The root element
    private Element parent;
    // The final buffer
    private StringBuilder result;
    // The initial id used to find the documentation
    private String commandRefId;

    // the size of indent
    private static final int INDENT = 2;
    /**
     * Group 1 is the digits after "/DUI" and group 2 is everything after the last '#'. For example
     * ".../DUI0446/x.html#abc" gives "0446" and "abc". matches() needs the whole URL to fit.
     */
    private static final Pattern INFO_CENTER_URL_PATTERN =
            Pattern.compile(".*/DUI(\\d+).*\\#(.*?)");

    public TextDocbookParser(String commandRefId)
    {
        this.commandRefId = commandRefId;
    }

    @Override
    public StringBuilder parse(Element parent)
        throws TransformerException
    {
        this.parent = parent;
        result = new StringBuilder();
        // Only the result buffer is replaced here. The line-end flags keep whatever state the
        // previous parse left.
        appendNode(result, parent);
        return result;
    }

    /**
     * Appends a line end to an array buffer If a line end has already been added, then one will not be added
     * @param buffer buffer to add text to
     */
    private void appendLineEnd(StringBuilder buffer)
    {
        appendLineEnd(buffer, false);
    }

    /**
     * Appends a line end to an array buffer
     * @param buffer buffer to add text to
     * @param forceLineEnd adds a line end even if one has just been added
     */
    private void appendLineEnd(StringBuilder buffer, boolean forceLineEnd)
    {
        // Append a line end
        if (forceLineEnd || !appendLineEnd)
        {
            buffer.append(Platform.LS);
            appendLineEnd = true;
            indentDone = false;
        }
    }

    private void bufferAppend(StringBuilder buffer, String text)
    {
        bufferAppend(buffer, text, false);
    }

    /**
     * With forceIndent the indent is written even in the middle of a line. Any append clears the
     * line-end flag, even an empty string, which is what lets blank lines survive in preformatted
     * text.
     */
    private void bufferAppend(StringBuilder buffer, String text, boolean forceIndent)
    {
        // do the indent
        if (forceIndent || (appendLineEnd && !indentDone))
        {
            appendIndent(buffer);
        }
        buffer.append(text);
        appendLineEnd = false;
    }

    /**
     * Appends a node and its children to the supplied buffer
     * @param parentNode the node to append
     * @param buffer the buffer to append to
     */
    private void appendNode(StringBuilder buffer, Node parentNode)
        throws TransformerException
    {
    	//protect against null parent nodes
    	if (parentNode == null)
    		return;
    	
        // Text nodes are named "#text", so they match none of the element names and reach the
        // instanceof Text branch. Branch order matters: any name starting with "sect" that is not
        // listed earlier, such as "sect2info", falls into the section branch.
        String nodeName = parentNode.getNodeName();
        
        if (nodeName.equals("para"))
        {
            appendChildren(buffer, parentNode);
            appendLineEnd(buffer);
            // If the parent is a sect[number], then add an extra line end
            if (parentNode.getParentNode().getNodeName().startsWith("sect"))
            {
                // A forced end gives a blank line after a paragraph that sits directly in a
                // section.
                appendLineEnd(buffer, true);
            }
        }
        else if (nodeName.equals("itemizedlist"))
        {
            indent += INDENT;
            appendItemizedList(buffer, parentNode);
            indent -= INDENT;
        }
        else if (nodeName.equals("uput"))
        {
            appendChildren(buffer, parentNode);
        }
        else if (nodeName.equals("repl"))
        {
            appendChildren(buffer, parentNode);
        }
        else if (nodeName.equals("example"))
        {
            indent += INDENT;
            appendChildren(buffer, parentNode);
            indent -= INDENT;
        }
        else if (nodeName.equals("term"))
        {
            appendChildren(buffer, parentNode);
            bufferAppend(buffer, " - ");
        }
        else if (nodeName.equals("variablelist"))
        {
            indent += INDENT;
            appendLineEnd(buffer);
            appendList(buffer, parentNode, "varlistentry", "term");
            indent -= INDENT;
        }
        else if (nodeName.equals("cmdsynopsis"))
        {
            indent += INDENT;
            // The indent is written even if the buffer is in the middle of a line.
            appendIndent(buffer);
            appendChildren(buffer, parentNode);
            indent -= INDENT;
            appendLineEnd(buffer);
        }
        // Handlers for arglist->arglistentry->arg
        else if (nodeName.equals("arglist"))
        {
            indent += INDENT;
            appendLineEnd(buffer);
            appendArgList(buffer, parentNode);
            indent -= INDENT;
        }
        else if (nodeName.equals("listitem"))
        {
            appendChildren(buffer, parentNode);
        }
        else if (nodeName.equals("title"))
        {
            appendTitle(buffer, parentNode);
        }
        else if (nodeName.equals("literal"))
        {
            appendChildren(buffer, parentNode);
        }
        else if (nodeName.equals("note"))
        {
            // We add extra line ends here
            bufferAppend(buffer, Messages.NOTE.getLocalisedValue());
            appendLineEnd(buffer);
            appendChildren(buffer, parentNode);
            appendLineEnd(buffer);
        }
        else if (nodeName.equals("option"))
        {
            appendOption(buffer, parentNode);
        }
        else if (nodeName.equals("command"))
        {
            appendChildren(buffer, parentNode);
            // Written straight to the buffer, so the line-end flags are left unchanged.
            buffer.append(" "); //$NON-NLS-1$
        }
        else if (nodeName.equals("programlisting"))
        {
            appendChildren(buffer, parentNode);
            appendLineEnd(buffer);
            // The first call ends the line only if it is still open. The forced one always adds a
            // blank line after the listing.
            appendLineEnd(buffer, true);
        }
        else if (nodeName.equals("group"))
        {
            appendGroup(buffer, parentNode);
        }
        else if (nodeName.equals("arg"))
        {
            appendArg(buffer, parentNode);
        }
        else if (nodeName.startsWith("sect"))
        {
            // The sections can contain the hard coded text, so check for a
            // certain type and ignore
            if(!ignoreSect(parentNode)) {
            	appendChildren(buffer, parentNode);
            }
        }
        else if (nodeName.equals("ulink"))
        {
            Element el = (Element)parentNode;
            appendChildren(buffer, parentNode);
            Node url = el.getAttributeNode("url");
            if (url != null)
            {
                String urlContents = url.getNodeValue();
                Matcher m = INFO_CENTER_URL_PATTERN.matcher(urlContents);
                if (m.matches())
                {
                    // The two captured groups are rebuilt into a help-topic link. Other URLs are
                    // shown as they are.
                    bufferAppend(buffer, " [http://infocenter.example/help/index.jsp?topic=/com.vendor.doc.dui"
                                    + m.group(1) + "-/" + m.group(2) + ".html]");
                }
                // URLs containing WorkSVN are not shown
                else if (!urlContents.contains("WorkSVN"))
                {
                    bufferAppend(buffer, " [" + url.getNodeValue() + "]");
                }
            }
        }
        else if (nodeName.equals("xref"))
        {
            appendXref(buffer, parentNode);
        }
        else if (nodeName.equals("keywordset"))
        {
            // The keyword set is checked for the alias role but produces no output
            Element el = (Element)parentNode;
            el.getAttribute("role").equals("alinknames");
        }
        else if (nodeName.equals("replaceable"))
        {
            // Write the replaceable contents, enclosed in angle brackets
            appendDelimiter(buffer, '<');
            appendChildren(buffer, parentNode);
            appendDelimiter(buffer, '>');
        }
        else if (parentNode instanceof Text)
        {
            // This can't identify any nodes that need an indent or formatting, so it just appends the text
            appendTextNode(buffer, parentNode);
        }
        else
        {
            // Do nothing and loop into children
            appendChildren(buffer, parentNode);
        }
    }

    /**
     * Appends an option node, separating it with a pipe from a preceding option
     * @param parent node to choose this from
     * @param buffer buffer text to append to
     */
    private void appendOption(StringBuilder buffer, Node parent)
        throws TransformerException
    {
        Node prevNode = parent.getPreviousSibling();
        if (prevNode != null)
        {
            if (prevNode.getNodeName().equals("option"))
            {
                // The separator only goes in when the option directly follows another option
                // sibling.
                buffer.append(" | ");
            }
        }
        StringBuilder buffer2 = new StringBuilder();
        appendChildren(buffer2, parent);
        String str = buffer2.toString();
        // U+2009 (thin space) becomes an ordinary space.
        str = str.replaceAll("\u2009", " ");
        // Drop a leading pipe separator from the option text
        if (str.startsWith(" | "))
        {
            // 3 is the length of " | ", so a separator at the start of the option's own text is
            // not doubled.
            buffer.append(str.substring(3));
        }
        else
        {
            buffer.append(str);
        }
    }

    // Handles the appending of an xref which could be a link to another infocenter document
    private void appendXref(StringBuilder buffer, Node parent)
        throws TransformerException
    {
        Element el = (Element)parent;
        String alias;
        alias = el.getAttribute("linkend");
        
        if (alias != null)
        {
            // Select the first title matching this alias
            Node linked =
                    XPathAPIWrapper.selectSingleNode(this.parent, "//sect2[@id='" + alias
                            + "' and sect2info/keywordset/@role='alinknames']/title");
            if (linked != null)
            {
                // We can now create the linked style, applying any indent we currently have
                StringBuilder temp = new StringBuilder();
                // The title handler ends its line, which leaves the line-end flag set. The trim
                // removes that line end, and indent 0 stops the set flag from putting an indent in
                // front of inline text.
                this.appendNode(temp, linked);

                String text = temp.toString().trim();
                // The String has been resolved, now bufferAppend this to the result.
                int oldIndent = indent;
                indent = 0;
                bufferAppend(buffer, text);
                indent = oldIndent;
            }
            else
            {
                // check for a title in the full document
                linked =
                        XPathAPIWrapper.selectSingleNode(this.parent.getOwnerDocument(), "//sect2[@id='" + alias + "']/title");

                if (linked != null)
                {
                    StringBuilder temp = new StringBuilder();
                    this.appendNode(temp, linked);
                    // Trimmed first so the link stays on the same line as the title.
                    temp = new StringBuilder(temp.toString().trim());

                    temp.append(" [http://infocenter.example/help/index.jsp?topic=/"+commandRefId+"/"+alias+".html]");
                    
                    String text = temp.toString().trim();
                    // The String has been resolved, now bufferAppend this to the result.
                    int oldIndent = indent;
                    indent = 0;
                    bufferAppend(buffer, text);
                    indent = oldIndent;
                }
            }
        }
    }
    
    private boolean ignoreSect(Node parentNode) throws TransformerException {
        String ignoreText = "ignore.text";
    	boolean ignore = false;
    	
    	// For example a "sect2" node is checked against "sect2info/keywordset". Only the first
    	// matching keyword text node is tested.
    	Node keywordNode = XPathAPIWrapper.selectSingleNode(parentNode,parentNode.getNodeName()+"info/keywordset[@role='alinknames']/keyword/text()");
    	
    	if(keywordNode != null && keywordNode.getNodeValue() != null && keywordNode.getNodeValue().contains(ignoreText)){
    		ignore = true;
    	}
    	
    	return ignore;
    }

    /**
     * Append an itemizedlist to a buffer array
     * @param parentNode The node to process
     * @param buffer Buffer containing the formatted result
     */
    private void appendItemizedList(StringBuilder buffer, Node parentNode)
        throws TransformerException
    {
        appendLineEnd(buffer);
        // Get the itemizedlist entries
        NodeList children = parentNode.getChildNodes();
        if (children != null)
        {
            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);
                StringBuilder buffer2 = new StringBuilder();
                // Each item is rendered into a temporary buffer first, so whitespace-only or "."
                // items can be dropped before a bullet is written.
                this.appendNode(buffer2, child);
                String content = buffer2.toString();
                if ((content.trim().length() > 0) && !content.trim().equals("."))
                {
                    if (child.getNodeName().equals("listitem"))
                    {
                        // mark the list item with a bullet
                        bufferAppend(buffer, "* ");
                    }
                    // Remove any preceding spaces in the content - they will be there due to the origin
                    // of the text node
                    while (content.startsWith(" "))
                    {
                        content = content.substring(1);
                    }

                    // Appended directly, so the flags stay as the temporary render left them.
                    buffer.append(content);
                }
            }
        }
    }

    /**
     * appends an arg element
     * @param parent Parent node
     * @param buffer buffer to format into
     */
    private void appendArg(StringBuilder buffer, Node parent)
        throws TransformerException
    {
        // Need to get the choice and rep
        Element el = (Element)parent;
        String choice = el.getAttribute("choice");
        if (choice.equals("opt"))
        {
            appendDelimiter(buffer, '[');
        }
        else if (choice.equals("req"))
        {
            appendDelimiter(buffer, '{');
        }
        else if (choice.equals("plain"))
        {
            // A plain choice only makes sure there is a separating space and has no closing
            // delimiter. A missing choice attribute reads as "" and gets no delimiter at all.
            appendDelimiter(buffer, ' ');
        }

        appendChildren(buffer, parent);

        if (choice.equals("opt"))
        {
            appendDelimiter(buffer, ']');
        }
        else if (choice.equals("req"))
        {
            appendDelimiter(buffer, '}');
        }

        if (el.getAttribute("rep").equals("repeat"))
        {
            // The "..." is written after the closing delimiter, as in "[ x ]...".
            bufferAppend(buffer, "...");
        }
    }

    /**
     * Append The delimiters in the correct way
     */
    private void appendDelimiter(StringBuilder buffer, char token)
    {
        // Get the last character in the buffer
        char c = '-';
        // An empty buffer is treated as ending in '-', which is neither a space nor a bracket.
        if (buffer.length() > 0)
        {
            c = buffer.charAt(buffer.length() - 1);
        }
        // If char is < then we need to check for preceding white space
        if (token == '<')
        {
            if (c != ' ')
            {
                // A space goes between adjacent bracketed items, so "<a>" followed by "<b>"
                // becomes "<a> <b>". After text or a space, '<' is added directly.
                if ((c == '[') || (c == '<') || (c == '{') || (c == ']') || (c == '>') || (c == '}'))
                {
                    bufferAppend(buffer, " ");
                }
            }
            bufferAppend(buffer, String.valueOf(token));
        }
        else if ((token == '[') || (token == '{'))
        {
            if (c != ' ')
            {
                // Openers get a space on both sides and closers one before, for example "cmd [ x
                // ]".
                bufferAppend(buffer, " ");
            }
            bufferAppend(buffer, String.valueOf(token));
            bufferAppend(buffer, " ");
        }
        else if ((token == ']') || (token == '}'))
        {
            bufferAppend(buffer, " ");
            bufferAppend(buffer, String.valueOf(token));
        }
        else if (token == ' ')
        {
            if (c != ' ')
            {
                bufferAppend(buffer, " ");
            }
        }
        else
        {
            bufferAppend(buffer, String.valueOf(token));
        }
    }

    /**
     * Appends a group element
     * @param parent parent node
     * @param buffer buffer to write text into
     */
    private void appendGroup(StringBuilder buffer, Node parent)
        throws TransformerException
    {
        // Deal with choice
        Element el = (Element)parent;
        String choice = el.getAttribute("choice");
        if (choice.equals("opt"))
        {
            appendDelimiter(buffer, '[');
        }
        else if (choice.equals("req"))
        {
            appendDelimiter(buffer, '{');
        }
        else if (choice.equals("plain"))
        {
            appendDelimiter(buffer, ' ');
        }

        // Now we loop through the choices, if there are more than one, separate with a pipe
        NodeList children = parent.getChildNodes();
        boolean first = true;
        // Children are trimmed and empty ones skipped, so whitespace text nodes get no pipe. An
        // optional group of a and b gives " [ a | b ]".
        for (int i = 0; i < children.getLength(); i++)
        {
            StringBuilder value = new StringBuilder();
            this.appendNode(value, children.item(i));
            String sValue = value.toString().trim();
            if (sValue.length() > 0)
            {
                if (!first)
                {
                    // If not the first then we append the delimiter
                    bufferAppend(buffer, " | ");
                }
                bufferAppend(buffer, sValue);
                first = false;
            }
        }

        if (choice.equals("opt"))
        {
            appendDelimiter(buffer, ']');
        }
        else if (choice.equals("req"))
        {
            appendDelimiter(buffer, '}');
        }
    }

    /**
     * Appends a title to a buffer
     * @param buffer the buffer to append the title to
     * @param parentNode the title node
     */
    private void appendTitle(StringBuilder buffer, Node parentNode)
        throws TransformerException
    {
        // Write out the title
        StringBuilder title = new StringBuilder();
        appendChildren(title, parentNode);

        String sTitle = title.toString();
        // Remove new lines
        sTitle = sTitle.replaceAll("[\\n\\r]\\s*", " ");
        bufferAppend(buffer, sTitle);
        appendLineEnd(buffer);
    }

    /**
     * @param buffer - buffer to add this node to
     * @param parentNode - text node to add
     */
    private void appendTextNode(StringBuilder buffer, Node parentNode)
    {
        String text = ((Text)parentNode).getTextContent();

        if (isNodeAPreTagOrSimlar(parentNode))
        {
            //check if the string has line seperators and if so break it down
            String[] lines = text.split("\n");
            
            boolean first = true;
            
            //for each line
            for(String line:lines){
          
	            // close the current line
	        	if(!first){
	        		// Each line after the first starts a new line, and the current indent is
	        		// applied to it.
	        		appendLineEnd(buffer);
	        	}
	        	
	            //add this line
	            bufferAppend(buffer,line);
	            first = false;
            }
            
        }
        else
        {
            // Just append the text
            if (!parentNode.getParentNode().getNodeName().equals("para")
                    && !parentNode.getParentNode().getNodeName().equals("option")
                    && !parentNode.getParentNode().getNodeName().equals("title")
                    && !parentNode.getParentNode().getNodeName().equals("citetitle"))
            {
                // Remove new lines and carriage returns - they will have been added for formatting
                text = text.replaceAll("[\\n\\r]", "");
                bufferAppend(buffer, text);
            }
            else
            {
                // The parent is a para, so we append it without the indent, but replacing new lines with
                // spaces
                text = text.replaceAll("[\\n\\r]", " ");
                bufferAppend(buffer, text);
            }
        }
    }

    /**
     * Checks if the parent of this text node is an element whose text keeps its line breaks
     * @param node The text node to check
     * @return true if is supposed to be 'precode'
     */
    private boolean isNodeAPreTagOrSimlar(final Node node)
    {
        Node nodeToCheck = node.getParentNode();
        String nodeName = nodeToCheck.getNodeName();

        if (nodeName.equals("programlisting") || nodeName.equals("literallayout")
                || nodeName.equals("arg") || nodeName.equals("literal")
                || nodeName.equals("parameter"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Simply appends an indent to the supplied buffer
     * @param buffer the buffer to append to
     */
    private void appendIndent(StringBuilder buffer)
    {
        // Append one space per level of the current indent
        for (int i = 0; i < indent; i++)
        {
            buffer.append(" ");
        }
        indentDone = true;
    }

    /**
     * Append a list for either term=definition or arg=description
     * @param node node to choose this from
     * @param buffer buffer text to append to
     * @param entryNodeName name of parent which contains entry
     * @param argNodeName name of node that contains name of entry
     */
    private void appendList(StringBuilder buffer, Node node, String entryNodeName, String argNodeName)
        throws TransformerException
    {
        NodeList args;
        // Two passes are made: the first finds the widest trimmed name and the second pads every
        // name to that width. Names "x" and "long" give "x    - " and "long - ".
        args = XPathAPIWrapper.selectNodeList(node, entryNodeName);
        // Sort out the entries of the list, padding each name to the length of the longest one
        // so that the entries take the form name - description
        // e.g. X Y - Long description.
        int maxArgLength = 0;
        List<String> argStrs = new ArrayList<String>();
        List<Node> argNodes = new ArrayList<Node>();
        // Get the max arglength first
        for (int i = 0; i < args.getLength(); i++)
        {
            // Each entry must contain a node named argNodeName. The first match is taken, depth
            // first, and the entry itself counts.
            Node argNode = findNode(args.item(i), argNodeName);
            StringBuilder temp = new StringBuilder();
            appendChildren(temp, argNode);
            argStrs.add(temp.toString());
            String arg = temp.toString().trim();
            if (arg.length() > maxArgLength)
            {
                maxArgLength = arg.length();
            }
            argNodes.add(argNode);
        }

        // Now loop through the arglistentry's and process the contents out the arglist node
        // first we pad the name out to the target length
        for (int i = 0; i < args.getLength(); i++)
        {
            Node argNode = argNodes.get(i);
            String argName = argStrs.get(i).trim();
            while (argName.length() < maxArgLength)
            {
                argName += " ";
            }

            // The indent is forced because each entry starts directly after the previous entry's
            // description.
            bufferAppend(buffer, argName + " - ", true);
            // Now we need to print the rest of the siblings of argNode;
            for (Node sib = argNode.getNextSibling(); sib != null; sib = sib.getNextSibling())
            {
                appendNode(buffer, sib);
            }
        }
    }

    /**
     * Write an arglist to a buffer
     */
    private void appendArgList(StringBuilder buffer, Node parent)
        throws TransformerException
    {
        appendList(buffer, parent, "arglistentry", "arg");
    }

    /**
     * Finds a child node with the supplied name and returns it
     * @param parent parent node to search
     * @param value name of node to find
     * @return the found node or null
     */
    private Node findNode(Node parent, String value)
    {
        // Check the parent itself first
        if (parent.getNodeName().equals(value))
        {
            return parent;
        }
        // Search for node in child nodes
        for (int i = 0; i < parent.getChildNodes().getLength(); i++)
        {
            // The search is depth first, in document order, and stops at the first match.
            Node node = findNode(parent.getChildNodes().item(i), value);
            if (node != null)
            {
                return node;
            }
        }
        return null;
    }

    /**
     * Append all the children of a node to a buffer
     * @param parent parent node
     * @param buffer buffer to append to
     */
    private void appendChildren(StringBuilder buffer, Node parent)
        throws TransformerException
    {
        NodeList children = parent.getChildNodes();
        if (children != null)
        {
            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);
                this.appendNode(buffer, child);
            }
        }
    }
}
