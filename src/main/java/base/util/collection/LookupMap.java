package base.util.collection;

import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in insertion order, so iteration (and category cycling over its
 * keySet) follows the order in which entries were first put.
 */
public class LookupMap<K, V> extends LinkedHashMap<K, V> {
}
