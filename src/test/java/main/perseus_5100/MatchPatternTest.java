/*
 * Tests matchPattern.isMatched, which checks a file name against either a static source name (last
 * argument 0) or a JSON list of dynamic segments (last argument 1). A list of two suffix patterns
 * follows the name, and an empty entry adds no suffix.
 */
package main.perseus_5100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MatchPatternTest {
	/**
	 * Two empty entries mean nothing may follow the name.
	 */
	static final List<String> NONE = Arrays.asList("", "");

	@Test
	void mainPrintsThatItsSampleNameMatches() throws Exception {
		// Swaps System.out for a buffer so that what main prints can be compared; the finally
		// block restores the stream even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			matchPattern.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("true", printed.toString().trim());
	}

	@Test
	void staticNameMatchesWholeNameWithItsSuffixes() throws Exception {
		// Static names match case-insensitively and only as the whole name, and each non-empty
		// suffix must then follow in list order.
		assertTrue(matchPattern.isMatched("SALES.txt", "sales.txt", NONE, 0));
		assertFalse(matchPattern.isMatched("old_sales.txt", "sales.txt", NONE, 0));
		assertTrue(matchPattern.isMatched("sales.txt.zip.enc", "sales.txt", Arrays.asList("(.zip)", "(.enc)"), 0));
		// A listed suffix is required, so sales.txt without .zip no longer matches.
		assertFalse(matchPattern.isMatched("sales.txt", "sales.txt", Arrays.asList("(.zip)", ""), 0));
		assertFalse(matchPattern.isMatched("sales.txt.zip", "sales.txt", NONE, 0));
	}

	@Test
	void dynamicPatternBuildsEachSegmentWithItsDelimiter() throws Exception {
		// Each segment contributes its value and then its delimiter. "No delimiter", an empty
		// string, JSON null and the text "null" all add nothing. So the date part reads as 2024,
		// 12, 31, then =, then 24, then .csv.
		String pattern = "[{\"fileSegment\":\"Fixed Text\",\"value\":\"rep\",\"delimiter\":\"-\"},"
				+ "{\"fileSegment\":\"Random Text\",\"value\":\"*\",\"delimiter\":\"_\"},"
				+ "{\"fileSegment\":\"Random Text\",\"value\":\"#\",\"delimiter\":\"No delimiter\"},"
				+ "{\"fileSegment\":\"Random Text\",\"value\":\"#*\",\"delimiter\":\"~\"},"
				+ "{\"fileSegment\":\"Date Format\",\"value\":\"YYYY\",\"delimiter\":null},"
				+ "{\"fileSegment\":\"Date Format\",\"value\":\"MM\",\"delimiter\":\"\"},"
				+ "{\"fileSegment\":\"Date Format\",\"value\":\"DD\",\"delimiter\":\"=\"},"
				+ "{\"fileSegment\":\"Date Format\",\"value\":\"YY\",\"delimiter\":\"null\"},"
				+ "{\"fileSegment\":\"Ext\",\"value\":\".csv\",\"delimiter\":\"\"}]";
		assertTrue(matchPattern.isMatched("rep-abc_42aB3~20241231=24.csv", pattern, NONE, 1));
		// The same dynamic name also matches when followed by the listed .zip suffix.
		assertTrue(matchPattern.isMatched("rep-abc_42aB3~20241231=24.csv.zip", pattern, Arrays.asList("(.zip)", ""), 1));
		assertFalse(matchPattern.isMatched("rep-ab1_42aB3~20241231=24.csv", pattern, NONE, 1), "* takes letters only");
		assertFalse(matchPattern.isMatched("rep-abc_42aB3~20242231=24.csv", pattern, NONE, 1), "MM starts with 0 or 1");
		assertFalse(matchPattern.isMatched("rep-abc_42aB3~20241241=24.csv", pattern, NONE, 1), "DD starts with 0 to 3");
		assertFalse(matchPattern.isMatched("rep-abc_42aB3~20241231=2024.csv", pattern, NONE, 1), "YY is two digits");
		// The Ext segment must match exactly, so .txt fails.
		assertFalse(matchPattern.isMatched("rep-abc_42aB3~20241231=24.txt", pattern, NONE, 1));
	}

	@Test
	void unknownSegmentTypeFails() {
		// Time is not among the segment types used above.
		String pattern = "[{\"fileSegment\":\"Time\",\"value\":\"HH\",\"delimiter\":\"\"}]";
		// The call throws rather than returning false.
		assertThrows(Exception.class, () -> matchPattern.isMatched("12", pattern, NONE, 1));
	}
}
