/*
 * Holds the name string of the app's C2D_MESSAGE permission.
 */
package ellevia.fenrivex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ellevia.fenrivex.permission.C2D_MESSAGE";
    };
}
