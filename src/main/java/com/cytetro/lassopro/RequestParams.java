/*
 * Groups integer keys that name parts of a web request, such as credentials, post body, server
 * details, content headers and client address; the class holds only constants.
 */
package com.cytetro.lassopro;

public class RequestParams extends Object
{
	/**
	 * Private so that no instance can be created from outside the class.
	 */
	private RequestParams()
	{
		super();
	}

	/**
	 * Each value packs the four ASCII characters of its trailing comment into an int, first
	 * character highest; k, f, o, r give 0x6B666F72 = 1801875314.
	 */
	public static final int SearchArgKeyword = 1801875314;  	// kfor
	public static final int UserKeyword = 1970496882;			// user
	public static final int PasswordKeyword = 1885434739;		// pass
	public static final int AddressKeyword = 1633969266;		// addr
	public static final int PostKeyword = 1886352244;			// post
	public static final int MethodKeyword = 1835365480;			// meth
	public static final int ServerName = 1937141357;			// svnm
	public static final int ServerPort = 1937141876;			// svpt
	public static final int ScriptName = 1935896173;			// scnm
	public static final int ContentType = 1668577648;			// ctyp
	public static final int ContentLength = 1129080174;			// CLen
	public static final int ReferrerKeyword = 1919247986;		// refr
	public static final int UserAgentKeyword = 1097297524;		// Agnt
	public static final int ActionKeyword = 1264673652;			// Kact
	public static final int ClientIPAddress = 1264676980;		// Kapt
	public static final int FullRequestKeyword = 1265005169;	// Kfrq
}
