/*
 * Links a Java module to the engine for one call. Every operation is a native method, and the
 * object holds only the nativeRef those methods work through. Nearly every method returns an int
 * status and passes its result back by filling a holder the caller supplies: LassoValue for text,
 * IntValue for counts and integers, FloatValue for decimals, and LassoTypeRef for typed values.
 * Typed values follow a pattern: a typeAlloc method fills a LassoTypeRef, the get, set, array, map
 * and pair methods work on it, and typeFree or typeDetach finishes with it. The static members for
 * constants, logging, paths and running requests need no instance.
 */
package com.cytetro.lassopro;

/**
 * Final, and its constructor is private, so modules only use instances that native code passes in,
 * such as the LassoCall argument of a method shaped like LassoDSModule.DS_METHOD_PROTOTYPE.
 */
public final class LassoCall
{
	/**
	 * Reads only the Java field. An object made through the private constructor keeps the default
	 * of 0 and reports false until native code stores a reference there.
	 */
	public boolean isValid()
	{
		return (nativeRef != 0);
	}


	/**
	 * For internal use only.  Not to be called directly!
	 */
	private LassoCall()
	{
	}


	/**
	 * Registers a constant with the given name and value.
	 */
	public native static int registerConstant(String name, LassoTypeRef value);


	/**
	 * Gets a request parameter by index
	 */
	public native int getRequestParam(int index, LassoValue result);


	/**
	 * Gets the lasso paramter of this module.
	 */
	public native int getLassoParam(int index, LassoValue result);


	/**
	 * Checks whether this is Lasso Lite.
	 */
	public native int isLassoLite();


	/**
	 * Sets the result status of this command.
	 */
	public native int setResultCode(int code);


	/**
	 * Sets the message that will be displayed as the error message.
	 */
	public native int setResultMessage(String message);


	/**
	 * Returns the tag name.
	 */
	public native int getTagName(LassoValue result);


	/**
	 * Returns the number of parameters to this tag.
	 */
	public native int getTagParamCount(IntValue result);


	/**
	 * Gets the value of the nth parameter.  To see if a named parameter is present, use findTagParam.
	 */
	public native int getTagParam(int index, LassoValue result);


	/**
	 * Returns non-zero if the named tag parameter was found.
	 */
	public native int tagParamIsDefined(String name);


	/**
	 * Finds the named parameter.
	 */
	public native int findTagParam(String name, LassoValue result);


	/**
	 * Get the requested encoding of tag data.
	 */
	public native int getTagEncoding(IntValue result);


    /**
     * Output data to the browser.
     */
	public native int outputTagData(String data);


	/**
	 * Gets the current value of the header.
	 */
	public native int getResultHeader(LassoValue header);


	/**
	 * Overwrites the current header that will be returned from this operation.
	 */
	public native int setResultHeader(String header);


	/**
	 * Adds a new header that will be returned from this operation.
	 */
	public native int addResultHeader(String header);


	/**
	 * Gets a count of the number of variables of a given name.
	 */
	public native int getVariableCount(String name, IntValue count);


	/**
	 * Gets the value of a variable of a given name and index.
	 */
	public native int getVariable(String name, int index, LassoValue value);


	/**
	 * Sets the value of a variable.
	 */
	public native int setVariable(String name, String data, int encoding);


	/**
	 * Removes the variable with the given name and index.
	 */
	public native int removeVariable(String name, int index);


	/**
	 * Gets a single cookie from the incoming request.
	 */
	public native int getCookieValue(String name, LassoValue value);


	/**
	 * Adds a data source result.
	 */
	public native int addDataSourceResult(String name);


	/**
	 * Gets the name of the current datasource.
	 */
	public native int getDataSourceName(LassoValue name, IntValue type, LassoValue database);


	/**
	 * Uses the same holder pattern as getDataSourceName: the name is written into value and the
	 * int reports the status.
	 */
	public native int getSchemaName(LassoValue value);


	/**
	 * The table name comes back through the value holder, the same way as getSchemaName.
	 */
	public native int getTableName(LassoValue value);


	/**
	 * The two-holder overload of getDataHost. Pass a separate LassoValue for each holder, since
	 * the two are filled as different parts of the result.
	 */
	public native int getDataHost(LassoValue value, LassoValue value1);


	/**
	 * The three-holder overload. Each LassoValue receives its own part of the data host details,
	 * so the same object must not be passed twice.
	 */
	public native int getDataHost(LassoValue value, LassoValue value1, LassoValue value2);


	/**
	 * Gets the number of records to skip
	 */
	public native int getSkipRows(IntValue result);


	/**
	 * Gets the max rows to return.
	 */
	public native int getMaxRows(IntValue result);


