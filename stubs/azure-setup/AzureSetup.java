/*
 * Stand-in for azure-setup-0.0.1-SNAPSHOT-jar-with-dependencies.jar, the platform's Azure Blob downloader
 * (a host program that can't be had here). A local folder stands in for the storage account:
 * it copies <root>/<accountName>/<container>/<file> into absPath and exits 0, or exits 1 when there is no such file.
 * The root is the environment variable PERSEUS_BLOB_ROOT, by default /var/lib/perseus-5100/blob.
 * Arguments: <table> <accountkey> <accountName> <container> <absPath> <task> <file name> <dynamic flag>
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class AzureSetup {

	public static void main(String[] args) throws Exception {
		String root = System.getenv().getOrDefault("PERSEUS_BLOB_ROOT", "/var/lib/perseus-5100/blob");
		Path blob = Paths.get(root, args[2], args[3], args[6]);
		if (!Files.isRegularFile(blob)) {
			System.out.println("No blob " + blob);
			System.exit(1);
		}
		Files.createDirectories(Paths.get(args[4]));
		Files.copy(blob, Paths.get(args[4], args[6]), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("Downloaded " + blob + " to " + args[4]);
	}
}
