package cytetro.lasso;

/**
 * returned from data source implementations in order to return the results of the tag to
 * the connector implementation for presentation to the user.
 */

public class LassoOutputParams  {
	
	/**
	 * Handle filled in by native code. The private constructor means only native code creates
	 * instances.
	 */
	private int nativeRef;

	private LassoOutputParams () {
	}

	public native void reset();

	/**
	 * returns the number of fields which will be returned using the [Result] tag.
	 * @return the number of columns in the results.
	 */
	
	public native int getNumFields();

	/**
	 * returns the number of result rows.
	 * @return the number of rows in this object data
	 */
	
	public native int getNumResultRows();

	/**
	 * returns the records found count for this object data
	 * @return the number of records found for this object data
	 */
	
	public native int getNumFound();

	/**
	 * returns the total number of records in this object data
	 * @return the total number of records in this object data
	 */
	
	public native int getNumTotal();

	/**
	 * Changes the value of the number found.
	 * @param numFound is the number of found records
	 */

	public native void setNumFound(int numFound);

	/**
	 * changes/sets the number of total records.
	 * @param numTotal is the total number of records
	 */
	
	public native void setNumTotal(int numTotal);

	/**
	 * returns the field number for the named column
	 * @param colName
	 * @return column associated with the name
	 */
	
	public native int getFieldNum(String colName);

	/**
	 * returns the field name for the given column
	 * @param col
	 * @return is the name of the column
	 */
	
	public native String getFieldName(int col);

	/**
	 * returns whether the given field supports repeats.
	 * @param col the field to check
	 */
	
	public native boolean getRepeats(int col);

	/**
	 * returns the repeat size for the specified field.
	 * @param field for which the repeat size is being checked
	 */
	
	public native int getRepeatSize(int field);
	
	/**
	 * returns whether the field may have null values.
	 * @param num field number
	 * @return for field num whether the field may have null values
	 */
	
	public native boolean getFieldNullsOK(int num);

	/**
	 * returns an integer which represents the field type for that particular value.
	 * @param col the column to inspect
	 * @return has the default type
	 */
	
	public native int getDefaultType(int col);

	/**
	 * return the number of values found in this repeat block.
 	 */
 	 	
	public native int getNumFieldValues(int rec,int repeatNum,int fieldNum);

	/**
 	 * return the number of values found in this repeat block.
 	 */
 	 	 
	public int getNumFieldValues(int rec,int repeatNum,String fieldName) {
		// The name is resolved with getFieldNum. What an unknown name gives depends on the native
		// call.
		return getNumFieldValues(rec,repeatNum,getFieldNum(fieldName));
	}
	
	/**
 	 * return the value from a repeat block at the given field index.
 	 */
 	 	 
	public native String getFieldValue(int rec,int repeatNum,int fieldNum,int itemIndex);
  
	/**
 	 * return the value from a repeat
 	 */
 	 	 
	public String getFieldValue(int rec,int repeatNum,String fieldName,int itemIndex) {
		// Convenience overload that looks up the field index by name.
		return getFieldValue(rec,repeatNum,getFieldNum(fieldName),itemIndex);
	}

	/**
 	 * returns the number of possible list elements for the specified fieldnum.
 	 */
 	 	 
	public native int getNumListValues(int fieldNum);

	/**
	 * returns the number of possible list elements
	 * for the specified fieldName. Works on value lists.
	 */
	 
	public int getNumListValues(String fieldName) {
		// Name-based form of the index lookup.
		return this.getNumListValues(this.getFieldNum(fieldName));
	}

	/**
	 * returns the list value at the given index for the specified field.
	 */
	
	public native String getListValue(int fieldNum,int valueIndex);
	
	/*
	 * returns the string value of the listed value for the specified fieldName
	 * and index. This is convenience function.
	 */

	public String getListValue(String fieldName,int valueIndex) {
		// Name-based form of getListValue.
		return this.getListValue(this.getFieldNum(fieldName),valueIndex);
	}
	
	/*
	 * returns the names of all fields.
	 */

	public native String[] getFieldNames();

	/**
	 * returns an array of RecordIDs.
	 */
	
	public native int[] getRecordIDs();

	/**
	 * returns a logical array corresponding to whether the field will allow
	 * a nullable field.
	 */
	
	public native boolean[] getNullsOK();

	/**
	 * returns an integers representing the data type for each of the columnns.
	 */
	
	public native int[] getDefaultTypes();

	/**
	 * returns the entire result in one shot.
	 */
	
	public native LassoResultSet getResultSet();

	/**
	 * adds a field name to this object.
	 */
	
	  
	public native void  addFieldName(String name);

	/**
	 * adds to the repeats list in this object.
	 */
	
	public native void  addRepeats(boolean val);

	/**
	 * adds the repeat size for a field.
	 */
	
	public native void addRepeatSize(int size);

	/**
	 * adds whether a particular value is allowed to have null &quot;blank&quot; values.
	 */
	
	public native void addNullOK(boolean val);

	/**
	 * adds a default type to this object.
	 */
	
	public native void addDefaultType(int idx);

	/**
	 * adds a value list to this object.
	 */
	
	public native void addValueList(String[] values);

	/**
	 * lets the database connector indicate the error code.
	 */
	
	public native void setErrorCode(int errorCode);

	/**
	 * sets the last error string.
	 */

	public native void setErrorString(String err);

	/**
	 * returns the last code
	 */
	
	public native int getErrorCode();

	/**
	 * returns a short message describing the error.
	 */
	
	public native String getErrorString();
}
