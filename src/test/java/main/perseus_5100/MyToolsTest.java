/*
 * Tests MyTools.MergeFiles, which joins the listed files from an input folder into one output
 * file. With header flag 1 it drops the first line of every file after the first; with flag 0 it
 * keeps every line.
 */
package main.perseus_5100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedWriter;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyToolsTest {

	/**
	 * b.csv has no trailing newline, yet the expected lines still keep 2 and the next file's first
	 * line apart.
	 */
	static List<String> merge(Path dir, int headerFlag) throws Exception {
		Files.writeString(dir.resolve("a.csv"), "id\n1\n");
		Files.writeString(dir.resolve("b.csv"), "id\n2");
		Files.writeString(dir.resolve("c.csv"), "id\n3\n");
		MyTools.MergeFiles(List.of("a.csv", "b.csv", "c.csv"), dir.resolve("all.csv").toString(), dir + "/", headerFlag);
		return Files.readAllLines(dir.resolve("all.csv"));
	}

	@Test
	void mergeWithHeaderFlagKeepsTheFirstHeaderOnly(@TempDir Path dir) throws Exception {
		assertEquals(List.of("id", "1", "2", "3"), merge(dir, 1));
	}

	@Test
	void mergeWithoutHeaderFlagKeepsEveryLine(@TempDir Path dir) throws Exception {
		assertEquals(List.of("id", "1", "id", "2", "id", "3"), merge(dir, 0));
	}

	@Test
	void missingInputOrOutputFolderFailsTheMerge(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a.csv"), "id\n1\n");
		// A missing input file surfaces as IOException, while a missing output folder surfaces as
		// UncheckedIOException.
		assertThrows(IOException.class, () -> MyTools.MergeFiles(List.of("a.csv", "gone.csv"), dir.resolve("all.csv").toString(), dir + "/", 1));
		assertThrows(UncheckedIOException.class, () -> MyTools.MergeFiles(List.of("a.csv"), dir.resolve("no/all.csv").toString(), dir + "/", 1));
	}

	@Test
	void mergeAbove100MBGoesThroughHadoop(@TempDir Path dir) throws Exception {
		// Each file has a 3-byte header plus 51 × 1024 rows of 1024 bytes, which is 53,477,379
		// bytes, so the two together pass 100 MB.
		String row = "x".repeat(1023) + "\n";
		for (String name : List.of("big1.csv", "big2.csv"))
			try (BufferedWriter out = Files.newBufferedWriter(dir.resolve(name))) {
				out.write("id\n");
				for (int i = 0; i < 51 * 1024; i++)
					out.write(row);
			}
		long each = Files.size(dir.resolve("big1.csv"));
		Path merged = dir.resolve("big.csv");
		MyTools.MergeFiles(List.of("big1.csv", "big2.csv"), merged.toString(), dir + "/", 1);
		// The merged size is both files minus one header: 2 × 53,477,379 − 3 = 106,954,755 bytes.
		assertEquals(2 * each - "id\n".length(), Files.size(merged));
		try (BufferedReader in = Files.newBufferedReader(merged)) {
			assertEquals(1, in.lines().filter("id"::equals).count());
		}
		// For these large files a missing output folder gives IOException, not the
		// UncheckedIOException seen for small files.
		assertThrows(IOException.class, () -> MyTools.MergeFiles(List.of("big1.csv", "big2.csv"), dir.resolve("no/big.csv").toString(), dir + "/", 1));
	}
}
