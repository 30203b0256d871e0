package cytetro.lasso;

/**
 * If your tag forms the basis for looping functions like
 * [Loop], [Iterate] or other such constructs, then implement
 * this interface in your tag class.
 */

public interface LassoLoopingTag {
	
	/**
	 * The purpose of this method is to provide information as
	 * to the number of loop iterations.
	 */
	 
	public int getLoopCount();
}
