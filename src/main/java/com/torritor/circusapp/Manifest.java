package com.torritor.circusapp;

/**
 * Permission name strings scoped to the com.torritor.circusapp package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to use C2DM
         */
        public static final String C2D_MESSAGE="com.torritor.circusapp.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.torritor.circusapp.permission.RECEIVE_ADM_MESSAGE";
    }

}
