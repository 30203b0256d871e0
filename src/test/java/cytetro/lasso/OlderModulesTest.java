/*
 * Registers a command tag module and a substitution module, then runs their tags and checks what
 * reaches the variables, log, output and header. Remember stores each parameter as a session
 * variable. A parameter named probe instead exercises errors, logging, variable lookup and the
 * security guard, recording what it saw in the static seen field. Shout writes its parameters and
 * one encoded value, and Box, registered through Shout as a parent tag, wraps its body. The other
 * tests call the encoding, header, file and page formatting helpers directly, without running a
 * tag.
 */
package cytetro.lasso;

import static org.junit.Assert.*;

import com.cytetro.lassopro.LassoLogging;
import engine.Engine;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The older module API on the engine stand-in: command, substitution and parent tags, the session,
 * the empty header, utilities and page formatting.
 */
public class OlderModulesTest
{
	/**
	 * Set by Remember's probe branch and read by the test after runTag.
	 */
	static String seen;

	@BeforeClass
	public static void load()
	{
		Engine.load();
		Engine.register(new Remember());
		Engine.register(new Shout());
	}

	@Before
	public void reset()
	{
		Engine.reset();
	}

	public static class Remember extends LassoCommandTag
	{
		public void handleInput(LassoSessionInfo session, String name, String value)
		{
			if (!name.equals("probe")) {
				// This is called once per tag parameter, and each value goes in at index
				// getVariableCount(name). Repeated names therefore build a list in order, which is
				// why a=1 and a=3 both appear.
				session.setVariable(name, value, session.getVariableCount(name));
				return;
			}
			session.setErrorCode(-5);
			session.setErrorString("bad");
			// With the critical and warning levels sent to the database, logError is listed as
			// 0=-5 bad and logEvent as 1=warned, while logText does not appear in that list.
			session.logError(-5, "bad");
			session.logEvent("warned", true);
			session.logText("noted");
			session.yieldTime();
			LassoSecurityGuard guard = session.security();
			// The test expects ynull-5badtruetruefalse. Index 1 of a is y, and an unknown variable
			// gives null. The error string set on the session shows through the output params, and
			// admin is set. The guard refuses pay because the test hides that staff field.
			seen = session.findVariable("a", 1) + session.findVariable("none") + session.getErrorCode()
				+ session.outputParams().getErrorString() + session.isAdministrator()
				+ guard.showFieldAllowed("db", "staff", "name", session) + guard.showFieldAllowed("db", "staff", "pay", session);
			session.removeVariable("a");
			// removeVariable without an index drops every entry of a, so the count is 0.
			seen += session.getVariableCount("a");
		}

		public LassoTagInfo[] getLassoTagInfo()
		{
			return new LassoTagInfo[] {new LassoTagInfo(LassoTagInfo.TAG_TYPE_COMMAND, "remember", Remember.class.getName())};
		}
	}

	public static class Shout extends LassoSubstitutionTag
	{
		public void format(Writer out, HTTPHeader header, LassoSessionInfo info, LassoTagParams params)
			throws LassoFormattingException, IOException
		{
			LassoTag tag = getTag();
			// nthParam counts from 0, so index 1 is the second parameter: -x=<b>& in the first run
			// and -y= in the second.
			LassoParameter p = tag.nthParam(1);
			header.addField("X-Shout", String.valueOf(tag.intData()));
			out.write("[" + tag.paramCount() + p.name.data() + "=" + p.value.data() + tag.paramIsDefined("-y") + "]");
			// The bracket text is already written when LOOP_ABORTED is thrown, so it stays in the
			// output, and runTag returns the exception's code.
			if (tag.paramIsDefined("-abort"))
				throw new LassoFormattingException(LassoFormattingException.LOOP_ABORTED);
			// With smart encoding, the test expects <b>& to come out as &lt;b&gt;&amp;.
			out.write(handleEncoding(tag.getEncoding(), tag.findParamValue("-x")));
		}

		public LassoTagInfo[] getLassoTagInfo()
		{
			LassoTagInfo box = new LassoTagInfo(LassoTagInfo.TAG_TYPE_SUBSTITUTION, "box", Box.class.getName());
			// Box's own getLassoTagInfo returns null, so this entry, marked as a parent, is how
			// box gets registered here.
			box.setIsParent(true);
			return new LassoTagInfo[] {new LassoTagInfo(LassoTagInfo.TAG_TYPE_SUBSTITUTION, "shout", Shout.class.getName()), box};
		}
	}

	public static class Box extends LassoParentTag
	{
		public void format(Writer out, HTTPHeader header, LassoSessionInfo info, LassoTagParams params)
			throws LassoFormattingException, IOException
		{
			out.write("<div>");
			// formatChildren writes the tag body between the div tags. The test sets the body to
			// kids and expects <div>kids</div>.
			formatChildren(out, info, params);
			out.write("</div>");
		}

		public LassoTagInfo[] getLassoTagInfo()
		{
			return null;
		}
	}

	@Test
	public void commandTagGetsEachParameterWithTheSession() throws Exception
	{
		Engine.add("params", "a", "1");
		Engine.add("params", "b", "2");
		Engine.add("params", "a", "3");
		assertEquals(0, Engine.runTag("remember"));
		assertEquals("[a=1, a=3, b=2]", Arrays.toString(Engine.list("variables")));
	}

