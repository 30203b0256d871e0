package cytetro.lasso;

import java.io.Writer;

/**
 * Base class for all Lasso custom data source modules.
 * 
 * The functions in this class provides a suite of data source search tags to the
 * system.
 */

 
public abstract class LassoDataSource implements LassoModule {

	/**
	 * Handle filled in by native code for this data source instance.
	 */
	private int nativeRef;

	/**
	 * Returns the name of this data source
	 */
	 
	public String getModuleName() {
		// Placeholder name that subclasses are expected to override so the front end can identify
		// them.
		return "NoDataSourceName";
	}

	// The following methods are overrided by subclasses to implement data
	// storage

	/**
	 * Returs true if the named data source name is handled by this system.
	 */
	 
	public abstract boolean getDataSourceExists(String dbName);

	/**
	 * returns the number of recognized data sources.
	 */

	public abstract int getDataSourceCount();

	/**
	 * returns a list of the known data sources.
	 */
	 
	public abstract String[] getDataSourceNames();

	/**
	 * returns an array of strings where each entry is a table name.
	 * 
	 * If the data source reports some sort of error, you can return
	 * an array that is not null and has a 0 length.
	 */
	 
	public abstract String[] getTableNames(String dataSource, LassoInputParams inParms);

	/**
	 * returns the integer type code for the last error that occured on the database connection.
	 */
	 
	public abstract int getLastErrorCode();

	/**
	 * returns a string representation of the last error that occured.
	 */

	public abstract String getLastErrorString();

	/**
	 * The functions below provide support for the [Search] through [Show] tags.
	 * Return 1 means success.  anything else is an error.
	 */

	public abstract int doWebSearch(LassoSessionInfo session);

	/**
	 * Like doWebSearch, these return 1 on success and any other value on error.
	 */
	public abstract int doWebAdd(LassoSessionInfo session);

	public abstract int doWebDuplicate(LassoSessionInfo session);

	public abstract int doWebUpdate(LassoSessionInfo session);

	public abstract int doWebDelete(LassoSessionInfo session);

	public abstract int doWebShow(LassoSessionInfo session);

	public abstract int doWebScripts(LassoSessionInfo session);

	/**
	 * Can call any SQL statement and returns the result. Should accept one
	 * parameter called -SQL which contains the SQL to run.
	 */

	public abstract int doWebSQL(LassoSessionInfo session);

	/**
	 * Data sources provide no tags by default.
	 */

	public LassoTagInfo[] getLassoTagInfo() {
		// Null rather than an empty array, so callers must check for null before iterating.
		return null;
	}

	/**
	 * The purpose of this method is to provide a configurable admin
	 * interface for the data source module.
	 */

	public void doModuleAdmin(LassoSessionInfo session, Writer out, HTTPHeader hr)
	{}
	
	/**
	 * A data source has the chance to clean up any left over data structures
	 * prior to being freed.
	 */

	public void destroy()
	{}
}
