package main.perseus_5100;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.edm.internal.DbUtil;
import com.edm.internal.Decrypt;
import com.edm.internal.InsertUpdateTasks;
import com.edm.internal.JsonToMapConveter;
import com.edm.internal.LogBack;
import com.edm.internal.OdppJanus;
import com.edm.internal.model.OdppJanusResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps the SFTP connection JSON and the task id between calls, so one instance serves
 * one task run; main creates exactly one.
 */
public class FileIngestor5100DEV {
	/**
	 * Shared by every instance and every download thread; fileIngest replaces it with a new
	 * LogBack before querying, and main calls dropCollection on it after the run.
	 */
	private static LogBack logger = new LogBack();
	/**
	 * Set by runSFTP before any session is opened; generateSession reads login, host, port and pwd
	 * from it, and all download threads read the same object.
	 */
	JSONObject connectionInfo = null;
	/**
	 * Parsed from the first argument; download threads read it to name the combined file
	 * DI_<table>_<task>.
	 */
	Integer taskId;
	/**
	 * Static, so shared across instances; the listing loop overwrites it for each matched entry,
	 * leaving the size of the last match.
	 */
	static long sourceFileSize = 0;

	/**
	 * Expects exactly three arguments, the first two numeric; they are parsed before the try
	 * block, so a non-numeric value throws NumberFormatException out to main instead of reaching
	 * the catch.
	 */
	public void fileIngest(String args[]) {
		if (args.length != 3) {
			logger.error("Was not supplied with 3 arguments, instead received " + args.length);
			return;
		}
		taskId = Integer.parseInt(args[0]);
		Integer orgId = Integer.valueOf(args[1]);
		JSONObject folderData = null;
		JSONObject argMeta = null;
		try {
			logger = new LogBack();
			// The argument JSON must hold bdi_attrib_1100, dest_folder_path, file_name and
			// bdi_attrib_800; a missing key throws JSONException, and an empty result makes get(0)
			// throw, both handled by the catch below.
			List<Map<String, Object>> data = DbUtil.getQueryResult(logger, "select bdi_attrib_562 from bdi_tbl_34 where bdi_attrib_560 = "+taskId, null);
			String result = data.get(0).get("bdi_attrib_562").toString();
			argMeta = new JSONObject(result);
			String bdiTable = argMeta.getString("bdi_attrib_1100");
			String destFolder = argMeta.getString("dest_folder_path");
			String remoteFileName = argMeta.getString("file_name");
			logger.info("Arg data : " + argMeta.toString());
			// Only the first row's bdi_attrib_807, cast to an unsigned number, is used to choose
			// the route below.
			List<Map<String, Object>> batchResult = DbUtil.getQueryResult(logger,
					"select CAST(bdi_attrib_807 as UNSIGNED)as bdi_attrib_807 from bdi_tbl_41 where bdi_attrib_800 = "
							+ argMeta.get("bdi_attrib_800"),
					null);
			logger.info("Batch Result: " + batchResult.toString());
			OdppJanus odppJanus = new OdppJanus();

			String query2 = "select bdi_attrib_1768,bdi_attrib_1702 from bdi_tbl_71 where bdi_attrib_1100 = "
					+ bdiTable;
			// The folder row supplies the remote directory (bdi_attrib_1768) and the encrypted
			// connection JSON (bdi_attrib_1702); only the first row is kept.
			OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100, query2);
			System.out.println(resp2.getData());
			List<Map<String, Object>> folder = JsonToMapConveter.getObject(resp2.getData());
			folderData = new JSONObject(folder.get(0));
			logger.info("Folder meta data : " + folderData.toString());
			logger.info("Batch Service Type "+batchResult.get(0).get("bdi_attrib_807"));
			// The value is compared as text, so 4 and only 4 takes this branch; every other value
			// uses the folder's own decrypted connection settings.
			if (batchResult.get(0).get("bdi_attrib_807").toString().contentEquals("4")) {
				// Service batch: an s3 remote directory goes through AWS, anything else through SFTP
				if (folderData.isNull("bdi_attrib_1768") || !folderData.getString("bdi_attrib_1768").contains("s3:")) {
					// true tells runSFTP to load the service connection from bdi_tbl_1018 instead
					// of the folder data.
					runSFTP(folderData, argMeta, true);
				} else {
					logger.info("Running AWS function");
					downloadFileFromAWS(logger, taskId, destFolder, bdiTable, remoteFileName);
				}

			} else {
				// A null or absent bdi_attrib_1702 becomes an empty string, which leads to the
				// error branch with no transfer.
				String encrypted = (!folderData.isNull("bdi_attrib_1702") ? folderData.getString("bdi_attrib_1702") : "");
				if (!encrypted.isEmpty()) {
					// The decrypted text must be a JSON object; db_type is compared
					// case-insensitively, and a missing db_type gives an empty string that falls
					// through to SFTP.
					JSONObject decryptedJson = new JSONObject(Decrypt.getDeciphered(encrypted));
					String dbType = decryptedJson.optString("db_type");
					// runSFTP reads this key back when it is called with service set to false.
					folderData.put("connectionInfo", decryptedJson);
					logger.info("Updated folderData with connectionInfo of db_type " + dbType);
					if (dbType.equalsIgnoreCase("AWS")) {
						logger.info("Running AWS");
						downloadFileFromAWS(logger, taskId, destFolder, bdiTable, remoteFileName);
					} else if (dbType.equalsIgnoreCase("AZURE")) {
						// The Azure route only logs; no file is fetched.
						logger.info("Running Azure");
					} else {
						runSFTP(folderData, argMeta,false);
					}
				} else {
					logger.error("1702 is blank");
				}
			}
		} catch (Exception e) {
			logger.stackTrace(e);
			updateSQLError("Input Parameters Error");
		}
	}

	/**
	 * Loads SSH settings into the connectionInfo field, opens the listing session named Main and
	 * hands the folder's remote directory to downloadFileViaSFTP, which closes that session on
	 * both its success and error paths.
	 */
	private void runSFTP(JSONObject folderMeta, JSONObject argMeta,boolean service) {
		logger.info("Running SFTP");
		if(service) {
			// Service connections come from the bdi_tbl_1018 row whose bdi_attrib_170 is 3; only
			// the first row is read, and decrypted text that is not valid JSON stops the method
			// before any session is opened.
			List<Map<String, Object>> fetchConnectionData = DbUtil.getQueryResult(logger, 
					"select bdi_attrib_3000 from bdi_tbl_1018 where bdi_attrib_170 = 3", null );
			String decryptedConnection = Decrypt.getDeciphered((String) fetchConnectionData.get(0).get("bdi_attrib_3000"));
			try {
				connectionInfo = new JSONObject(decryptedConnection);
			} catch (JSONException e) {
				logger.error("Unable to convert hive Decrypted string to JSON " + e);
				return;
			}
		} else {
		try {
			// Uses the object fileIngest stored under connectionInfo; a missing key logs the stack
			// trace and returns without connecting.
			connectionInfo = folderMeta.getJSONObject("connectionInfo");
		} catch (JSONException e1) {
			StringWriter sw = new StringWriter();
			e1.printStackTrace(new PrintWriter(sw));
			logger.error(sw.toString());
			return;
		}
		}
		logger.info("Connection Info -> host " + connectionInfo.optString("host"));

		JSONObject sessionData = new JSONObject();
		// If connecting fails, generateSession leaves sessionData without an sftp entry, so the
		// lookup in downloadFileViaSFTP throws and goes to its catch.
		generateSession(sessionData, "Main");

		try {
			// getString throws if bdi_attrib_1768 is null, and the catch below logs it.
			downloadFileViaSFTP(sessionData, folderMeta.getString("bdi_attrib_1768"), argMeta);
		} catch (Exception e) {
			logger.error("Could not retrieve Remote Directory");
			logger.stackTrace(e);
		}
	}

	/**
	 * Lists rDirectory on the Main session, starts one thread per entry accepted by
	 * matchPattern.isMatched, waits for all of them with join and then closes the Main session;
	 * each thread opens its own session, so the downloads run in parallel.
	 */
	private void downloadFileViaSFTP(JSONObject sessionData, String rDirectory, JSONObject argMeta) {
		logger.info("Downloading files from remote server...");
		try {
			List<Map<String, Object>> batchResult = DbUtil.getQueryResult(logger,
					"select CAST(bdi_attrib_807 as UNSIGNED)as bdi_attrib_807, bdi_attrib_708, bdi_attrib_709 from bdi_tbl_41 where bdi_attrib_800 = "
							+ argMeta.get("bdi_attrib_800"),
					null);
			String destFolder = argMeta.getString("dest_folder_path");
			String rFolderName = argMeta.getString("bdi_attrib_1100");
			String ctrlFile = argMeta.getString("ctrl_file_nm");
			System.out.println(argMeta.toString());

			// Null columns default to 0; the cast unboxes the column value, so a non-null value
			// has to come back as an Integer.
			int autoDelete = batchResult.get(0).get("bdi_attrib_709") != null ? (int) batchResult.get(0).get("bdi_attrib_709") : 0;
			int dataAccessType = batchResult.get(0).get("bdi_attrib_708") != null ? (int) batchResult.get(0).get("bdi_attrib_708") :0;

			List<String> suffixes = null;
			try {
				// If the lookup throws, suffixes stays null and is still passed to the matcher.
				suffixes = check_if_file_hascompression(rFolderName);
			} catch (Exception e1) {
				logger.error("Issue with checking if file is compressed");
				logger.stackTrace(e1);
			}

			ChannelSftp sftp = (ChannelSftp) sessionData.get("sftp");
			Vector<ChannelSftp.LsEntry> list = sftp.ls(rDirectory);
			logger.info("Scanning remote directory(" + rDirectory + ") for match(s)...");

			ArrayList<Thread> threadPool = new ArrayList<Thread>();
			// Removes any combined file left by an earlier run of this task before threads start
			// appending, so the result holds only this run's parts.
			new File(destFolder + "/" + rFolderName + "/DI_" + rFolderName + "_" + taskId).delete();

			for (ChannelSftp.LsEntry file : list) {
				// An entry is downloaded only when matchPattern.isMatched accepts its name given
				// the task's file_name, the suffix list and 0.
				if (matchPattern.isMatched(file.getFilename(), argMeta.getString("file_name"), suffixes,0)) {
					sourceFileSize = file.getAttrs().getSize();
					logger.info("Downloading " + file.getFilename());
					// The lambda captures this iteration's entry; each started thread is kept so
					// the loop below can wait for it.
					Thread newThread = new Thread(() -> downloadFileSFTP(file, destFolder, rFolderName, rDirectory, autoDelete, dataAccessType, ctrlFile));
					newThread.start();
					threadPool.add(newThread);
				}
			}
			logger.info("Waiting for thread completion...");
			// Joining in start order still waits for every thread; an interrupt while waiting is
			// logged, that thread is interrupted and the loop moves on to the next one.
			for (Thread thread : threadPool) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					logger.error("Unable to join threads...");
					logger.stackTrace(e);
					thread.interrupt();
				}
			}
			logger.info("Threads complete");
			disconnectSession(sessionData);
		} catch (Exception e) {
			logger.error("Data File Transfer Error");
			logger.stackTrace(e);
			disconnectSession(sessionData);
			// Update error in log
			updateSQLError("*********Data File transfer Error*********");
		}
	}

	/**
	 * Runs on its own thread with its own session: downloads the entry into a part file beside the
	 * combined file, compares sizes and, only on a match, appends the part to the combined file
	 * and deletes it. Any failure is logged and this thread's session closed without affecting the
	 * other threads.
	 */
	private void downloadFileSFTP(ChannelSftp.LsEntry file, String destFolder, String rFolderName, String rDirectory, int autoDelete, int dataAccessType, String ctrlFile) {
		JSONObject sessionData = new JSONObject();
		try {

			// Creating a new seesion for each thread.
			generateSession(sessionData, file.getFilename());
			ChannelSftp downloadChannel = (ChannelSftp) sessionData.get("sftp");

			// Avoids a doubled slash: destFolder /data/ with table 77 gives /data/77, and /data
			// gives the same.
			String absPath = destFolder+rFolderName;
			if(!destFolder.endsWith("/")) {
				absPath = destFolder+'/'+rFolderName;
			}
			logger.info("Absolute path = "+absPath);
			File new_dir = new File(absPath);
			// mkdir creates only the last directory and returns false if it already exists, which
			// is expected when several threads reach this line.
			new_dir.mkdir();
			// Combined file for the task, e.g. /data/77/DI_77_9 for table 77 and task 9; every
			// thread appends to this same path.
			String localDir = absPath+"/DI_"+rFolderName+"_"+taskId;
			// each thread downloads into a file of its own, then adds it to the task's data file
			String localPart = localDir + "." + file.getFilename();
			logger.info("Downloading " + file.getFilename() + " into " + localDir);

			System.out.println(file);
			// Joined the same way as the local path: directory /in and entry a.csv give /in/a.csv.
			String remoteFile = rDirectory + file.getFilename();
			if(!rDirectory.endsWith("/")) {
				remoteFile = rDirectory+"/" +file.getFilename();
			}
			logger.info("remoteFile = "+remoteFile);
			logger.info("localDir = "+localDir);

			// ChannelSftp.get writes the remote file to localPart, replacing any earlier content
			// at that path.
			downloadChannel.get(remoteFile, localPart);		

			// A size mismatch logs and leaves the part file on disk; it is neither appended nor
			// marked done.
			if(!filesAreSameSize(file.getAttrs().getSize(), localPart)) {
				logger.error("Mismatching file sizes for file " + file.getFilename());
			} else {
				// The class-wide lock lets one thread at a time append, delete its part and
				// upload, so parts never interleave; the combined file grows in finish order, not
				// listing order.
				synchronized (FileIngestor5100DEV.class) {
					// Append mode keeps what earlier threads wrote, and try-with-resources closes
					// the stream before the part is deleted.
					try (OutputStream out = new FileOutputStream(localDir, true)) {
						Files.copy(Paths.get(localPart), out);
					}
					Files.delete(Paths.get(localPart));
					// The combined file is uploaded as it stands after this append, so with
					// several matches it is uploaded once per part; UploadS3file throws
					// IllegalStateException on failure, which the catch below handles.
					if(destFolder.toLowerCase().contains("s3://")) {
						UploadS3file(absPath,rFolderName,ctrlFile, taskId);
						logger.info("UploadS3file function done");
					}
				}
				// If autoDelete is off and data access type is 2, mark the remote file as done
				if (autoDelete == 0 && dataAccessType == 2) {
					// Runs on this thread's channel after the part has been appended, outside the
					// lock.
					downloadChannel.rename(remoteFile, remoteFile + ".done");
					logger.info("Marked " + remoteFile + " as done.");
				}
			}
			disconnectSession(sessionData);
		} catch (Exception e) {
			logger.error("Error while downloading file in thread! "+e);
			logger.stackTrace(e);
			disconnectSession(sessionData);
			// Update error in log
			updateSQLError("*********Thread Data Source Platform connectivity errors*********");
		}
	}

	/**
	 * Fetches the folder's encrypted S3 connection, decrypts it and downloads directory plus
	 * remoteFileName from the bucket into <destFolder>/<table>/<remoteFileName>. JSON and
	 * decryption errors are thrown to fileIngest; transfer errors are logged here.
	 */
	private void downloadFileFromAWS(LogBack logger, int taskId, String destFolder, String rFolderName, String remoteFileName) throws JSONException, JsonProcessingException {
		String awsParams = null;
		
		String absPath = destFolder + rFolderName;
		if (!destFolder.endsWith("/")) {
			absPath = destFolder + '/' + rFolderName;
		}
		logger.info("Absolute path = " + absPath);
		File new_dir = new File(absPath);
		new_dir.mkdir();
		String absPathToRemoteFile = absPath + "/" + remoteFileName;
		File file = new File(absPathToRemoteFile);
		OdppJanus odppJanus = new OdppJanus();
		// The subquery maps the table to its bdi_attrib_8000; coalesce takes bdi_tbl_1018's
		// bdi_attrib_3000 when the left join finds a row, else bdi_attrib_224.
		String query2 = " select coalesce(s.bdi_attrib_3000,bdi_attrib_224) as bdi_attrib_3000 from bdi_tbl_1161 a left outer join bdi_tbl_1018 as s on a.bdi_attrib_170 = s.bdi_attrib_170 "
				+ " inner join bdi_tbl_1020 as c ON a.bdi_attrib_223 = c.bdi_attrib_223 "
				+ "  where a.bdi_attrib_8000 = (select bdi_attrib_8000 from bdi_tbl_1071 where bdi_attrib_1100 = " + rFolderName + ")";
		OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100, query2);
		System.out.println(resp2.getData());
		List<Map<String, Object>> encryptedConnection = JsonToMapConveter.getObject(resp2.getData());
		String accessKey = null;
		String secretKey = null;
		String regionId = null;
		String directory = null;
		String bucket = null;

		// With several rows, the last row's decrypted value wins; with none, awsParams stays null
		// and building the JSONObject below fails.
		for (Map<String, Object> connectionResult : encryptedConnection) {
			awsParams = Decrypt.getDeciphered((String) connectionResult.get("bdi_attrib_3000"));
		}
		// The decrypted JSON must contain access_key, secret_key, region, directory and bucket; a
		// missing key throws JSONException to the caller.
		JSONObject jsonObj = new JSONObject(awsParams);
		accessKey = jsonObj.get("access_key").toString();
		secretKey = jsonObj.get("secret_key").toString();
		regionId = jsonObj.get("region").toString();
		directory = jsonObj.get("directory").toString();
		bucket = jsonObj.get("bucket").toString();

		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
		AmazonS3 s3Client = AmazonS3ClientBuilder.standard().withRegion(regionId)
				.withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).disableChunkedEncoding().build();
		// One leading slash is stripped and the name appended as is, so the directory needs its
		// own trailing slash: /in/ and a.csv give the key in/a.csv.
		String fileToDownload = directory.replaceFirst("^/", "") + remoteFileName;
		TransferManager transferManager = TransferManagerBuilder.standard().withS3Client(s3Client).build();
		try {
			try {

				// TransferManager processes all transfers asynchronously, so this call returns
				// immediately.
				Download downloadFile = transferManager.download(bucket, fileToDownload, file);
				// waitForCompletion blocks until the transfer ends and throws on failure; an
				// AmazonServiceException is recorded here and the manager still shut down, while
				// other failures go to the outer catch.
				downloadFile.waitForCompletion();
				logger.info("File download successful!");
			} catch (AmazonServiceException e) {
				System.err.println(e.getErrorMessage());
				updateSQLError("Could not download file from s3");
			}
			// shutdownNow also shuts down the S3 client the manager was built with, so neither is
			// reused afterwards.
			transferManager.shutdownNow();
			logger.info("Shutting down the connection to S3");
		} catch (Exception error) {
			logger.error(error.getMessage());
			error.printStackTrace();
			updateSQLError("Could not make connection to S3");
			transferManager.shutdownNow();
			InsertUpdateTasks.updateActivityLog(null, null, "5100", "File Ingestion", "File", Integer.parseInt(rFolderName), taskId, 1, 1, false, 0, "File Ingestion to Table " + rFolderName + " Error",null);
		}

	}

	/**
	 * Uploads the task's combined file, plus its control file when one is named, to the bucket
	 * configured in bdi_tbl_18 with credentials from bdi_tbl_47. Any failure is logged, written to
	 * the activity log and rethrown as IllegalStateException, which the calling download thread
	 * catches.
	 */
	public void UploadS3file(String absPath, String rFolderName,String ctrlFile, int taskId) throws JsonProcessingException {
		String accessKey = null;
		String secretKey = null;
		String regionId = null;
		String bucket = null;
		OdppJanus odppJanus = new OdppJanus();
		String query1 = "select bdi_attrib_1038, bdi_attrib_1039, bdi_attrib_1053 from bdi_tbl_47;";
		OdppJanusResponse resp = odppJanus.getMasterClientApiResponse(5100, query1);
		System.out.println("S3 credentials retrieved");

		List<Map<String, Object>> result = JsonToMapConveter.getObject(resp.getData());
		// Each loop keeps the last row's values; an empty result leaves them null.
		for (Map<String, Object> res1 : result) {
			accessKey = (String) res1.get("bdi_attrib_1038");
			secretKey = (String) res1.get("bdi_attrib_1039");
			regionId = (String) res1.get("bdi_attrib_1053");
		}
		String query2 = "select b.bdi_attrib_215 from bdi_tbl_18 b left outer join bdi_tbl_19 a on a.bdi_attrib_170 = b.bdi_attrib_170 where a.bdi_attrib_173 = 2;";
		OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100, query2);
		System.out.println(resp2.getData());
		result = JsonToMapConveter.getObject(resp2.getData());
		for (Map<String, Object> res1 : result) {
			bucket = (String) res1.get("bdi_attrib_215");
		}
		String downloadFileNamePath = absPath + "/DI_" + rFolderName + "_" + taskId;
		String ctrlFileNamePath = absPath + "/DI_" + rFolderName + "_" + taskId + "_ctrl";

		String bucketReplacedDownloadFile = downloadFileNamePath.replace(bucket, "");
		String bucketReplacedCrtlFile = ctrlFileNamePath.replace(bucket, "");
		logger.info("bucketReplacedDownloadFile = " + bucketReplacedDownloadFile);
		logger.info("bucketReplacedCrtlFile = " + bucketReplacedCrtlFile);
		logger.info("Getting the uri from amazon");
		AmazonS3URI uri = new AmazonS3URI(bucket);
		String s3bucketName = uri.getBucket();
		logger.info("Got the s3bucketName = " + s3bucketName);

		String downloadFileName = Paths.get(downloadFileNamePath).getFileName().toString();
		String ctrlFileName = Paths.get(ctrlFileNamePath).getFileName().toString();

		logger.info("Uploading file " + downloadFileName + " to S3");
		logger.info("Uploading " + ctrlFileName + " to S3 if it exists");

		logger.info("Trying to establish a connection to s3");
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
		AmazonS3 s3Client = AmazonS3ClientBuilder.standard().withRegion(regionId)
				.withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).disableChunkedEncoding().build();

		// Same path as downloadFileNamePath; the upload is skipped with an error log when it does
		// not exist.
		File file = new File(absPath+"/DI_"+rFolderName+"_"+taskId);
		File newCtrlfile = null;
		// newCtrlfile is created only for a non-empty ctrlFile; the later check tests ctrlFile
		// first, so a null newCtrlfile is never dereferenced.
		if(!ctrlFile.isEmpty()) {
			newCtrlfile = new File(ctrlFileNamePath);
		}
		TransferManager transferManager = TransferManagerBuilder.standard().withS3Client(s3Client).build();
		try {
			try {
				if(file.exists()) {
					System.out.format("Uploading %s to S3 bucket %s...\n", file, s3bucketName);
					logger.info("Uploading files to s3");
					//TransferManager processes all transfers asynchronously, 
					//so this call returns immediately.
					Upload upload = transferManager.upload(s3bucketName, bucketReplacedDownloadFile, file);

					try {
						// Or you can block and wait for the upload to finish
						upload.waitForCompletion();
						logger.info("File upload successful!");
					} 
					catch (AmazonServiceException error) {
						logger.info("File upload unsuccessful");
						logger.error("Amazon service error " + error.getMessage());
						error.printStackTrace();
						Thread.currentThread().interrupt();
					}
					catch (AmazonClientException error) {
						logger.info("File upload unsuccessful");
						logger.error("Amazon client error: " + error.getMessage());
						error.printStackTrace();
						Thread.currentThread().interrupt();
					}
					catch (InterruptedException error) {
						logger.info("File upload unsuccessful");
						logger.error("Transfer interrupted: " + error.getMessage());
						error.printStackTrace();
						Thread.currentThread().interrupt();
					}
					// Each catch above only logs and sets the interrupt flag, so this state check
					// is what turns an unfinished upload into an exception for the outer catch.
					if (upload.getState() != Transfer.TransferState.Completed)
						throw new IllegalStateException("File upload unsuccessful: " + file);
				}else {
					logger.error("File does not exist");
				}

				if(!ctrlFile.isEmpty() && newCtrlfile.exists() && ctrlFileNamePath.toLowerCase().contains("s3://")) {

					System.out.format("Uploading %s to S3 bucket %s...\n", newCtrlfile, s3bucketName);
					logger.info("Uploading files to s3");
					
					//TransferManager processes all transfers asynchronously, 
					//so this call returns immediately.
					Upload upload = transferManager.upload(s3bucketName, bucketReplacedCrtlFile, newCtrlfile);

					try {
						// Or you can block and wait for the upload to finish
						upload.waitForCompletion();
						logger.info("File upload successful!");
					} 
					catch (AmazonServiceException error) {
						logger.info("File upload unsuccessful");
						logger.error("Amazon service error " + error.getMessage());
						error.printStackTrace();
						Thread.currentThread().interrupt();
					}
					catch (AmazonClientException error) {
						logger.info("File upload unsuccessful");
						logger.error("Amazon client error: " + error.getMessage());
						error.printStackTrace();
						Thread.currentThread().interrupt();
					}
					catch (InterruptedException error) {
						logger.info("File upload unsuccessful");
						logger.error("Transfer interrupted: " + error.getMessage());
						error.printStackTrace();
						Thread.currentThread().interrupt();
					}
					if (upload.getState() != Transfer.TransferState.Completed)
						throw new IllegalStateException("File upload unsuccessful: " + newCtrlfile);
				}

			} catch (AmazonServiceException error) {
				logger.error(error);
				logger.stackTrace(error);
				// Rethrown so the outer catch records the failure and shuts down the manager.
				throw error;
			}
			transferManager.shutdownNow();
			logger.info("Shutting down the connection to S3");
		} catch(Exception error) {
			logger.error(error.getMessage());
			error.printStackTrace();
			updateSQLError("Data File transfer Error");
			InsertUpdateTasks.updateActivityLog(null, null, "5100", "File Ingestion", "TABLE", Integer.parseInt(rFolderName), taskId, 1, 1, false, 0, "File Ingestion to Table " + rFolderName + " Error",null);
			transferManager.shutdownNow();
			// Wraps the cause so the calling thread's catch can log it.
			throw new IllegalStateException("Data File transfer Error", error);
		}	
	}

	/**
	 * File.length returns 0 for a missing file, so a missing download matches only a zero-byte
	 * source.
	 */
	private boolean filesAreSameSize(Long sourceSize, String downloadedPath) {
		File downloadedFile = new File(downloadedPath);
		return downloadedFile.length() == sourceSize;
	}


	/**
	 * Opens an SSH session and SFTP channel from the connectionInfo field and stores session,
	 * channel, sftp and name in sessionData for later lookups and for disconnectSession. Host keys
	 * are checked strictly against ~/.ssh/known_hosts, so an unlisted host fails to connect. The
	 * entries are stored only after both connects succeed, so on failure sessionData stays empty.
	 */
	private void generateSession(JSONObject sessionData, String sessionName) {

		logger.info("["+sessionName+"] Attempting to connect to STFP...");
		JSch jsch = new JSch();

		try {
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			Session session = jsch.getSession(connectionInfo.getString("login"), connectionInfo.getString("host"),
					connectionInfo.getInt("port"));			
			session.setConfig("StrictHostKeyChecking", "yes");
			session.setPassword(connectionInfo.getString("pwd"));
			session.connect();
			logger.info("["+sessionName+"] Succesfully connected to SFTP Server");
			logger.info("["+sessionName+"] Attempting to open sftp channel...");

			Channel channel = session.openChannel("sftp");
			channel.connect();
			ChannelSftp sftpChannel = (ChannelSftp) channel;
			sessionData.put("session", session);
			sessionData.put("channel", channel);
			sessionData.put("sftp", sftpChannel);
			sessionData.put("name", sessionName);
			logger.info("["+sessionName+"] Successfully connected via SFTP!");

		}catch (JSchException | JSONException e) {
			logger.error("["+sessionName+"] Failed to connect to SFTP!");
			logger.stackTrace(e);
			// Update error in log
			updateSQLError("***************SFTP Connection Error*************");
		}

	}

	/**
	 * Closes the sftp channel, the channel and the session in that order; for a sessionData
	 * without entries, as after a failed connect, getString throws and the catch only logs.
	 */
	private void disconnectSession(JSONObject sessionData) {
		try {
			String name = sessionData.getString("name");
			logger.info("["+name+"] Attempting to disconnect from SFTP Session");
			Session session = (Session) sessionData.get("session");
			Channel channel = (Channel) sessionData.get("channel");
			ChannelSftp sftpChannel = (ChannelSftp) sessionData.get("sftp");
			sftpChannel.disconnect();
			channel.disconnect();
			session.disconnect();
			logger.info("["+sessionData.getString("name")+"] Successfully Disconnected");
		}
		catch(Exception e) {
			logger.error("Unable to disconnect from connections!");
			logger.stackTrace(e);
			// Update error in log
			updateSQLError("*********Data Source Platform connectivity errors*********");
		}

	}

	private void updateSQLError(String msg) {
		LinkedHashMap<Integer, Object> parmas = new LinkedHashMap<Integer, Object>();
		parmas.put(1, msg);
		parmas.put(2, taskId);
	}
	
	/**
	 * Returns a two-entry list: index 0 holds the compression suffix and index 1 the encryption
	 * suffix, each an empty string when its flag is off. Example: compression label gz with
	 * encryption off gives [(.gz), empty].
	 */
	public static List<String> check_if_file_hascompression(String bditbdbtableid) throws Exception {

		int compression_flag=0;
		Integer compression_type=null;
        String str_compression_type=null;

        int encryption_flag=0;
        Integer encryption_type=null;
        String str_encryption_type=null;
        Object sourceId = null;
        List<String> suffixes=new ArrayList<String>();

        LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		// The id is parsed from the table string, so a non-numeric value throws
		// NumberFormatException to the caller.
		Object bditbl_id_param = Integer.parseInt(bditbdbtableid);
        params.put(1, bditbl_id_param);
        
        List<Map<String, Object>> result2 = DbUtil.getQueryResult(logger, "select bdi_attrib_8000 from bdi_tbl_1071 where bdi_attrib_1100=?", params);
        
    	// With several rows, the last row's bdi_attrib_8000 is used; with none, sourceId stays
    	// null.
    	for (Map<String, Object> res1 : result2) {
    		sourceId = res1.get("bdi_attrib_8000");
    	} 
		logger.info("Source Id of the table is "+sourceId);
		params.put(1, sourceId);
		List<Map<String, Object>> result = DbUtil.getQueryResult(logger, "select bdi_attrib_8300, bdi_attrib_8301, bdi_attrib_8303, bdi_attrib_8315 from bdi_tbl_1430 where bdi_attrib_8000=?", params);
    	// The flags are unboxed, so they must be non-null Integers; with no row both flags stay 0
    	// and the result is two empty strings.
    	for (Map<String, Object> res1 : result) {
    		compression_flag=(int) res1.get("bdi_attrib_8300");
	    	compression_type=(Integer) res1.get("bdi_attrib_8301");
    		encryption_flag=(int) res1.get("bdi_attrib_8303");
	    	encryption_type=(Integer) res1.get("bdi_attrib_8315");
    	} 
		logger.info("Compression flag "+compression_flag);
		logger.info("Compression_type "+compression_type);
		logger.info("encryption_flag "+encryption_flag);
		logger.info("encryption_type "+encryption_type);


				// A compression flag of 1 needs a type id, which is looked up as a label in
				// bdi_tbl_420 and wrapped with a dot in parentheses; the label no extension gives
				// an empty suffix instead.
				if(compression_flag==1){
    				if(compression_type==null){
    					throw new Exception("Could not find the compression type when the flag is one");
    				}else {
    					params = new LinkedHashMap<Integer, Object>();
    					params.put(1, compression_type);
    					List<Map<String, Object>> res2 = DbUtil.getQueryResult(logger, "select bdi_attrib_1804 from bdi_tbl_420 where bdi_attrib_1800='bdi_tbl_430' and bdi_attrib_1801='bdi_attrib_902' and bdi_attrib_1802= ?", params);
    					for (Map<String, Object> res1 : res2) {
    		    			str_compression_type=(String) res1.get("bdi_attrib_1804");
    					}
    					// If the lookup returns no row, str_compression_type is still null and
    					// equalsIgnoreCase throws NullPointerException to the caller.
    					if(str_compression_type.equalsIgnoreCase("no extension")) {
    						suffixes.add(0,"");
    					}else {
    						suffixes.add(0, "(."+str_compression_type+")");
    					}
	    			}
				}else{
					suffixes.add(0,"");
				}
				// Index 0 is set in every branch above, so add(1, ...) here never goes out of
				// range.
				if(encryption_flag==1){
    				if(encryption_type==null){
    					throw new Exception("Could not find the encryption type when the encryption flag is 1");
    				}else {
    					params = new LinkedHashMap<Integer, Object>();
    					params.put(1, encryption_type);
    					List<Map<String, Object>> res2 = DbUtil.getQueryResult(logger, "select bdi_attrib_1804 from bdi_tbl_420 where bdi_attrib_1800='bdi_tbl_430' and bdi_attrib_1801='bdi_attrib_920' and bdi_attrib_1802= ?", params);
    					for (Map<String, Object> res1 : res2) {
    		    			str_encryption_type=(String) res1.get("bdi_attrib_1804");
    					}
    					suffixes.add(1,"(."+str_encryption_type+")");
	    			}
				}else{
					suffixes.add(1,"");
				}

		return suffixes;
	}
	/**
	 * Runs one ingestion and then calls dropCollection on the shared logger; an exception escaping
	 * fileIngest, such as a non-numeric task id, skips that call.
	 */
	public static void main(String[] args) {
	    FileIngestor5100DEV ingestor = new FileIngestor5100DEV(); 
	    ingestor.fileIngest(args);
	    logger.dropCollection(); 
	 }

}
