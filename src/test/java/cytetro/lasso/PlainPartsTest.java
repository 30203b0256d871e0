/*
 * Tests exercise the older lasso types that work without an engine: email readiness, result column
 * values, repeats and related columns, operator range checks, tag info and tag params copying, and
 * debug message formatting. Each test builds its objects directly and checks them through their
 * accessors or static helpers.
 */
package cytetro.lasso;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The parts of the older API that need no engine.
 */
public class PlainPartsTest
{
	@Test
	public void emailIsReadyWithBodyHostSenderAndOneRecipient()
	{
		LassoEmailParams p = new LassoEmailParams();
		p.setEmailResponse("Hello");
		p.setEmailHost("mail.example.com");
		p.setEmailFrom("a@example.com");
		// Body, host and sender are set but there is no recipient yet, so it is not ready; a
		// single BCC recipient is enough.
		assertFalse(p.readyToSend());
		p.addEmailBCC("b@example.com");
		assertTrue(p.readyToSend());
		// An empty host makes it not ready again.
		p.setEmailHost("");
		assertFalse(p.readyToSend());
	}

	@Test
	public void resultColumnValuesRepeatsAndRelatedColumns()
	{
		LassoResultColumn c = new LassoResultColumn("red");
		c.addValue("green");
		LassoResultColumn related = new LassoResultColumn("blue");
		c.addRelatedColumn(related);
		c.addRepeat(new LassoResultColumn("r1"));
		// The constructor's value plus the added one make two; repeats and related columns are not
		// counted.
		assertEquals(2, c.getNumValues());
		assertEquals("green", c.getNthValue(1));
		assertEquals("r1", c.getNthRepeat(0).getNthValue(0));
		assertSame(related, c.getNthRelatedColumn(0));
		// Index -1 searches the column's own values; index 0 looks in related column 0, which
		// holds blue, and index 1 finds nothing.
		assertTrue(c.containsListValue("green", -1));
		assertFalse(c.containsListValue("blue", -1));
		assertTrue(c.containsListValue("blue", 0));
		assertFalse(c.containsListValue("blue", 1));
		assertFalse(c.containsListValue(null, -1));
	}

	@Test
	public void operatorsOutsideTheRangeBecomeTheDefault()
	{
		// 0 and 15 fall outside 1 to 14, so they become the default.
		assertEquals(LassoOperators.OP_DEFAULT, LassoOperators.validRange(0));
		assertEquals(LassoOperators.OP_DEFAULT, LassoOperators.validRange(15));
		assertEquals(LassoOperators.OP_CONTAINS, LassoOperators.validRange(1));
		assertEquals(LassoOperators.OP_LESS_THAN_EQUALS, LassoOperators.validRange(14));
		// The constructor keeps 99 as given, but the setter maps it to begins-with and maps OP_NOT
		// to not-equals.
		NameValuePair p = new NameValuePair("a", "b", 99);
		assertEquals(99, p.compOp());
		p.setCompOp(99);
		assertEquals(LassoOperators.OP_BEGINS_WITH, p.compOp());
		p.setCompOp(LassoOperators.OP_NOT);
		assertEquals(LassoOperators.OP_NOT_EQUALS, p.compOp());
	}

	@Test
	public void tagInfoNormalisesTheTypeAndTagParamsCopy()
	{
		assertEquals(LassoTagInfo.TAG_TYPE_SUBSTITUTION, new LassoTagInfo(7, "t", "C").tagType);
		LassoTagInfo info = new LassoTagInfo(LassoTagInfo.TAG_TYPE_COMMAND, "t", "C");
		assertEquals(LassoTagInfo.TAG_TYPE_COMMAND, info.tagType);
		assertTrue(info.preParseTag);
		info.setIsParent(true);
		info.setIsLooping(true);
		info.setPreParse(false);
		assertTrue(info.tagIsParent && info.isLoopingTag && !info.preParseTag);
		LassoTagParams p = new LassoTagParams();
		p.recordNum = 1;
		p.relRecordNum = 2;
		p.repeatNum = 3;
		p.valueNum = 4;
		p.debugging = true;
		// The copy is independent, so setting p.recordNum to 9 afterwards leaves the copy's row at
		// 1.
		LassoTagParams copy = new LassoTagParams(p);
		p.recordNum = 9;
		assertEquals(1, copy.row());
		assertEquals(2, copy.relRow());
		assertEquals(3, copy.repeat());
		assertEquals(4, copy.value());
		assertTrue(copy.isDebugging());
	}

	@Test
	public void debugMessageWrapsTheTextInRed()
	{
		assertEquals("<font color=\"#FF0000\">[Mod: oops]</font>", LassoUtilities.debugMessage("Mod", "oops"));
	}
}
