/*
 * Registers one tag module whose tags exercise typed values, the shared store, semaphores, and
 * file and path helpers, then runs each tag through the Engine and compares its output text. The
 * run helper clears the output, requires status 0 and returns what the tag wrote. In the store
 * test, build runs before share because build registers the PI constant that share reads. The
 * second share run after Engine.reset shows that the stored data, the constant and the semaphore
 * results all last past a reset.
 */
package com.cytetro.lassopro;

import static org.junit.Assert.*;

import engine.Engine;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Typed values, the store and semaphores, and text, files and paths, through a tag
 * module run by the engine stand-in.
 */
public class ValuesModuleTest
{
	@BeforeClass
	public static void load()
	{
		Engine.load();
		Engine.register(new Typed());
	}

	@Before
	public void reset()
	{
		Engine.reset();
	}

	private static String run(String tag) throws Exception
	{
		// Output is cleared first because a test may run several tags, and only this tag's text
		// should come back.
		Engine.set("output", "");
		assertEquals(0, Engine.runTag(tag));
		return Engine.get("output");
	}

	public static class Typed extends LassoTagModule
	{
		public void registerLassoModule()
		{
			registerTagModule("build", "", "build", 0, "1");
			registerTagModule("twice", "", "twice", 0, "1");
			// Allocating a point in build leads to init adding member x from the first argument,
			// which build then reads back as 1.
			registerTagModule("init", "point", "onCreate", FLAG_INITIALIZER, "1");
			registerTagModule("share", "", "share", 0, "1");
			registerTagModule("files", "", "files", 0, "1");
		}

		/**
		 * Reads its first argument as an integer and returns twice that as the tag value. build
		 * calls it with 21 and reads back 42.
		 */
		public int twice(LassoCall lasso, int action)
		{
			LassoTypeRef p = new LassoTypeRef(), r = new LassoTypeRef();
			IntValue n = new IntValue();
			lasso.getTagParam2(0, p);
			lasso.typeGetInteger(p, n);
			lasso.typeAllocInteger(r, n.longValue() * 2);
			return lasso.returnTagValue(r);
		}

		/**
		 * self is the value being created. Its first parameter becomes member x, and the status
		 * from typeAddMember becomes the tag's status.
		 */
		public int init(LassoCall lasso, int action)
		{
			LassoTypeRef self = new LassoTypeRef(), x = new LassoTypeRef();
			lasso.getTagSelf(self);
			lasso.getTagParam2(0, x);
			return lasso.typeAddMember(self, "x", x);
		}

		public int build(LassoCall lasso, int action)
		{
			LassoTypeRef k1 = new LassoTypeRef(), k2 = new LassoTypeRef(), v1 = new LassoTypeRef(),
				v2 = new LassoTypeRef(), p1 = new LassoTypeRef(), p2 = new LassoTypeRef(),
				arr = new LassoTypeRef(), map = new LassoTypeRef(), pt = new LassoTypeRef(), got = new LassoTypeRef();
			IntValue n = new IntValue();
			LassoValue s = new LassoValue();
			lasso.typeAllocString(k1, "a");
			lasso.typeAllocInteger(v1, 1);
			lasso.typeAllocPair(p1, k1, v1);
			lasso.typeAllocString(k2, "b");
			// The decimal 2.5, made with 2 as its last argument, reads back as the text 2.50.
			lasso.typeAllocDecimal(v2, 2.5, 2);
			lasso.typeAllocPair(p2, k2, v2);
			lasso.typeAllocArray(arr, new LassoTypeRef[] {p1, p2});
			lasso.typeAllocMap(map, new LassoTypeRef[] {p1, p2});
			// Freeing p1 after the array and map were made leaves both usable: the lookup of key a
			// below still yields 1.
			lasso.typeFree(p1);
			lasso.arrayGetSize(arr, n);
			lasso.arrayGetElement(arr, 1, got);
			lasso.pairGetSecond(got, got);
			lasso.typeGetString(got, s);
			// The array size 2 and the text 2.50 of the second pair's value join as 22.50, the
			// first output item.
			StringBuffer out = new StringBuffer().append(n).append(s.data());
			lasso.mapFindElement(map, k1, got);
			lasso.typeGetInteger(got, n);
			out.append(' ').append(n);
			// The error paths: an index past the end, a missing key, a get of the wrong kind, a pair
			// call on a value only named pair.
			lasso.typeAllocCustom(got, "pair");
			// In the expected output, each of these five calls returns -1, and the results are
			// appended with no separators.
			out.append(' ').append(lasso.arrayGetElement(arr, 2, got)).append(lasso.mapFindElement(map, v2, got))
				.append(lasso.typeGetInteger(k1, n)).append(lasso.pairGetFirst(arr, got)).append(lasso.pairGetFirst(got, got));
			// Allocating a point with v1 runs the point initializer, so the name reads as point
			// and member x as 1.
			lasso.typeAlloc("point", new LassoTypeRef[] {v1}, pt);
			lasso.typeGetName(pt, s);
			lasso.typeGetMember(pt, "x", got);
			lasso.typeGetInteger(got, n);
			out.append(' ').append(s.data()).append(n);
			lasso.typeSetCustomJavaObject(pt, out);
			// typeGetCustomJavaObject hands back the very StringBuffer that was stored, so the ==
			// check appends true.
			out.append(' ').append(lasso.typeGetCustomJavaObject(pt) == out);
			lasso.typeAllocInteger(got, 21);
			lasso.typeRunTag(pt, "twice", new LassoTypeRef[] {got}, null, got);
			lasso.typeGetInteger(got, n);
			out.append(' ').append(n);
			// The variable m and map refer to one value. Setting b to 1 through the variable shows
			// up in map, giving size 2, status 0 and text 1: the 201 in the output.
			lasso.setVariable2("m", map);
			lasso.getVariable2("m", got);
			lasso.mapSetElement(got, k2, v1);
			lasso.mapGetSize(map, n);
			lasso.mapFindElement(map, k2, got);
			out.append(' ').append(n).append(lasso.typeGetString(got, s)).append(s.data());
			LassoTypeRef copy = new LassoTypeRef();
			// typeAssign gives copy a value of its own: changing copy to z leaves k1 as a. Once
			// copy is freed, typeGetString on it returns -1, giving a-1.
			lasso.typeAssign(k1, copy);
			lasso.typeSetString(copy, "z");
			lasso.typeGetString(k1, s);
			lasso.typeFree(copy);
			out.append(' ').append(s.data()).append(lasso.typeGetString(copy, s));
			// childrenRun fills got with the tag body. The test sets the body to kids, which
			// becomes the last output item.
			lasso.childrenRun(got);
			lasso.typeGetString(got, s);
			// PI is registered with the decimal v2, and share reads it back as 2.50 in later
			// requests, even after Engine.reset.
			LassoCall.registerConstant("PI", v2);
			lasso.outputTagData(out.append(' ').append(s.data()).toString());
			return 0;
		}

