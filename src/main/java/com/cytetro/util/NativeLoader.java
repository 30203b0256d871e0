/*
 * Loads native libraries by name and prints the outcome to standard output. On macOS it loads an
 * absolute .dylib file from the working directory's LassoModules folder; elsewhere it uses the
 * JVM's library-path search.
 */
package com.cytetro.util;

public final class NativeLoader {

	static final String MODULES_DIR = "/LassoModules/";

	/**
	 * Lowercased so that a value such as "Mac OS X" matches the "mac" prefix checks.
	 */
	static String os = System.getProperty("os.name").toLowerCase();
	static String ext = "";
	static String path = "";
	
	static {
		if (os.startsWith("mac"))
		{
			path = new StringBuffer(System.getProperty("user.dir")).append(MODULES_DIR).toString();
			ext = ".dylib";
		}
		else if (os.startsWith("linux"))
		{
			path = new StringBuffer(System.getProperty("user.dir")).append(MODULES_DIR).toString();
			ext = ".so";			
		}
	}
	
	/**
	 * Returns true only when the load succeeds. Security and link failures are printed and turned
	 * into false, and any other throwable propagates to the caller.
	 */
	public boolean loadLibrary(String name) {
		try {
			if(!os.startsWith("mac")){
				System.loadLibrary(name);
			}
			else{
				System.load(new StringBuffer(path).append(name).append(ext).toString());
			}
			
			System.out.println(new StringBuffer("[JNI Loader] ").append(name).append(" loaded.").toString());
			return true;
		}
		catch (SecurityException e) {
			System.out.println("[JNI Loader] Security error occurred.");
		}
		catch (UnsatisfiedLinkError e) {
			System.out.println(new StringBuffer("[JNI Loader] ").append(name).append(" library not found...").toString());
		}


		return false;
	}

}
