package main.perseus_5100;

import static main.perseus_5100.Harness.SFTP;
import static main.perseus_5100.Harness.database;
import static main.perseus_5100.Harness.names;
import static main.perseus_5100.Harness.remote;
import static main.perseus_5100.Harness.run;
import static main.perseus_5100.Harness.source;
import static main.perseus_5100.Harness.status;
import static main.perseus_5100.Harness.task;
import static main.perseus_5100.Harness.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SftpIngestionTest {
	@TempDir
	Path dest;

	static String sftp(Path folder) {
		return "{" + SFTP + ",\"directory\":\"" + folder + "\",\"db_type\":\"SFTP\"}";
	}

	String input(int table, String extra) {
		return "{\"bdi_attrib_800\":\"" + (table - 690) + "\",\"bdi_attrib_1100\":\"" + table + "\",\"dest_folder_path\":\"" + dest + "/\"" + extra + "}";
	}

	@Test
	void staticCompressedNameWithControlFileLandsAndIsMarkedDone() throws Exception {
		Path folder = remote("t1a", "sales.txt.zip", "PK\u0001zipped", "sales.ctl", "2 rows", "other.txt", "o");
		database(101, 11, "bdi_attrib_248", sftp(folder), "1,2", 1);
		source(701, 501, 11, 101, "sales.txt", null, null, true);
		task(9001, input(701, ",\"ctrl_file_nm\":\"sales.ctl\""));
		run("main.perseus_5100.Fileingestor5100", "9001", "1", "INFO");
		assertArrayEquals("PK\u0001zipped".getBytes(), Files.readAllBytes(dest.resolve("701/sales.txt.zip")));
		assertEquals("2 rows", Files.readString(dest.resolve("701/sales.ctl")));
		assertEquals(List.of("other.txt", "sales.ctl.done", "sales.txt.zip.done"), names(folder));
		assertEquals(100, status(9001));
	}

	@Test
	void batchServiceTwoTakesTheServiceConnectionAndTheTableFolder() throws Exception {
		Path folder = remote("t1b", "b.txt", "batch");
		Harness.serviceConnectionAndStaging();
		database(102, 12, "bdi_attrib_248", "{}", "1", 2);
		source(702, 502, 12, 102, "b.txt", null, folder.toString(), false);
		task(9002, input(702, ""));
		run("main.perseus_5100.Fileingestor5100", "9002", "1", "INFO");
		assertEquals("batch", Files.readString(dest.resolve("702/b.txt")));
		assertEquals(100, status(9002));
	}

	@Test
	void dynamicPatternFetchesOnlyTheMatchingFiles() throws Exception {
		Path folder = remote("t1c", "rep_20240101.csv", "1", "rep_20240102.csv", "2", "rep_x.csv", "3");
		database(103, 13, "bdi_attrib_248", sftp(folder), "1", 1);
		source(703, 503, 13, 103, null, "[{\"fileSegment\":\"Fixed Text\",\"value\":\"rep\",\"delimiter\":\"_\"},"
				+ "{\"fileSegment\":\"Date Format\",\"value\":\"YYYY\",\"delimiter\":\"\"},{\"fileSegment\":\"Date Format\",\"value\":\"MM\",\"delimiter\":\"\"},"
				+ "{\"fileSegment\":\"Date Format\",\"value\":\"DD\",\"delimiter\":\"\"},{\"fileSegment\":\"Ext\",\"value\":\".csv\",\"delimiter\":\"\"}]",
				null, false);
		task(9003, input(703, ""));
		run("main.perseus_5100.Fileingestor5100", "9003", "1", "INFO");
		assertEquals(List.of("rep_20240101.csv", "rep_20240102.csv"), names(dest.resolve("703")));
		assertEquals(100, status(9003));
	}

	@Test
	void noMatchingFileWrongPasswordBadInputAndUnreadableFileFailTheTask() throws Exception {
		Path folder = remote("t1g", "x.txt", "x");
		database(104, 14, "bdi_attrib_248", sftp(folder), "1", 1);
		source(704, 504, 14, 104, "missing.txt", null, null, false);
		task(9004, input(704, ""));
		run("main.perseus_5100.Fileingestor5100", "9004", "1", "INFO");
		assertEquals(25, status(9004));
		assertEquals("No Matching files found in the source.", value("select bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560=9004"));

		database(105, 15, "bdi_attrib_248", sftp(folder).replace("\"pwd\":\"perseus-sftp\"", "\"pwd\":\"wrong\""), "1", 1);
		source(705, 505, 15, 105, "x.txt", null, null, false);
		task(9005, input(705, ""));
		run("main.perseus_5100.Fileingestor5100", "9005", "1", "INFO");
		assertEquals(25, status(9005));

		task(9006, "{\"bdi_attrib_800\":\"14\",\"dest_folder_path\":\"" + dest + "/\"}");
		run("main.perseus_5100.Fileingestor5100", "9006", "1", "INFO");
		assertEquals(25, status(9006));

		// the data file downloads, the control file can't be read: the task stays failed
		folder = remote("t1h", "h.txt", "data", "h.ctl", "1 row");
		Files.setPosixFilePermissions(folder.resolve("h.ctl"), PosixFilePermissions.fromString("---------"));
		database(106, 16, "bdi_attrib_248", sftp(folder), "1", 1);
		source(706, 506, 16, 106, "h.txt", null, null, false);
		task(9007, input(706, ",\"ctrl_file_nm\":\"h.ctl\""));
		run("main.perseus_5100.Fileingestor5100", "9007", "1", "INFO");
		assertEquals(25, status(9007));
	}
}
