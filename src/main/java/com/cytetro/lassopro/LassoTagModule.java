/*
 * Base for a tag module. A subclass implements registerLassoModule and can call the protected
 * native registerTagModule to register its name, type, tag name, flags and version, and its tag
 * methods follow TAG_METHOD_PROTOTYPE.
 */
package com.cytetro.lassopro;

/**
 * This superclass creates a Lasso tag module.
 */
public abstract class LassoTagModule implements LassoJavaModule
{
	/**
	 * Create a Lasso Java tag module.  Only subclasses should
	 * call this method.
	 */
	protected LassoTagModule()
	{
	}


	public abstract void registerLassoModule();


	protected native void registerTagModule(String name, String type, String tagname, int flags, String version);

    /******************************************************************************
    
        TAG_METHOD_PROTOTYPE
        This can be used to create your own tag methods.

    *******************************************************************************

        lasso - the LassoCall object.
        action - An integer indicating what to do.
        results: Non-zero return value for error.
    */
    public int TAG_METHOD_PROTOTYPE(LassoCall lasso, int action)
	{
		// Returns 0, the no-error value, so a copied method reports success until it does real
		// work.
		return 0;
	}

	private int nativeRef = 0;


	/**
	 * The flags are the separate bits 1, 2, 4 and 8, so they can be OR-ed into registerTagModule's
	 * flags; for example, FLAG_SUBSTITUTION | FLAG_CONTAINER is 10.
	 */
	public final static int FLAG_INITIALIZER = 0x1;
	public final static int FLAG_SUBSTITUTION = 0x2;
	public final static int FLAG_ASYNC = 0x4;
	public final static int FLAG_CONTAINER = 0x8;
}
