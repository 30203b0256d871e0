package cytetro.lasso;

/**
 * Holds a parameter of a tag as a name tag and a value tag.
 */

public final class LassoParameter {

	/**
	 * name tag for the parameter
	 */

	public LassoTag name = null;
	
	/**
	 * value tag for the value parameter
	 */
	
	public LassoTag value = null;
	 
	/**
	 * Handle filled in by native code. It is not set by either constructor.
	 */
	private int nativeRef;
	
	/**
	 * Both tags are stored by reference.
	 */
	public LassoParameter(LassoTag name, LassoTag val) {
		this.name = name;
		this.value = val;
	}
	 
	/**
	 * Leaves name and value null.
	 */
	public LassoParameter() {
		
	}
}
