/*
 * Downloads one object from an S3 bucket to a local path as a batch task and records the outcome
 * in the task table. main reads four arguments and a JSON input, fetches the credentials, region
 * and bucket for the platform, builds a client and hands over to downloadFiles. downloadFiles
 * searches the named bucket for the first key containing the requested name and saves it under the
 * destination path. Its finally block then sets the task status, whatever happened before. Static
 * fields hold the task id, attempt number, credentials and current step for the log lines.
 */
package main.perseus_5100;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.edm.internal.CommonFunction;
import com.edm.internal.DbUtil;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class S3downloader{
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
	static int step_no=-1;
	public static final Logger fileloger=LoggerFactory.getLogger("timeBased"); 
	public static final Logger logger=LoggerFactory.getLogger(Fileingestor5100.class.getName());
	Bucket b = null;
	static CommonFunction commfun = new CommonFunction();
	
	 /**
	  * Splits destFilePath into its parent folder and file name; the object is saved as parent +
	  * "/" + name, so the local file keeps that name rather than the object key.
	  */
	 public void downloadFiles(String service_id, String task_id, AmazonS3 s3client,String accessKey,String secretKey,String destFilePath,String fileName,String bucketName,String downLoadType)throws Exception {
	        step_no=3;
		 	File theFile = new File(destFilePath);
	        String destFileName = theFile.getName();
	        String destPath = theFile.getParent();
	        boolean downloaded = false;
	        try {
	         // locate the destination bucket
	            List<Bucket> lbucket = s3client.listBuckets();
	    	    for(Bucket bucket : lbucket) {
	    	        if(bucket.getName().equals(bucketName)) {
	    	        	// listObjects returns one page; the loop follows listNextBatchOfObjects
	    	        	// until a page is not truncated.
	    	        	ObjectListing objects = s3client.listObjects(bucket.getName());

	    	    	    do {
	    	    	        for (S3ObjectSummary objectSummary : objects.getObjectSummaries()) {
	    	    	        	String keyName=objectSummary.getKey();
	    	    	        	// Substring match, taken in the order S3 lists keys: for fileName
	    	    	        	// "report", "in/old_report.csv" sorts before "in/report.csv" and
	    	    	        	// is the one downloaded.
	    	    	        	if (keyName.contains(fileName)) {

	    	    	        		try {
	    	    	        		logger.info(task_id+","+attempt_no+","+step_no+",Downloading in Progress"+",,0"+",0"+",0"); // 0=start, 1=end, 1=exception
	    	    	        		s3client.getObject(new GetObjectRequest(bucket.getName(), objectSummary.getKey()), new File(destPath+"/"+destFileName));
	    	    	        		logger.info(task_id+","+attempt_no+","+step_no+",Downloading in Progress"+",,1"+",0"+",0"); // 0=start, 1=end, 1=exception
	    	    	        		downloaded = true;
	    	    	        		return; // the first matching object is the one kept
	    	    	        		}catch (Exception e) {
	    	    	        			logger.info(task_id+","+attempt_no+","+step_no+",Download Failed"+",,0"+",0"+",1"); // 0=start, 1=end, 1=exception
	 	    	        				fileloger.error(e.getMessage());
	    	    	        			}
	    	    	        		}
	    	    	        }
	    	    	        if (!objects.isTruncated()) {
	    	    	        	break;
	    	    	        }
	    	    	        objects = s3client.listNextBatchOfObjects(objects);

	    	    	    } while (true);
	    	    	           			
	    	        }
	    	    }

	        } catch (Exception e) {
	        	logger.info(task_id+","+attempt_no+","+step_no+",Download Failed"+",,0"+",0"+",1"); // 0=start, 1=end, 1=exception
	        	fileloger.error(e.getMessage());
	        } finally {
	        	String sql=null;
	    	    File f=new File(destPath+"/"+destFileName);
	    	    if(downloaded && f.exists() && f.length()>0){
	    			sql = updateTaskTableQuery(service_id, task_id, true);
	    			updateTaskTable(service_id, task_id, sql, step_no);
	    	    }else {
	    			sql = updateTaskTableQuery(service_id, task_id, false);
	    			updateTaskTable(service_id, task_id, sql, step_no);	    	    	
	    	    }
	        }
	       
	        }
	 
	 /**
	  * task_status is 100 on success and 25 otherwise, with values inserted unquoted, so task_id
	  * must be numeric text.
	  */
	 public static String updateTaskTableQuery(String service_id, String task_id, boolean isTaskSucceed)
		{
			String sql="update bdiapp_task set service_id = "+service_id+", end_dt=now(), task_status="+(isTaskSucceed ? 100 : 25)+" where task_id="+task_id;
			return sql;		
		}
	/**
	 * Log lines here use step 4; a database error is logged and rethrown, so a failure in the
	 * finally block of downloadFiles reaches main.
	 */
	public static void updateTaskTable(String service_id, String task_id, String sql, int step_no1) throws Exception
	{
		int step_no=4;
			
		try
		{
			logger.info(task_id+","+attempt_no+","+step_no+",Updating task table"+",,0"+",0"+",0"); // 0=start, 1=end, 1=exception
			DbUtil.execUpdateSQL(logger, fileloger, Integer.parseInt(task_id), attempt_no, step_no, "Updating task table", sql,null);
			logger.info(task_id+","+attempt_no+","+step_no+",Updating task table"+",,1"+",0"+",0"); // 0=start, 1=end, 1=exception
		}
		catch(Exception e)
		{
			logger.info(task_id+","+attempt_no+","+step_no+",Error in updating task table"+",0"+",53551"+",1"); // 0=start, 1=end, 1=exception
			fileloger.error(e.getMessage());
			throw e;
		}
	}
	 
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
		MDC.put("logFileName", logfile_name);
JSONObject obj = new JSONObject(inputs);
int platform_id=obj.getInt("platform_id");

        String file_name = obj.getString("file_id");
        String dest_file_path = obj.getString("dest_file_path");
        
        /* get S3 connection details */
        String[] s3conn = null;
        try {
        	logger.info(task_id+","+attempt_no+","+step_no+",Getting FTP URL and host details,,0"+",0"+",0"); // 0=start, 1=end, 1=exception
        	s3conn=commfun.getS3ConnectionParam(Integer.parseInt(task_id),attempt_no,step_no, platform_id, Integer.parseInt(service_id));
    		access_key=s3conn[1];
			secret_key=s3conn[2];
			region=s3conn[3].toLowerCase();
			bucket=s3conn[4];
			directory=s3conn[5];
			logger.info(task_id+","+attempt_no+","+step_no+",Getting FTP URL and host details,,1"+",0"+",0"); // 0=start, 1=end, 1=exception
		}catch(Exception e){
			logger.info(task_id+","+attempt_no+","+step_no+",FTP Connection details not received"+","+ e.getMessage()+",0"+",0"+",1"); // 0=start, 1=end, 1=exception
			fileloger.error(e.getMessage());
			// Without connection details no client can be built, so the task is marked failed and
			// main returns without touching S3.
			updateTaskTable(service_id, task_id, updateTaskTableQuery(service_id, task_id, false), step_no);
			return;
		}
        
		AWSCredentials credentials = new BasicAWSCredentials(access_key, secret_key);
		// Regions.fromName takes the lowercased region name, e.g. "us-east-1"; an unknown name
		// throws IllegalArgumentException before any task status is written.
		AmazonS3 s3client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(credentials)).withRegion(Regions.fromName(region)).build();
		S3downloader downloader = new S3downloader();
		// Keys are matched against file_id, and the object is written to dest_file_path.
		downloader.downloadFiles(service_id, task_id, s3client, access_key, secret_key, dest_file_path, file_name, bucket, "");
		
}
}
