/*
 * STAND-IN FOR THE ENGINE: the host's face of libengine.so (engine.cpp beside it). The real engine
 * that loads the modules cannot be had here; this class plays its part of loading a module and
 * running one request, for the tests and the README's example.
 *
 * Fields of the request (set / get), by the natives that read or write them:
 *   data, encoding, body           the running tag's data, encoding and children (LassoTag, LassoCall)
 *   output, header                 what tags write and the response header
 *   resultcode, resultmessage      LassoCall.setResultCode / setResultMessage
 *   path, root                     the page's path (lasso parameter 3) and root folder (6); paramN others
 *   response                       what LassoCall.runRequest served
 *   datasource, dstype, dsmodule   the data source: name, type, module name
 *   database, schema, table        and what it works on; dbalias, tablealias
 *   host, user, password           the data host
 *   skip, max, rowid, logicalop    rows to skip and return, the row id, the logical operator
 *   keycolumn, keyvalue            the primary key column and its value
 *   found, total                   rows found and rows in all
 *   action, sql, token             the web action, SQL text and token of the input params
 *   clientaddress, clientip, clienttype, referrer
 *   ResponseFile, AddErrorFile...  the response and error files, named as their LassoInputParams setters
 *   errorcode, errorstring         the output params' error
 *   admin                          1 when the user is an administrator
 *   logfile                        the file that FLAG_LOG_DEST_FILE appends to
 * Lists (add / list, each entry name=value):
 *   params                         the running tag's parameters (name empty for an unnamed one)
 *   variables, cookies, request    variables; cookies; request parameters by four-char code
 *   allowed                        operations allowed: section=operation number
 *   hidden                         fields the security guard hides: table=field
 *   input, sort, return            search (input) columns, sort columns, return columns
 *   tokens, prescripts, presortscripts, postscripts
 *   dsresults, columns, rows       a data source module's answer (a row's cells joined by tabs)
 *   log                            what is logged to FLAG_LOG_DEST_DATABASE: level=text
 */
package engine;

import com.cytetro.lassopro.LassoJavaModule;
import com.cytetro.util.NativeLoader;
import cytetro.lasso.*;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Engine
{
	private Engine()
	{
	}

	public static boolean load()
	{
		return new NativeLoader().loadLibrary("engine");
	}

	public static native void reset();
	public static native void set(String field, String value);
	public static native String get(String field);
	public static native void add(String list, String name, String value);
	public static native String[] list(String list);


	/**
	 * Registers a LassoJavaModule (it registers itself) or an older LassoModule (its tags).
	 */
	public static void register(Object module)
	{
		if (module instanceof LassoJavaModule) {
			((LassoJavaModule)module).registerLassoModule();
			return;
		}
		modules.addElement(module);
		LassoTagInfo[] info = ((LassoModule)module).getLassoTagInfo();
		for (int i = 0; info != null && i < info.length; i++)
			tags.put(info[i].tagName, new Object[] {info[i], module});
	}


	/**
	 * Runs one tag as a page would, with the params list as its parameters; returns the status.
	 */
	public static int runTag(String tagName) throws Exception
	{
		Object[] found = (Object[])tags.get(tagName);
		if (found == null)
			return runNative(tagName);
		LassoTagInfo info = (LassoTagInfo)found[0];
		Object tag = Class.forName(info.className, true, found[1].getClass().getClassLoader())
			.getDeclaredConstructor().newInstance();
		LassoSessionInfo session = LassoSessionInfo.getSession();
		if (info.tagType == LassoTagInfo.TAG_TYPE_COMMAND) {
			String[] params = list("params");
			for (int i = 0; i < params.length; i++) {
				int eq = params[i].indexOf('=');
				((LassoCommandTag)tag).handleInput(session, params[i].substring(0, eq), params[i].substring(eq + 1));
			}
			return 0;
		}
		java.lang.reflect.Field field = LassoSubstitutionTag.class.getDeclaredField("tag");
		field.setAccessible(true);
		field.set(tag, make("cytetro/lasso/LassoTag"));
		LassoHTTPHeader header = header();
		Method format = LassoSubstitutionTag.class.getDeclaredMethod("prepareAndFormat",
			Writer.class, HTTPHeader.class, LassoSessionInfo.class, LassoTagParams.class);
		format.setAccessible(true);
		try {
			format.invoke(tag, make("cytetro/lasso/LassoWriter"), header, session, new LassoTagParams());
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof LassoFormattingException)
				return ((LassoFormattingException)ex.getCause()).getExceptionCode();
			throw ex;
		}
		if (header.isDirty())
			set("header", header.toString());
		return 0;
	}


	/**
	 * Runs one data source action: a LassoDSModule's method by its registered name, else the
	 * doWeb method of a LassoDataSource (LassoWebActions code); returns the status.
	 */
	public static int runAction(String dataSourceName, int action) throws Exception
	{
		if (hasModule(dataSourceName))
			return runModule(dataSourceName, action);
		LassoSessionInfo session = LassoSessionInfo.getSession();
		LassoDataSource ds = session.getDataSource(dataSourceName);
		session.inputParams().setAction(action);
		switch (action) {
			case LassoWebActions.GET_ALL_ACTION: clear("input"); // a search with no fields
			case LassoWebActions.SEARCH_ACTION: return ds.doWebSearch(session);
			case LassoWebActions.ADD_ACTION: return ds.doWebAdd(session);
			case LassoWebActions.UPDATE_ACTION: return ds.doWebUpdate(session);
			case LassoWebActions.DELETE_ACTION: return ds.doWebDelete(session);
			case LassoWebActions.SHOW_ACTION: return ds.doWebShow(session);
			case LassoWebActions.DUPLICATE_ACTION: return ds.doWebDuplicate(session);
			case LassoWebActions.SCRIPTS_ACTION: return ds.doWebScripts(session);
			case LassoWebActions.SQL_ACTION: return ds.doWebSQL(session);
			case LassoWebActions.MODULE_ADMIN_ACTION:
				LassoHTTPHeader header = header();
				ds.doModuleAdmin(session, (Writer)make("cytetro/lasso/LassoWriter"), header);
				if (header.isDirty())
					set("header", header.toString());
				return 1;
		}
		return 0;
	}


	/**
	 * The registered LassoDataSource named so or holding that database; null for none. The
	 * stand-in's LassoSessionInfo.getDataSource falls back on the engine's own data source.
	 */
	static LassoDataSource dataSource(String name)
	{
		for (Enumeration e = modules.elements(); e.hasMoreElements(); ) {
			Object m = e.nextElement();
			if (m instanceof LassoDataSource && (((LassoDataSource)m).getModuleName().equals(name)
					|| ((LassoDataSource)m).getDataSourceExists(name)))
				return (LassoDataSource)m;
		}
		return null;
	}


	private static LassoHTTPHeader header()
	{
		String text = get("header");
		return (text == null) ? new LassoHTTPHeader() : new LassoHTTPHeader(text);
	}

	private static native void clear(String list);
	private static native Object make(String className);
	private static native boolean hasModule(String name);
	private static native int runModule(String name, int action);
	private static native int runNative(String tagName);

	private static Vector modules = new Vector();
	private static Hashtable tags = new Hashtable();
}
