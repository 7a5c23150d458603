/*
 * Uploads one local file to an S3 bucket as a batch task and records the outcome in the task
 * table. main reads four arguments and a JSON input, then fetches the credentials, region and
 * bucket for the platform. It then runs connect, existence check, upload and table update in that
 * order. Static fields carry state between these stages: credentials and bucket are filled in by
 * main, each stage sets step_no for its log lines, and every error handler writes to StackTrace.
 * An existing destination object, or a check that cannot be answered, means no upload and a failed
 * status.
 */
package main.perseus_5100;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.edm.internal.CommonFunction;
import com.edm.internal.DbUtil;
import com.edm.internal.LogHandler;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class S3Ingestor_5100 {
	private static String service_id="5100";
	static String task_id;
	static int attempt_no;
	static String logger_level=null;
	static String inputs=null;
	private static String access_key=null;
	private static String secret_key=null;
	static String region=null;
	static String bucket=null;
	static String directory=null;
	public static final LogHandler jdbcHandler=new LogHandler();
	/**
	 * Progress lines are comma-separated: task id, attempt number, step number, message, error
	 * text, then the three flag columns noted in the trailing comments.
	 */
	public static final Logger logger=org.slf4j.LoggerFactory.getLogger(S3Ingestor_5100.class.getName());
	public static final Logger fileloger=LoggerFactory.getLogger("timeBased");
	/**
	 * One writer shared by every handler; each printStackTrace appends to it, so a trace logged
	 * later also carries the text of traces recorded earlier in the same run.
	 */
	public static final StringWriter StackTrace = new StringWriter();
	static CommonFunction commfun = new CommonFunction();
	/**
	 * Current stage for log lines: 1 in main, 2 while connecting, 3 while checking, 4 while
	 * uploading; it keeps the last value set when the table is updated.
	 */
	static int step_no=-1;
	public static final String PATHSEPARATOR = "/";
	private static String sql = null;

	/**
	 * Any failure while building the client is logged and null is returned; with a null client the
	 * check returns false and the upload returns false, so the task ends as failed.
	 */
	public static AmazonS3 getAWSConnection(String service_id, String task_id, String access_key, String secret_key, String region) {
		
		step_no=2;
		AmazonS3 s3Client=null;
		try {
			logger.info(task_id+","+attempt_no+","+step_no+",Connecting to AWS S3"+",,0"+",0"+",0"); // 0=start, 1=end, 1=exception
			BasicAWSCredentials awsCredentials = new BasicAWSCredentials(access_key, secret_key); //BasicAWSCredentials - This class in the AWS SDK for Java uses a set of AWS security credentials to authenticate a user to AWS.

			s3Client = AmazonS3ClientBuilder.standard().withRegion(region)
					.withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
					.build();
			logger.info(task_id+","+attempt_no+","+step_no+",Connecting to AWS S3"+",,1"+",0"+",0"); // 0=start, 1=end, 1=exception
		}catch(Exception e){
			logger.info(task_id+","+attempt_no+","+step_no+", Connecting to AWS S3"+","+ e.getMessage()+",0"+",0"+",1"); // 0=start, 1=end, 1=exception
			e.printStackTrace(new PrintWriter(StackTrace));
			fileloger.error(e.getMessage()+ "\n" + StackTrace.toString());
		}
		return s3Client;
	}

	private static void listingS3Objects(String serviceId, String taskId, AmazonS3 s3Client, String bucket) {

		try {
			ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucket).withMaxKeys(2);
			ListObjectsV2Result result;
			int i=1;
			do {
				result = s3Client.listObjectsV2(req);
				i=i+1;
				for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
					
				}
				String token = result.getNextContinuationToken();
				req.setContinuationToken(token);
			} while (result.isTruncated() == true);

		} catch (AmazonServiceException ase) {
			
		} catch (AmazonClientException ace) {
			
		}
	}

	/**
	 * Uploads under the destination name extended with the source extension, derived the same way
	 * as in checkFileExist, so both stages look at the same key. Returns true only when the put
	 * succeeds; a null client or any exception gives false.
	 */
	private static boolean uploadFile(String service_id, String task_id, AmazonS3 s3Client, String bucket, String source_path_name, String dest_file_name) {
		step_no=4;
		logger.info(task_id+","+attempt_no+","+step_no+",Uploading file"+",,0"+",0"+",0"); // 0=start, 1=end, 1=exception
		if (s3Client != null) {
			try {
				File file = new File(source_path_name);

				// The extension runs from the last dot in the whole path: "/data/in/report.csv"
				// with "out/report" gives key "out/report.csv", and a path with no dot keeps the
				// name as given.
				if (file.toString().contains(".")) {
					dest_file_name = dest_file_name + file.toString().substring(file.toString().lastIndexOf("."));
				}

				s3Client.putObject(new PutObjectRequest(bucket, dest_file_name, file));
			} catch (Exception e) {
				logger.info(task_id+","+attempt_no+","+step_no+",Uploading file"+","+ e.getMessage() + ",0"+",0"+",1"); // 0=start, 1=end, 1=exception
				e.printStackTrace(new PrintWriter(StackTrace));
				fileloger.error(e.getMessage()+ "\n" + StackTrace.toString());
				return false;
			}
			logger.info(task_id+","+attempt_no+","+step_no+",Uploading file"+",,1"+",0"+",0"); // 0=start, 1=end, 1=exception
		}
		return s3Client != null;
	}

	/**
	 * A null client skips the lookup and returns false, so main goes on to uploadFile.
	 */
	private static boolean checkFileExist(String serviceId, String taskId, AmazonS3 s3Client, String bucketName, String dest_file_name, String source_path_name) {
		step_no=3;
		boolean result=false;
		if (s3Client != null) {
			try {
				File f = new File(source_path_name);
				if (f.toString().contains(".")) {
					dest_file_name = dest_file_name + f.toString().substring(f.toString().lastIndexOf("."));
				}
				logger.info(task_id+","+attempt_no+","+step_no+",Checking if file exist in S3,,0"+",0"+",0"); // 0=start, 1=end, 1=exception
				result=s3Client.doesObjectExist(bucket, dest_file_name);
				logger.info(task_id+","+attempt_no+","+step_no+",Checking if file exist in S3,,1"+",0"+",0"); // 0=start, 1=end, 1=exception
			} catch (Exception e) {
				result=true; // unanswered: counted as existing, so nothing is overwritten and the task fails
				logger.info(task_id+","+attempt_no+","+step_no+",Checking if file exist in S3,,0"+",0"+",1"); // 0=start, 1=end, 1=exception
				e.printStackTrace(new PrintWriter(StackTrace));
				e.printStackTrace(new PrintWriter(StackTrace));
				fileloger.error(e.getMessage()+ "\n" + StackTrace.toString());
			}
			return result;
		}
		return result;
	}

	/**
	 * Builds the update statement for the outcome and runs it; a database exception propagates out
	 * of main.
	 */
	private static void updateTable(String serviceId, String taskId, boolean isTaskSucceed) throws Exception {
		
		if (isTaskSucceed) {
			sql = updateTaskTableQuery(service_id, task_id, true);
			updateTaskTable(service_id, task_id, sql, step_no);
		} else {
			sql = updateTaskTableQuery(service_id, task_id, false);
			updateTaskTable(service_id, task_id, sql, step_no);
		}
	}

	/**
	 * Values are concatenated unquoted, so task_id must be numeric text. For example, "5100", "42"
	 * and true give "update bdiapp_task set service_id = 5100, end_dt=now(), task_status=100 where
	 * task_id=42"; false gives task_status=25.
	 */
	public static String updateTaskTableQuery(String service_id, String task_id, boolean isTaskSucceed)
	{
		String sql="update bdiapp_task set service_id = "+service_id+", end_dt=now(), task_status="+(isTaskSucceed ? 100 : 25)+" where task_id="+task_id;
		return sql;		
	}

	/**
	 * Log lines here use step 5. A failure is logged and rethrown, so it propagates out of main.
	 */
	public static void updateTaskTable(String service_id, String task_id, String sql, int step_no) throws Exception
	{
		int step_no1=5;
				
		try
		{
			logger.info(task_id+","+attempt_no+","+step_no1+",Updating task table"+",,0"+",0"+",0"); // 0=start, 1=end, 1=exception
			DbUtil.execUpdateSQL(logger, fileloger, Integer.parseInt(task_id), attempt_no, step_no1, "Updating task table", sql,null);
			logger.info(task_id+","+attempt_no+","+step_no1+",Updating task table"+",,1"+",0"+",0"); // 0=start, 1=end, 1=exception
		}
		catch(Exception e)
		{
			logger.info(task_id+","+attempt_no+","+step_no1+",Updating task table"+",0"+",53551"+",1"); // 0=start, 1=end, 1=exception
			e.printStackTrace(new PrintWriter(StackTrace));
			fileloger.error(e.getMessage()+ "\n" + StackTrace.toString());
			throw e;
		}
	}

	/**
	 * Exactly four arguments are expected: task id, attempt number, logger level and a JSON
	 * string; the first two must be integer text or parseInt throws NumberFormatException.
	 */
	public static void main(String[] args) throws Exception {
		step_no=1;
        if( args.length!=4 ) {
            throw new Exception( task_id + " Check arguments for this program." );
        }
        task_id = args[0];
        attempt_no = Integer.parseInt( args[1] );
        String logger_level = args[2];
        String inputs = args[3];

        /*read inputs*/
        String logfile_name=commfun.getLogFile( Integer.parseInt(service_id), Integer.parseInt(task_id), attempt_no, step_no);
		// The name is put into the SLF4J MDC under "logFileName" for every later log call on this
		// thread.
		MDC.put("logFileName", logfile_name);
		
// The JSON must hold platform_id as an int, file_id as the local source path and dest_file_path as
// the object key before its extension; a missing key throws JSONException before any S3 work.
JSONObject obj = new JSONObject(inputs);
int platform_id=obj.getInt("platform_id");
        String source_path_name = obj.getString("file_id");
        String dest_file_name = obj.getString("dest_file_path");
        /* get s3 connection details */
        String[] s3conn = null;
        try {
        	logger.info(task_id+","+attempt_no+","+step_no+",Getting AWS connection details"+",,0"+",0"+",0"); // 0=start, 1=end, 1=exception
        	// Indexes 1 to 5 of the returned array fill access key, secret key, region
        	// (lowercased), bucket and directory.
        	s3conn=commfun.getS3ConnectionParam(Integer.parseInt(task_id),attempt_no,step_no, platform_id, Integer.parseInt(service_id));
    		access_key=s3conn[1];
			secret_key=s3conn[2];
			region=s3conn[3].toLowerCase();
			bucket=s3conn[4];
			directory=s3conn[5];
			logger.info(task_id+","+attempt_no+","+step_no+",Getting AWS connection details"+",,1"+",0"+",0"); // 0=start, 1=end, 1=exception
		}catch(Exception e){
			// A failure here is only logged; main carries on with the fields still null, and the
			// later stages decide the status.
			logger.info(task_id+","+attempt_no+","+step_no+",Getting AWS connection details"+","+ e.getMessage()+",0"+",0"+",1"); // 0=start, 1=end, 1=exception
			e.printStackTrace(new PrintWriter(StackTrace));
			fileloger.error(e.getMessage()+ "\n" + StackTrace.toString());
		}

		/* Connect to S3 */
		AmazonS3 s3Client = getAWSConnection(service_id, task_id, access_key, secret_key, region);
		
		/* Check if file exist*/
		boolean fileExist=checkFileExist(service_id, task_id, s3Client, bucket, dest_file_name, source_path_name);

		/* upload file to s3 */
		if(!fileExist)
		{
			// The upload result sets the status directly: true gives 100, false gives 25.
			boolean uploaded = uploadFile(service_id, task_id, s3Client, bucket, source_path_name, dest_file_name);
			updateTable(service_id, task_id, uploaded);			
		}else {		
			logger.info(task_id+","+attempt_no+","+step_no+",File already exist"+",,1"+",0"+",0"); // 0=start, 1=end, 1=exception
			// Here !fileExist is false, so an existing or unanswered object records status 25.
			updateTable(service_id, task_id, !fileExist);						
		}		
	}
}
