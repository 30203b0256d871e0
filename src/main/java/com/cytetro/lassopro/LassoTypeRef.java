/*
 * Refers to a typed value held by the engine. The typeAlloc methods of LassoCall fill it, and the
 * other type, array, map and pair methods read it. Like LassoCall it holds only the nativeRef, and
 * 0 means that it refers to no value yet.
 */
package com.cytetro.lassopro;

public class LassoTypeRef
{
	/**
	 * The engine's handle of the value.
	 */
	private int nativeRef;
}
