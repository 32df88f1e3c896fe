/*
 * Rewrites SQL text so that it runs on Sybase or on Microsoft SQL Server. makeCompatibleSyntax
 * looks in the upper-cased query for each function name and passes the text through the matching
 * rewriter in turn, so each later step sees the output of the earlier ones. The rewriters are
 * built on replaceIgnoreCase. They use cover and recover to swap chosen substrings, such as
 * existing LTRIM( calls or empty '' literals, for a 32-character hex placeholder from encrypt, and
 * put them back afterwards so the text scans skip them. Any other product name returns the query
 * unchanged.
 */
package cn.evbevia.sql;

public class SQLUtil {

	// 兼容数据库语法处理
	static String makeCompatibleSyntax(String sql, String dbProductName) {

		// Detection uses the upper-cased original, so earlier rewrites do not affect a check.
		// SUBSTR( does not match SUBSTRING(, but TRIM( does match LTRIM( and RTRIM(, which the
		// TRIM rewrite hides before expanding.
		String oldSql = sql.toUpperCase();// 备份
		String newSql = sql;

		// The product name must equal "Sybase" or "Microsoft", ignoring case. Only Sybase also
		// maps REPLACE( to STR_REPLACE(.
		if ("Sybase".equalsIgnoreCase(dbProductName)) { // Sybase
			// 字符串连接函数转换
			if (oldSql.indexOf("CONCAT(") != -1)
				newSql = formatSqlFunctionNameOfConcat(newSql);

			// 仅支持 LEN
			if (oldSql.indexOf("LENGTH(") != -1)
				newSql = replaceIgnoreCase(newSql, "LENGTH(", "LEN(");

			// 仅支持 STR_REPLACE
			if (oldSql.indexOf("REPLACE(") != -1)
				newSql = replaceIgnoreCase(newSql, "REPLACE(", "STR_REPLACE(");

			// 仅支持 SUBSTRING
			if (oldSql.indexOf("SUBSTR(") != -1)
				newSql = replaceIgnoreCase(newSql, "SUBSTR(", "SUBSTRING(");

			// 消除 TRIM 函数
			if (oldSql.indexOf("TRIM(") != -1)
				newSql = formatSqlFunctionNameOfTrim(newSql);

		} else if ("Microsoft".equalsIgnoreCase(dbProductName)) { // SQL Server

			// 字符串连接函数转换
			if (oldSql.indexOf("CONCAT(") != -1)
				newSql = formatSqlFunctionNameOfConcat(newSql);

			// 仅支持 LEN
			if (oldSql.indexOf("LENGTH(") != -1)
				newSql = replaceIgnoreCase(newSql, "LENGTH(", "LEN(");

			// 仅支持 SUBSTRING
			if (oldSql.indexOf("SUBSTR(") != -1)
				newSql = replaceIgnoreCase(newSql, "SUBSTR(", "SUBSTRING(");

			// 消除 TRIM 函数
			if (oldSql.indexOf("TRIM(") != -1)
				newSql = formatSqlFunctionNameOfTrim(newSql);
		}
		return newSql;
	}

	// not care Source Character is type of upper or lower all right!
	// and not care old string is contained in new string or not!
	private static String replaceIgnoreCase(String str, String oldSub,
			String newSub) {
		// A null str, or a null newSub that passes this check, throws a NullPointerException.
		if (oldSub == null || oldSub.getBytes().length == 0
				|| oldSub.equalsIgnoreCase(newSub)) {
			return str; // 无新旧可替换子串
		}

		oldSub = oldSub.toUpperCase();
		String disorderBunch = "[THIS-IS-A-DISORDER-BUNCH-THAT-WILL-BE-REPLACED-WITH-PREVIOUSLY-STRING]";

		// When newSub holds oldSub, as STR_REPLACE( holds REPLACE(, each inserted copy is swapped
		// for the bracketed marker so that the next search cannot match inside it. The markers are
		// swapped back after the loop.
		boolean isNewContainOld_Sub = newSub.indexOf(oldSub) >= 0;

		int len = oldSub.getBytes().length;

		// Matching runs on an upper-cased copy while the cutting is done on str, so text outside
		// the match keeps its case: "select length(Name)" becomes "select LEN(Name)".
		int index = str.toUpperCase().indexOf(oldSub);
		while (index != -1) {
			String front = str.substring(0, index);
			String behind = "";
			if (str.getBytes().length > index + len) {
				behind = str.substring(index + len);
			}

			str = front + newSub + behind;
			if (isNewContainOld_Sub) {
				str = str.replace(newSub, disorderBunch);
			} // 防止newSub中包含oldSub的情形

			// The search resumes right after the inserted text, so a shorter newSub skips nothing.
			// For example, in "a trim(x)", replacing TRIM( with LTRIM(RTRIM( gives "a LTRIM(RTRIM(x)".
			index = str.toUpperCase().indexOf(oldSub, index + newSub.length());
		}

		if (isNewContainOld_Sub) {
			str = str.replace(disorderBunch, newSub);
		}

		return str;
	}