	@Test
	public void sessionKeepsVariablesErrorsAndLogs() throws Exception
	{
		LassoSessionInfo.getSession().setVariable("a", "x");
		LassoSessionInfo.getSession().setVariable("a", "y", 1);
		Engine.add("params", "probe", "");
		Engine.add("hidden", "staff", "pay");
		Engine.set("admin", "1");
		LassoLogging.setDestination(LassoLogging.LOG_LEVEL_CRITICAL, LassoLogging.FLAG_DEST_DATABASE);
		LassoLogging.setDestination(LassoLogging.LOG_LEVEL_WARNING, LassoLogging.FLAG_DEST_DATABASE);
		Engine.runTag("remember");
		assertEquals("ynull-5badtruetruefalse0", seen);
		assertEquals("[0=-5 bad, 1=warned]", Arrays.toString(Engine.list("log")));
	}

	@Test
	public void substitutionTagIsFormattedIntoTheOutputAndHeader() throws Exception
	{
		Engine.set("data", "42");
		Engine.set("encoding", String.valueOf(LassoTagEncodings.ENCODE_SMART));
		Engine.add("params", "-z", "v");
		Engine.add("params", "-x", "<b>&");
		assertEquals(0, Engine.runTag("shout"));
		assertEquals("[2-x=<b>&false]&lt;b&gt;&amp;", Engine.get("output"));
		// The header starts as the 200 OK status line and gains X-Shout carrying the tag's int
		// data, 42.
		assertEquals("HTTP/1.0 200 OK\r\nX-Shout: 42\r\n", Engine.get("header"));
		Engine.reset();
		Engine.set("data", "1");
		Engine.add("params", "-abort", "");
		Engine.add("params", "-y", "");
		assertEquals(LassoFormattingException.LOOP_ABORTED, Engine.runTag("shout"));
		assertEquals("[2-y=true]", Engine.get("output"));
		Shout unsent = new Shout() {
			public void format(Writer out, HTTPHeader header, LassoSessionInfo info, LassoTagParams params) throws IOException
			{
				out.write("held");
			}
		};
		try {
			// A PipedWriter that was never connected throws IOException on write, and
			// prepareAndFormat is expected to pass it on to the caller.
			unsent.prepareAndFormat(new java.io.PipedWriter(), null, null, null);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void parentTagWritesItsChildren() throws Exception
	{
		Engine.set("body", "kids");
		assertEquals(0, Engine.runTag("box"));
		assertEquals("<div>kids</div>", Engine.get("output"));
	}

	@Test
	public void everyEncodingIsApplied()
	{
		Shout s = new Shout();
		String text = "a b&<\u00e9>\r\nc";
		// URL encoding turns é into its two UTF-8 bytes, %C3%A9, and a space into %20. Default
		// encoding escapes only &, < and >. Break encoding turns CRLF into one <br>. UTF encoding
		// escapes only the é. URL decoding reads + as a space, while UTF decoding keeps + and a
		// lone trailing % as they are.
		assertEquals("a%20b%26%3C%C3%A9%3E%0D%0Ac", s.handleEncoding(LassoTagEncodings.ENCODE_URL, text));
		assertEquals("a b&amp;&lt;\u00e9&gt;\r\nc", s.handleEncoding(LassoTagEncodings.ENCODE_DEFAULT, text));
		assertEquals("a b&<\u00e9><br>c", s.handleEncoding(LassoTagEncodings.ENCODE_BREAK, text));
		assertEquals("a b&<%C3%A9>\r\nc", s.handleEncoding(LassoTagEncodings.ENCODE_UTF, text));
		assertEquals(text, s.handleEncoding(LassoTagEncodings.ENCODE_RAW, text));
		assertEquals(text, s.handleEncoding(LassoTagEncodings.ENCODE_NONE, text));
		assertEquals(text, s.handleEncoding(LassoTagEncodings.DECODE_URL, "a+b%26%3C%C3%A9%3E%0D%0Ac"));
		assertEquals("a+b&%", s.handleEncoding(LassoTagEncodings.DECODE_UTF, "a+b%26%"));
	}

	@Test
	public void emptyHeaderIsTheOkStatusLine()
	{
		LassoHTTPHeader h = new LassoHTTPHeader();
		assertEquals("HTTP/1.0 200 OK\r\n", h.toString());
		assertEquals(200, h.getResponseCode());
		assertEquals("OK", h.getResponseMessage());
		assertFalse(h.isDirty());
	}

	@Test
	public void filesAreFoundAndPagesFormatted() throws Exception
	{
		File root = Files.createTempDirectory("root").toFile();
		new File(root, "docs").mkdir();
		Files.write(new File(root, "docs/inc.txt").toPath(), "line1\nline2".getBytes());
		Engine.set("root", root.getPath());
		Engine.set("path", "/docs/page.lasso");
		LassoSessionInfo session = LassoSessionInfo.getSession();
		// inc.txt is resolved against the folder of the page path, and findFile looks for the
		// result under the root folder. A name that matches no file throws FileNotFoundException.
		assertEquals("/docs/inc.txt", LassoUtilities.fullyQualify(session, "inc.txt"));
		assertEquals(new File(root, "docs/inc.txt"), LassoUtilities.findFile("inc.txt", session));
		try {
			LassoUtilities.findFile("/none.txt", session);
			fail();
		} catch (FileNotFoundException expected) {
		}
		StringBuffer page = new StringBuffer("<");
		// formatPage appends the file's text after the < already in the buffer, and after
		// formatBuffer is given <br> the buffer reads <line1<br>line2. A missing page returns
		// nonzero.
		assertEquals(0, LassoFormatting.formatPage("inc.txt", session, page, null, null));
		assertEquals(0, LassoFormatting.formatBuffer(session, page, null, "<br>", null));
		assertEquals("<line1<br>line2", page.toString());
		assertTrue(LassoFormatting.formatPage("none.txt", session, page, null, null) != 0);
	}
}
