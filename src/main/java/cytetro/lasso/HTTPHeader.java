package cytetro.lasso;

/**
 *  Acts as an interface to the HTTPHeader class
 */

public interface HTTPHeader  {

	/**
	 * cheks to see if the field is a valid name
	 * @param fieldName name of the field to check
	 * @return true if the field name exists else false
	 */

	public boolean fieldExists(String fieldName);
	
	/**
	 * returns the value of the field with name fieldName
	 * @param fieldName name of field to look up
	 * @return value of the field
	 */

	public String getField(String fieldName);
	
	/**
	 * Adds a new field with name and value
	 * or replaces value if already existing 
	 * @param fieldName name of field to add
	 * @param fieldValue value of field to add
	 */

	public void addField(String fieldName,String fieldValue);
	
	/**
	 * Removes the named field
	 * @param fieldName name of field to remove
	 */
	
	public void removeField(String fieldName);
	
	/**
	 * gets the current response code for the HTTP header
	 * @return a int value for the response code
	 */
	public int getResponseCode();

	/**
	 * returns a short string message from the response code
	 * @return response message
	 */
	public  String getResponseMessage();

	/**
	 * sets the response code and message fot the HTTP header
	 * @param code number of response code
	 * @param message message associated with the code
	 */
	public void setResponseCode(int code,String message);
	
	/**
	 * gets the current header as a string
	 * @return the header as a string
	 */

	public String  toString();
	/**
	 * sets the current header from the string contained in headerString
	 * @param headerString to reset current header
	 */
   
	public void setHeader(String  headerString);
	
	/**
	 * resets the header to an empty state
	 */
	
	 public void reset();
							  
}
