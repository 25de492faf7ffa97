/*
 * The receiver contract that signals call directly without reflection, and that signals implement
 * themselves so they can be chained.
 */
package lib.signals;

public interface Port<T> {

	void receive(T data);
}