	private static String cover(String str, String sub) {
		// The placeholder depends only on sub, so recover can find exactly what cover wrote. sub is
		// found in any case and comes back as given, so ltrim( comes back as LTRIM(.
		String disorderBunch = encrypt(sub);
		return replaceIgnoreCase(str, sub, disorderBunch);
	}

	/**
	 * A case-sensitive replace is enough here, since the placeholder is the exact hex text that
	 * cover inserted.
	 */
	private static String recover(String str, String sub) {
		String disorderBunch = encrypt(sub);
		return str.replace(disorderBunch, sub);
	}

	private static String formatSqlFunctionNameOfTrim(String sql) {

		String oldSub = "TRIM(", newSub = "LTRIM(RTRIM(";

		// Hides existing LTRIM(RTRIM(, LTRIM( and RTRIM( calls, which contain "TRIM(", so they
		// are not expanded and only the newly inserted ones get an extra bracket.
		sql = cover(sql, newSub);
		sql = cover(sql, "LTRIM(");
		sql = cover(sql, "RTRIM(");

		// Empty '' literals are hidden so that the quote scan below does not take them for the
		// bounds of a string argument.
		sql = cover(sql, "''");

		sql = replaceIgnoreCase(sql, oldSub, newSub);

		int len = newSub.getBytes().length;

		// Only the newly inserted prefixes appear here as LTRIM(RTRIM(, because the original ones
		// are still hidden.
		int index = sql.indexOf(newSub);
		while (index != -1) {
			String front = sql.substring(0, index + len);
			String behind = sql.substring(index + len);

			int posSingleQuote1 = behind.indexOf("'");
			int posRightBracket = behind.indexOf(")");

			// A quote before the first bracket means the argument holds a literal, so the bracket
			// that gets doubled is the first one after the closing quote. For example, behind "'
			// a) ')" has quotes at 0 and 4 and becomes "' a) '))". If no closing quote comes
			// before a bracket, the opening quote is dropped.
			if (posSingleQuote1 >= 0 && posSingleQuote1 < posRightBracket) {
				int posSingleQuote2 = behind.indexOf("'", posSingleQuote1 + 1);
				posRightBracket = behind.indexOf(")", posSingleQuote2 + 1);
				if (posSingleQuote2 >= 0 && posSingleQuote2 < posRightBracket) {
					behind = behind.substring(0, posSingleQuote2)
							+ behind.substring(posSingleQuote2).replaceFirst(
									"\\)", "\\)\\)");
				} else {
					behind = behind.replaceFirst("'", "");
					behind = behind.replaceFirst("\\)", "\\)\\)");
				}
			} else if (posRightBracket >= 0) {
				// With no literal, the first bracket is doubled, so trim(name) becomes
				// LTRIM(RTRIM(name)).
				behind = behind.replaceFirst("\\)", "\\)\\)");
			}

			sql = front + behind;

			// Adding the prefix length moves the search past the prefix just handled.
			index = sql.indexOf(newSub, index + len);
		}

		sql = recover(sql, "RTRIM(");
		sql = recover(sql, "LTRIM(");
		sql = recover(sql, "''");
		sql = recover(sql, newSub);

		return sql;
	}


