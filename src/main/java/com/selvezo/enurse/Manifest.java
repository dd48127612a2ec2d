package com.selvezo.enurse;

/** Contains permissions used by the app's components. */
public final class Manifest {

    /** Internal permissions. */
    public static final class permission {
        /**
         * This is used as a permission name, so it must equal the declared permission string
         * exactly.
         */
        public static final String CONFIG = "com.selvezo.enurse.CONFIG";
    }
}
