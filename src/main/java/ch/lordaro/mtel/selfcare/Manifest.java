/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package ch.lordaro.mtel.selfcare;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ch.lordaro.mtel.selfcare.permission.C2D_MESSAGE";
    }
}
