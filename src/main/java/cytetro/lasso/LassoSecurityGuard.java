package cytetro.lasso;

public final class LassoSecurityGuard
{
	/**
	 * Handle filled in by native code. No constructor is declared, but a useful instance needs a
	 * native handle.
	 */
	private int nativeRef; 
	
	/**
	 * ask to see if a particlar field is allowed to be displayed
	 * @param database is the name of the database
	 * @param table is the name of the table
	 * @param fieldName the field being checked
	 * @param session used to poll lasso
	 * @return true if the field is allowed when building results
	*/

	public native boolean showFieldAllowed( String database, String table,String fieldName,
		LassoSessionInfo session);
}
