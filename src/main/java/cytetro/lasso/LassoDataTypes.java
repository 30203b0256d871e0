package cytetro.lasso;

/* **
 * This class is provided to allow modules to determine how to interpret the
 * data types that may come back from a database. Used in LassoOutputParams class
 */

public final class LassoDataTypes {
	
	/**
	 * Type codes returned by LassoOutputParams.getDefaultType and getDefaultTypes. TYPE_NONE is 0,
	 * so an unset int field reads as no type.
	 */
	public static final int TYPE_NONE	  = 0;
	public static final int TYPE_CHAR     = 1;
	public static final int TYPE_FLOAT    = 2;
	public static final int TYPE_LONG     = 3;
	public static final int TYPE_DATE     = 4;
	public static final int TYPE_BLOB     = 5;
}
