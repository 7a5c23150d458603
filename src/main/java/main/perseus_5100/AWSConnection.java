/*
 * Reads S3 connection settings from an encrypted JSON record fetched through an OdppJanus query,
 * then builds S3 clients from them that check for, download, rename and list text objects. In
 * execute, getAllAttributes returns the settings in a fixed order, and execute builds the shared
 * static s3Client from them. fileExist reads that same field, so it must run after execute has set
 * it. renameFile and listOfFile each build their own client, and listOfFile builds its client from
 * a record chosen by db_type.
 */
package main.perseus_5100;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.edm.internal.OdppJanus;
import com.edm.internal.model.OdppJanusResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSConnection {
    /**
     * Reassigned on each logged failure in execute and getAllAttributes, so it holds only the most
     * recent trace.
     */
    static private StringWriter stackTrace;
    /**
     * Set by execute and read by fileExist; while it is still null, the failing call inside
     * fileExist is caught and reported as a missing file.
     */
    private static AmazonS3 s3Client = null;
    private final static Logger systemLogger = LoggerFactory.getLogger(AWSConnection.class);

    // renders a value as a quoted SQL string literal
    private static String sqlLiteral(String value)
    {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }
    
    /**
     * Returns true only when the object tableName plus .txt exists in the configured bucket and
     * directory and has been fully downloaded to localPath under that name; empty settings or a
     * missing object give false without throwing.
     */
    public static boolean execute(String localPath, String fileName, String tableName, int tblId, int task_id,
            int attemptNo, int step, int header, String database)
    {
		boolean success = false;
		// Getting all the Connection parameters for AWS
		Fileingestor5100.jdbcLogger.info(task_id + "," + attemptNo + "," + step + ","
			+ "Populating tables for the AWS platform" + "," + "" + "," + 0 + "," + 0 + ","
			+ 0);
		LinkedList<String> attributes = getAllAttributes(database, task_id, attemptNo, step);
		if (attributes.isEmpty())
			return false;
		// Indexes follow the order getAllAttributes adds them: access key, secret key, region,
		// bucket, directory.
		String access_key = attributes.get(0);
		String secret_key = attributes.get(1);
		String region_id = attributes.get(2);
		String bucket = attributes.get(3);
		String directory = attributes.get(4);
                System.out.println("Here getting all the attributes: "+access_key+directory);
		BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(access_key, secret_key);
		s3Client = AmazonS3ClientBuilder.standard()
			.withCredentials(new AWSStaticCredentialsProvider(basicAWSCredentials))
			.withRegion(region_id).build();
		TransferManager tm = TransferManagerBuilder.standard().withS3Client(s3Client).build();
		if (fileExist(tm, bucket, directory, tableName))
		{
                    System.out.println("File does exists");
			File file = new File(localPath, tableName + ".txt");
			String filePath = directory;
			// to get the object key inside the bucket
			String s3FilePath = filePath.replace(bucket, "") + tableName + ".txt";
			try
			{
				// downloading the file into local for appending
                            System.out.println("Downloading file into the staging area.");
                                Download dlFile = tm.download(bucket, s3FilePath, file);
				// Blocks until the transfer ends; a failed or interrupted transfer throws here and
				// lands in the catch below.
				dlFile.waitForCompletion();
				success =  true;
			}
			catch (Exception e)
			{
				Fileingestor5100.jdbcLogger.info(task_id + "," + attemptNo + "," + step
					+ "," + "Could not download the file into for append");
				stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				Fileingestor5100.logger
					.error(e.getMessage() + "\n" + stackTrace.toString());
				// Sets the interrupt flag for every failure here, not only for interruptions.
				Thread.currentThread().interrupt();
				success =  false;
			}
		}
		// TransferManager.shutdownNow also shuts down the S3 client it wraps, which is the shared
		// s3Client, so that client is not usable after execute returns.
		tm.shutdownNow();
		return success;
    }
    
    /**
     * Returns either all five settings or, when any step throws, an empty list, which execute
     * treats as failure; the adds come after every call that can throw.
     */
    public static LinkedList<String> getAllAttributes(String database, int task_id, int attemptNo, int step) {
        LinkedList<String> attributes = new LinkedList<>();
        try {
                OdppJanus odppJanus = new OdppJanus();
                // The value goes through quoteReplacement because replaceFirst treats backslash
                // and dollar signs in its replacement as special.
                String query2 = CONSTANTS_5100.GetAWSConnection.replaceFirst("\\?",
                        Matcher.quoteReplacement(sqlLiteral(database)));
                        OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100,   query2 );
                      System.out.println(resp2.getData());
                      List<Map<String, Object>> getResult =JsonToMapConveter.getObject(resp2.getData());
                      String result = "";
                      // With several rows, only the last row's bdi_attrib_224 is kept.
                      for(Map<String, Object> res1 : getResult) {
                            result = (String) res1.get("bdi_attrib_224");
                      }
                      JSONObject obj = new JSONObject(Decrypt.getDeciphered(result));
                    // optString gives an empty string for a missing key instead of throwing, so
                    // absent settings reach the client builder as empty values.
                    String directory = obj.optString("directory");
					// to handle backward compatibility of any directory
					// configurations for directory, it should not start with /
					if (directory != null && directory.length() > 0 && directory.charAt(0) == '/')
						directory = directory.substring(1);
					attributes.add(obj.optString("access_key"));
					attributes.add(obj.optString("secret_key"));
					attributes.add(obj.optString("region"));
					attributes.add(obj.optString("bucket"));
					attributes.add(directory);
		}
		catch (Exception e)
		{
			Fileingestor5100.jdbcLogger.info(task_id + "," + attemptNo + "," + step
				+ "," + "Could not parse the attribute for s3 connection");
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			Fileingestor5100.logger.error(e.getMessage() + "\n" + stackTrace.toString());
		}
		return attributes;
	}
    
    /**
     * Looks up the key directory + fileName + .txt through the static s3Client without removing
     * the bucket name, unlike execute; any exception is logged and returned as false, so a failed
     * check looks like a missing object.
     */
    public static boolean fileExist(TransferManager tm, String bucket_nm, String directory, String fileName)
	{
		boolean fileExists = false;
		try
		{
			// to check if the file already exists in the S3 bucket
			if (s3Client.doesObjectExist(bucket_nm, directory + fileName + ".txt"))
				fileExists = true;
			else
				fileExists = false;
		}
		catch (Exception e)
		{
			System.out.println("File check in S3 failed exception");
			Fileingestor5100.jdbcLogger.error(e.getLocalizedMessage());
		}
		return fileExists;
	}

    /**
     * Regions.fromName throws for an unknown region name, so that case, like any other build
     * failure, returns null instead of throwing.
     */
    public static AmazonS3 connect(String accesskey, String secretKey, String region)
	{
		systemLogger.info("Trying to connect to S3...");
		AmazonS3 s3client;
		try
		{
			AWSCredentials credentials = new BasicAWSCredentials(accesskey, secretKey);
			s3client = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(credentials))
				.withRegion(Regions.fromName(region)).build();
			return s3client;
		}
		catch (Exception e)
		{
			systemLogger.info("Could not Connect {}", e);
			return null;
		}
	}

    public static void renameFile(String accessKey, String secretkeyAws, String region, String file, String bucket,
		String toBeRenamed)
	{
		try
		{
			AmazonS3 s3Client = connect(accessKey, secretkeyAws, region);
			// S3 has no rename, so the object is copied first and the original deleted only after
			// the copy succeeds; if the delete fails, the object exists under both keys.
			s3Client.copyObject(bucket, file, bucket, toBeRenamed);
			s3Client.deleteObject(bucket, file);
			systemLogger.info("##Added .done####");
            System.out.println("##Added .done####");
		}
		catch (Exception e)
		{
			systemLogger.info("Exception While Renaming {}", e);
			throw new IllegalStateException("Could not rename " + file + " to " + toBeRenamed, e);
		}
	}
    
    /**
     * Returns the last path segment of each key under the configured directory; platfid must parse
     * as an int, or NumberFormatException is thrown before any query.
     */
    public static List<String> listOfFile(Logger logger, Logger fileloger,int taskId, int attemptno, int stepno, String platfid) throws JSONException, JsonProcessingException {
		List<String> list = new ArrayList<>();
		String awsParams = null;
		Object plat_id_param = Integer.parseInt(platfid);  
       	OdppJanus odppJanus = new OdppJanus();
       String query2 = CONSTANTS_5100.GetAWSConnection1.replaceFirst("\\?",plat_id_param.toString());
               OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100,   query2 );
             System.out.println(resp2.getData());
             List<Map<String, Object>> encryptedConnection =JsonToMapConveter.getObject(resp2.getData());
             	
             	// Stops at the first row whose db_type matches Fileingestor5100.db_type ignoring
             	// case; if none match, the last row's settings are used.
             	for (Map<String, Object> connectionResult : encryptedConnection) {
        	awsParams = Decrypt.getDeciphered(((String) connectionResult.get("bdi_attrib_224")));
    		JSONObject jsonObj = new JSONObject(awsParams);
    		String db_type1 = jsonObj.get("db_type").toString();
    		if(db_type1.equalsIgnoreCase(Fileingestor5100.db_type))
    			break;
        	}
		JSONObject jsonObj = new JSONObject(awsParams);

		// get throws JSONException for a missing key, which propagates to the caller.
		String accessKey = jsonObj.get("access_key").toString();
		String secretKey = jsonObj.get("secret_key").toString();
		String regionId = jsonObj.get("region").toString();
		String directory= jsonObj.get("directory").toString();
		String bucket = jsonObj.get("bucket").toString();

		StringBuilder stringBuilder = new StringBuilder();
		for (int i = directory.startsWith("/") ? 1 : 0; i < directory.length(); i++) {
			stringBuilder.append(directory.charAt(i));
		}

		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
		AmazonS3 s3Client=AmazonS3ClientBuilder
                .standard()
                .withRegion(regionId)
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
			    .disableChunkedEncoding()
                .build();
		
		try {
			// listObjects returns a single page of at most 1000 keys, and no further pages are
			// requested.
			ObjectListing objects = s3Client.listObjects(bucket,stringBuilder.toString());
			if( objects != null) {
				List<S3ObjectSummary> s3ObjectSummariesList = objects.getObjectSummaries();
				if(!s3ObjectSummariesList.isEmpty()) {

					for (S3ObjectSummary objectSummary:s3ObjectSummariesList) {
						System.out.println("file name:" + objectSummary.getKey());

						// Key landing/in/a.txt gives a.txt; split drops trailing empty strings, so
						// landing/in/ gives in, and a key of only slashes yields an empty array
						// that the length check skips.
						String[] s= objectSummary.getKey().split("/");
						if(s.length>0)
							list.add(s[s.length-1]);	

					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Could not list " + bucket + "/" + stringBuilder, e);
		}

		return list;
	}
}
