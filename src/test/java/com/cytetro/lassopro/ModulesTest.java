/*
 * Registers two modules once with the Engine and clears its request state before each test. It
 * then drives tags and one data source action through the Engine and checks what the modules wrote
 * back. The Tags and Source modules each build one output string piece by piece from LassoCall
 * getters, so each expected string is those pieces joined in call order. Engine.reset runs before
 * every test so that parameters, output and results do not carry over, while the registrations
 * made once in load are still expected to be there.
 */
package com.cytetro.lassopro;

import static org.junit.Assert.*;

import engine.Engine;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tag and data source modules run by the engine stand-in, with the request context, logging and
 * native loading.
 */
public class ModulesTest
{
	@BeforeClass
	public static void load()
	{
		// The assertTrue stops the whole class at once if Engine.load reports false, before any
		// module is registered.
		assertTrue(Engine.load());
		Engine.register(new Tags());
		Engine.register(new Source());
	}

	@Before
	public void reset()
	{
		// No test registers its modules again, so the registrations from load must survive this
		// reset.
		Engine.reset();
	}

	public static class Tags extends LassoTagModule
	{
		public void registerLassoModule()
		{
			registerTagModule("greet", "", "greet", FLAG_SUBSTITUTION, "1.0");
			registerTagModule("context", "", "context", 0, "1.0");
		}

		public int greet(LassoCall lasso, int action)
		{
			LassoValue v = new LassoValue();
			IntValue n = new IntValue();
			lasso.getTagName(v);
			// The int action is appended straight after the tag name, giving greet0 when the tag
			// is run with action 0.
			String out = v.data() + action;
			lasso.getTagParamCount(n);
			out += " " + n;
			lasso.getTagParam(0, v);
			// Appending the LassoValue itself uses its name=data text, so the unnamed first
			// parameter shows as =first.
			out += " " + v;
			// findTagParam returns 0 when the parameter is found, and only then is its data added:
			// World in the test.
			if (lasso.findTagParam("-who", v) == 0)
				out += " " + v.data();
			// Both tagParamIsDefined results are ints and join as digits, giving 10 when -who is
			// given and -loud is not.
			out += " " + lasso.tagParamIsDefined("-who") + lasso.tagParamIsDefined("-loud");
			lasso.getTagEncoding(n);
			// The output is written before the result code is set. The test expects resultcode 7,
			// which needs both lookups on the next line to fail: index 2 is past the two
			// parameters and -loud is absent.
			lasso.outputTagData(out + " " + n);
			// The error paths: an index out of range, a missing parameter.
			lasso.setResultCode(lasso.getTagParam(2, v) != 0 && lasso.findTagParam("-loud", v) != 0 ? 7 : 0);
			lasso.setResultMessage("done");
			return 0;
		}

		public int context(LassoCall lasso, int action)
		{
			LassoValue v = new LassoValue();
			IntValue n = new IntValue();
			lasso.setVariable("v", "one", 0);
			lasso.getVariableCount("v", n);
			lasso.getVariable("v", 0, v);
			// n prints as 1, then comes the data one, then the -1 that the lookup of an absent
			// variable returns, giving 1one-1.
			String out = n + v.data() + lasso.getVariable("none", 0, v);
			lasso.removeVariable("v", 0);
			// After the removal the count call returns 0 and fills n with 0, and a second removal
			// of index 0 returns -1, giving 00-1.
			out += lasso.getVariableCount("v", n) + "" + n + lasso.removeVariable("v", 0);
			lasso.getCookieValue("session", v);
			// The cookie value abc is followed by the -1 that comes back for an absent cookie.
			out += " " + v.data() + lasso.getCookieValue("none", v);
			lasso.setResultHeader("HTTP/1.0 200 OK\r\n");
			lasso.addResultHeader("X-A: 1");
			lasso.getResultHeader(v);
			// The status line has 17 characters, and once X-A: 1 is added the test expects a
			// length of 25.
			out += " " + v.data().length();
			lasso.getRequestParam(RequestParams.ServerName, v);
			out += " " + v.data();
			// The test expects this call with index 3 to return the page path it set.
			lasso.getLassoParam(3, v);
			out += " " + v.data();
			// These four int results join as digits, and the test expects 1010. The third digit is
			// 1 because the test allows operation 6 on db, and the fourth is 0 for operation 7.
			// Setting admin changes only the second digit, giving 1110.
			out += " " + lasso.isLassoLite() + lasso.isAdministrator() + lasso.operationAllowed(6, "db")
				+ lasso.operationAllowed(7, "db");
			lasso.outputTagData(out);
			return 0;
		}
	}

	public static class Source extends LassoDSModule
	{
		public void registerLassoModule()
		{
			registerDSModule("Mem", "1.0", 0, "", "Example");
		}

