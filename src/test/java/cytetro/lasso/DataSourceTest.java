/*
 * Registers the People data source module and checks two paths. In the first, People answers a
 * search through the session's input and output params. In the second, add, search, duplicate,
 * update, delete, show and SQL actions run against the Engine's own data source for the shop
 * database. The session from LassoSessionInfo.getSession is shared, so the input params the test
 * sets are the ones the module reads, and the output params the module fills are the ones the test
 * checks. The static seen field carries what doWebSearch read back to the test.
 */
package cytetro.lasso;

import static org.junit.Assert.*;

import engine.Engine;
import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A data source module and the engine's own data source (reached through the session's
 * getDataSource), run by the engine stand-in, answering from the input params through the output
 * params.
 */
public class DataSourceTest
{
	/**
	 * Written by doWebSearch and read by the test after runAction returns.
	 */
	static String seen;

	@BeforeClass
	public static void load()
	{
		Engine.load();
		Engine.register(new People());
	}

	@Before
	public void reset()
	{
		Engine.reset();
	}

	/**
	 * Every web action except search returns 0 without doing anything, and search and the admin
	 * page are the only parts that produce results.
	 */
	public static class People extends LassoDataSource
	{
		public String getModuleName() { return "People"; }
		public boolean getDataSourceExists(String db) { return db.equals("people"); }
		public int getDataSourceCount() { return 1; }
		public String[] getDataSourceNames() { return new String[] {"people"}; }
		public String[] getTableNames(String db, LassoInputParams in) { return new String[] {"staff"}; }
		public int getLastErrorCode() { return 0; }
		public String getLastErrorString() { return ""; }
		public int doWebAdd(LassoSessionInfo session) { return 0; }
		public int doWebDuplicate(LassoSessionInfo session) { return 0; }
		public int doWebUpdate(LassoSessionInfo session) { return 0; }
		public int doWebDelete(LassoSessionInfo session) { return 0; }
		public int doWebShow(LassoSessionInfo session) { return 0; }
		public int doWebScripts(LassoSessionInfo session) { return 0; }
		public int doWebSQL(LassoSessionInfo session) { return 0; }

		public void doModuleAdmin(LassoSessionInfo session, java.io.Writer out, HTTPHeader header)
		{
			try {
				out.write("<h1>Admin</h1>");
			} catch (java.io.IOException ex) {
				// Writer.write can throw IOException, which doModuleAdmin does not declare, so it
				// is rethrown unchecked.
				throw new RuntimeException(ex);
			}
		}

		public int doWebSearch(LassoSessionInfo session)
		{
			LassoInputParams in = session.inputParams();
			LassoOutputParams out = session.outputParams();
			// All values are joined without separators apart from three spaces. The test expects
			// 1peoplestaff [Ann, Bob]12false…, where 12 is the operator of the second name field
			// followed by the count of search fields, and 1107 is skip 1, max 10 and record 7 run
			// together.
			seen = in.getAction() + in.getDBName() + in.getTableName() + " " + Arrays.asList(in.getSearchFieldValues("name"))
				+ in.getNthSearchFieldOperator("name", 1) + in.getNumSearchFields() + in.searchFieldExists("age")
				+ " " + in.getNthSortField(0).name() + in.getNthSortOrder(0) + Arrays.asList(in.getReturnFields())
				+ " " + in.getSkipRecs() + in.getMaxRecs() + in.getRecID() + in.getPrimaryKeyField().name()
				+ in.getNamedToken("t") + in.getResponseFile() + in.getSqlStatement() + in.getUserName();
			out.reset();
			// Each addFieldName starts a field, and the add calls after it describe that field, so
			// their order matters. Here name is a char field with a value list and nulls allowed,
			// and phone is a repeating long field of two repeats.
			out.addFieldName("name");
			out.addRepeats(false);
			out.addNullOK(true);
			out.addDefaultType(LassoDataTypes.TYPE_CHAR);
			out.addValueList(new String[] {"Ann", "Bob"});
			out.addFieldName("phone");
			out.addRepeats(true);
			out.addRepeatSize(2);
			out.addNullOK(false);
			out.addDefaultType(LassoDataTypes.TYPE_LONG);
			LassoResultSet rows = out.getResultSet();
			String[] names = in.getSearchFieldValues("name");
			for (int i = 0; i < names.length; i++) {
				LassoResultColumn phone = new LassoResultColumn();
				// Row i holds the name and a phone column with repeats 1i and 2i. The test reads
				// Bob's second repeat, 21, with getFieldValue(1, 1, "phone", 0).
				phone.addRepeat(new LassoResultColumn("1" + i));
				phone.addRepeat(new LassoResultColumn("2" + i));
				rows.addRow(i, new String[] {names[i]});
				rows.addColumn(i, phone);
			}
			out.setNumFound(names.length);
			// runAction hands this 1 back to the test.
			return 1;
		}
	}

