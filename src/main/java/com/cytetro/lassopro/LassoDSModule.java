/*
 * Base for a data source module. A subclass implements registerLassoModule and can call the
 * protected native registerDSModule to register its name, version, flags, key and publisher text.
 * Methods shaped like DS_METHOD_PROTOTYPE receive the call's LassoCall, one ACTION_ code and a
 * LassoValue.
 */
package com.cytetro.lassopro;

/**
 * This superclass creates a data source module that can
 * be inserted into the Lasso engine.
 */
public abstract class LassoDSModule implements LassoJavaModule
{
	/**
	 * Create a Lasso Java data source module.  Only subclasses should
	 * call this method.
	 */
	protected LassoDSModule()
	{
	}


	public abstract void registerLassoModule();


	protected native void registerDSModule(String name, String version, int flags, String key, String publisherInfo);

    /******************************************************************************
    
        DS_METHOD_PROTOTYPE

            This prototype does nothing but can be used to create other data source
            methods.

    *******************************************************************************
    
        parameters:
            lasso - the LassoCall object.
            action - one of ACTION_* from above.
            connectionInfo - the data value.
        
        results:
            Non-zero return value for errors.
    */
	public int DS_METHOD_PROTOTYPE(LassoCall lasso, int action, LassoValue connectionInfo)
	{
		// Returns 0, the no-error value, so a method copied from this prototype reports success
		// until it is given a body.
		return 0;
	}

	private int nativeRef = 0;


	// Values for action
	public final static int ACTION_INIT = 0;
	public final static int ACTION_TERM = 1;
	public final static int ACTION_EXISTS = 2;
	public final static int ACTION_DB_NAMES = 3;
	/**
	 * The action codes are not in numeric order: 12 sits between 3 and 4, so match exact constants
	 * rather than ranges.
	 */
	public final static int ACTION_SCHEMA_NAMES = 12;
	public final static int ACTION_TABLE_NAMES = 4;
	public final static int ACTION_SEARCH = 5;
	public final static int ACTION_ADD = 6;
	public final static int ACTION_UPDATE = 7;
	public final static int ACTION_DELETE = 8;
	public final static int ACTION_INFO = 9;
	public final static int ACTION_SQL = 10;
	public final static int ACTION_RANDOM = 11;


	// Values that can be used in sorts
	public final static int SORT_ASCENDING = 0;
	public final static int SORT_DESCENDING = 1;
	/**
	 * These differ from cytetro.lasso.LassoSortOrder, where descending is 1, ascending 2 and
	 * custom 3, so a value from one set does not carry over to the other.
	 */
	public final static int SORT_CUSTOM = 4;


	/*
	 * Protection values
	 */
	public final static int PROTECTION_NONE = 0x6e6f6e65; // "none"
	/**
	 * Four-character codes packed into an int, which IntValue.IntToFourCharString can turn back
	 * into text.
	 */
	public final static int PROTECTION_READ_ONLY = 0x6e6d6f64; // "nmod"
}
