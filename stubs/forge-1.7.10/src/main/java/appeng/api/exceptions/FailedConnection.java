// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.exceptions;

/** Thrown when two nodes cannot be connected. */
public class FailedConnection extends Exception {
    public FailedConnection(String message) {
        super(message);
    }
}
