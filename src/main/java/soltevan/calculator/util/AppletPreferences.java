/*
 * Supplies a Preferences node that falls back to an in-memory tree when the platform's user
 * preferences throw AccessControlException. Each node keeps its key/value pairs in its own
 * HashMap, so values last only as long as the process, and flush, sync and node removal do
 * nothing.
 */
package soltevan.calculator.util;

import java.security.AccessControlException;
import java.util.HashMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;

public class AppletPreferences extends AbstractPreferences {

    /**
     * Shared parent of every fallback node. It is created once when the class loads, so all
     * fallback lookups resolve under the same tree.
     */
    private static final AppletPreferences root = new AppletPreferences(null, "");
    private final HashMap<String, String> values = new HashMap<String, String>();

    public static Preferences userNodeForPackage(Class<?> c) {
        try {
            return Preferences.userNodeForPackage(c);
        } catch (AccessControlException e) {
            // The fallback path is the full class name with dots turned into slashes, so
            // "soltevan.calculator.MainApplication" becomes "soltevan/calculator/MainApplication".
            // Repeated calls get the node cached by AbstractPreferences.
            return root.node(c.getName().replace('.', '/'));
        }
    }

    private AppletPreferences(AbstractPreferences parent, String name) {
        super(parent, name);
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
        return new AppletPreferences(this, name);
    }

    @Override
    protected String[] childrenNamesSpi() {
        // Children are not reported from here. AbstractPreferences still lists the children it has
        // already created and cached.
        return new String[0];
    }

    @Override
    protected void flushSpi() {
    }

    @Override
    protected String getSpi(String key) {
        return values.get(key);
    }

    @Override
    protected String[] keysSpi() {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    protected void putSpi(String key, String value) {
        values.put(key, value);
    }

    @Override
    protected void removeNodeSpi() {
    }

    @Override
    protected void removeSpi(String key) {
        values.remove(key);
    }

    @Override
    protected void syncSpi() {
    }

}
