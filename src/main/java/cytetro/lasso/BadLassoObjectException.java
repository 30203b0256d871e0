/*
 * Checked exception with an optional message and no state of its own.
 */
package cytetro.lasso;

public class BadLassoObjectException extends Exception {

	public BadLassoObjectException(String message) {
		super(message);
		}

	public BadLassoObjectException() {
		super();
		}
}