		public int Mem(LassoCall lasso, int action, LassoValue info)
		{
			// Any action other than search returns 5, and the test expects runAction to pass that
			// status back unchanged.
			if (action != ACTION_SEARCH)
				return 5;
			LassoValue a = new LassoValue(), b = new LassoValue(), c = new LassoValue();
			IntValue n = new IntValue(), m = new IntValue();
			lasso.getDataSourceName(a, n, b);
			lasso.getTableName(c);
			// info prints as name=data, which the test expects as Mem=h. The data source name, the
			// int filled into n, the database and the table then follow with no separators, giving
			// Mem3peoplestaff.
			String out = info + " " + a.data() + n + b.data() + c.data();
			lasso.getDataHost(a, b, c);
			out += " " + a.data() + b.data() + c.data();
			lasso.getSkipRows(n);
			lasso.getMaxRows(m);
			// Skip 1 and max 5 run together as 15.
			out += " " + n + m;
			lasso.getInputColumnCount(n);
			lasso.findInputColumn("name", a);
			lasso.getSortColumn(0, b);
			lasso.getReturnColumn(0, c);
			// The input column count 1 and three name=data values are joined with no separators.
			// The last item is -1 because index 1 is past the single input column.
			out += " " + n + a + b + c.name() + lasso.getInputColumn(1, a);
			lasso.getLogicalOp(n);
			lasso.getDataSourceModuleName(a);
			out += " " + n + a.data();
			lasso.getPrimaryKeyColumn(a);
			// The primary key column comes back as id with empty data, so the test expects
			// dsresults to hold exactly id=.
			lasso.addDataSourceResult(a.data());
			lasso.addColumnInfo("name", 12, 40, 0);
			// One row is given as strings and one as byte arrays. The test expects both under
			// rows, as 0=Ann\t1 and 1=Bob\t2, numbered in the order they were added.
			lasso.addResultRow(new String[] {"Ann", "1"});
			lasso.addResultRow(new byte[][] {"Bob".getBytes(), "2".getBytes()});
			lasso.setNumRowsFound(2);
			lasso.setRowID(9);
			// The 9 stored by setRowID is read straight back and ends the output.
			lasso.getRowID(n);
			lasso.outputTagData(out + " " + n);
			return 0;
		}
	}

	@Test
	public void tagReadsItsNameParametersAndEncoding() throws Exception
	{
		Engine.add("params", "", "first");
		Engine.add("params", "-who", "World");
		Engine.set("encoding", "3");
		assertEquals(0, Engine.runTag("greet"));
		assertEquals("greet0 2 =first World 10 3", Engine.get("output"));
		assertEquals("7", Engine.get("resultcode"));
		assertEquals("done", Engine.get("resultmessage"));
		// A tag name that no module registered makes runTag return nonzero.
		assertTrue(Engine.runTag("nosuchtag") != 0);
	}

	@Test
	public void dataSourceModuleReadsTheRequestAndAnswers() throws Exception
	{
		String[][] fields = {{"datasource", "Mem"}, {"dstype", "3"}, {"database", "people"}, {"table", "staff"},
			{"host", "h"}, {"user", "u"}, {"password", "p"}, {"skip", "1"}, {"max", "5"}, {"logicalop", "9"},
			{"keycolumn", "id"}};
		for (int i = 0; i < fields.length; i++)
			Engine.set(fields[i][0], fields[i][1]);
		Engine.add("input", "name", "A");
		Engine.add("sort", "age", "descending");
		Engine.add("return", "name", "");
		// The search action reaches Mem because the datasource field names it.
		assertEquals(0, Engine.runAction("Mem", LassoDSModule.ACTION_SEARCH));
		assertEquals("Mem=h Mem3peoplestaff hup 15 1name=Aage=descendingname-1 9Mem 9", Engine.get("output"));
		assertEquals("[id=]", Arrays.toString(Engine.list("dsresults")));
		assertEquals("[name=12,40,0]", Arrays.toString(Engine.list("columns")));
		assertEquals("[0=Ann\t1, 1=Bob\t2]", Arrays.toString(Engine.list("rows")));
		assertEquals("2", Engine.get("found"));
		// A module's own error status comes back as it is.
		assertEquals(5, Engine.runAction("Mem", LassoDSModule.ACTION_ADD));
	}

	@Test
	public void tagReadsTheRequestContext() throws Exception
	{
		Engine.add("cookies", "session", "abc");
		Engine.add("request", "svnm", "example.test");
		Engine.add("allowed", "db", "6");
		Engine.set("path", "/a/page.lasso");
		assertEquals(0, Engine.runTag("context"));
		assertEquals("1one-100-1 abc-1 25 example.test /a/page.lasso 1010", Engine.get("output"));
		Engine.set("admin", "1");
		Engine.set("output", "");
		Engine.runTag("context");
		assertTrue(Engine.get("output").endsWith(" 1110"));
	}

	@Test
	public void logGoesWhereItsLevelIsSent() throws Exception
	{
		File file = File.createTempFile("lasso", ".log");
		file.deleteOnExit();
		// The logfile value names the file that receives file-destination messages. The temporary
		// file is removed when the JVM exits.
		Engine.set("logfile", file.getPath());
		assertEquals(0, LassoLogging.setDestination(LassoLogging.LOG_LEVEL_WARNING,
			LassoLogging.FLAG_DEST_FILE | LassoLogging.FLAG_DEST_DATABASE));
		// Destination 0 sends detail-level messages nowhere, so the later detail message shows up
		// in neither the log list nor the file.
		LassoCall.logSetDestination(LassoCall.LOG_LEVEL_DETAIL, 0);
		assertEquals(0, LassoCall.log(LassoCall.LOG_LEVEL_WARNING, "disk low"));
		LassoCall.log(LassoCall.LOG_LEVEL_DETAIL, "not sent");
		// Only the warning reaches the database log, listed as 1=disk low. The file gets the same
		// text followed by a newline.
		assertEquals("[1=disk low]", Arrays.toString(Engine.list("log")));
		assertEquals("disk low\n", new String(Files.readAllBytes(file.toPath())));
	}
}
