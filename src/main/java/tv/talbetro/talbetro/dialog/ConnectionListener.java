/*
 * Declares an interface with no methods for this package.
 */
package tv.talbetro.talbetro.dialog;

public interface ConnectionListener {
}
