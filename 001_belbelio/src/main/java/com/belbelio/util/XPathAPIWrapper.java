package com.belbelio.util;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath queries on DOM nodes, through the JDK's XPath engine.
 */
public final class XPathAPIWrapper
{
    private XPathAPIWrapper()
    {
    }

    /**
     * @return the first node that the expression selects from the context node, or null
     * @throws TransformerException if the expression is not valid XPath
     */
    public static Node selectSingleNode(final Node context, final String expression) throws TransformerException
    {
        return (Node) evaluate(context, expression, XPathConstants.NODE);
    }

    /**
     * @return the nodes that the expression selects from the context node
     * @throws TransformerException if the expression is not valid XPath
     */
    public static NodeList selectNodeList(final Node context, final String expression) throws TransformerException
    {
        return (NodeList) evaluate(context, expression, XPathConstants.NODESET);
    }

    private static Object evaluate(final Node context, final String expression, final javax.xml.namespace.QName type)
        throws TransformerException
    {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        try
        {
            return xpath.evaluate(expression, context, type);
        }
        catch (XPathExpressionException e)
        {
            throw new TransformerException(e);
        }
    }
}
