package info.zenroren.moclip.android;

public final class Manifest {

    /**
     * Permission names are prefixed with the app package to stay unique.
     */
    public static final class permission {
        
        /**
         * Permission to receive remote notifications from the push
         * notification service.
         */
        public static final String C2D_MESSAGE = "info.zenroren.moclip.android.permission.C2D_MESSAGE" ;
    }
}
