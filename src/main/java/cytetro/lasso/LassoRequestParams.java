package cytetro.lasso;

/**
 * Class contains constants for the possible request parameters that may
 * come into the system.
 */

public class LassoRequestParams
{
	
	/**
	 	The server name.
	*/
	
	public static final int ServerName = 1;
	
	/**
	 	The server port.
	*/
	
	public static final int ServerPort = 2;
	
	/**
		Name of the lasso module.
	*/
	
	public static final int LassoName = 3;
	
	/**
		Full request given to the server.
		This includes the query string if it exists.
	*/
	
	public static final int FullRequest = 4;
	
	/**
		returns the index file to be displayed
		at the root level of this session.
	*/
	
	public static final int IndexFile = 5;
	
	/**
		returns the directory which roots the web 
		side of lasso.
	*/
	
	public static final int SessionRootPath = 6;
	
	/**
		Returns the local file path of the session error file.
	*/
	
	public static final int SessionErrorFile = 7;
	
	/**
		Returns the local file path of the session "No Access" file.
	*/
	
	public static final int SessionNoAccessFile = 8;
	
	/**
		Returns the local file path of the session logging file.
	*/
	
	public static final int SessionLogFile = 9;
	
	/**
		Returns the path to the Lasso Modules folder.
	*/
	
	public static final int LassoModulesFolderPath = 10;
	
	/**
		Returns the path to the Lasso Startup Items folder.
	*/
	
	public static final int LassoStartupItemsFolderPath = 11;
	
	/**
		Returns the path to the Lasso Class Files folder.
	*/
	
	public static final int LassoClassFilesFolderPath = 12;
}