		public int share(LassoCall lasso, final int action) throws Exception
		{
			final LassoCall call = lasso;
			IntValue has = new IntValue();
			LassoValue v = new LassoValue();
			LassoTypeRef pi = new LassoTypeRef();
			lasso.storeHasData("k", has);
			// On the first request key k is absent, so has is 0, storeGetData returns -1 and v's
			// data stays null. After the put, a later request sees 1, then 0, then kept.
			StringBuffer out = new StringBuffer().append(has).append(lasso.storeGetData("k", v)).append(v.data());
			lasso.storePutData("k", "kept".getBytes());
			lasso.getVariable2("PI", pi);
			lasso.typeGetString(pi, v);
			// createSem and acquireSem both return 0, so this thread holds s before the waiter
			// starts.
			out.append(' ').append(v.data()).append(' ').append(lasso.createSem("s")).append(lasso.acquireSem("s"));
			// The waiter uses the same LassoCall from another thread, and its acquire blocks while
			// s is held.
			Thread waiter = new Thread() {
				public void run()
				{
					call.acquireSem("s");
				}
			};
			waiter.start();
			// After 300 ms the waiter is still blocked, so isAlive appends true. Releasing s lets
			// the waiter's acquire return, and the next join then finds it finished, appending
			// false.
			waiter.join(300);
			out.append(waiter.isAlive()).append(lasso.releaseSem("s"));
			waiter.join(5000);
			// After the waiter ends, the first release returns 0 and the second -1. Releasing a
			// semaphore that was never created also returns -1, and destroySem returns 0.
			out.append(waiter.isAlive()).append(lasso.releaseSem("s")).append(lasso.releaseSem("s"));
			out.append(lasso.releaseSem("never")).append(lasso.destroySem("s"));
			lasso.outputTagData(out.toString());
			return 0;
		}

		public int files(LassoCall lasso, int action)
		{
			LassoValue v = new LassoValue();
			// inc.txt is read from the folder of the page path, so it gives Inc, while a missing
			// file returns -1.
			lasso.includeRaw("inc.txt", v);
			StringBuffer out = new StringBuffer(v.data()).append(lasso.includeRaw("none.txt", v));
			lasso.formatBuffer("a\nb", v);
			// fullyQualifyPath keeps the site form /docs/inc.txt, while resolvePath puts the root
			// folder in front. The two static converters leave /p and /q as they are, and
			// runRequest returns 0 for the existing file and -1 for none.
			out.append(' ').append(v.data()).append(' ').append(lasso.fullyQualifyPath("inc.txt"))
				.append(' ').append(lasso.resolvePath("/x/y.txt")).append(' ')
				.append(LassoCall.getPlatformSpecificPath("/p")).append(LassoCall.getInternalPath("/q"))
				.append(LassoCall.runRequest("inc.txt", "", 0, 0)).append(LassoCall.runRequest("none", "", 0, 0));
			lasso.outputTagData(out.toString());
			return 0;
		}
	}

	@Test
	public void tagBuildsArraysMapsAndCustomValues() throws Exception
	{
		Engine.set("body", "kids");
		assertEquals("22.50 1 -1-1-1-1-1 point1 true 42 201 a-1 kids", run("build"));
	}

	@Test
	public void storeConstantsAndSemaphoresLastAcrossRequests() throws Exception
	{
		run("build");
		assertEquals("0-1null 2.50 00true0false0-1-10", run("share"));
		Engine.reset();
		assertEquals("10kept 2.50 00true0false0-1-10", run("share"));
	}

	@Test
	public void filesAreIncludedAndPathsResolved() throws Exception
	{
		File root = Files.createTempDirectory("root").toFile();
		new File(root, "docs").mkdir();
		Files.write(new File(root, "docs/inc.txt").toPath(), "Inc".getBytes());
		Engine.set("root", root.getPath());
		Engine.set("path", "/docs/page.lasso");
		// The expected text is built from the temporary root because resolvePath puts it in front
		// of /x/y.txt.
		assertEquals("Inc-1 a\nb /docs/inc.txt " + root.getPath() + "/x/y.txt /p/q0-1", run("files"));
		assertEquals("Inc", Engine.get("response"));
	}
}
