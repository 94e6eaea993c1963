/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package tv.talbetro.talbetro.net;

public interface Marker {
}
