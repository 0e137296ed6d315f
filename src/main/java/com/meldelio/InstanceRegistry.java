/*
 * Holds one shared registry with a set of objects and the Module class that createInstance builds
 * by reflection.
 */
package com.meldelio;

import java.util.HashSet;
import java.util.Set;

public final class InstanceRegistry {
    public Set<Object> items = new HashSet<Object>();

    /**
     * Package-private, so this package can change the class that createInstance builds.
     */
    Class<? extends Module> implClass = Module.class;

    private InstanceRegistry() {
    }

    // Lazily initialized singleton.
    public static final class Holder {
        public static final InstanceRegistry INSTANCE = new InstanceRegistry();
    }

    public final Module createInstance() {
        try {
            return this.implClass.newInstance();
        } catch (IllegalAccessException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log(e);
            }
        } catch (InstantiationException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.log(e);
            }
        }
        // Reached when reflection fails, so callers must handle null.
        return null;
    }
}
