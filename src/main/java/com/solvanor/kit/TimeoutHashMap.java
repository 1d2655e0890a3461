package com.solvanor.kit;

import java.util.HashMap;

/**
 * Helper classes to handle timeouts between the {@link KIT layer} and the applications using it.
 * All timeouts are based on {@link Timer} objects. 
 */

class TimeoutHashMap extends HashMap<AbstractTimeout, Integer> 
{
    private static final long serialVersionUID = 2077688235797574236L;

    /**
     * The name is not stored; entries are keyed only by the timeout.
     */
    void put(String name, AbstractTimeout key, int value) {

        put(key, value);
    }
}
