package com.drarenex.photorecovery.util;

import android.content.Context;

import com.github.florent37.androidnosql.f.a_2;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.HashSet;
import java.util.Set;

/**
 * A data backend using PaperDb.
 */
public class PaperKeyValueStore implements a_2 {
    /**
     * Values and the node index live in separate PaperDB books, so removing values never rewrites
     * the index book's own key.
     */
    public static final String BOOK_VALUES = "values";
    public static final String BOOK_NODES = "nodes";

    public PaperKeyValueStore(Context context) {
        Paper.init(context);
    }

    /**
     * Get the value associated with a field.
     * @param field full field string
     */
    @Override
    public Object get(String field) {
        // Reads go through the same key encoding as writes; a raw field with slashes would miss
        // the stored value.
        String key = encodeKey(field);
        return Paper.book(BOOK_VALUES).read(key);
    }

    /**
     * Store a value in a field
     * @param field full field string (nested)
     * @param value any value
     */
    @Override
    public void b(String field, Object value) {
        String key = encodeKey(field);
        Book book = Paper.book(BOOK_VALUES);

        // Only Integer, Float, Boolean and Long keep their type; anything else, null included, is
        // stored as its String.valueOf text, for example null becomes "null".
        if (value instanceof Integer) {
            book.write(key, (Integer)value);
        } else if (value instanceof Float) {
            book.write(key, (Float)value);
        } else if (value instanceof Boolean) {
            book.write(key, (Boolean)value);
        } else if (value instanceof Long) {
            book.write(key, (Long)value);
        } else {
            // cast unhandled types to string
            book.write(key, String.valueOf(value));
        }
    }

    /**
     * Gets the full keys.
     *
     * @return the keys
     */
    @Override
    public Set<String> c() {
        Set<String> nodes = Paper.book(BOOK_NODES).read(BOOK_NODES, new HashSet<String>());
        return nodes;
    }


    /**
     * Encode the field key so that slashes in the string do not disrupt paths.
     * @param key unsanitized key
     * @return sanitized text
     */
    private String encodeKey(String key) {
        // Example: "a/b" becomes "a_%-b".
        return key.replace("/", "_%-");
    }

    /**
     * Add an array of children nodes for a parent id.
     *
     * @param parent parent id
     * @param children array of children ids
     */
    @Override
    public void d(String parent, Set<String> children) {
        // The parent itself is recorded, and children are stored as parent plus child concatenated
        // with no separator, for example "user" and "/name" give "user/name".
        Set<String> nodes = new HashSet<>();
        nodes.add(parent);
        nodes.addAll(c());
        for (String child : children) {
            nodes.add(parent + child);
        }
        // The whole node set is rewritten each time; nodes are never duplicated because it is a
        // set.
        Paper.book(BOOK_NODES).write(BOOK_NODES, nodes);
    }

    /**
     * Remove a key and all child fields.
     *
     * @param field full field string
     */
    @Override
    public void remove(String field) {
        // wipe out all nodes from the book with this prefix, also remove values

        Book nodeBook = Paper.book(BOOK_NODES);
        Book valuesBook = Paper.book(BOOK_VALUES);

        Set<String> allNodes = c();
        Set<String> saveNodes = new HashSet<>();

        for (String node : allNodes) {
            // The field itself and its children ("ab" and "ab/c", not "abc"). Values whose field
            // was never listed as a node are not deleted.
            if (node.equals(field) || node.startsWith(field + "/")) {
                // remove this instead of saving it for later
                valuesBook.delete(encodeKey(node));
            } else {
                saveNodes.add(node);
            }
        }

        // Overwrite the node list wiping out any vestiges
        nodeBook.write(BOOK_NODES, saveNodes);
    }
}
