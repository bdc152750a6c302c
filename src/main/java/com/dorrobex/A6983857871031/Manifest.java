/*
 * Declares permission-name string constants grouped in a nested permission class, for lookup by
 * the app's own code.
 */
package com.dorrobex.A6983857871031;

public final class Manifest {
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
        public static final String JPUSH_MESSAGE = "com.dorrobex.A6983857871031.permission.JPUSH_MESSAGE";
    }
}
