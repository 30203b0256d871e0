package cytetro.lasso;

/**
 * Gives access to the current session: data sources, input and output params,
 * security, logging and variables.
 */

public final class LassoSessionInfo  {

    /**
     * Handle filled in by native code. Use getSession or a session passed in.
     */
    private int nativeRef;

    /**
	 * Only instances created by native code exist.
     */

   private LassoSessionInfo () { }

   	/**
	 * returns the data source named by the database of the current input params.
     */

   public LassoDataSource getDataSource() {
		// Uses the database name from the current input params.
		return this.getDataSource(this.inputParams().getDBName());
	}

   /**
	* returns the named DataSource.
	*/

   public native LassoDataSource getDataSource(String dsName);

   /**
	* Gives access to the input params
	*/

   public native LassoInputParams inputParams();

   /*
	* gives access to the output params
	*/

   public native LassoOutputParams outputParams();

   /**
	* Gives access to the security layer.
	*/

   public native LassoSecurityGuard security();

   /**
	* logs an event
	*/

   public native void logEvent (String s, boolean warn);

   /**
	* logs an error with its code
	*/

   public native void logError (int code,String error);

   /**
	 * writes text to the log
	 */

   public native void logText(String text);

   // Used with Control_ErrorCode and Control_Error

   public int getErrorCode() {
		// The error code and string are kept in outputParams, so they match what setErrorCode and
		// setErrorString store.
		return this.outputParams().getErrorCode();
	}

   /**
	* Set the new error code in the output parms
	*/

   public void setErrorCode(int code) {
		this.outputParams().setErrorCode(code);
	}

   /**
    * Reads the error string from outputParams.
    */
   public String getErrorString() {
		return this.outputParams().getErrorString();
	}

   /**
	* Set the new error string in the output parms
	*/

   public void setErrorString(String text) {
		this.outputParams().setErrorString(text);
	}

   /**
	* returns the number of values of the named variable
	*/

   public native int getVariableCount(String name);

   /**
	* returns the first value of the named variable
	*/
	
   public String findVariable(String name) {
		// Index 0 is the first value.
		return this.findVariable(name,0);
	}

	/*
	 * returns the nth value of the named variable
	 */
	 
   public native String findVariable(String name, int nth);
	/*
	 * sets the first value of the named variable
	 */
	 	
   public void setVariable(String name,String value) {
		// Index 0 is the first value.
		setVariable(name, value, 0);
	}

   /*
	* sets the value at the given index of the named variable
	*/

   public native void setVariable(String name,String value, int index);


   /**
	* removes the named variable
	*/

	public native void removeVariable(String name);

	/**
	 * yields time to other tasks
	 */
	 
   public native void yieldTime();

   /*
	* returns true if the user is an administrator.
	*/
   public native boolean isAdministrator();

	// A static method to retrieve the current session
   public static native LassoSessionInfo getSession();
}