	@Test
	public void moduleAnswersASearchThroughTheOutputParams() throws Exception
	{
		LassoSessionInfo session = LassoSessionInfo.getSession();
		LassoInputParams in = session.inputParams();
		Engine.set("database", "people");
		in.setTableName("staff");
		in.addSearchField(new NameValuePair("name", "Ann", LassoOperators.OP_EQUALS));
		in.addSearchField(new NameValuePair("name", "Bob", LassoOperators.OP_CONTAINS));
		in.addSortField(new NameValuePair("age", ""));
		in.setSortOrder(LassoSortOrder.ORDER_DESCENDING);
		in.addReturnField("name");
		in.setSkipRecs(1);
		in.setMaxRecs(10);
		in.setRecordID(7);
		in.setPrimaryKeyFieldName("id");
		in.setNamedToken("t", "tok");
		in.setResponseFile("r.lasso");
		in.setSqlStatement("select");
		in.setUserName("u");
		// With database set to people, getDataSource with no argument returns the registered
		// People instance.
		assertTrue(session.getDataSource() instanceof People);
		assertEquals(1, Engine.runAction("People", LassoWebActions.SEARCH_ACTION));
		assertEquals("1peoplestaff [Ann, Bob]12false age1[name] 1107idtokr.lassoselectu", seen);
		LassoOutputParams out = session.outputParams();
		assertEquals(2, out.getNumFound());
		assertEquals(2, out.getNumResultRows());
		assertEquals("[name, phone]", Arrays.toString(out.getFieldNames()));
		assertEquals("Bob", out.getFieldValue(1, 0, "name", 0));
		assertEquals("21", out.getFieldValue(1, 1, "phone", 0));
		assertEquals(1, out.getNumFieldValues(0, 1, "phone"));
		assertEquals("[1, 2]", Arrays.toString(out.getRecordIDs()));
		assertEquals("[true, false]", Arrays.toString(out.getNullsOK()));
		assertEquals("[1, 3]", Arrays.toString(out.getDefaultTypes()));
		assertTrue(out.getRepeats(1));
		assertEquals("Bob", out.getListValue("name", 1));
		// An unknown field, a record, repeat or item out of range.
		assertEquals(-1, out.getFieldNum("age"));
		assertNull(out.getFieldValue(0, 0, "age", 0));
		assertNull(out.getFieldValue(2, 0, "name", 0));
		assertNull(out.getFieldValue(0, 2, "phone", 0));
		assertNull(out.getFieldValue(0, 0, "name", 1));
		assertEquals(-1, out.getNumListValues("phone"));
		// The image action returns 0, and the admin action returns 1 with the admin page text in
		// the output.
		assertEquals(0, Engine.runAction("People", LassoWebActions.IMAGE_ACTION));
		assertEquals(1, Engine.runAction("People", LassoWebActions.MODULE_ADMIN_ACTION));
		assertEquals("<h1>Admin</h1>", Engine.get("output"));
	}

	private static int act(int action, int recordID, String[] fields) throws Exception
	{
		LassoInputParams in = LassoSessionInfo.getSession().inputParams();
		in.reset();
		in.setRecordID(recordID);
		for (int i = 0; i + 2 < fields.length; i += 3)
			in.addSearchField(new NameValuePair(fields[i], fields[i + 1], Integer.parseInt(fields[i + 2])));
		return Engine.runAction("shop", action);
	}

