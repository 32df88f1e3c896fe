/*
 * Checks SQLUtil.makeCompatibleSyntax, which rewrites concat, length, replace, substr and trim
 * calls according to a product name. Per these assertions, "Sybase" (in any case) and "Microsoft"
 * trigger rewriting, while "H2" and null leave the SQL unchanged.
 */
package cn.evbevia.sql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SQLUtilTest {

	@Test
	public void rewritesFunctionsForSybase() {
		// concat(a, b) becomes "a+ b": the comma turns into "+" and the space after it stays.
		assertEquals("select a+ b from t", SQLUtil.makeCompatibleSyntax("select concat(a, b) from t", "Sybase"));
		// "SYBASE" matches just like "Sybase", and for Sybase replace becomes STR_REPLACE.
		assertEquals("select LEN(a), STR_REPLACE(a, 'x', 'y'), SUBSTRING(a, 1, 2) from t",
				SQLUtil.makeCompatibleSyntax("select length(a), replace(a, 'x', 'y'), substr(a, 1, 2) from t", "SYBASE"));
		assertEquals("select LTRIM(RTRIM(a)) from t", SQLUtil.makeCompatibleSyntax("select trim(a) from t", "Sybase"));
		// The ") " inside the string literal does not end the trim argument.
		assertEquals("select LTRIM(RTRIM(') ')) from t", SQLUtil.makeCompatibleSyntax("select trim(') ') from t", "Sybase"));
	}

	@Test
	public void rewritesFunctionsForSqlServerButKeepsReplace() {
		// Microsoft gets the same rewrites as Sybase except replace, which stays as written.
		assertEquals("select a+ b, LEN(a), replace(a, 'x', 'y'), SUBSTRING(a, 1, 2), LTRIM(RTRIM(a)) from t",
				SQLUtil.makeCompatibleSyntax("select concat(a, b), length(a), replace(a, 'x', 'y'), substr(a, 1, 2), trim(a) from t", "Microsoft"));
	}

	@Test
	public void leavesOtherProductsAlone() {
		String sql = "select concat(a, b), length(a), trim(a) from t";
		assertEquals(sql, SQLUtil.makeCompatibleSyntax(sql, "H2"));
		// A null product name returns the SQL unchanged rather than failing.
		assertEquals(sql, SQLUtil.makeCompatibleSyntax(sql, null));
	}

	@Test
	public void rewritesEveryOccurrenceAfterAShorterReplacement() {
		// Every occurrence is rewritten, even after an earlier, shorter replacement has shifted
		// the text. Nested calls are rewritten at every level.
		assertEquals("select a+b, c+d from t", SQLUtil.makeCompatibleSyntax("select concat(a,b), concat(c,d) from t", "Microsoft"));
		assertEquals("select a+ b+ c from t", SQLUtil.makeCompatibleSyntax("select concat(a, concat(b, c)) from t", "Microsoft"));
		assertEquals("select LEN(LEN(a)) from t", SQLUtil.makeCompatibleSyntax("select length(length(a)) from t", "Sybase"));
	}

	@Test
	public void keepsLtrimAndRtrimCalls() {
		// Existing ltrim and rtrim calls are upper-cased but not wrapped again; only a bare trim
		// gains the LTRIM(RTRIM(...)) wrapping.
		assertEquals("select LTRIM(a), RTRIM(b), LTRIM(RTRIM(c)), LTRIM(RTRIM(d)) from t",
				SQLUtil.makeCompatibleSyntax("select ltrim(a), RTRIM(b), trim(c), LTRIM(RTRIM(d)) from t", "Sybase"));
	}
}
