package com.ge.med.StdAnno;

import java.util.HashMap;
import java.util.Map;

/**
 * A lookup table of texts used by styles (e.g. orientation to rotation text).
 */
public class ApStringHash {

    private final Map<String, String> values_ = new HashMap<String, String>();

    public void putValue(String key, String value) {
        // A later put under the same key replaces the earlier text.
        values_.put(key, value);
    }

    /**
     * @return the text stored under key, or null.
     */
    public String getValue(String key) {
        return values_.get(key);
    }
}
