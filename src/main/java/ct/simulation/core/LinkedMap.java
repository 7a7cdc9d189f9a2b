/*
 * Insertion-ordered map that also remembers the key of the most recent put call, even when that
 * call replaced an existing entry.
 */
package ct.simulation.core;

import java.util.LinkedHashMap;

public class LinkedMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = -5393950635431601539L;
	private K lastAddedKey;

	@Override
	public V put(K key, V value) {
		this.lastAddedKey = key;
		return super.put(key, value);
	}

	public K getLastAddedKey() {
		return lastAddedKey;
	}

}