	/**
	 * Gets the row ID
	 */
	public native int getRowID(IntValue result);


	/**
	 * Set the row ID
	 */
	public native int setRowID(int rowID);


	/**
	 * The primary key column comes back in the value holder, and the int reports the status.
	 */
	public native int getPrimaryKeyColumn(LassoValue value);


	/**
	 * Gets the number of input columns.
	 */
	public native int getInputColumnCount(IntValue result);


	/**
	 * Gets the number of sort columns.
	 */
	public native int getSortColumnCount(IntValue result);


	/**
	 * Gets information about input column at a given position in the array
	 * of input columns.
	 */
	public native int getInputColumn(int index, LassoValue value);


	/**
	 * Gets information about sort column at a given position in the array
	 * of sort columns.
	 */
	public native int getSortColumn(int index, LassoValue value);


	/**
	 * Finds the named input parameter.
	 */
	public native int findInputColumn(String name, LassoValue value);


	/**
	 * Get the logical operator applied to all the input columns.
	 */
	public native int getLogicalOp(IntValue result);


	/**
	 * Gets the number of return columns requested.
	 */
	public native int getReturnColumnCount(IntValue result);


	/**
	 * Gets a return column at the given position.
	 */
	public native int getReturnColumn(int index, LassoValue value);


	/**
	 * Adds information about a column in the returned result set.
	 * @param columnName a name for the column.
	 * @param sqlType the column type.
	 * @param precision the column width.
	 * @param autoIncremented whether the column is an auto-increment column.
	 */
	public native int addColumnInfo(String columnName, int sqlType, int precision, int autoIncremented);


	/**
	 * The text form of addResultRow, with one String per column. The byte[][] overload below takes
	 * raw bytes for each column instead.
	 */
	public native int addResultRow(String[] columnText);


	/**
	 * Adds a row of results, consisting of a set of byte arrays containing data for
	 * the columns to be displayed.
	 *
	 */
	public native int addResultRow(byte[][] columnValues);


	/**
	 * Sets the number of rows found.  This is NOT the same as the actual number of rows being returned.
	 */
	public native int setNumRowsFound(int numFound);


	/**
	 * Creates a semaphore with the given name.
	 *
	 * @param name the name of the semaphore.
	 */
	public native int createSem(String name);


	/**
	 * Destroys a semaphore with the given name.
	 *
	 * @param name the name of the semaphore.
	 */
	public native int destroySem(String name);


	/**
	 * Acquire the semaphore with the given name.
	 */
	public native int acquireSem(String name);


	/**
	 * Release the given semaphore.
	 */
	public native int releaseSem(String name);


	/**
	 * Formats the given string according to the current settings for formatting.
	 */
	public native int formatBuffer(String text, LassoValue result);


	/**
	 * Obtains the contents of the text file specified.
	 */
	public native int includeRaw(String filename, LassoValue result);


	/**
    * Returns whether a store has data.
	 */
	public native int storeHasData(String keyName, IntValue result);


	/**
    * Put some data in the passed store identifier.
	 */
	public native int storePutData(String keyName, String data);


   /**
    * Put some data in the passed store identifier.
    */
	public native int storePutData(String keyName, byte[] data);


	/**
	 * Returns a value.
	 */
	public native int storeGetData(String keyName, LassoValue result);


	/**
	 * Returns non-zero if user is an administrator.
	 */
	public native int isAdministrator();


	/**
	 * Check to see if operation is allowed.
	 */
	public native int operationAllowed(int operation, String section);


	/**
	 * Allocate a new type.
	 */
	public native int typeAlloc(String name, LassoTypeRef[] properties, LassoTypeRef value);


	/**
	 * Free the passed in ref.
	 */
	public native int typeFree(LassoTypeRef typeRef);


	/**
	 * Allocate a null type.
	 */
	public native int typeAllocNull(LassoTypeRef typeRef);


	/**
	 * Allocate a string type.
	 */
	public native int typeAllocString(LassoTypeRef typeRef, String value);


	/**
	 * Allocate an integer.
	 */
	public native int typeAllocInteger(LassoTypeRef typeRef, long value);


	/**
	 * Allocate a decimal type.
	 */
	public native int typeAllocDecimal(LassoTypeRef typeRef, double value);


	/**
	 * Allocate a decimal with a given precision.
	 */
	public native int typeAllocDecimal(LassoTypeRef typeRef, double value, int precision);


	/**
	 * Allocate a pair.
	 */
	public native int typeAllocPair(LassoTypeRef typeRef, LassoTypeRef firstRef, LassoTypeRef secondRef);


	/**
	 * Allocate a reference type.
	 */
	public native int typeAllocReference(LassoTypeRef typeRef, LassoTypeRef refRef);


