/*
 * A HashMap with chainable put helpers, a pair-wise bulk add, and a get that returns stored
 * LinkedHashMap and ArrayList values re-wrapped as MRGSMap and MRGSList. Every getter here,
 * including getFromPath's walk through nested maps, goes through that get.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MRGSMap extends HashMap<Object, Object> {
    private static final long serialVersionUID = 1L;
    
    public MRGSMap() {
    }
    
    public MRGSMap(MRGSMap origin) {
    	this.putAll(origin);
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

	public MRGSMap setObject(Object key, Object value) {
	    put(key, value);
	    return this;
	}

	/**
	 * Reads the arguments as key, value pairs: an odd trailing key gets null and null keys are
	 * skipped, so ("a", 1, "b") stores a=1 and b=null.
	 */
	public MRGSMap addWithKeysAndObjects(Object... keysAndObjects) {
		for (int i = 0; i < keysAndObjects.length; i += 2) {
			Object value = null;
			Object key = keysAndObjects[i];
			if (keysAndObjects.length > i + 1) {
				value = keysAndObjects[i + 1];
			}
			if (null != key) {
				this.put(key, value);
			}
		}
		return this;
	}

	public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

	/**
	 * Each call builds a new wrapper holding a copy of the entries or elements, so edits to a
	 * wrapped copy are not stored back. A stored MRGSMap is a HashMap, not a LinkedHashMap, so it
	 * is returned as is.
	 */
	public Object get(Object key) {
		Object object = super.get(key);
		if (object instanceof LinkedHashMap) {
			MRGSMap map = new MRGSMap();
			map.putAll((LinkedHashMap<?, ?>) object);
			object = map;
		} else if (object instanceof ArrayList) {
			MRGSList list = new MRGSList();
			list.addAll((ArrayList<?>) object);
			object = list;
		}
		return object;
	}

	/**
	 * The value, or defaultValue when the key is missing or holds null.
	 */
	public Object get(Object key, Object defaultValue) {
		Object object = get(key);
		return object != null ? object : defaultValue;
	}

	public String asJsonString() {
		return MRGSJson.stringWithMap(this);
	}

	/**
	 * Stops at the first value that is not an MRGSMap and returns it: for path ("a", "b") where
	 * "a" holds a string, that string comes back. An empty path returns null.
	 */
	public Object getFromPath(Object ... path) {
		MRGSMap currentDict = this;
		Object result = null;
		for (int i = 0; i < path.length; ++i) {
			result = currentDict.get(path[i]);
			if (result != null && result instanceof MRGSMap) {
				currentDict = (MRGSMap) result;
			} else break;
		}
		return result;
	}

}
