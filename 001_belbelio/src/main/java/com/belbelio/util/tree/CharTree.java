package com.belbelio.util.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Values stored under strings in a tree with one node per character. A lookup finds the value
 * stored under the exact string; when partial matches are allowed, a string that is the start
 * of exactly one stored string finds that one's value, and the start of several is ambiguous.
 *
 * @param <V> the type of the values
 */
public class CharTree<V>
{
    /**
     * A looked-up string is the start of several stored strings.
     */
    public static class AmbiguousException extends Exception
    {
        private static final long serialVersionUID = 1L;

        private final List<String> completions;

        public AmbiguousException(final String prefix, final List<String> completions)
        {
            super(prefix + ": " + completions);
            this.completions = completions;
        }

        /** @return the stored strings that start with the looked-up one, in sorted order */
        public List<String> getCompletions()
        {
            return completions;
        }
    }

    /**
     * A node: the value stored under the string that leads to it, if any, and its children by
     * next character.
     *
     * @param <V> the type of the value
     */
    public static class Node<V>
    {
        private final Map<Character, Node<V>> children = new TreeMap<Character, Node<V>>();

        private V content;

        public Map<Character, Node<V>> getChildren()
        {
            return children;
        }

        /** @return the value stored at this node, or null */
        public V getContent()
        {
            return content;
        }
    }

    protected final Node<V> rootNode = new Node<V>();

    private final boolean allowPartialMatches;

    /**
     * @param allowPartialMatches whether a lookup may find a value by the start of its string
     */
    public CharTree(final boolean allowPartialMatches)
    {
        this.allowPartialMatches = allowPartialMatches;
    }

    /** Stores the value under the string, replacing any value stored there before. */
    public void addNode(final String key, final V content)
    {
        Node<V> node = rootNode;
        for (int i = 0; i < key.length(); i++)
        {
            node = node.children.computeIfAbsent(key.charAt(i), c -> new Node<V>());
        }
        node.content = content;
    }

    /**
     * @return the value stored under the string, else (when partial matches are allowed) the one
     *         value stored under a string that starts with it; null if there is none
     * @throws AmbiguousException if partial matches are allowed, nothing is stored under the
     *         string itself and several stored strings start with it
     */
    public V lookup(final String key) throws AmbiguousException
    {
        Node<V> node = rootNode;
        for (int i = 0; i < key.length() && node != null; i++)
        {
            node = node.children.get(key.charAt(i));
        }
        if (node == null || node.content != null || !allowPartialMatches)
        {
            return node == null ? null : node.content;
        }
        final List<String> completions = new ArrayList<String>();
        final List<Node<V>> found = new ArrayList<Node<V>>();
        collect(node, new StringBuilder(key), completions, found);
        if (completions.size() > 1)
        {
            throw new AmbiguousException(key, completions);
        }
        return found.isEmpty() ? null : found.get(0).content;
    }

    private void collect(final Node<V> node, final StringBuilder path, final List<String> completions,
        final List<Node<V>> found)
    {
        if (node.content != null)
        {
            completions.add(path.toString());
            found.add(node);
        }
        for (final Map.Entry<Character, Node<V>> child : node.children.entrySet())
        {
            path.append(child.getKey().charValue());
            collect(child.getValue(), path, completions, found);
            path.setLength(path.length() - 1);
        }
    }
}