	/**
	 * Allocate a tag reference type.
	 */
	public native int typeAllocTag(LassoTypeRef typeRef, String tagName, String typeName);


	/**
	 * Allocate an array.
	 */
	public native int typeAllocArray(LassoTypeRef typeRef, LassoTypeRef[] elements);


	/**
	 * Allocate a generic map.
	 */
	public native int typeAllocMap(LassoTypeRef typeRef, LassoTypeRef[] elements);


	/**
	 * Allocate a map.
	 */
	public native int typeAllocMap(LassoTypeRef typeRef, LassoTypeRef[] keys, LassoTypeRef[] values);


	/**
	 * Allocated a boolean.
	 */
	public native int typeAllocBoolean(LassoTypeRef typeRef, boolean value);


	/**
	 * Allocates a custom type.
	 */
	public native int typeAllocCustom(LassoTypeRef typeRef, String customType);


	/**
	 * Extracts the string value from a type ref.
	 */
	public native int typeGetString(LassoTypeRef typeRef, LassoValue value);


	/**
	 * Extracts the integer value from a type ref.
	 */
	public native int typeGetInteger(LassoTypeRef typeRef, IntValue value);


	/**
	 * Extracts the decimal value from a type ref.
	 */
	public native int typeGetDecimal(LassoTypeRef typeRef, FloatValue value);


	/**
	 * Extracts the boolean value from a type ref.
	 */
	public native int typeGetBoolean(LassoTypeRef typeRef, IntValue value);


	/**
	 * Sets the string value from a type ref.
	 */
	public native int typeSetString(LassoTypeRef typeRef, String value);


	/**
	 * Sets the integer value from a type ref.
	 */
	public native int typeSetInteger(LassoTypeRef typeRef, long value);


	/**
	 * Sets the decimal value from a type ref.
	 */
	public native int typeSetDecimal(LassoTypeRef typeRef, double value);


	/**
	 * Sets the decimal value from a type ref.
	 */
	public native int typeSetDecimal(LassoTypeRef typeRef, double value, int precision);


	/**
	 * Sets the boolean value from a type ref.
	 */
	public native int typeSetBoolean(LassoTypeRef typeRef, boolean value);


	/**
	 * Get the properties of this type, put them in properties.
	 */
	public native int typeGetProperties(LassoTypeRef typeRef, LassoTypeRef properties);


	/**
	 * Gets name of internal Lasso type.
	 */
	public native int typeGetName(LassoTypeRef typeRef, LassoValue name);


	/**
	 * Executes a Lasso tag with the passed in reference.
	 */
	public native int typeRunTag(LassoTypeRef typeRef, String tagName, LassoTypeRef[] properties, LassoTypeRef self, LassoTypeRef output);


	/**
	 * Executes a Lasso tag with one reference holding the parameters.
	 */
	public native int typeRunTag(LassoTypeRef typeRef, String tagName, LassoTypeRef properties, LassoTypeRef self, LassoTypeRef output);


	/**
	 * Returns the self tag reference.
	 */
	public native int getTagSelf(LassoTypeRef typeRef);


	/**
	 * Returns the value of output for this tag.
	 */
	public native int returnTagValue(LassoTypeRef typeRef);


	/**
	 * Get an internal Lasso variable.
	 */
	public native int getVariable2(String name, LassoTypeRef value);


	/**
	 * Sets an internal Lasso variable.
	 */
	public native int setVariable2(String name, LassoTypeRef value);


	/**
	 * Get the parameter of the tag with the given index.
	 */
	public native int getTagParam2(int unnamedIndex, LassoTypeRef value);


	/**
	 * Finds the named parameter.
	 */
	public native int findTagParam2(String name, LassoTypeRef value);


	/**
	 * Run any children of the passed in container type.
	 */
	public native int childrenRun(LassoTypeRef container);


	/**
	 * Retrieves a member.
	 */
	public native int typeGetMember(LassoTypeRef container, String member, LassoTypeRef value);


	/**
	 * Adds a member to a given type.
	 */
	public native int typeAddMember(LassoTypeRef container, String member, LassoTypeRef objectRef);


	/**
	 * Gets the size of the given array.
	 */
    public native int arrayGetSize(LassoTypeRef typeRef, IntValue size);


	/**
	 * Gets the member at the given position of the given array.
	 */
	public native int arrayGetElement(LassoTypeRef arrayRef, int index, LassoTypeRef valueRef);


	/**
	 * Sets the element inside the given array.
	 */
	public native int arraySetElement(LassoTypeRef arrayRef, int index, LassoTypeRef valueRef);


	/**
	 * Removes the member at the given position.
	 */
	public native int arrayRemoveElement(LassoTypeRef arrayRef, int index);


