/*
 * Exercises FileIngestor5100DEV, which can take its connection from the table row in bdi_tbl_71
 * instead of from a database row. Each test seeds a platform, its table folder and enciphered
 * connection, a source and a task, runs the program with three arguments, and then checks the
 * landed files and the names left in the remote folder. A file that reaches a local destination
 * lands as dest/<table>/DI_<table>_<task>, and its remote copy is renamed with a .done suffix.
 */
package main.perseus_5100;

import static main.perseus_5100.Harness.S3;
import static main.perseus_5100.Harness.SFTP;
import static main.perseus_5100.Harness.enc;
import static main.perseus_5100.Harness.names;
import static main.perseus_5100.Harness.quote;
import static main.perseus_5100.Harness.remote;
import static main.perseus_5100.Harness.run;
import static main.perseus_5100.Harness.s3;
import static main.perseus_5100.Harness.source;
import static main.perseus_5100.Harness.sql;
import static main.perseus_5100.Harness.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevIngestionTest {
	@TempDir
	Path dest;

	// a platform (bdi_tbl_41), its table's folder and connection (bdi_tbl_71) and the task reading it
	static void platform(int task, int platform, int batchType, int accessType, int table, String folder, String connection, String input)
			throws Exception {
		// Deleting first lets reruns replace the rows. A bdi_tbl_41 row holds the platform, batch
		// type, access type and a trailing 0. A bdi_tbl_71 row holds the table, folder and
		// connection, which is enciphered in SQL when given and stored as SQL null otherwise.
		sql("delete from bdi_tbl_41 where bdi_attrib_800=" + platform, "insert into bdi_tbl_41 values (" + platform + "," + batchType + "," + accessType + ",0)",
				"delete from bdi_tbl_71 where bdi_attrib_1100=" + table,
				"insert into bdi_tbl_71 values (" + table + "," + quote(folder) + "," + (connection == null ? "null" : enc(connection)) + ")");
		task(task, input);
	}

	/**
	 * The platform goes in as a bare number while the table id is quoted, and ctrl_file_nm is
	 * always an empty string.
	 */
	String input(int platform, int table, String fileName, String destFolder) {
		return "{\"bdi_attrib_800\":" + platform + ",\"bdi_attrib_1100\":\"" + table + "\",\"dest_folder_path\":\"" + destFolder
				+ "\",\"file_name\":\"" + fileName + "\",\"ctrl_file_nm\":\"\"}";
	}

	@Test
	void sftpThroughTableConnectionLandsEveryMatchAndMarksItDone() throws Exception {
		// The zip entry holds plain text. Because the source's zip flag is set, only dev.txt.zip
		// matches the name dev.txt, so it alone is fetched and renamed, and dev.txt stays as it
		// was.
		Path folder = remote("dev1", "dev.txt.zip", "dev data\n", "dev.txt", "plain");
		source(731, 531, 31, 301, "dev.txt", null, null, true);
		platform(9501, 31, 1, 2, 731, folder.toString(), "{" + SFTP + ",\"db_type\":\"SFTP\"}", input(31, 731, "dev.txt", dest + "/"));
		run("main.perseus_5100.FileIngestor5100DEV", "9501", "1", "x");
		assertEquals("dev data\n", Files.readString(dest.resolve("731/DI_731_9501")));
		assertEquals(List.of("dev.txt", "dev.txt.zip.done"), names(folder));

		// two matching files both land in the task's data file
		folder = remote("dev5", "part1.txt", "one\n", "part2.txt", "two\n");
		// The source name is a bracket pattern, and both part1.txt and part2.txt match it.
		source(735, 535, 35, 305, "part[12].txt", null, null, false);
		platform(9506, 35, 1, 2, 735, folder.toString(), "{" + SFTP + ",\"db_type\":\"SFTP\"}", input(35, 735, "part[12].txt", dest + "/"));
		run("main.perseus_5100.FileIngestor5100DEV", "9506", "1", "x");
		String data = Files.readString(dest.resolve("735/DI_735_9506"));
		// Either order is accepted, because the test does not fix the order in which the two
		// matches are appended.
		assertTrue(data.equals("one\ntwo\n") || data.equals("two\none\n"), data);
		assertEquals(List.of("part1.txt.done", "part2.txt.done"), names(folder));
	}

	@Test
	void sftpToS3DestinationStagesTheDownloadOrKeepsTheRemoteFile() throws Exception {
		Path folder = remote("dev2", "stage.csv", "to stage\n");
		Harness.serviceConnectionAndStaging();
		source(732, 532, 32, 302, "stage.csv", null, null, false);
		Path landing = dest.resolve("s3:/staging/dev");
		Files.createDirectories(landing);
		platform(9502, 32, 1, 1, 732, folder.toString(), "{" + SFTP + ",\"db_type\":\"SFTP\"}",
				input(32, 732, "stage.csv", dest + "/s3://staging/dev/"));
		run("main.perseus_5100.FileIngestor5100DEV", "9502", "1", "x");
		assertEquals("to stage\n", s3("staging").getObjectAsString("staging", dest + "/dev/732/DI_732_9502"));
		// After staging, stage.csv keeps its name and gets no .done suffix.
		assertEquals(List.of("stage.csv"), names(folder));

		// a staging bucket that does not exist: the remote file is not marked done
		folder = remote("dev6", "keep.csv", "kept\n");
		// Points staging at a bucket that is never created.
		sql("update bdi_tbl_18 set bdi_attrib_215='s3://nostage/'");
		source(736, 536, 36, 306, "keep.csv", null, null, false);
		Files.createDirectories(dest.resolve("s3:/nostage/dev"));
		platform(9507, 36, 1, 2, 736, folder.toString(), "{" + SFTP + ",\"db_type\":\"SFTP\"}", input(36, 736, "keep.csv", dest + "/s3://nostage/dev/"));
		run("main.perseus_5100.FileIngestor5100DEV", "9507", "1", "x");
		assertEquals(List.of("keep.csv"), names(folder));
	}

	@Test
	void batchTypeFourTakesTheServiceConnectionAndAwsDownloadsFromS3() throws Exception {
		Path folder = remote("dev4", "svc.txt", "service\n");
		Harness.serviceConnectionAndStaging();
		source(733, 533, 33, 303, "svc.txt", null, null, false);
		// Batch type 4 with a null table connection still downloads, using the service connection
		// seeded above.
		platform(9503, 33, 4, 1, 733, folder.toString(), null, input(33, 733, "svc.txt", dest + "/"));
		run("main.perseus_5100.FileIngestor5100DEV", "9503", "1", "x");
		assertEquals("service\n", Files.readString(dest.resolve("733/DI_733_9503")));

		s3("landing").putObject("landing", "dev34/file.csv", "from s3");
		// For AWS, the bucket and directory come from platform 34's database row, while the table
		// row only supplies db_type AWS.
		Harness.database(304, 34, "bdi_attrib_224", "{" + S3 + ",\"bucket\":\"landing\",\"directory\":\"/dev34/\"}", "1", 1);
		source(734, 534, 34, 304, "file.csv", null, null, false);
		platform(9504, 34, 1, 1, 734, null, "{\"db_type\":\"AWS\"}", input(34, 734, "file.csv", dest + "/"));
		run("main.perseus_5100.FileIngestor5100DEV", "9504", "1", "x");
		// On the AWS path the file keeps the object's own name, file.csv, instead of
		// DI_<table>_<task>.
		assertEquals("from s3", Files.readString(dest.resolve("734/file.csv")));
	}

	@Test
	void twoArgumentsGiveTheErrorLine() throws Exception {
		// With only two arguments, the output must hold the argument-count line and no exception
		// text.
		String printed = run("main.perseus_5100.FileIngestor5100DEV", "9505", "1");
		assertTrue(printed.contains("Was not supplied with 3 arguments, instead received 2"));
		assertFalse(printed.contains("Exception"));
	}
}
