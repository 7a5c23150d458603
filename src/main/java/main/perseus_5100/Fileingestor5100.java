/*
 * Runs one ingestion task from start to finish. It reads the task's JSON input and source metadata
 * through OdppJanus queries, decides whether the source platform is SFTP, AWS S3 or "AZURE", and
 * fetches the matching remote files into destfolderpath plus the table id. fileIngest drives the
 * whole flow and fills static fields such as taskid, bditbdbtableid, destfolderpath, ctrlfile,
 * stepno and stepdetail, which upFile and downloadFileFromAWS read afterwards, so those helpers
 * depend on fileIngest having run first. check_if_file_hascompression supplies compression and
 * encryption suffix fragments used when matching remote names. Steps are logged to two loggers,
 * and results are reported through JsonToMapConveter.updateTaskDetails.
 */
package main.perseus_5100;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.edm.internal.LogBack;
import com.edm.internal.OdppJanus;
import com.edm.internal.model.OdppJanusResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import org.apache.tools.ant.DirectoryScanner;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field and method is static, so a second fileIngest call in the same JVM starts with the
 * values the first one left behind, such as ctrlfile, finalDir, batchservice and stepno.
 */
public class Fileingestor5100 {

    /**
     * Joins segments of both local destination paths and remote SFTP paths.
     */
    private static String pathseparator = "/";

    private static String serviceid = "5100";
    /**
     * Task id and attempt number come from the first two program arguments; both lead every step
     * log line, and taskid keys every status update.
     */
    static int taskid;
    static int attemptno;
    static String loggerlevel = null;
    public static final String startdate = null;
    private static String bditbdbtableid = null;
    /**
     * Local root for downloads, taken from dest_folder_path in the task input; the table id and
     * pathseparator are appended by plain concatenation, so "/data/" and "42" give "/data/42/".
     */
    private static String destfolderpath = null;
    private static String awsdestpath = null;
    private static BufferedWriter writer = null;
    /**
     * Trimmed control file name from ctrl_file_nm, or null when it is absent; when set, it is
     * downloaded with the data files and left out of the merge.
     */
    private static Object ctrlfile = null;
    private static BufferedReader br = null;
    private static long totalrec = 0L;
    /**
     * fileloger writes to the "timeBased" logger, while logger and jdbcLogger both look up the
     * same name "Fileingestor_5100".
     */
    private static Logger fileloger = LoggerFactory.getLogger("timeBased");
    protected static Logger logger = LoggerFactory.getLogger("Fileingestor_5100");
    protected static Logger jdbcLogger = LoggerFactory.getLogger("Fileingestor_5100");
    /**
     * Reused buffer for the latest stack trace written to fileloger.
     */
    private static StringWriter stackTrace;
    /**
     * Current step text and counter; both appear in each step log line, including those written
     * from upFile.
     */
    private static String stepdetail = null;
    private static int stepno = 0;
    /**
     * Holds the bucket list that upFile fetches after building its S3 client.
     */
    private static List<Bucket> lbucket = null;
    /**
     * Holds the size in bytes of the last SFTP entry fetched; upFile overwrites it with the local
     * merged file length and compares that to the uploaded object size.
     */
    static long filesize = 0L;
    static File tmpFile = null;
    /**
     * Header flag read from bdi_attrib_883 (0 when null) and passed to MyTools.MergeFiles.
     */
    private static int header_flg = 0;
    /**
     * Format code from bdi_attrib_1802; the value 7 skips the empty-match failure, the merge and
     * the upload, and only checks that the first file arrived locally.
     */
    private static int xml = 0;
    /**
     * Set to 1 when the source row has a non-null bdi_attrib_8007 other than the text "null",
     * otherwise 0.
     */
    private static int filenameFlag = 0;
    /**
     * Value of bdi_attrib_247; 2 selects the path where the remote folder comes only from
     * bdi_attrib_1768 and the SFTP login from bdi_tbl_1018.
     */
    static int batchservice = 0;

    /**
     * Remote folder from bdi_attrib_1768; when non-null it replaces the directory from the SFTP
     * connection JSON.
     */
    private static String finalDir = "";
    /**
     * db_type from the decrypted connection JSON, used to choose the platform when batchservice is
     * not 2.
     */
    static String db_type = "";
    /**
     * Passed to every status update; it becomes "Transformation" when the task input has a
     * process_id key.
     */
    public static String serviceType = "Ingestion";