	/**
	 * Returns the size of the given map.
	 */
	public native int mapGetSize(LassoTypeRef mapRef, IntValue size);


	/**
	 * Find the member with a given key in the given map.
	 */
	public native int mapFindElement(LassoTypeRef mapRef, LassoTypeRef key, LassoTypeRef result);


	/**
	 * Returns the member of the map at a given position.
	 */
	public native int mapGetElement(LassoTypeRef mapRef, int index, LassoTypeRef valueRef);


	/**
	 * Sets a element key and value pair inside the given map.
	 */
	public native int mapSetElement(LassoTypeRef mapRef, LassoTypeRef keyRef, LassoTypeRef valueRef);


	/**
	 * Removes the member with the given key from the given map.
	 */
	public native int mapRemoveElement(LassoTypeRef mapRef, LassoTypeRef keyRef);


	/**
	 * Returns the first element of a given pair.
	 */
	public native int pairGetFirst(LassoTypeRef pairRef, LassoTypeRef result);


	/**
	 * Returns the second element of a given pair.
	 */
	public native int pairGetSecond(LassoTypeRef pairRef, LassoTypeRef result);


	/**
	 * The setter that matches pairGetFirst. It stores the value ref as the first element of the
	 * pair ref.
	 */
	public native int pairSetFirst(LassoTypeRef pairRef, LassoTypeRef value);


	/**
	 * The setter that matches pairGetSecond. It stores the value ref as the second element.
	 */
	public native int pairSetSecond(LassoTypeRef pairRef, LassoTypeRef value);


	/**
	 * Sets the custom object reference.
	 */
	public native int typeSetCustomJavaObject(LassoTypeRef value, Object object);


	/**
	 * Gets the custom object reference.
	 */
	public native Object typeGetCustomJavaObject(LassoTypeRef value);


	/**
	 * Free a Java object when done with it.
	 */
	public native int typeFreeCustomJavaObject(LassoTypeRef input);


	/**
	 * Assigns one ref to another ref.
	 */
	public native int typeAssign(LassoTypeRef input, LassoTypeRef output);


	/**
	 * Detaches a ref.
	 */
	public native int typeDetach(LassoTypeRef input);


	/**
	 * Static, so it runs without a LassoCall. It takes the request and header text as strings plus
	 * a buffer length and a time-out as ints, and returns an int status.
	 */
	public static native int runRequest(String requestString, String headersString, int bufferLength, int timeOut);


	/**
	 * Gets the module name of the current datasource.
	 */
	public native int getDataSourceModuleName(LassoValue value);


	/**
	 * Given a partial path, returns the full path name.
	 */
	public native String fullyQualifyPath(String path);


	/**
	 * Given a path, expands out a partial path to a full path.
	 */
	public native String resolvePath(String path);

	/**
	 * Static path conversion that needs no instance, unlike the instance methods fullyQualifyPath
	 * and resolvePath above. Each takes a path and returns the converted path as a String.
	 */
	public static native String getPlatformSpecificPath(String path);
	/**
	 * The other static path conversion. Like getPlatformSpecificPath, it returns a new String and
	 * reports no status.
	 */
	public static native String getInternalPath(String path);


    /**
     * Registers a message type and a destinaton.
     *
     * @param msgType the type of message
     * @param flags the flags indicating where the message should go
     */
    public static native int logSetDestination(int msgType, int flags);


    /**
     * Logs a message.
     *
     * @param msgType the message type.
     * @param messageText the text of this message.
     */
    public static native int log(int msgType, String messageText);


    /**
     * Private, so main is the only reader, and it prints the text unchanged.
     */
    private static final String version = "Lasso Java API v6.0, 9/13/2002";

    /**
     * Lets the class run from the command line. It only prints version and calls no native method.
     */
    public static void main(String[] args) // For printing the version
    {
	    System.out.println(version);
    }


	/**
	 * The nativeRef is used to store a 4 byte opaque pointer to native
	 * data.
	 */
	private int nativeRef;

    /**
     * The same level values as LassoLogging's constants, so either set can be passed to
     * logSetDestination or log as msgType.
     */
    public static final int LOG_LEVEL_CRITICAL = 0;
    public static final int LOG_LEVEL_WARNING = 1;
    public static final int LOG_LEVEL_DETAIL = 2;
    /**
     * The destination flags are the separate bits 1, 2 and 4, so they can be OR-ed into the flags
     * argument of logSetDestination; for example, console plus file gives 3.
     */
    public static final int FLAG_LOG_DEST_CONSOLE = 1;
    public static final int FLAG_LOG_DEST_FILE = 2;
    public static final int FLAG_LOG_DEST_DATABASE = 4;
}
