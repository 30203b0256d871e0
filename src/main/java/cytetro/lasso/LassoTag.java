/*
 * Read-only handle to a tag that the engine has parsed. Only native code can create one, through
 * the private constructor, and each query reads parameters, data or encoding natively.
 */
package cytetro.lasso;

/**
  * Represents a Lasso tag's name, parameters and data.
  */
public final class LassoTag
{
	/**
	  * To create a tag in native code
	  */
	private LassoTag()
	{
	}

	public native void resolve(LassoSessionInfo info, LassoTagParams params, LassoParentTag parent);

	/** Returns the number of parameters this tag has.
	  */
	public native int paramCount();


	/**
	  * Returns the nth parameter of this tag.
	  */
	public native LassoParameter nthParam(int index);


	/**
	 * Finds the value of a named parameter.
	 */
	public native String findParamValue(String name);

	/**
	  * Returns true if a parameter of the tag is defined.
	  */
	public native boolean paramIsDefined(String name);


	/**
	  * Returns the data of this tag.
	  */
	public native String data();


	/**
	  * Attempts to use data() to return a integer value.
	  */
	public int intData()
	{
		// Uses Integer.parseInt on data(), so "42" gives 42, while "4.2", " 42" or a null result
		// throw NumberFormatException.
		return Integer.parseInt(data());
	}


	/**
	  * Returns the encoding setting for this tag's output.
	  */
	public native int getEncoding();

/* private implementation */

	private int nativeRef;
}
