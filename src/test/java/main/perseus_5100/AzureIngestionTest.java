/*
 * Checks that Fileingestor5100 copies a file named by a source row from a Blob Storage connection
 * into the task's destination folder, and that a name with no matching blob fails the task. The
 * Harness helpers seed the database, source and task rows in that order, run the program in a
 * child JVM, and then read the task status: 100 means done and 25 means failed.
 */
package main.perseus_5100;

import static main.perseus_5100.Harness.database;
import static main.perseus_5100.Harness.run;
import static main.perseus_5100.Harness.source;
import static main.perseus_5100.Harness.status;
import static main.perseus_5100.Harness.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// runs the azure-setup stand-in jar that stubs/services.sh builds in the project folder, with its default storage root
class AzureIngestionTest {

	@Test
	void blobPresentLandsBlobAbsentFailsTheTask(@TempDir Path dest) throws Exception {
		// The two folders under the blob root must be the accountName and container name given in
		// the connection JSON below, acct41 and cont.
		Path container = Files.createDirectories(Path.of("/var/lib/perseus-5100/blob/acct41/cont"));
		Files.writeString(container.resolve("blob.csv"), "blob,data\n");
		database(401, 41, "bdi_attrib_224", "{\"db_type\":\"Blob Storage\",\"accountkey\":\"k\",\"accountName\":\"acct41\","
				+ "\"container name\":\"cont\",\"directory\":\"/in\"}", "1", 1);
		source(741, 541, 41, 401, "blob.csv", null, null, false);
		task(9601, "{\"bdi_attrib_800\":\"41\",\"bdi_attrib_1100\":\"741\",\"dest_folder_path\":\"" + dest + "/\"}");
		run("main.perseus_5100.Fileingestor5100", "9601", "1", "INFO");
		assertEquals("blob,data\n", Files.readString(dest.resolve("741/blob.csv")));
		assertEquals(100, status(9601));

		// The second source reuses database 401, but no blob called absent.csv exists in the
		// container.
		source(742, 542, 41, 401, "absent.csv", null, null, false);
		task(9602, "{\"bdi_attrib_800\":\"41\",\"bdi_attrib_1100\":\"742\",\"dest_folder_path\":\"" + dest + "/\"}");
		run("main.perseus_5100.Fileingestor5100", "9602", "1", "INFO");
		assertEquals(25, status(9602));
	}
}
