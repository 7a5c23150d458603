/*
 * Runs the S3-related programs end to end in child JVMs against the S3 endpoint and SFTP server
 * that Harness prepares. It covers Fileingestor5100 with an AWS source and with an SFTP source
 * staged to S3, uploads by S3Ingestor_5100, downloads by S3downloader, and AWSConnection.execute
 * called in the test's own JVM. Fileingestor5100 reports through bdi_tbl_34's status column, while
 * the other two programs report through bdiapp_task.task_status. Both use 100 for success and 25
 * for failure. Rows are deleted and then inserted, so each test can be rerun.
 */
package main.perseus_5100;

import static main.perseus_5100.Harness.S3;
import static main.perseus_5100.Harness.SFTP;
import static main.perseus_5100.Harness.database;
import static main.perseus_5100.Harness.names;
import static main.perseus_5100.Harness.remote;
import static main.perseus_5100.Harness.run;
import static main.perseus_5100.Harness.s3;
import static main.perseus_5100.Harness.source;
import static main.perseus_5100.Harness.sql;
import static main.perseus_5100.Harness.status;
import static main.perseus_5100.Harness.task;
import static main.perseus_5100.Harness.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3JobsTest {
	@TempDir
	Path dest;

	/**
	 * The pattern is rep, then _, then a # segment, then .csv. rep_1.csv and rep_22.csv match it;
	 * other.csv does not.
	 */
	static final String PATTERN = "[{\"fileSegment\":\"Fixed Text\",\"value\":\"rep\",\"delimiter\":\"_\"},"
			+ "{\"fileSegment\":\"Random Text\",\"value\":\"#\",\"delimiter\":\"\"},{\"fileSegment\":\"Ext\",\"value\":\".csv\",\"delimiter\":\"\"}]";

	/**
	 * Both ids are quoted strings in this input.
	 */
	String input(int platform, int table) {
		return "{\"bdi_attrib_800\":\"" + platform + "\",\"bdi_attrib_1100\":\"" + table + "\",\"dest_folder_path\":\"" + dest + "/\"}";
	}

	/**
	 * The upload and download programs record their status in bdiapp_task, not in bdi_tbl_34.
	 */
	static Object taskStatus(int task) throws Exception {
		return value("select task_status from bdiapp_task where task_id=" + task);
	}

	@Test
	void awsStaticNameLandsAndIsRenamedDoneMissingKeyFails() throws Exception {
		AmazonS3 s3 = s3("landing");
		s3.putObject("landing", "in21/data.csv", "a,b\n1,2\n");
		// The bucket and directory of the AWS source come from the enciphered connection in
		// bdi_attrib_224 of platform 21's database row.
		database(201, 21, "bdi_attrib_224", "{" + S3 + ",\"bucket\":\"landing\",\"directory\":\"/in21/\"}", "1,2", 1);
		source(711, 511, 21, 201, "data.csv", null, null, false);
		task(9101, input(21, 711));
		run("main.perseus_5100.Fileingestor5100", "9101", "1", "INFO");
		// The object lands under dest/<table>/ with its own name, and on S3 its key is then
		// renamed with a .done suffix.
		assertEquals("a,b\n1,2\n", Files.readString(dest.resolve("711/data.csv")));
		assertTrue(s3.doesObjectExist("landing", "in21/data.csv.done"));
		assertFalse(s3.doesObjectExist("landing", "in21/data.csv"));
		assertEquals(100, status(9101));

		// Reuses platform 21's database with a name that no key has, which fails the task.
		source(713, 513, 21, 201, "nothere.csv", null, null, false);
		task(9103, input(21, 713));
		run("main.perseus_5100.Fileingestor5100", "9103", "1", "INFO");
		assertEquals(25, status(9103));
	}

	@Test
	void awsDynamicPatternFetchesTheListedMatches() throws Exception {
		AmazonS3 s3 = s3("landing");
		for (String key : List.of("in22/rep_1.csv", "in22/rep_22.csv", "in22/other.csv"))
			s3.putObject("landing", key, key);
		database(202, 22, "bdi_attrib_224", "{" + S3 + ",\"bucket\":\"landing\",\"directory\":\"/in22/\"}", "1", 1);
		source(712, 512, 22, 202, null, PATTERN, null, false);
		task(9102, input(22, 712));
		run("main.perseus_5100.Fileingestor5100", "9102", "1", "INFO");
		// Only the two keys that match the pattern land, each keeping its name and holding its own
		// key as content.
		assertEquals(List.of("rep_1.csv", "rep_22.csv"), names(dest.resolve("712")));
		assertEquals("in22/rep_22.csv", Files.readString(dest.resolve("712/rep_22.csv")));
		assertEquals(100, status(9102));

		// a directory configured without its leading slash names the same folder
		s3.putObject("landing", "in28/rep_7.csv", "seven");
		// The directory lacks its leading slash, and the listing still finds in28/rep_7.csv.
		database(208, 28, "bdi_attrib_224", "{" + S3 + ",\"bucket\":\"landing\",\"directory\":\"in28/\"}", "1", 1);
		source(718, 518, 28, 208, null, PATTERN, null, false);
		task(9108, input(28, 718));
		run("main.perseus_5100.Fileingestor5100", "9108", "1", "INFO");
		assertEquals("seven", Files.readString(dest.resolve("718/rep_7.csv")));
		assertEquals(100, status(9108));
	}

	@Test
	void sftpIngestionToS3DestinationStagesTheMergedData() throws Exception {
		// upFile compares the merged file's bytes with the staged object's
		Path folder = remote("t1f", "rep_1.csv", "h1,h2\n1,2\n", "rep_2.csv", "h1,h2\n3,4", "rep.ctl", "2 files\n");
		Harness.serviceConnectionAndStaging();
		// For an SFTP source the connection sits in bdi_attrib_248 and carries the remote
		// directory itself.
		database(121, 23, "bdi_attrib_248", "{" + SFTP + ",\"directory\":\"" + folder + "\",\"db_type\":\"SFTP\"}", "1", 1);
		source(721, 521, 23, 121, null, PATTERN, null, false);
		sql("delete from bdi_tbl_1043 where bdi_attrib_8000=521", "insert into bdi_tbl_1043 values (521,1)");
		// The landing folder is relative and cleared first, so the staged key below begins with
		// target/it1f.
		Path landing = Path.of("target/it1f");
		Harness.clear(landing);
		task(9201, "{\"bdi_attrib_800\":\"23\",\"bdi_attrib_1100\":\"721\",\"dest_folder_path\":\"" + landing
				+ "/s3://staging/land/\",\"ctrl_file_nm\":\"rep.ctl\"}");
		run("main.perseus_5100.Fileingestor5100", "9201", "1", "INFO");
		String staged = s3("staging").getObjectAsString("staging", landing + "/land/721/DI_721_9201");
		// Splitting on the header and subtracting one counts its occurrences. Exactly one h1,h2
		// survives the merge of the two matches, and the control file's text is absent.
		assertEquals(1, staged.split("h1,h2", -1).length - 1);
		assertTrue(staged.contains("1,2\n") && staged.contains("3,4") && !staged.contains("files"));
		assertEquals(100, status(9201));

		// a staging bucket that does not exist fails the task
		sql("update bdi_tbl_18 set bdi_attrib_215='s3://nostage/'");
		// Same source and control file as before, but the dest path now names the missing bucket.
		task(9202, "{\"bdi_attrib_800\":\"23\",\"bdi_attrib_1100\":\"721\",\"dest_folder_path\":\"" + landing
				+ "/s3://nostage/land/\",\"ctrl_file_nm\":\"rep.ctl\"}");
		run("main.perseus_5100.Fileingestor5100", "9202", "1", "INFO");
		assertEquals(25, status(9202));
	}

	@Test
	void s3IngestorUploadsOnceThenFindsTheKey() throws Exception {
		// The key is dest_file_path plus the local file's extension, so up/up9301 becomes
		// up/up9301.txt.
		Path file = Files.writeString(dest.resolve("up.txt"), "upload me");
		database(203, 24, "bdi_attrib_224", "{" + S3 + ",\"bucket\":\"landing\",\"directory\":\"/up/\"}", "1", 1);
		// Removing the key first makes the first run upload to an absent key.
		s3("landing").deleteObject("landing", "up/up9301.txt");
		sql("delete from bdiapp_task where task_id=9301", "insert into bdiapp_task(task_id) values (9301)");
		String json = "{\"platform_id\":24,\"file_id\":\"" + file + "\",\"dest_file_path\":\"up/up9301\"}";
		// S3Ingestor_5100 takes the JSON as its fourth argument: platform_id picks the database
		// row, file_id is the local file and dest_file_path is the key.
		run("main.perseus_5100.S3Ingestor_5100", "9301", "1", "INFO", json);
		assertEquals("upload me", s3("landing").getObjectAsString("landing", "up/up9301.txt"));
		assertEquals(100, taskStatus(9301));
		// The second run finds the key already there and records 25.
		run("main.perseus_5100.S3Ingestor_5100", "9301", "1", "INFO", json);
		assertEquals(25, taskStatus(9301));
	}

	@Test
	void s3IngestorFailsTheTaskWhenTheFileIsMissingOrTheKeyIsWrong() throws Exception {
		database(203, 24, "bdi_attrib_224", "{" + S3 + ",\"bucket\":\"landing\",\"directory\":\"/up/\"}", "1", 1);
		sql("delete from bdiapp_task where task_id in (9302,9303)", "insert into bdiapp_task(task_id) values (9302),(9303)");
		// A local file that does not exist fails the task.
		run("main.perseus_5100.S3Ingestor_5100", "9302", "1", "INFO",
				"{\"platform_id\":24,\"file_id\":\"" + dest.resolve("gone.txt") + "\",\"dest_file_path\":\"up/up9302\"}");
		assertEquals(25, taskStatus(9302));

		Path file = Files.writeString(dest.resolve("up.txt"), "upload me");
		// Platform 29's row differs only in its access key, which the S3 calls reject.
		database(209, 29, "bdi_attrib_224", "{" + S3.replace("\"access_key\":\"S3RVER\"", "\"access_key\":\"nobody\"")
				+ ",\"bucket\":\"landing\",\"directory\":\"/up/\"}", "1", 1);
		run("main.perseus_5100.S3Ingestor_5100", "9303", "1", "INFO", "{\"platform_id\":29,\"file_id\":\"" + file + "\",\"dest_file_path\":\"up/up9303\"}");
		assertEquals(25, taskStatus(9303));
	}

	@Test
	void s3DownloaderFetchesTheKeyThatHoldsTheFileIdOrFails() throws Exception {
		s3("landing").putObject("landing", "down/dl9401.txt", "download me");
		database(204, 25, "bdi_attrib_224", "{" + S3 + ",\"bucket\":\"landing\",\"directory\":\"/down/\"}", "1", 1);
		sql("delete from bdiapp_task where task_id in (9401,9402)", "insert into bdiapp_task(task_id) values (9401),(9402)");
		// file_id dl9401 is found as part of the key down/dl9401.txt under the configured
		// directory, and the object is written to dest_file_path.
		run("main.perseus_5100.S3downloader", "9401", "1", "INFO",
				"{\"platform_id\":25,\"file_id\":\"dl9401\",\"dest_file_path\":\"" + dest.resolve("got.txt") + "\"}");
		assertEquals("download me", Files.readString(dest.resolve("got.txt")));
		assertEquals(100, taskStatus(9401));

		// of two keys that hold the file id, the first is kept
		s3("landing").putObject("landing", "down/dl9403.txt", "this one");
		s3("landing").putObject("landing", "down/dl9403.txt.old", "old copy");
		// Task 9401 is reused; only the downloaded content is checked.
		run("main.perseus_5100.S3downloader", "9401", "1", "INFO",
				"{\"platform_id\":25,\"file_id\":\"dl9403\",\"dest_file_path\":\"" + dest.resolve("got3.txt") + "\"}");
		assertEquals("this one", Files.readString(dest.resolve("got3.txt")));

		// no key holds the file id: a file left by an earlier run does not count
		Files.writeString(dest.resolve("none.txt"), "earlier run");
		// none.txt already exists, yet the status must be 25, so success depends on finding a key
		// and not on the file being present.
		run("main.perseus_5100.S3downloader", "9402", "1", "INFO",
				"{\"platform_id\":25,\"file_id\":\"no-such-9402\",\"dest_file_path\":\"" + dest.resolve("none.txt") + "\"}");
		assertEquals(25, taskStatus(9402));
	}

	@Test
	void awsConnectionExecuteFetchesTheTableFile() throws Exception {
		s3("landing").putObject("landing", "tables/customers.txt", "c1\nc2\n");
		database(205, 26, "bdi_attrib_224", "{" + S3 + ",\"bucket\":\"landing\",\"directory\":\"/tables/\"}", "1", 1);
		// Passes the folder, a null, the table name, fixed flags and database id 205 as a string.
		// It returns true once customers.txt is fetched from that database's directory.
		assertTrue(AWSConnection.execute(dest.toString(), null, "customers", 0, 1, 1, 1, 0, "205"));
		assertEquals("c1\nc2\n", Files.readString(dest.resolve("customers.txt")));
		// A table with no object and a database id with no row both return false rather than
		// throwing.
		assertFalse(AWSConnection.execute(dest.toString(), null, "suppliers", 0, 1, 1, 1, 0, "205"));
		assertFalse(AWSConnection.execute(dest.toString(), null, "customers", 0, 1, 1, 1, 0, "999"));
	}
}