	// 形如 concat(col, '这里有英文逗号，ni'ho      ma', '123', '???', concat(col2, ...
	private static String formatSqlFunctionNameOfConcat(String sql) {

		String oldSub = "CONCAT(", newSub = "";

		sql = cover(sql, "''"); // 空单引号对中可能有逗号

		int len = oldSub.getBytes().length;
		int index = sql.toUpperCase().indexOf(oldSub);
		while (index != -1) {
			String front = sql.substring(0, index + len);
			String behind = sql.substring(index + len);

			int posSingleQuote1 = behind.indexOf("'");
			int posRightBracket = behind.indexOf(")");

			if (posSingleQuote1 >= 0 && posSingleQuote1 < posRightBracket) {

				int posComma = behind.indexOf(",");
				int posSingleQuote2 = behind.indexOf("'", posSingleQuote1 + 1);

				if (posComma < posSingleQuote1) {// 形如 ' concat(,   '的情况
					// Since the comma comes before any literal, the first comma is the separator,
					// and the bracket removed is the first one after the second quote: "name, ',
					// ')" becomes "name+ ', '".
					behind = behind.replaceFirst(",", "+");

					posRightBracket = behind.indexOf(")", posSingleQuote2 + 1);

					behind = behind.substring(0, posRightBracket)
							+ behind.substring(posRightBracket).replaceFirst(
									"\\)", "");
				} else if (posSingleQuote2 >= 0
						&& posSingleQuote2 < posRightBracket) {
					// When the first argument is a literal, the separator is the first comma after
					// its closing quote, so "'a,b', col)" becomes "'a,b'+ col".
					posComma = behind.indexOf(",", posSingleQuote2 + 1);
					behind = behind.substring(0, posSingleQuote2)
							+ behind.substring(posSingleQuote2).replaceFirst(
									",", "+");

					posRightBracket = behind.indexOf(")", posSingleQuote2 + 1);

					int posSingleQuote3 = behind.indexOf("'",
							posSingleQuote2 + 1);
					// If the second argument has a quote before the bracket, the bracket removed
					// is the first one after that literal's closing quote, so concat('a', ')')
					// keeps the bracket inside ')'.
					if (posSingleQuote3 == -1
							|| posRightBracket < posSingleQuote3) {
						behind = behind.substring(0, posSingleQuote2)
								+ behind.substring(posSingleQuote2)
										.replaceFirst("\\)", "");
					} else if (posSingleQuote3 >= 0
							&& posRightBracket > posSingleQuote3) {
						int posSingleQuote4 = behind.indexOf("'",
								posSingleQuote3 + 1);
						behind = behind.substring(0, posSingleQuote4)
								+ behind.substring(posSingleQuote4)
										.replaceFirst("\\)", "");
					}
				} else {
					// Here an opening quote has no closing quote before the bracket, so it is
					// dropped along with the usual comma and bracket edits.
					behind = behind.replaceFirst("'", "");
					behind = behind.replaceFirst(",", "+");
					behind = behind.replaceFirst("\\)", "");
				}
			} else if (posRightBracket >= 0) { // 形如 concat()的情况
				// With no quotes, the first comma and the first bracket are used: "first, last)"
				// becomes "first+ last".
				behind = behind.replaceFirst(",", "+");
				behind = behind.replaceFirst("\\)", "");
			}

			sql = front + behind;
			// The CONCAT( of the current call stays in front until the end, so the search starts
			// past it.
			index = sql.toUpperCase().indexOf(oldSub, index + len);
		}

		sql = replaceIgnoreCase(sql, oldSub, newSub);

		sql = recover(sql, "''");

		return sql;
	}

	// 由参数key生成32位十六进制的占位串
	private static String encrypt(String key) {
		// The seed is fixed, so the output depends only on key, which lets recover rebuild the
		// placeholder that cover made. Only the first 16 characters of key are used, so keys that
		// share them give the same result.
		int byteNum = 16;
		String dateString = "abc";
		int seed = 12345;
		int c;
		String keyBuffer, returnStr;

		int len = key.length();
		if (len >= 16)
			len = 16;

		keyBuffer = key.substring(0, len) + dateString.trim();
		int itemp = keyBuffer.length();
		if (byteNum > 100)
			byteNum = 100;
		// The key prefix plus "abc" is padded with pseudo-random characters, using 'a' wherever a
		// value falls outside 32 to 127, until the buffer holds at least 16 characters for the
		// reads below.
		if (itemp < byteNum) {
			for (int i = itemp; i <= byteNum; i++) {
				seed = (31527 * seed + 3) % 32768;
				c = seed % 256;
				if (c < 32 || c > 127) {
					c = 'a';
				}
				keyBuffer = keyBuffer + (char) c;
			}
		}
		int k[] = new int[100];
		for (int i = 0; i < 100; i++)
			k[i] = 0;
		// Each of a character's 8 low bits is tested from the highest down. A set bit adds the
		// next 16 seed values mod 256 to the 16 sums. A clear bit still advances the seed 16
		// times, so each bit position uses the same stretch of the sequence either way.
		for (int i = 0; i < byteNum; i++) {
			itemp = keyBuffer.charAt(i);
			int kj = 1;

			for (int j = 1; j <= 8; j++) {
				if (itemp >= 128) {
					itemp = itemp - 128;
					for (kj = 0; kj < byteNum; kj++) {
						seed = (31527 * seed + 3) % 32768;
						k[kj] = k[kj] + seed % 256;
					}
				} else {
					for (kj = 1; kj <= byteNum; kj++) {
						seed = (31527 * seed + 3) % 32768;
					}
				}
				itemp = itemp * 2;
			}
		}
		// Carries run from the last sum back to the first so that each entry ends in 0 to 255. Any
		// carry out of the first entry is dropped.
		for (int i = byteNum - 1; i >= 0; i--) {
			if (i >= 1)
				k[i - 1] = k[i - 1] + k[i] / 256;
			k[i] = k[i] % 256;
		}
		returnStr = "";

		// Each entry becomes two upper-case hex digits, high nibble first, giving 32 characters.
		for (int i = 0; i < byteNum; i++) {
			c = k[i] / 16;
			if (c < 10)
				returnStr = returnStr + (char) (48 + c);
			else
				returnStr = returnStr + (char) (65 + c - 10);

			c = k[i] % 16;
			if (c < 10)
				returnStr = returnStr + (char) (48 + c);
			else
				returnStr = returnStr + (char) (65 + c - 10);
		}
		return returnStr;
	}

}
