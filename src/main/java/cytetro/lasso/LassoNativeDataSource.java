package cytetro.lasso;

/**
 * A data source whose operations are all native. The private constructor means only native code
 * creates it.
 */
class LassoNativeDataSource extends LassoDataSource {

	/**
	 * This handle is separate from the private nativeRef in LassoDataSource.
	 */
	private int nativeRef;

	/**
	 * Get ride of the constructor by just making it private.
	 */

	private LassoNativeDataSource() {
	}

	/**
	 * Returs true if the named data source name is handled by this system.
	 */

	public native boolean getDataSourceExists(String dataSourceName);

	/**
	 * returs the number of recognized data sources.
	 */

	public native int getDataSourceCount();

	/**
	 * returs a list of the known data sources in a string array.
	 */

	public native String[] getDataSourceNames();

	/**
	 * returs an array of strings where each entry is a table name.
	 */
	 
	public native String[] getTableNames(String dataSourceName, LassoInputParams inParms);
  
	// Results from the last request
	public native int getLastErrorCode();

	/**
	 * returs a string representation of the last error.
	 */
	 
	public native String getLastErrorString();
	
	/**
	 * The following methods provide support for the [Search] through [Show] tags.
	 * return 1 means success.  anything else is an error.
	 */

	public native int doWebSearch(LassoSessionInfo session);

	/**
	 * Return 1 on success, anything else is an error, as for doWebSearch.
	 */
	public native int doWebAdd(LassoSessionInfo session);

	public native int doWebDuplicate(LassoSessionInfo session);

	public native int doWebUpdate(LassoSessionInfo session);

	public native int doWebDelete(LassoSessionInfo session);

	public native int doWebShow(LassoSessionInfo session);

	public native int doWebScripts(LassoSessionInfo session);

	/**
	 * Can call any SQL statement and returns the result. Should accept one
	 * parameter called -SQL which contains the SQL to run.
	 */

	public native int doWebSQL(LassoSessionInfo session);

	/**
	 * The native data source provides no tags.
	 */

	public LassoTagInfo[] getLassoTagInfo() {
		// Null, not an empty array.
		return null;
	}
}
