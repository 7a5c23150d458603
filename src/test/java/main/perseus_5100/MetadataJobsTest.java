/*
 * Checks two database jobs inside the test JVM: Test.main's change to table 1736's
 * bdi_attrib_1775, and the task-update SQL that CONSTANTS_5100 builds.
 */
package main.perseus_5100;

import static main.perseus_5100.Harness.sql;
import static main.perseus_5100.Harness.status;
import static main.perseus_5100.Harness.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MetadataJobsTest {

	@Test
	void testMainLowersTable1736ByTwo() throws Exception {
		// Seeding 40 makes the expected 38 a decrease of exactly two.
		sql("delete from bdi_tbl_1071 where bdi_attrib_1100=1736", "insert into bdi_tbl_1071(bdi_attrib_1100,bdi_attrib_1775) values (1736,40)");
		main.perseus_5100.Test.main(new String[0]);
		assertEquals(38, value("select bdi_attrib_1775 from bdi_tbl_1071 where bdi_attrib_1100=1736"));
	}

	@Test
	void updateTaskQueryRecordsFailureWithQuoteThenSuccess() throws Exception {
		Harness.task(9701, "{}");
		// The message holds single quotes, and later backslashes, so the built statement must
		// escape both for the text to read back unchanged. A failure stores 25; a success stores
		// 100 and leaves the message null.
		sql(CONSTANTS_5100.getQueryForUpdateTask(9701, false, "can't read 'x'"));
		assertEquals(25, status(9701));
		assertEquals("can't read 'x'", value("select bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560=9701"));
		sql(CONSTANTS_5100.getQueryForUpdateTask(9701, false, "no file in C:\\in\\"));
		assertEquals("no file in C:\\in\\", value("select bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560=9701"));
		sql(CONSTANTS_5100.getQueryForUpdateTask(9701, true, null));
		assertEquals(100, status(9701));
		assertNull(value("select bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560=9701"));
	}
}
