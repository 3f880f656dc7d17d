package com.github.florent37.androidnosql.f;

import java.util.Set;

/**
 * Stand-in for android-nosql's data-saver interface (not served here), declared from the members
 * its implementation overrides: get a value, put a value, list the nodes, add child nodes, remove
 * a field.
 */
public interface a_2 {
    Object get(String field);

    void b(String field, Object value);

    Set<String> c();

    void d(String parent, Set<String> children);

    void remove(String field);
}
