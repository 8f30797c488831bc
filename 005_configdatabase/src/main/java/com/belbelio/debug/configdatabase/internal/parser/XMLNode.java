/*
 * Builds a tree of parsed elements in which each node keeps its element processor, its attribute
 * map, its text and any user data attached to it. The constructor links each new node under its
 * parent, where children are grouped by element processor in insertion order. Lookups by element
 * return the first matching child. The typed getters parse that child's text with Long.decode.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.internal.parser.version_1.DBAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXParseException;

public class XMLNode {
    ElementProcessor element;

    public Map<? extends AttributeProcessor, String> attributes;

    <E extends ElementProcessor> XMLNode(E newElement,
                                         Map<? extends AttributeProcessor, String> newAttributes,
                                         XMLNode newParent) {
        element = newElement;
        attributes = newAttributes;
        parent = newParent;
        // Registering with the parent here means a node is reachable from its parent as soon as it
        // is constructed, and siblings of one element keep the order in which they were created.
        if (parent != null)
            parent.addChild(this);
    }

    void addCharData(String data) {
        if (data != null) {
            String charData = this.charData;
            // Text is appended rather than replaced because a SAX parser may deliver one element's
            // text across several characters calls; a null chunk is ignored.
            this.charData = charData + data;
        }
    }

    private void addChild(XMLNode newNode) {
        childrenOfElement(newNode.element).add(newNode);
    }

    public Object getUserData(ElementProcessor element) {

        XMLNode node = findChild(element);

        if (node == null) return null;
        return node.userData;

    }

    /**
     * A missing list is created and stored on first access, so even a read through getChildren
     * leaves an empty entry in the map for that element.
     */
    private List<XMLNode> childrenOfElement(ElementProcessor element) {
        List<XMLNode> childrenOfThisElement = children.get(element);
        if (childrenOfThisElement == null) {
            childrenOfThisElement = new ArrayList<XMLNode>();
            children.put(element, childrenOfThisElement);
        }
        return childrenOfThisElement;
    }

    public XMLNode findChild(ElementProcessor elementToFind) {
        List<XMLNode> childrenOfThisType = children.get(elementToFind);
        if (childrenOfThisType == null || childrenOfThisType.isEmpty()) return null;
        // Only the first child of the element is returned; later children of the same element are
        // reachable only through getChildren.
        return childrenOfThisType.get(0);
    }

    public void deleteChildren() {
        children = null;
    }

    public String getString(ElementProcessor elem) {
        XMLNode subNode = findChild(elem);
        // A missing child gives an empty string here, while getStringNullIfMissing gives null, so
        // callers can tell "absent" from "empty" only with the latter.
        return (subNode == null) ? "" : subNode.charData;
    }

    public String getStringNullIfMissing(ElementProcessor elem) {
        XMLNode subNode = findChild(elem);
        return (subNode == null) ? null : subNode.charData;
    }

    public Long getLong(ElementProcessor elem) {
        XMLNode subNode = findChild(elem);
        String asString = (subNode == null) ? "" : subNode.charData;
        // Long.decode accepts decimal, 0x or # hex and leading-zero octal text. A missing child
        // yields an empty string, which makes it throw NumberFormatException.
        Long asLong = Long.decode(asString);
        return asLong.longValue();
    }

    public int getInt(ElementProcessor elem) {
        XMLNode subNode = findChild(elem);
        String asString = (subNode == null) ? "" : subNode.charData;
        // For example "0x1F" decodes to 31; a value outside int range keeps only its low 32 bits
        // after intValue.
        Long asLong = Long.decode(asString);
        return asLong.intValue();
    }

    public Iterable<XMLNode> getChildren(ElementProcessor elem) {
        return childrenOfElement(elem);
    }

    public Iterable<Object> getUserDataIter(final ElementProcessor elem) {
        return new Iterable<Object>() {
            public Iterator<Object> iterator() {
                return new Iterator<Object>() {
                    Iterator<XMLNode> elements;

                    {
                        // The child list is fetched when each iterator is created, so every
                        // iteration sees the children present at that moment and yields their
                        // userData in insertion order.
                        elements = getChildren(elem).iterator();
                    }

                    public boolean hasNext() {
                        return elements.hasNext();
                    }

                    public Object next() {
                        return elements.next().userData;
                    }

                    public void remove() {
                    }
                };
            }

        };
    }

    public ElementProcessor getElement() {
        return element;
    }

    // XML node related data members
    private Map<ElementProcessor, List<XMLNode>> children = new HashMap<ElementProcessor, List<XMLNode>>();
    String charData = "";
    XMLNode parent;
    public Object userData;

    public String getCharData() {
        return charData;
    }

    public XMLNode getParent() {
        return parent;
    }

    public String getValueOfAttribute(DBAttributes attr, boolean required) throws SAXParseException {
        String attributeValue = null;
        if (attributes != null) {
            attributeValue = attributes.get(attr);
        }
        if (required && (attributeValue == null)) {
            String msg = Messages.MISSING_ATTRIBUTE.format(attr.toString(), getElement().toString()).getLocalisedValue();
            // The exception is built with a null locator, so it carries no line or column, only
            // the message naming the attribute and element.
            throw new SAXParseException(msg, null);

        }
        return attributeValue;
    }

}
