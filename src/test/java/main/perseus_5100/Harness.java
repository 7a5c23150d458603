package main.perseus_5100;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

// Test helper: rows in the metadata database, the programs run as the README runs them (a child JVM each),
// folders on the SFTP server and buckets on the S3 stand-in that stubs/services.sh starts.
final class Harness {
	/**
	 * These credentials and port belong to the SFTP server that stubs/services.sh starts.
	 */
	static final String SFTP = "\"host\":\"localhost\",\"port\":\"2222\",\"login\":\"perseus-sftp\",\"pwd\":\"perseus-sftp\"";
	static final String S3 = "\"db_type\":\"AWS\",\"access_key\":\"S3RVER\",\"secret_key\":\"S3RVER\",\"region\":\"us-east-1\"";

	static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/perseus", "perseus", "perseus");
	}

	/**
	 * Each call opens one connection and runs the statements in order. JDBC auto-commit is on by
	 * default, so each statement commits by itself.
	 */
	static void sql(String... statements) throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			for (String statement : statements)
				s.executeUpdate(statement);
		}
	}

	static Object value(String query) throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			// Returns the first column of the first row, or null when the query returns no rows.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	// the SQL that enciphers a connection's JSON the way Decrypt deciphers it
	static String enc(String json) {
		// The JSON is spliced into a quoted SQL literal, so it must not contain a single quote.
		return "TO_BASE64(AES_ENCRYPT('" + json + "','perseus5100-key!'))";
	}

	static void task(int task, String input) throws SQLException {
		// The input is spliced inside single quotes, so task inputs must not contain one.
		sql("delete from bdi_tbl_34 where bdi_attrib_560=" + task,
				"insert into bdi_tbl_34(bdi_attrib_560,bdi_attrib_562) values (" + task + ",'" + input + "')");
	}

	static Object status(int task) throws SQLException {
		return value("select bdi_attrib_569 from bdi_tbl_34 where bdi_attrib_560=" + task);
	}

	// a database of a platform, its connection enciphered in the given column
	static void database(int database, int platform, String column, String json, String accessType, int batch) throws SQLException {
		// Deleting by database id or by platform id leaves at most this one database row for the
		// platform.
		sql("delete from bdi_tbl_1020 where bdi_attrib_223=" + database + " or bdi_attrib_170=" + platform,
				"insert into bdi_tbl_1020(bdi_attrib_223,bdi_attrib_170," + column + ",bdi_attrib_242,bdi_attrib_247) values (" + database + ","
						+ platform + "," + enc(json) + ",'" + accessType + "'," + batch + ")");
	}

	// a source with a static name or a dynamic pattern, and its table; compressed sources end in .zip
	static void source(int table, int source, int platform, int database, String name, String pattern, String folder, boolean zip)
			throws SQLException {
		// The bdi_tbl_420 row with id 3, which every bdi_tbl_1430 row here refers to, is rewritten
		// on each call.
		sql("delete from bdi_tbl_1161 where bdi_attrib_8000=" + source, "delete from bdi_tbl_1071 where bdi_attrib_1100=" + table,
				"delete from bdi_tbl_1430 where bdi_attrib_8000=" + source,
				"insert into bdi_tbl_1161(bdi_attrib_8000,bdi_attrib_170,bdi_attrib_223,bdi_attrib_8007,bdi_attrib_8006) values (" + source + ","
						+ platform + "," + database + "," + quote(name) + "," + quote(pattern) + ")",
				"insert into bdi_tbl_1071(bdi_attrib_1100,bdi_attrib_8000,bdi_attrib_1768) values (" + table + "," + source + "," + quote(folder) + ")",
				"insert into bdi_tbl_1430 values (" + source + "," + (zip ? 1 : 0) + ",3,0,null)",
				"delete from bdi_tbl_420 where bdi_attrib_1802=3", "insert into bdi_tbl_420 values ('bdi_tbl_430','bdi_attrib_902',3,'zip')");
	}

	// the service connection (bdi_tbl_1018, platform 3) and the staging bucket with its keys
	static void serviceConnectionAndStaging() throws SQLException {
		// These three tables are emptied, so only staging entry 99 exists afterwards. A test that
		// changes bdi_tbl_18 is undone by the next call.
		sql("delete from bdi_tbl_1018 where bdi_attrib_170=3", "insert into bdi_tbl_1018 values (3," + enc("{" + SFTP + "}") + ")",
				"delete from bdi_tbl_47", "insert into bdi_tbl_47 values ('S3RVER','S3RVER','us-east-1')", "delete from bdi_tbl_18",
				"insert into bdi_tbl_18 values (99,'s3://staging/')", "delete from bdi_tbl_19", "insert into bdi_tbl_19 values (99,2)");
		// Creates the staging bucket if it is absent.
		s3("staging");
	}

	static String quote(String value) {
		// Null becomes an unquoted SQL null. Quotes inside the value are not escaped.
		return value == null ? "null" : "'" + value + "'";
	}

	// a fresh folder on the SFTP server, writable by its user, with files given as name, content
	static Path remote(String folder, String... files) throws Exception {
		Path dir = Paths.get("/srv/perseus-sftp", folder);
		clear(dir);
		Files.createDirectories(dir);
		// The program renames remote files to .done, which needs write access to the folder for
		// the SFTP user.
		Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
		// Files are given in name and content pairs. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i += 2)
			Files.write(dir.resolve(files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	static void clear(Path dir) throws Exception {
		if (Files.exists(dir))
			try (Stream<Path> walk = Files.walk(dir)) {
				// Reverse order deletes children before their folders. Failed deletes are ignored.
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	static List<String> names(Path dir) throws Exception {
		try (Stream<Path> list = Files.list(dir)) {
			// The names are sorted so lists compare the same whatever order the server lists them
			// in.
			return list.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	static AmazonS3 s3(String bucket) {
		AmazonS3 s3 = AmazonS3ClientBuilder.standard().withRegion("us-east-1")
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build();
		if (s3.listBuckets().stream().noneMatch(b -> b.getName().equals(bucket)))
			s3.createBucket(bucket);
		return s3;
	}

	// runs a program's main in a child JVM from the project folder, as the README does, and answers what it printed
	static String run(String mainClass, String... args) throws Exception {
		// The child runs with the same java binary and classpath as the tests.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcom.amazonaws.sdk.disableCertChecking=true", "-Daws.java.v1.disableDeprecationAnnouncement=true", "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		// Output goes to a file rather than a pipe, so a child that prints a lot cannot block on a
		// full pipe buffer.
		Path log = Files.createTempFile("perseus-run", ".log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		// A run still going after 120 s is killed. Its log is still printed before the assertion
		// fails.
		if (!ended)
			process.destroyForcibly();
		String printed = Files.readString(log);
		System.out.println(String.join(" ", args) + ":\n" + printed);
		assertTrue(ended, mainClass + " " + String.join(" ", args) + " still running after 120 s");
		return printed;
	}
}
