/*
 * The type of every Java module: LassoTagModule and LassoDSModule implement it. The engine calls
 * registerLassoModule when it loads a module, so that the module can register its tags or its
 * data source.
 */
package com.cytetro.lassopro;

public interface LassoJavaModule
{
	public void registerLassoModule();
}
