/*
 * LinkedHashMap in access order that holds at most 1000 entries: an insert that pushes size past
 * 1000 drops the least recently accessed entry.
 */
package uk.co.evrato.enmasse.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> extends LinkedHashMap<Object, Object> {
	
	private static final int MAX_ITEMS = 1000;
    /**
     * 1000 / 0.75 gives 1333, which HashMap rounds up to a 2048-slot table, so 1000 entries fit
     * without a resize.
     */
    private static final int initialCapacity = (int) ((float) MAX_ITEMS / 0.75f);
    
	public LRUCache() {
		super(initialCapacity, (float) 0.75, true);
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
	    return size() > MAX_ITEMS;
	}
}