	@Test
	public void enginesOwnDataSourceKeepsRecords() throws Exception
	{
		LassoSessionInfo session = LassoSessionInfo.getSession();
		LassoOutputParams out = session.outputParams();
		Engine.set("database", "shop");
		Engine.set("table", "items");
		// own is the Engine's data source for shop, kept so its error code and string can be read
		// after actions.
		LassoDataSource own = session.getDataSource("shop");
		assertEquals(1, act(LassoWebActions.ADD_ACTION, -1, new String[] {"name", "pen", "0", "price", "2", "0"}));
		assertEquals(1, act(LassoWebActions.ADD_ACTION, -1, new String[] {"name", "cup", "0", "price", "10", "0"}));
		// Only cup, priced 10, is above 3, so one record is found. Its ID is kept to duplicate,
		// update and delete that record.
		assertEquals(1, act(LassoWebActions.SEARCH_ACTION, -1, new String[] {"price", "3", "" + LassoOperators.OP_GREATER_THAN}));
		assertEquals(1, out.getNumFound());
		assertEquals("cup", out.getFieldValue(0, 0, "name", 0));
		int cup = out.getRecordIDs()[0];
		session.inputParams().setRecordID(cup);
		// Duplicate copies the record named by the session's record ID. The update then sets the
		// original to 6, so listing all gives pen 2, cup 6 and the copy, cup 10, in that order.
		assertEquals(1, Engine.runAction("shop", LassoWebActions.DUPLICATE_ACTION));
		assertEquals(1, act(LassoWebActions.UPDATE_ACTION, cup, new String[] {"price", "6", "0"}));
		assertEquals(1, act(LassoWebActions.GET_ALL_ACTION, -1, new String[] {"name", "x", "0"}));
		// With an int field number, getFieldValue reads by column position: 0 is name and 1 is
		// price.
		assertEquals("pen 2, cup 6, cup 10", out.getFieldValue(0, 0, 0, 0) + " " + out.getFieldValue(0, 0, 1, 0) + ", "
			+ out.getFieldValue(1, 0, 0, 0) + " " + out.getFieldValue(1, 0, 1, 0) + ", "
			+ out.getFieldValue(2, 0, 0, 0) + " " + out.getFieldValue(2, 0, 1, 0));
		LassoInputParams in = session.inputParams();
		in.reset();
		in.setLogicalOp(LassoOperators.OP_OR);
		in.setSkipRecs(1);
		in.addSearchField(new NameValuePair("name", "p", 0));
		in.addSearchField(new NameValuePair("price", "10", LassoOperators.OP_EQUALS));
		// With OR and skip 1, the search reports two found records, and the first record returned
		// is a cup.
		assertEquals(1, Engine.runAction("shop", LassoWebActions.SEARCH_ACTION));
		assertEquals(2, out.getNumFound());
		assertEquals("cup", out.getFieldValue(0, 0, "name", 0));
		session.inputParams().setRecordID(cup);
		assertEquals(1, Engine.runAction("shop", LassoWebActions.DELETE_ACTION));
		// A second delete of the same ID finds nothing, returns 0 and leaves the error string No
		// record found.
		assertEquals(0, Engine.runAction("shop", LassoWebActions.DELETE_ACTION));
		assertEquals("No record found", own.getLastErrorString());
		assertEquals(1, Engine.runAction("shop", LassoWebActions.SHOW_ACTION));
		assertEquals("[name, price]", Arrays.toString(out.getFieldNames()));
		assertTrue(own.getDataSourceExists("shop"));
		assertEquals("[items]", Arrays.toString(own.getTableNames("shop", session.inputParams())));
		// The SQL action returns 0 and sets a nonzero error code, and the session's error string
		// matches the data source's.
		assertEquals(0, Engine.runAction("shop", LassoWebActions.SQL_ACTION));
		assertTrue(own.getLastErrorCode() != 0);
		assertEquals(own.getLastErrorString(), session.getErrorString());
	}
}
