/*
 * Stores strings as paths of characters and counts distinct strings as they are inserted.
 */
package kd.bos.algo.util.trie;

import java.util.HashMap;

/**
 * Prefix tree of strings, for counting distinct keys.
 */
public class TrieTree {

    private static final class Node {
        /**
         * Created only when a first child is added, so leaves carry no map.
         */
        HashMap<Character, Node> children;
        /**
         * Marks that an inserted string ends at this node.
         */
        boolean end;
    }

    private final Node root = new Node();

    private long size;

    public void insert(String s) {
        Node n = root;
        for (int i = 0; i < s.length(); i++) {
            if (n.children == null) {
                n.children = new HashMap<>(4);
            }
            n = n.children.computeIfAbsent(s.charAt(i), c -> new Node());
        }
        // A duplicate is not counted again: inserting "ab", "a", "ab" gives size 2. The empty
        // string marks the root.
        if (!n.end) {
            n.end = true;
            size++;
        }
    }

    public boolean search(String s) {
        Node n = root;
        // Stops as soon as a character has no child.
        for (int i = 0; i < s.length() && n != null; i++) {
            n = n.children == null ? null : n.children.get(s.charAt(i));
        }
        return n != null && n.end;
    }

    /**
     * Number of distinct keys inserted.
     */
    public long size() {
        return size;
    }
}
