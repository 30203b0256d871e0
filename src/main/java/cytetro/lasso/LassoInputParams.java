package cytetro.lasso;

/**
 * Class to provide access to [Search]/[Action_Params] information. Use the methods here to determine
 * what the current request is, such as its action, table, search fields and response files.
 */

public class LassoInputParams {
	
	/**
	 * Handle filled in by native code. The private constructor means only native code creates
	 * instances.
	 */
	private int nativeRef;
	private LassoInputParams() {}

	/**
	 * resets the parameters to prepare for a new set of instructions.
	 */
	
	public native void reset();

	/**
	 * defines the action to be performed for this object.
	 */
	
	public native void setAction(int action);

	/**
	 * defines the table name referenced by this object.
	 */
	
	public native void setTableName(String name);

	/**
	 * defines the record ID for this particular query.
	 */

	public native void setRecordID(int recID);

	/**
	 * sets the [Skip Records] value in this request.
	 * @param skipRecs number of records to skip
	 */
	
	public native void setSkipRecs(int skipRecs);

	/**
	 * sets the [Maximum Records] value in this request.
	 * @param maxRecs number of records to return
	 */
	
	public native void setMaxRecs(int maxRecs);

	/**
	 * defines the file used as the response file.
	 */

	public native void setResponseFile(String file);
	
	/**
	 * changes the value of the [Duplicate Response File]
	 * for this instance of the object.
	 */
	
	public native void setDuplicateResponseFile(String file);

	/**
	 * changes the value of the [Delete Response File]
	 * for this instance of the object.
	 */
	
	public native void setDeleteResponseFile(String file);

	/**
	 * changes the value of the [Add Response File]
	 * for this instance of the object.
	 */
	
	public native void setAddResponseFile(String file);

	/**
	 * changes the value of the [Update Response File]
	 * for this instance of the object.
	 */

	public native void setUpdateResponseFile(String response);
	
	/**
	 * changes the value of the [No Results Error File]
	 * for this instance of the object.
	 */

	public native void setNoResultsErrorFile(String file);

	/**
	 * changes the value of the [Add Error File]
	 * for this instance of the object.
	 */
	
	public native void setAddErrorFile(String response);

	/**
	 * changes the value of the [Required Field Missing Error File]
	 * for this instance of the object.
	 */
	
	public native void setReqFieldMissingErrorFile(String response);

	/**
	 * changes the value of the [Update Error File]
	 * for this instance of the object.
	 */
	
	public native void setUpdateErrorFile(String response);

	/**
	 * changes the value of the [Security Error File]
	 * for this instance of the object.
	 */
	
	public native void setSecurityErrorFile(String response);

	/**
	 * returns the current [Response File]
	 * for this instance of the object.
	 */
	
	public native String getResponseFile();

	/**
	 * returns the current [Duplicate Response File]
	 * for this instance of the object.
	 */
	
	public native String getDuplicateResponseFile();

	/**
	 * returns the current [Delete Response File]
	 * for this instance of the object.
	 */
	
	public native String getDeleteResponseFile();

	/**
	 * returns the current [Add Response File]
	 * for this instance of the object.
	 */
	
	public native String getAddResponseFile();

	/**
	 * returns the current [Update Response File]
	 * for this instance of the object.
	 */
	
	public native String getUpdateResponseFile();

	/**
	 * returns the current [No Results Error File]
	 * for this instance of the object.
	 */
	
	public native String getNoResultsErrorFile();

	/**
	 * returns the current [Add Error File]
	 * for this instance of the object.
	 */
	
	public native String getAddErrorFile();

	/**
	 * returns the current [Required Field Missing Error File]
	 * for this instance of the object.
	 */
	
	public native String getReqFieldMissingErrorFile();

	/**
	 * returns the current [Update Error File]
	 * for this instance of the object.
	 */
	
	public native String getUpdateErrorFile();

	/**
	 * returns the current [Security Error File]
	 * for this instance of the object.
	 */
	
	public native String getSecurityErrorFile();

	/**
	 * sets the username for this instance of the object.
	 */
	
	public native void setUserName(String username);

	/**
	 * sets the password for this instance of the object.
	 */
	
	public native void setPassword(String password);

	/**
	 * changes the value of the named token.
	 */
	
	public native void setNamedToken(String name, String value);

	/**
	 * changes/sets the token value.
	 */
	
	public native void setToken(String token);

	/**
	 * returns the value of the named token.
	 */
	
	public native String getNamedToken(String name);

	/**
	 * returns the token value.
	 */
	
	public native String getToken();

	/**
	 * returns the email parameters; this implementation has none.
	 */

	public LassoEmailParams getEmailParams() { return null; }

	/**
	 * Used to change the email parameters; this implementation ignores them.
	 */
	
	public void setEmailParams( LassoEmailParams params) { };

	/**
	 * adds a script to run before the action.
	 */