    /**
     * Runs the task when given exactly three arguments: task id, attempt number and logger level.
     * Any other count throws before anything is logged. Phase one resolves the inputs and the
     * platform inside a single try block, so any failure there is logged with code 41000, reported
     * as "fail" and ends the run. Phase two runs the branch whose name equals platform, ignoring
     * case: "sftp", "aws" or "azure".
     */
    @SuppressWarnings("deprecation")
    public static void  fileIngest(String[] args) throws Exception {
        String accesskey = null;
        String bucket = null;
        String bucketnm = null;
        String directory = null;
        BasicAWSCredentials awsCreds = null;
        String platfid = null;
        String platform = null;
        String secretkey = null;
        String region = null;
        String remotefilename = null;
        int dynamicDbIndicator = 0;
        if (args.length != 3) {
            // The message uses taskid before it is parsed, so it shows the value from an earlier
            // call, or 0 on a first run.
            throw new Exception(taskid+" Check arguments for this program.");
        }
        taskid = Integer.parseInt(args[0]);
        attemptno = Integer.parseInt(args[1]);
        loggerlevel = args[2];
        try {
            stepdetail = "Parsing input parameters";
            // Each logger's call applies stepno++ on its own, so the two loggers number steps
            // differently. Starting from 0, logger records steps 0 and 1 while fileloger records 1
            // and 2, and stepno ends at 2.
            logger.info(taskid + "," + attemptno + "," + stepno++ + ",5100-Perseus,,1,0,0");
            logger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");
            fileloger.info(taskid + "," + attemptno + "," + stepno++ + ",5100-Perseus,,1,0,0");
            fileloger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");
            String inputs = null;
            OdppJanus odppJanus = new OdppJanus();

            // taskid is an int, so concatenating it yields a bare numeric literal in the query.
            String query1 = "select bdi_attrib_562,bdi_attrib_574,bdi_attrib_56 from bdi_tbl_34 where bdi_attrib_560 = " + taskid;
            OdppJanusResponse resp = odppJanus.getMasterClientApiResponse(5100,query1);
            System.out.println(resp.getData());
            List<Map<String, Object>> result = JsonToMapConveter.getObject(resp.getData());

            // Only the first row's bdi_attrib_562 is used; an empty result makes get(0) throw,
            // which ends the run through the input-error catch.
            inputs = result.get(0).get("bdi_attrib_562").toString();

            System.out.println("117 inputs = "+inputs);
            // The input must be a JSON object; malformed text throws JSONException into the same
            // catch.
            JSONObject obj = new JSONObject(inputs);
            Set<String> keySet = obj.keySet();

            if (keySet.contains("process_id")) {

                serviceType = "Transformation";
            }

            // JSONObject.get throws for a missing key, so bdi_attrib_800, bdi_attrib_1100 and
            // dest_folder_path are required in the input.
            platfid = obj.get("bdi_attrib_800").toString();
            bditbdbtableid = obj.get("bdi_attrib_1100").toString();

            destfolderpath = obj.get("dest_folder_path").toString();

            System.out.println("###bdiid "+bditbdbtableid);

             String query2 = "select bdi_attrib_8007 ,bdi_attrib_8006 from bdi_tbl_1161 a inner join bdi_tbl_1071 b on a.bdi_attrib_8000=b.bdi_attrib_8000 where b.bdi_attrib_1100 = " + bditbdbtableid;
             OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100,query2);
             System.out.println(resp2.getData());
             List<Map<String, Object>> result2 = JsonToMapConveter.getObject(resp2.getData());

             // bdi_attrib_8007 is a fixed remote file name. When it is null, the value in
             // bdi_attrib_8006 is used instead and dynamicDbIndicator becomes 1, which makes the
             // AWS branch list and match files rather than fetch one name.
             remotefilename = result2.get(0).get("bdi_attrib_8007")!=null?result2.get(0).get("bdi_attrib_8007").toString():null;

             if(remotefilename == null) {
                 remotefilename = result2.get(0).get("bdi_attrib_8006").toString();
                 dynamicDbIndicator=1;
             }

          System.out.println("128 platfid = "+platfid);
          System.out.println("129 bditbdbtableid = "+bditbdbtableid);
          System.out.println("130 destfolderpath = "+destfolderpath);
          System.out.println("131 remotefilename = "+remotefilename);
            // The name is kept only if the key exists with a non-null value whose trimmed text is
            // neither empty nor the word "null". Otherwise ctrlfile keeps its previous value,
            // which is null on a first run.
            if (!obj.isNull("ctrl_file_nm") && !obj.getString("ctrl_file_nm").trim().equals("") &&
                    !obj.getString("ctrl_file_nm").trim().equals("null")) {
                ctrlfile = obj.getString("ctrl_file_nm").trim();
            } else {
                System.out.println("135 ctrl_file is not present...");
            }
            
            System.out.println("142 ctrlfile = "+ctrlfile);
            // Parsing here makes a non-numeric platform id fail inside this try, so it is reported
            // as an input error.
            Integer plat_id_param = Integer.parseInt(platfid);


            // replaceFirst takes a regex, so the question mark is escaped to substitute the table
            // id as text.
            String query3 = "select bdi_attrib_247 from bdi_tbl_1161 c  left outer join bdi_tbl_1020 a on a.bdi_attrib_223 = c.bdi_attrib_223 left outer join bdi_tbl_1071 b on c.bdi_attrib_8000 = b.bdi_attrib_8000 where b.bdi_attrib_1100 = ?".replaceFirst("\\?", bditbdbtableid);
            OdppJanusResponse resp1 = odppJanus.getMasterClientApiResponse(5100,query3);
            System.out.println(resp1);
            System.out.println(resp1.getData());
            List<Map<String, Object>> batchResult = JsonToMapConveter.getObject(resp1.getData());

           
            // Each row overwrites batchservice, so the last row wins; with no rows it keeps its
            // prior value, 0 on a first run.
            for(Map<String, Object> res1:batchResult) {
                batchservice = Integer.valueOf(res1.get("bdi_attrib_247").toString());
                System.out.println("156 batchservice = "+res1.get("bdi_attrib_247").toString());
                
            }
            
            // Parsing confirms the table id is numeric; its toString form is what the folder
            // queries below substitute.
            Integer bditbdb_table_id_param = Integer.parseInt(bditbdbtableid);

            String query4 = "select a.bdi_attrib_8007,d.bdi_attrib_883,e.bdi_attrib_1802 from bdi_tbl_1161 a left outer join bdi_tbl_1071 b on a.bdi_attrib_8000 = b.bdi_attrib_8000  left outer join bdi_tbl_1043 d on a.bdi_attrib_8000 = d.bdi_attrib_8000 left outer join bdi_tbl_1043 c on a.bdi_attrib_8000 = c.bdi_attrib_8000  left outer join bdi_tbl_1420 e on e.bdi_attrib_1803 = a.bdi_attrib_8005 and e.bdi_attrib_1801 = 'Table Format' where b.bdi_attrib_1100 = ?".replaceFirst("\\?", bditbdbtableid);
            OdppJanusResponse resp4 = odppJanus.getMasterClientApiResponse(5100, query4);
            System.out.println(resp4.getData());
            List<Map<String, Object>> getFileName = JsonToMapConveter.getObject(resp4.getData());

            // Each row overwrites filenameFlag, header_flg and xml in turn, so the last row's
            // values are kept.
            for (Map<String, Object> res1 : getFileName) {

                // Both a missing value and the literal string "null" count as no fixed file name.
                if((res1.get("bdi_attrib_8007") != null) && !res1.get("bdi_attrib_8007").equals("null")) {
                    System.out.println("170 there");
                    filenameFlag = 1;
                }else {
                    System.out.println("164 here");
                    filenameFlag = 0;
                }

                // bdi_attrib_883 arrives as a number and bdi_attrib_1802 as a string, hence the
                // different conversions; a non-numeric string throws NumberFormatException into
                // the input-error catch.
                header_flg = res1.get("bdi_attrib_883")!=null? ((Number) res1.get("bdi_attrib_883")).intValue() : 0;
                xml = res1.get("bdi_attrib_1802") !=null ? Integer.valueOf((String) res1.get("bdi_attrib_1802")) : 0;

                System.out.println("163 res1.get(bdi_attrib_886) == "+res1.get("bdi_attrib_886"));
                System.out.println("filenameFlag "+filenameFlag);
            }
            System.out.println("xml = "+xml);
            System.out.println("header_flg "+header_flg);
            System.out.println("filenameFlag "+filenameFlag);

            // With batchservice 2, the platform comes from the folder text alone: any value
            // containing "s3:" means AWS, and anything else means SFTP.
            if (batchservice == 2){

                System.out.println("179 here batchservice ==  ...");

                query1 = "select bdi_attrib_1768,bdi_attrib_224,bdi_attrib_248,a.bdi_attrib_1767 from bdi_tbl_1071 a left outer join bdi_tbl_1161 c on a.bdi_attrib_8000 = c.bdi_attrib_8000   " +
                        " left outer join bdi_tbl_1020 b on c.bdi_attrib_223 = b.bdi_attrib_223    " +
                        " where a.bdi_attrib_1100 = ?".replaceFirst("\\?", bditbdb_table_id_param.toString());

                resp = odppJanus.getMasterClientApiResponse(5100,query1);
                System.out.println(resp.getData());
                List<Map<String, Object>> folderResult = JsonToMapConveter.getObject(resp.getData());

                for(Map<String, Object> res1:folderResult) {
                    // The last row's bdi_attrib_1768 wins, and a null value leaves finalDir null.
                    finalDir=res1.get("bdi_attrib_1768")!= null? res1.get("bdi_attrib_1768").toString() : null;
                }

                System.out.println("195 finalDir = "+finalDir);
                if (finalDir.contains("s3:")) {
                    platform="AWS";
                }
                else{
                    platform = "SFTP";
                    System.out.println("204 batch service sftp");
                }


            }
            else{
                System.out.println("209 here batchservice != 2 ...");

                String encryptedConnection = null;
                System.out.println("L211, bditbdbtableid: " + bditbdbtableid);

                query1 = "select bdi_attrib_1768,bdi_attrib_224,bdi_attrib_248,a.bdi_attrib_1767 from bdi_tbl_1071 a left outer join bdi_tbl_1161 c on a.bdi_attrib_8000 = c.bdi_attrib_8000   " +
                        " left outer join bdi_tbl_1020 b on c.bdi_attrib_223 = b.bdi_attrib_223    " +
                        " where a.bdi_attrib_1100 = ?".replaceFirst("\\?", bditbdb_table_id_param.toString());

                resp = odppJanus.getMasterClientApiResponse(5100,query1);
                System.out.println(resp.getData());
                List<Map<String, Object>> folderResult = JsonToMapConveter.getObject(resp.getData());

                for(Map<String, Object> res1:folderResult) {
                    // bdi_attrib_248 is preferred, and bdi_attrib_224 is used only when it is
                    // null; the last row's values win for both the connection and finalDir.
                    encryptedConnection=res1.get("bdi_attrib_248")!= null? res1.get("bdi_attrib_248").toString() : null;
                    finalDir=res1.get("bdi_attrib_1768")!= null? res1.get("bdi_attrib_1768").toString() : null;
                    if(encryptedConnection==null){
                        encryptedConnection=res1.get("bdi_attrib_224")!= null? res1.get("bdi_attrib_224").toString() : null;
                    }
                    System.out.println("L222, encrypted dype: " + encryptedConnection);
                    System.out.println("L224, finalDir = " + finalDir);
                }
                // The connection text is deciphered and parsed as JSON; optString yields "" for a
                // missing db_type, which falls through to SFTP.
                db_type = new JSONObject(Decrypt.getDeciphered(encryptedConnection)).optString("db_type");
                System.out.println("L229, db_type = " + db_type);
                // Comparisons ignore case: "s3" gives AWS, "Blob Storage" gives AZURE, and "ftp"
                // or "" gives SFTP.
                if(db_type.equalsIgnoreCase("AWS") || db_type.equalsIgnoreCase("S3")){
                    platform = "AWS";
                }else{
                    if(db_type.equalsIgnoreCase("Blob Storage")){
                        platform = "AZURE";
                    }else{
                        platform = "SFTP";
                    }
                }
            }

            System.out.println("L240, platform = "+platform);

            // The closing entries for the input step carry status 1, and again the two loggers
            // receive different step numbers.
            logger.info(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
            fileloger.info(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
        } catch (Exception e) {
            System.out.println("254 === catch");
            e.printStackTrace();
            stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
            
            logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "Input Parameters Error" + ",0,41000,1");
            fileloger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "Input Parameters Error" + ",0,41000,1");
            JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,e.getMessage(),5100);
            return;
        }

        if (platform.toLowerCase().equals("sftp")) {
             String[] ftconnSFTP = null;
             String sftp_params = null;
             String host = null;
             int port = 0;
             String user = null;
             String password = null;
             String remotePath = null;
            // In batch mode the login comes from bdi_tbl_1018 where bdi_attrib_170 is 3, and the
            // remote folder is left to finalDir.
            if(batchservice == 2) {
                System.out.println("297 batchservice == 2 ...");
                        
                          String GET_SFTPCONN = "select bdi_attrib_3000 from bdi_tbl_1018 where bdi_attrib_170 = 3";
            
                          System.out.println("GET_SFTPCONN = "+GET_SFTPCONN);
            
                          OdppJanus odppJanus = new OdppJanus();
                          String query1 = "select bdi_attrib_3000 from bdi_tbl_1018 where bdi_attrib_170 = 3";
                          OdppJanusResponse resp = odppJanus.getMasterClientApiResponse(5100,query1);
                          System.out.println(resp.getData());
                          List<Map<String, Object>> sftpConnection = JsonToMapConveter.getObject(resp.getData());


                          // The last row's encrypted bdi_attrib_3000 is deciphered; the JSON must
                          // hold host, port as a string, login and pwd.
                          for(Map<String, Object> res:sftpConnection) {
                            sftp_params = Decrypt.getDeciphered((String) res.get("bdi_attrib_3000"));
                          }
                            
                          JSONObject jsonObj = new JSONObject(sftp_params);
                            
                            host = jsonObj.getString("host");
                            port = Integer.parseInt(jsonObj.getString("port"));
                            user = jsonObj.getString("login");
                            password = jsonObj.getString("pwd");
            
                          System.out.println("316 =========== host = "+host);
                          System.out.println("317 =========== port = "+port);
                          System.out.println("318 =========== user = "+user);

            }



             else{
                System.out.println("323 batchservice != 4 ...");


            // Otherwise the table's own connection in bdi_attrib_248 is deciphered, and its JSON
            // must also hold directory, which becomes remotePath.
            OdppJanus odppJanus = new OdppJanus();
            String query1 = "select bdi_attrib_1768,bdi_attrib_224,bdi_attrib_248,a.bdi_attrib_1767 from bdi_tbl_1071 a left outer join bdi_tbl_1161 c on a.bdi_attrib_8000 = c.bdi_attrib_8000   " +
                    " left outer join bdi_tbl_1020 b on c.bdi_attrib_223 = b.bdi_attrib_223    " +
                    " where a.bdi_attrib_1100 = ?".replaceFirst("\\?", bditbdbtableid);
            OdppJanusResponse resp = odppJanus.getMasterClientApiResponse(5100,query1);
            System.out.println(resp.getData());
            List<Map<String, Object>> sftpConnection = JsonToMapConveter.getObject(resp.getData());


            for(Map<String, Object> res:sftpConnection) {
                sftp_params = Decrypt.getDeciphered((String) res.get("bdi_attrib_248"));
            }
                
              JSONObject jsonObj = new JSONObject(sftp_params);

              host = jsonObj.getString("host");
              port = Integer.parseInt(jsonObj.getString("port"));
              user = jsonObj.getString("login");
              password = jsonObj.getString("pwd");
              remotePath = jsonObj.getString("directory");

              System.out.println("307 =========== hive params = "+host);
              System.out.println("307 =========== port = "+port);
              System.out.println("307 =========== user = "+user);
            }

            // A non-null finalDir always replaces the connection's directory, so directory "/in"
            // with finalDir "/batch/" gives remotePath "/batch/".
            if(finalDir!=null){
                remotePath = finalDir;
            }
            System.out.println("351 remotePath = finalDir == "+remotePath);

            // The session, channel and sftpChannel are assigned only inside the try below, and
            // every failure path there returns, so later code sees them connected.
            Session session;
            Channel channel;
            ChannelSftp sftpChannel;
            try {
                System.out.println(stepdetail);
                stepdetail = "Connecting to SFTP Server";
                System.out.println("359 = "+stepdetail);
                logger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");
                fileloger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");
                

                // Host keys are checked against ~/.ssh/known_hosts with StrictHostKeyChecking set
                // to "yes", so JSch refuses a server whose key is not listed there. That failure,
                // like a wrong password, is logged with code 53001 and ends the run.
                JSch jsch = new JSch();
                jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
                session = jsch.getSession(user, host, port);
                session.setConfig("StrictHostKeyChecking", "yes");
                session.setPassword(password);
                session.connect();
                channel = session.openChannel("sftp");
                channel.connect();
                sftpChannel = (ChannelSftp) channel;


                logger.info(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
                fileloger.info(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
            } catch (Exception e) {
                e.printStackTrace();
                stackTrace = new StringWriter();
                e.printStackTrace(new PrintWriter(stackTrace));
                fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
                e.printStackTrace();
                
                logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "***************SFTP Connection Error*************" + ",0,53001,1");
                fileloger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "***************SFTP Connection Error*************" + ",0,53001,1");
                JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,e.getMessage(),5100);
                return;
            }
           

            System.out.println("413 Download SFTP now ... ");


            // Counts files actually fetched; a count of zero after the download loop is treated as
            // a source file error.
            int i = 0;
            String download_foldername = bditbdbtableid;
            // The local target folder is destfolderpath + table id + "/"; no separator is inserted
            // after destfolderpath, so "/data" and "42" would give "/data42/".
            String dest_file_path_name = destfolderpath + download_foldername + pathseparator;
            stepdetail = "Checking for the file in destination " + dest_file_path_name;


            System.out.println("423 download_foldername = "+download_foldername);
            System.out.println("424 dest_file_path_name = "+dest_file_path_name);

            List<String> indexes = new ArrayList<>();
            try {
            // JSch returns a raw Vector from ls, hence the unchecked suppression.
            @SuppressWarnings("unchecked")
            Vector<ChannelSftp.LsEntry> list = sftpChannel.ls(remotePath);
                
            System.out.println("449 Pattern Provided: " + remotefilename);
            // suffixes holds the compression fragment at index 0 and the encryption fragment at
            // index 1; either can be "".
            List<String> suffixes = check_if_file_hascompression(bditbdbtableid);
            
            // Only names that matchPattern.isMatched accepts for the configured name or pattern
            // are kept; a listing or lookup failure reports "fail" and disconnects the session.
            for (ChannelSftp.LsEntry entry : list) {
                if (matchPattern.isMatched(entry.getFilename(), remotefilename, suffixes, dynamicDbIndicator)) {
                    indexes.add(entry.getFilename());
                }
            }
            } catch (Exception e) {
                e.printStackTrace();
                JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,e.getMessage(),5100);
                session.disconnect();
                return;
            }
            for (String h : indexes) {
                System.out.println("461 indexes == " +indexes);
            }
            System.out.println("464 Matched files " + Arrays.toString(indexes.toArray()));
            File f0 = null;
            // The control file name is appended after matching, so it is last in indexes and
            // fetched along with the data files. It also means indexes is never empty when a
            // control file is configured.
            if (ctrlfile != null && !ctrlfile.toString().trim().isEmpty()) {
                indexes.add(ctrlfile.toString());
                f0 = new File(destfolderpath + download_foldername + pathseparator + ctrlfile.toString());
                System.out.println("476 - destfolderpath + download_foldername + pathseparator + ctrlfile.toString() == " + destfolderpath + download_foldername + pathseparator + ctrlfile.toString());
            }
            // With no match and xml not equal to 7 the task fails immediately; when xml is 7, an
            // empty list carries on.
            if (indexes.size()==0 && !(xml == 7)){
                System.out.println("481 No Matching files found in the source...");
                JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,"No Matching files found in the source.",5100);
                session.disconnect();
                return;
            }

            
            
            // The folder is listed again, and each wanted name is fetched only if an entry with
            // exactly that name exists; a control file missing on the server is therefore skipped
            // without an error.
            Vector<ChannelSftp.LsEntry> fileAndFolderList = sftpChannel.ls(remotePath);
            try {
                stepdetail = "Downloading file from SFTP";
                System.out.println("497 = "+stepdetail);
                for (String g : indexes) {
                    System.out.println("501 g = "+g);
                    for (ChannelSftp.LsEntry e : fileAndFolderList) {
                        System.out.println("505 g = "+e);
                        if (e.getFilename().equals(g)) {
                            // After the loop, filesize holds the size of the last file fetched.
                            filesize = e.getAttrs().getSize();
                            System.out.println("511 filesize = "+filesize);
                            i++;
                            String absolutePath = destfolderpath + download_foldername;
                            System.out.println("517 = absolutePath = destfolderpath + download_foldername == "+absolutePath);

                            String path = "";
                            System.out.println("521 mkdirs destfolderpath + download_foldername = "+destfolderpath + download_foldername);
                            // mkdirs creates the whole folder chain and returns false without
                            // error when it already exists, so repeating it for each file changes
                            // nothing.
                            new File(destfolderpath + download_foldername).mkdirs();
                             logger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");
                             fileloger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");

                            // Avoids a doubled slash: remotePath "/in/" plus "a.csv" gives
                            // "/in/a.csv", while "/in" gets pathseparator inserted.
                            if (remotePath.endsWith("/")) {
                                System.out.println("530 remotePath + g "+remotePath + g);
                                System.out.println("531 destfolderpath + download_foldername + pathseparator = "+destfolderpath + download_foldername + pathseparator);

                                sftpChannel.get(remotePath + g, destfolderpath + download_foldername + pathseparator + g);


                            } else {
                                System.out.println("536 remotePath + pathseparator + g "+remotePath + pathseparator + g);
                                System.out.println("537 destfolderpath + download_foldername + pathseparator "+destfolderpath + download_foldername + pathseparator);
                                sftpChannel.get(remotePath + pathseparator + g, destfolderpath + download_foldername + pathseparator + g);
                            }

                            // Used only to print whether the download produced a regular file.
                            File f = new File(destfolderpath + download_foldername + pathseparator + g);
                            
                            System.out.println("541 checking file after download "+f.isFile());
                             logger.info(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
                             fileloger.info(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
                        }
                    }
                }

                // The platform's bdi_attrib_242 decides post-processing; when the value is null it
                // is treated as "1".
                String myQuery = "SELECT bdi_attrib_242 from bdi_tbl_1020  where bdi_attrib_170 = ";

                OdppJanus odppJanus = new OdppJanus();
                String query2 = myQuery + platfid;
                OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100,query2);
                System.out.println(resp2.getData());
                List<Map<String, Object>> result = JsonToMapConveter.getObject(resp2.getData());
                System.out.println("554 result = "+ result);


                String data_access_type = (result.get(0).get("bdi_attrib_242") != null
                ) ? result.get(0).get("bdi_attrib_242").toString().trim() : "1";

                System.out.println("561 data_access_type = "+data_access_type);

                // Only "1,2" or "2,1", ignoring case, triggers renaming each fetched file on the
                // server to its name plus ".done", so "a.csv" becomes "a.csv.done".
                if (data_access_type.equalsIgnoreCase("1,2") || data_access_type.equalsIgnoreCase("2,1")) {
                    Vector<ChannelSftp.LsEntry> fileList = sftpChannel.ls(remotePath);
                    for (String g : indexes) {
                        System.out.println("Renaming the file " + g + " adding done suffix");
                        for (ChannelSftp.LsEntry e : fileList) {
                            if (e.getFilename().equals(g)) {
                                System.out.println("Found a file for rename in sftp");
                                // A failed rename reports "fail" and stops the JVM with status 1,
                                // skipping the disconnect and the later checks.
                                try {
                                    //rename the file
                                    sftpChannel.rename(remotePath + pathseparator + g, remotePath + pathseparator + g + ".done");

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    System.out.println("Could not rename the file in sftp with done prefix");
                                    JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,"Could not rename the file in sftp with done tag",5100);
                                    System.exit(1);
                                }
                            }
                        }
                    }
                }
                // Names matched but none was fetched: the run logs code 53501, reports "fail",
                // then tries to close the channel and session before returning.
                if (i==0) {
                    stackTrace = new StringWriter();
                    fileloger.error("Source File Error" + "\n" + stackTrace.toString() + "\n");
                    JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,"Source File Error",5100);
                    logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "Source File Error" + ",0,53501,1");
                    fileloger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "Source File Error" + ",0,53501,1");
                    try {
                         stepdetail = "Disconnecting from SFTP Server";
                        System.out.println(stepdetail);
                         logger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");
                         fileloger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");
                        sftpChannel.disconnect();
                        channel.disconnect();
                        session.disconnect();
                         logger.info(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
                         fileloger.info(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
                    } catch (Exception e) {
                        e.printStackTrace();
                        stackTrace = new StringWriter();
                        e.printStackTrace(new PrintWriter(stackTrace));
                        fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
                         logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "*********Data Source Platform connectivity errors*********" + ",0,53001,1");
                         fileloger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "*********Data Source Platform connectivity errors*********" + ",0,53001,1");
                        JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,e.getMessage(),5100);
                    }
                    return;
                }
            } catch (Exception e) {
                System.out.println("567 ***************************");
                e.printStackTrace();
                stackTrace = new StringWriter();
                e.printStackTrace(new PrintWriter(stackTrace));
                fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
                                
                                logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "*********Data File transfer Error*********" + ",0,53520,1");
                                fileloger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "*********Data File transfer Error*********" + ",0,53520,1");
                                JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,e.getMessage(),5100);
                                session.disconnect();
                                return;
                            
            }


            long result = 0L;
            System.out.println(" destfolderpath + download_foldername + pathseparator "+destfolderpath + download_foldername + pathseparator);
            // Ant's DirectoryScanner treats each wanted name as an include pattern under the local
            // target folder and matches case-insensitively.
            final DirectoryScanner scanner = new DirectoryScanner();
            String[] arr = indexes.toArray(new String[indexes.size()]);
            System.out.println(arr);
            scanner.setIncludes(arr);
            scanner.setBasedir(destfolderpath + download_foldername + pathseparator);
            scanner.setCaseSensitive(false);
            scanner.scan();
            final String[] files = scanner.getIncludedFiles();
            
            stepdetail = "Checking if any files are downloaded in the destination";
            logger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");


            // indexes.get(0) is the first matched data file, or the control file when no data file
            // matched.
            File f1 = new File(dest_file_path_name + indexes.get(0));
            

            System.out.println("847 xml == "+xml);
            // For xml other than 7, the run counts as successful only if that first file exists
            // locally as a regular file.
            if (!(xml == 7)) {
                System.out.println("851 xml == "+xml);
                if (f1.exists() && !f1.isDirectory()) {
                    boolean staged = true;
                    if (destfolderpath.toLowerCase().contains("s3://")){
                    try {
                    // The merged output is DI_<table id>_<task id> in the target folder. Because
                    // the control file is last, subList excludes it: [a.csv, b.csv, x.ctl] merges
                    // a.csv and b.csv.
                    MyTools.MergeFiles(ctrlfile == null ? indexes : indexes.subList(0, indexes.size() - 1), dest_file_path_name + "DI_" + bditbdbtableid + "_" + taskid, dest_file_path_name, header_flg);
                    // upFile returns false after reporting its own failure, and that result
                    // suppresses the success report here.
                    staged = upFile(dest_file_path_name, ctrlfile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        staged = false;
                        JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,e.getMessage(),5100);
                    }
                    } 

                    if (staged)
                    JsonToMapConveter.updateTaskDetails(fileloger,"Success",taskid,serviceType,null,5100);
                   
                    
                    logger.error(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
                    fileloger.error(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
                    
                } else {
                    
                    stackTrace = new StringWriter();
                    
                    logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ","+"File does not exist in destination"+",1,0,0");
                    JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,"File does not exist in destination",5100);
                    
                    fileloger.info("File does not exist in destination" + "\n" + stackTrace.toString() + "\n");
                }
            } else{
                // For xml 7, only the first file's presence is checked; nothing is merged or
                // uploaded.
                File fl = new File(destfolderpath + download_foldername + pathseparator +indexes.get(0));
                System.out.println("839 - destfolderpath + download_foldername + pathseparator + indexes.get(0) "+destfolderpath + download_foldername + pathseparator +indexes.get(0));
                if (fl.exists() && !fl.isDirectory()) {
                    System.out.println("843 file exits in dest");
                    JsonToMapConveter.updateTaskDetails(fileloger,"Success",taskid,serviceType,null,5100);
                    
                    logger.error(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
                    fileloger.error(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
                    
                } else {
                    System.out.println("859 file NOT exits in dest");
                    stackTrace = new StringWriter();
                    
                    logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ","+"File does not exist in destination"+",1,0,0");
                    JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,"File does not exist in destination",5100);
                    
                    fileloger.info("File does not exist in destination" + "\n" + stackTrace.toString() + "\n");

                }

            }
            

            // Closes the SFTP channel, then the session; a failure here is logged with code 53001
            // and reported as "fail".
            try {
                 stepdetail = "Disconnecting from SFTP Server";
                logger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");
                fileloger.info(taskid + "," + attemptno + "," + stepno + "," + stepdetail + ",,0,0,0");
                sftpChannel.disconnect();
                channel.disconnect();
                session.disconnect();
                 logger.info(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
                 fileloger.info(taskid + "," + attemptno + "," + stepno++ + "," + stepdetail + ",,1,0,0");
            } catch (Exception e) {
                e.printStackTrace();
                 stackTrace = new StringWriter();
                e.printStackTrace(new PrintWriter(stackTrace));
                fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
                
                logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "Data Source Platform connectivity errors" + ",0,53001,1");
                
                fileloger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + "Data Source Platform connectivity errors" + ",0,53001,1");
                JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,e.getMessage(),5100);
                return;
            }
        }


        if (platform.toLowerCase().equals("aws")) {
            
            // With a pattern, AWSConnection.listOfFile supplies candidate names for the platform,
            // and each one that matchPattern.isMatched accepts is downloaded in its own call.
            // Otherwise the single fixed name is downloaded; each call reports its own outcome.
            if(dynamicDbIndicator== 1){
                List<String> list = AWSConnection.listOfFile(logger, fileloger, taskid, attemptno, stepno, platfid);
                List<String> suffixes = check_if_file_hascompression(bditbdbtableid);
                for(String fil : list) {
                    if (matchPattern.isMatched(fil, remotefilename, suffixes, dynamicDbIndicator)) {
                        downloadFileFromAWS(logger, fileloger, taskid, attemptno, stepno, destfolderpath, bditbdbtableid, fil, platfid);
                    }
                }
                
            } else {
                downloadFileFromAWS(logger, fileloger, taskid, attemptno, stepno, destfolderpath, bditbdbtableid, remotefilename, platfid);
            }
        }
        // Access to the "AZURE" platform goes through a separate jar run as a child process;
        // getAllAttributes supplies the key, account name and container at indexes 0 to 2.
        if (platform.toLowerCase().equals("azure")) {
            String accountName = null;
            String accountkey = null;
            String containerName = null;
            File file = null;
            LinkedList<String> attributes = getAllAttributes(bditbdbtableid, jdbcLogger, logger);
            accountkey = attributes.get(0);
            accountName = attributes.get(1);
            containerName = attributes.get(2);
            System.out.println(accountName);
            System.out.println(containerName);
            String absPath = null;
            try {
                // Unlike downloadFileFromAWS, no separator is added here, so destfolderpath needs
                // its own trailing slash; mkdir creates only the last folder level.
                absPath = destfolderpath + bditbdbtableid;
                if (!destfolderpath.endsWith("/")) {
                    logger.info("Absolute path = "+absPath);
                }
                System.out.println("Absolute path = "+absPath);
                new File(absPath).mkdir();

                String absPathToRemoteFile = absPath + "/" + remotefilename;
                file = new File(absPathToRemoteFile);
            } catch (Exception e){
                e.printStackTrace();
                System.out.println("Error occurred while parsing the destination filename");
                logger.info("Error occurred while parsing the destination filename");
                fileloger.error("Error occurred while parsing the destination filename");
            }
            System.out.println("Platform is Azure, Invoking another jar");
            // Arguments are passed by position: table id, account key, account name, container,
            // local folder, task id, file name or pattern, and dynamic indicator. inheritIO sends
            // the child's output to this process's console.
            Process ps = new ProcessBuilder("java", "-jar", "azure-setup-0.0.1-SNAPSHOT-jar-with-dependencies.jar", bditbdbtableid, accountkey, accountName, containerName, absPath, String.valueOf(taskid), remotefilename, String.valueOf(dynamicDbIndicator)).inheritIO().start();

            // Blocks until the child ends; exit status 0 reports "Success", and any other status
            // reports "Fail" with no message.
            ps.waitFor();

            int exitStatus = ps.exitValue();
            if(exitStatus == 0){
            	 System.out.println("File downloaded from Azure successfully");
            	 JsonToMapConveter.updateTaskDetails(fileloger, "Success", taskid, serviceType, null, 5100);
            }else{
            	System.out.println("File downloaded from Azure failed");
            	JsonToMapConveter.updateTaskDetails(fileloger, "Fail", taskid, serviceType, null, 5100);
            }

            InputStream is = ps.getInputStream();
            byte b[]=new byte[is.available()];
            is.read(b,0,b.length);
            System.out.println(new String(b));
           

            
        }
       

    }

    /**
     * Looks up the table's encrypted bdi_attrib_224 connection, using the last row, and deciphers
     * it. Returns accountkey, accountName, "container name" and directory in that order, with ""
     * for missing keys. A leading slash is stripped from directory, so "/in/x" becomes "in/x". Any
     * exception is printed, and the list is returned with whatever entries were added, possibly
     * none.
     */
    public static LinkedList<String> getAllAttributes(String rFolderName, Logger jdbcLogger, Logger logger){
        System.out.println("getAllAttributes");
        LinkedList<String > attributes = new LinkedList();
        String GET_AzureCONN = " select bdi_attrib_224   "+
         "from bdi_tbl_1071 a left outer join bdi_tbl_1161 b on a.bdi_attrib_8000 = b.bdi_attrib_8000  "+
        "left outer join bdi_tbl_1018 as s on b.bdi_attrib_170 = s.bdi_attrib_170  "+
        "inner join bdi_tbl_1020 as c ON b.bdi_attrib_223 = c.bdi_attrib_223   "+
        "where a.bdi_attrib_1100 = ";

        try{
            System.out.println(rFolderName);
            OdppJanus odppJanus = new OdppJanus();
            String query2 = GET_AzureCONN +  rFolderName;
            OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100,query2);
            System.out.println(resp2.getData());
            List<Map<String, Object>> encryptedConnection = JsonToMapConveter.getObject(resp2.getData());
            String result = "";
            System.out.println(encryptedConnection);
            for(Map<String, Object> connectionResult: encryptedConnection){
                result= connectionResult.get("bdi_attrib_224")!= null? connectionResult.get("bdi_attrib_224").toString() : null;

            }
            JSONObject obj = new JSONObject(Decrypt.getDeciphered(result));
            attributes.add(obj.optString("accountkey"));
            attributes.add(obj.optString("accountName"));
            attributes.add(obj.optString("container name"));
            String directory = obj.optString("directory");
            if(directory!= null && directory.length() > 0 && directory.charAt(0) == '/') {
                directory = directory.substring(1);
            }
            attributes.add(directory);
        }catch (Exception e){
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return attributes;
    }

    /**
     * Downloads the object named by directory + remotefilename from the platform's S3 connection
     * into destFolder/rFolderName/remotefilename. It then may rename the object remotely and
     * reports the result. Status updates use the static taskid and serviceType rather than the
     * taskId parameter.
     */
    private static void downloadFileFromAWS(Logger logger, Logger fileloger, int taskId, int attemptno, int stepno, String destFolder, String rFolderName, String remotefilename, String platfid) throws JSONException, JsonProcessingException {
        String awsParams = null; // s3 access key, secret key, directory and bucket
        // A slash is inserted only when destFolder lacks one, so "/data" and "/data/" both give
        // "/data/42" for folder "42".
        String absPath = destFolder + rFolderName;
        if (!destFolder.endsWith("/")) {
            absPath = destFolder + '/' + rFolderName;
        }
        logger.info("Absolute path = " + absPath);
        
        // mkdir creates only the final level, so destFolder itself must already exist.
        new File(absPath).mkdir();
        String absPathToRemoteFile = absPath + "/" + remotefilename;
        File file = new File(absPathToRemoteFile);


        Integer plat_id_param = Integer.parseInt(platfid);
        OdppJanus odppJanus = new OdppJanus();
        String query2 = "SELECT bdi_attrib_224 FROM bdi_tbl_1020 where bdi_attrib_170=?".replaceFirst("\\?", plat_id_param.toString());
        OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100,query2);
        System.out.println(resp2.getData());
        List<Map<String, Object>> encryptedConnection = JsonToMapConveter.getObject(resp2.getData());
        // Each connection row for the platform is deciphered in turn. The loop stops at the first
        // row whose db_type is AWS or s3, ignoring case; if none matches, awsParams holds the last
        // row's JSON.
        for(Map<String, Object> connectionResult: encryptedConnection) {
            awsParams = Decrypt.getDeciphered((String) connectionResult.get("bdi_attrib_224"));
            JSONObject jsonObj = new JSONObject(awsParams);
            String db_type1=jsonObj.get("db_type").toString();
            if (db_type1.equalsIgnoreCase("AWS") || db_type1.equalsIgnoreCase("s3")) {
                break;
            }
        }


        System.out.println("##########platid "+platfid);
        // The JSON must carry access_key, secret_key, region, directory and bucket. get throws for
        // a missing key, and since this lies outside the try, the exception propagates out of
        // fileIngest.
        JSONObject jsonObj = new JSONObject(awsParams);
        String accessKey=jsonObj.get("access_key").toString();
        String secretKey=jsonObj.get("secret_key").toString();
        String regionId=jsonObj.get("region").toString();
        String directory=jsonObj.get("directory").toString();
        String bucket=jsonObj.get("bucket").toString();

        System.out.println("fileToDownload "+directory.substring(1)+remotefilename);
        System.out.println("fileToDownload "+directory+remotefilename);
        
        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey,secretKey);


        // Builds the client with static credentials from the decrypted JSON and chunked encoding
        // turned off.
        AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
                .withRegion(regionId)
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .disableChunkedEncoding()
                .build();


        // The key drops one leading slash: directory "/in/" and "a.csv" give "in/a.csv". directory
        // is concatenated directly, so it must end with its own slash.
        String fileToDownload =  directory.replaceFirst("^/", "") + remotefilename;
        String path =  directory.replaceFirst("^/", "");
        String toRename = remotefilename + ".done";
        System.out.println(bucket+" "+fileToDownload+" "+file);
        TransferManager transferManager = TransferManagerBuilder.standard().withS3Client(s3Client).build();
        try {
            try {
                // Every slash is removed from the bucket text, so "bucket/" becomes "bucket";
                // XferMgrProgress displays progress and then blocks until the transfer ends.
                Download downloadFile = transferManager.download(bucket.replace("/", ""), fileToDownload, file);
                XferMgrProgress.showTransferProgress(downloadFile);
                XferMgrProgress.waitForCompletion(downloadFile);
                logger.info("File download successful!");
                System.out.println("File download successful!");


            } catch (AmazonServiceException e) {
                logger.error(e.getErrorMessage());
                JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,e.getMessage(),5100);
                System.exit(1);

            }

            // shutdownNow on a TransferManager also shuts down the S3 client it was built with.
            transferManager.shutdownNow();
            logger.info("Shutting down the connection to S3");
            String myQuery = "SELECT bdi_attrib_242 from bdi_tbl_1020  where bdi_attrib_170 = ";

          
            query2 = myQuery + platfid;
            resp2 = odppJanus.getMasterClientApiResponse(5100,query2);
            System.out.println(resp2.getData());
            List<Map<String, Object>> result = JsonToMapConveter.getObject(resp2.getData());
            System.out.println("554 result = "+ result);


            String data_access_type = (result.get(0).get("bdi_attrib_242") != null
            ) ? result.get(0).get("bdi_attrib_242").toString().trim() : "1";

            System.out.println("561 data_access_type = "+data_access_type);

            // Same rule as the SFTP branch: "1,2" or "2,1" renames the object to its key plus
            // ".done" through AWSConnection.renameFile, using the slash-stripped directory as
            // prefix.
            if (data_access_type.equalsIgnoreCase("1,2") || data_access_type.equalsIgnoreCase("2,1")) {
                // Rename the downloaded object with a .done suffix
                AWSConnection.renameFile(accessKey,secretKey,regionId,path+remotefilename,bucket,path+toRename);
            }
            JsonToMapConveter.updateTaskDetails(fileloger,"Success",taskid,serviceType,null,5100);

        } catch (Exception error) {
            logger.error(error.getMessage());
                error.printStackTrace();
            JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,error.getMessage(),5100);
            transferManager.shutdownNow();
        }
    }

    private static void updateSQLError(String msg, int taskId, int attemptNo) {
        LogBack log = new LogBack();
        LinkedHashMap<Integer, Object> parmas = new LinkedHashMap<>();
        parmas.put(1, msg);
        parmas.put(2, taskId);
        
    }

    /**
     * Reads the object's metadata and returns its Content-Length in bytes; for a missing key the
     * SDK throws rather than returning null.
     */
    public static Long getObjectSize(AmazonS3 amazonS3Client, String bucket, String key){
        return amazonS3Client.getObjectMetadata(bucket, key).getContentLength();
    }

    /**
     * Uploads the merged file DI_<table id>_<task id> and, when a control file is configured,
     * DI_<table id>_<task id>_ctrl to the staging S3 bucket, then deletes the local copies. It
     * reads destfolderpath, bditbdbtableid and taskid as set by fileIngest and uses
     * source_path_name only for the local merged file. Returns true unless an exception occurs;
     * then it logs code 53520, reports "fail" and returns false.
     */
    public static boolean upFile(String source_path_name, Object ctrlfile)
            throws FileNotFoundException, JsonProcessingException
        {
            System.out.println("line 679 source_path_name = "+source_path_name);
            String accesskey = null;
            String secretkey = null;
            String region_id = null;
            String bucket = null;
            OdppJanus odppJanus = new OdppJanus();
            String query1 = "select bdi_attrib_1038, bdi_attrib_1039, bdi_attrib_1053 from bdi_tbl_47;";
            OdppJanusResponse resp = odppJanus.getMasterClientApiResponse(5100,query1);
            System.out.println(resp.getData());
            List<Map<String, Object>> result = JsonToMapConveter.getObject(resp.getData());

            // Staging credentials and region come from bdi_tbl_47; with several rows, the last one
            // wins.
            for(Map<String, Object> res:result) {
                accesskey = (String)res.get("bdi_attrib_1038");
                secretkey = (String)res.get("bdi_attrib_1039");
                region_id = (String)res.get("bdi_attrib_1053");
            }
            
            System.out.println("System out before file name");
            
            String download_filename =  destfolderpath+bditbdbtableid+"/DI_"+bditbdbtableid+"_"+taskid;
            String ctrl_filename =  destfolderpath+bditbdbtableid+"/DI_"+bditbdbtableid+"_"+taskid+"_ctrl";
            String original_ctrl_filename = destfolderpath+bditbdbtableid+"/DI_"+bditbdbtableid+"_"+taskid+"_ctrl";
            System.out.println("line 699 Download file name = "+download_filename);
            query1 = "select b.bdi_attrib_215 from bdi_tbl_18 b left outer join bdi_tbl_19 a on a.bdi_attrib_170 = b.bdi_attrib_170 where a.bdi_attrib_173 = 2;";
            resp = odppJanus.getMasterClientApiResponse(5100,query1);
            System.out.println(resp.getData());
            List<Map<String, Object>> bucketResult = JsonToMapConveter.getObject(resp.getData());

            for(Map<String, Object> res:bucketResult) {
                bucket = (String)res.get("bdi_attrib_215");
            }
            AmazonS3URI uri = new AmazonS3URI(bucket);

            String bucketnm = uri.getBucket();

            String ori_download_filename = download_filename;
            String ori_ctrl_filename = ctrl_filename;

            download_filename = download_filename.replace(bucket, "");
            ctrl_filename = ctrl_filename.replace(bucket, "");

            fileloger.info("Uploading File"+download_filename);
            fileloger.info("Uploading File"+ctrl_filename);

            System.out.println("System out before login to S3");
            BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accesskey,secretkey);
            System.out.println(awsCredentials);
            AmazonS3 s3Client = AmazonS3ClientBuilder.standard().withRegion(region_id).
                    withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).disableChunkedEncoding().
                    build();
            System.out.println(s3Client);
            lbucket = s3Client.listBuckets();
            System.out.println(lbucket);
            // source_path_name is the local target folder, so this is the file that
            // MyTools.MergeFiles wrote.
            File file = new File(source_path_name+"DI_"+bditbdbtableid+"_"+taskid);
            System.out.println(source_path_name);
            System.out.println(file.getAbsolutePath());
            // The control file uploaded is the _ctrl name built above, not the name held in
            // ctrlfile.
            File newCtrlfile = null;
            if (ctrlfile != null && Objects.nonNull(ctrlfile)) {
                fileloger.info("Inside Control File"+ctrlfile);
                fileloger.info("Inside Changed File"+original_ctrl_filename);
                 newCtrlfile = new File(original_ctrl_filename);
            }
            TransferManager tm = TransferManagerBuilder.standard().withS3Client(s3Client).build();
            try
            {
                System.out.println(tm);
                // If the merged file is absent, nothing is uploaded, and the method still moves on
                // to the control file and returns true.
                if (file.exists()) {
                    System.out.println("File exists");
                    filesize = file.length();
                    Long finalSize = null;
                    if (ori_download_filename.toLowerCase().contains("s3://")){ 
                        System.out.println("Uploading file to s3");
                    System.out.println(bucketnm+" "+download_filename+" "+file);
                
                    Upload upload = tm.upload(bucketnm, download_filename, file);
                    System.out.println(upload);

                    try {
                        System.out.println("Waiting for completion");
                        // Blocks until the upload ends. An interrupt is re-flagged on the thread
                        // and, like a client error, becomes a RuntimeException that the outer
                        // catch turns into false.
                        upload.waitForCompletion();
                        System.out.println(upload);
                        fileloger.info("File Uploaded");
                        finalSize = getObjectSize(s3Client, bucketnm, download_filename);
                    } catch (AmazonClientException | InterruptedException e) {
                        e.printStackTrace();
                        logger.error("context", e);
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Cannot find sending Control file for name: " + download_filename);
                    }
                    // The local merged file is deleted after upload and before the size check.
                    if (!file.delete()) {
                        logger.error("File not deleted");
                    }
                    // Compares the uploaded object's length with the local length taken before
                    // upload; for example, 1000 against 1024 throws, and the catch returns false.
                    if ((finalSize != null) && (finalSize.longValue() != filesize)) {
                        throw new RuntimeException("Source file size (" + filesize + ") does not match with staging file size (" + finalSize + ")");
                    }
                } else {
                    System.out.println("File doesn't exists");
                    if ((finalSize != null) && (finalSize.longValue() != filesize)) {
                        throw new RuntimeException("Source file size (" + filesize + ") does not match with staging file size (" + finalSize + ")");
                    }
                }
                fileloger.info("Source file size (" +filesize+ ") matches with staging file size (" + finalSize + ")");

                }
                if (ctrlfile!= null && Objects.nonNull(ctrlfile)){
                    if (newCtrlfile.exists()) {
                        if (ori_ctrl_filename.toLowerCase().contains("s3://")){ 
                        
                    Upload upload = tm.upload(bucketnm, ctrl_filename, newCtrlfile);
                    try {
                        upload.waitForCompletion();
                    } catch (AmazonClientException | InterruptedException e) {
                        e.printStackTrace();
                        logger.error(e.toString());
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Cannot find sending Control file for name: " + ctrl_filename);
                    }
                    if (!newCtrlfile.delete()) {
                        logger.error("Failed to delete file");
                    }
                }
                }
                }
                System.out.println("Log before shutdown");
                tm.shutdownNow();
                System.out.println("Log after shutdown");
                return true;
            }
            catch (Exception e){
                // Any failure in either upload or the size check ends here with code 53520, a
                // "fail" report and a forced shutdown of the transfer manager.
                String step_error = "Data File transfer Error";
                stackTrace = new StringWriter();
                e.printStackTrace(new PrintWriter(stackTrace));
                fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
                
                logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + step_error + ",0,53520,1");
                JsonToMapConveter.updateTaskDetails(fileloger,"fail",taskid,serviceType,e.getMessage(),5100);
                tm.shutdownNow();
                return false;
                
            }

        }

    /**
     * Counts newline bytes over 8 KB reads, so a final line without a trailing newline is not
     * counted: "a\nb" gives 1. On an IOException, including a missing file, it logs the error and
     * returns the count reached so far.
     */
    public static long getRowCount(String file) {
        long count = 0;
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0)
                for (int i = 0; i < n; i++) {
                    if (buffer[i] == '\n') {
                        count++;


                    }
                }
        } catch (IOException e) {
            logger.error(e.toString());
        }
        return count;
    }

    /**
     * Returns two pattern fragments for the table's source: index 0 for compression and index 1
     * for encryption, each "" when its flag is not 1. A set flag yields "(.ext)" built from the
     * looked-up extension, so "gz" gives "(.gz)", and the compression value "no extension" gives
     * "". A flag of 1 without a type throws. For the source id and for the settings, the last row
     * wins.
     */
    public static List<String> check_if_file_hascompression(String bditbdbtableid) throws Exception {

        int compression_flag = 0;
        Integer compression_type = null;
        String str_compression_type = null;
        int encryption_flag = 0;
        Integer encryption_type = null;
        String str_encryption_type = null;
        Object sourceId = null;
        List<String> suffixes = new ArrayList<String>();
        Integer bditbl_id_param = Integer.parseInt(bditbdbtableid);
        OdppJanus odppJanus = new OdppJanus();

        // Resolves the table id to its source id through bdi_tbl_1071.
        String query2 = "select bdi_attrib_8000 from bdi_tbl_1071 where bdi_attrib_1100=?".replaceFirst("\\?", bditbl_id_param.toString());
        OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100, query2);
        System.out.println(resp2.getData());
        List<Map<String, Object>> result2 = JsonToMapConveter.getObject(resp2.getData());
        for (Map<String, Object> res : result2) {
            sourceId = res.get("bdi_attrib_8000");
        }

        System.out.println("Source Id of the table is " + sourceId);


        // Each row of bdi_tbl_1430 overwrites the two flags and two type codes, so the last row's
        // settings apply.
        String query = "select bdi_attrib_8300, bdi_attrib_8301, bdi_attrib_8303, bdi_attrib_8315 from bdi_tbl_1430 where bdi_attrib_8000=?".replaceFirst("\\?", sourceId.toString());
        OdppJanusResponse resp = odppJanus.getMasterClientApiResponse(5100, query);
        System.out.println(resp.getData());
        List<Map<String, Object>> result = JsonToMapConveter.getObject(resp.getData());

        for (Map<String, Object> res : result) {

            compression_flag = (Integer) res.get("bdi_attrib_8300");
            compression_type = (Integer) res.get("bdi_attrib_8301");
            encryption_flag = (Integer) res.get("bdi_attrib_8303");
            encryption_type = (Integer) res.get("bdi_attrib_8315");

        }

        System.out.println("Compression flag "+compression_flag);
        System.out.println("Compression_type "+compression_type);
        System.out.println("encryption_flag "+encryption_flag);
        System.out.println("encryption_type "+encryption_type);

        if (compression_flag == 1) {
            if (compression_type == null) {throw new Exception("Could not find the compression type when the flag is one");}
            else{

                // The type code is turned into extension text through bdi_tbl_420, keyed by table
                // name, column name and code; the last row's text is used.
                String getext = "select bdi_attrib_1804 from bdi_tbl_420 where bdi_attrib_1800='bdi_tbl_430' and bdi_attrib_1801='bdi_attrib_902' and bdi_attrib_1802= ?".replaceFirst("\\?", compression_type.toString());
                resp2 = odppJanus.getMasterClientApiResponse(5100, getext);
                System.out.println(resp2.getData());
                List<Map<String, Object>> res2 = JsonToMapConveter.getObject(resp2.getData());
                for (Map<String, Object> res : res2) {
                    str_compression_type = (String) res.get("bdi_attrib_1804");
                }

                if (str_compression_type.equalsIgnoreCase("no extension")) {
                    suffixes.add(0, "");
                }

                else{
                suffixes.add(0, "(."+ str_compression_type +")");
                }
                
            }
        } else {suffixes.add(0, "");}


        if (encryption_flag == 1) {

            if (encryption_type == null) {throw new Exception("Could not find the encryption type when the encryption flag is 1");}
            else{

                String getenctype = "select bdi_attrib_1804 from bdi_tbl_420 where bdi_attrib_1800='bdi_tbl_430' and bdi_attrib_1801='bdi_attrib_920' and bdi_attrib_1802= ?".replaceFirst("\\?", encryption_type.toString());
                    resp2 = odppJanus.getMasterClientApiResponse(5100, getenctype);
                    System.out.println(resp2.getData());
                    List<Map<String, Object>> res2 = JsonToMapConveter.getObject(resp2.getData());
                    for (Map<String, Object> res : res2) {
                        str_encryption_type = (String) res.get("bdi_attrib_1804");
                    }

                    // Index 0 is always filled before this point, so inserting at index 1 keeps
                    // compression first and encryption second.
                    suffixes.add(1, "(."+ str_encryption_type +")");
            }
        } else {suffixes.add(1, "");}

        return suffixes;
        
    }



    /**
     * Entry point; passes the program arguments straight to fileIngest, and any exception it
     * throws ends the program.
     */
    public static void main(String[] args) throws Exception{
        fileIngest(args);
    }




}