	public native void addPreScript(String script);

	/**
	 * adds a script to run before sorting.
	 */
	
	public native void addPreSortScript(String script);

	/**
	 * adds a script to run after the action.
	 */
	
	public native void addPostScript(String script);

	/**
	 * returns the value of the named cookie.
	 */
	
	public native String getCookieValue(String cookieName);

	/**
	 * adds a search field to the request.
	 */
	
	public native void addSearchField(NameValuePair nvp);

	/**
	 * adds a sort field to the request.
	 */
	
	public native void addSortField(NameValuePair nvp);

	/**
	 * sets the sort order for the request.
	 */
	
	public native void setSortOrder(int sortOrder);

	/**
	 * returns the number of search fields.
	 */
	
	public native int getNumSearchFields();
	
	// Data Access
	
	/**
	 * returns the number of sort fields.
	 */

	public native int getNumSortFields();

	/**
	 * returns the current record ID.
	 */
	
	public native int getRecID();

	/**
	 * returns the [Skip Records] amount from this request
	 */
	
	public native int getSkipRecs();

	/**
	 * returns the [Max Records] amount from this request
	 */
	
	public native int getMaxRecs();

	/**
	 * returns the action associated with this request.
	 */
	
	public native int getAction();

	/**
	 * returns the [Logical Operator] used for this request.
	 */
	
	public native int getLogicalOp();

	/**
	 * returns the database name of this request.
	 */
	
	public native String getDBName();

	/**
	 * returns the alias name of the database.
	 */
	
	public native String getDBAlias();

	/**
	 * returns the table name of this request.
	 */
	
	public native String getTableName();

	/**
	 * returns the alias name of the table.
	 */
	
	public native String getTableAlias();

	/**
	 * The user name associated with this request.
	 */
	
	public native String getUserName();

	/**
	 * the user's password for this request.
	 */
	
	public native String getPassword();

	/**
	 * returns the client address of this request.
	 */
	
	public native String getClientAddress();

	/**
	 * returns the client IP of this request.
	 */
	
	public native String getClientIP();


	/*
	 * returns the type of client for this request.
	 */

	public native String getClientType();

	/**
	 * returns the Referrer value for this request.
	 */
	
	public native String getReferrer();

	/**
	 * returns the nth sort field.
	 */
	 
	public native NameValuePair getNthSortField(int nth);

	/**
	 * returns the sort order of the nth sort field.
	 */
	
	public native int getNthSortOrder(int nth);

	/**
	 * returns the nth search field.
	 */
	
	public native NameValuePair getNthSearchField(int nth);

	/**
	 * returns the first value of the named search field.
	 */
	
	public String getSearchFieldValue(String fieldName) {
		// Same as getNthSearchFieldValue with index 0.
		return  getNthSearchFieldValue(fieldName,0);
	}
	/**
	 * returns the operator of the first occurrence of the named search field.
	 */
	
	public int getSearchFieldOperator(String name) {
		return getNthSearchFieldOperator(name,0);
	}

	/**
	 * returns all values of the named search field.
	 */

	public String[] getSearchFieldValues(String fieldName) {
		// The array is sized from the native count and then filled by index, so a field with no
		// values gives an empty array.
		String[] val = new String[getNumSearchFieldValues(fieldName)];
		for (int i=0;i< val.length;i++)
			val[i] = getNthSearchFieldValue(fieldName,i) ;
		return val;
	}
	
	/**
	 * returns the number of values of the named search field.
	 */

	public native int getNumSearchFieldValues(String fieldName);

	/**
	 * returns the nth value of the named search field.
	 */
	
	public native String getNthSearchFieldValue(String fieldName,int nth);

	/**
	 * returns the operator of the nth occurrence of the named search field.
	 */
	
	public native int getNthSearchFieldOperator(String name,int nth);

	/**
	 * sets the logical operator for search parameters.
	 */

	public native void setLogicalOp(int op);

	/**
	 * add's a field to be returned in the result value.
	 */

	public native void addReturnField(String fieldName);

	/**
	 * returns the return fields.
	 */
	
	public native String[] getReturnFields();

	/**
	 * Returns the value of a named param.
	 */
	
	public native String getNamedParam(int i);

	/**
	 * returns true if a particular search field name has been placed in the object.
	 */
	
	public native boolean searchFieldExists(String fieldName);

	/**
	 * returns the NameValuePair for the primary key column.
	 */

	public native NameValuePair getPrimaryKeyField();
  
	/**
	 * sets the name of the primary key field
	 */
	
	public native void setPrimaryKeyFieldName(String name);

	/**
	 * sets the value of the primary key field
	 */
	
	public native void setPrimaryKeyFieldValue(String value);

	/**
	 * SQL text for the request, as used by doWebSQL.
	 */
	public native String getSqlStatement();
	public native void setSqlStatement(String sqlStmt);

}
