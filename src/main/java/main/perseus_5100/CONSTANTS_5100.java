/*
 * Holds SQL text for task-status updates and for connection, folder, file-name and flag lookups,
 * plus a builder for the task update statement. Constants ending in ? expect callers to fill the
 * placeholder, while those ending in = expect the value appended. AWSConnection fills
 * GetAWSConnection by replacing the first ? with a quoted literal, and fills GetAWSConnection1
 * with a bare integer.
 */
package main.perseus_5100;

public class CONSTANTS_5100
{
	
	public static final String UPDATE_SUCCESS_TASKS = "update bdi_tbl_34 "
		+ "set bdi_attrib_568=now(), bdi_attrib_569=100,bdi_attrib_572 = null where bdi_attrib_560=?;";
	
	/**
	 * Same update as UPDATE_SUCCESS_TASKS but with no placeholder or semicolon, so the task key is
	 * appended directly after the equals sign.
	 */
	public final static String UPDATE_SUCCESS_TASKS_2 = "update bdi_tbl_34 set bdi_attrib_568=now(), "
		+ "bdi_attrib_569=100,bdi_attrib_572 = null where bdi_attrib_560=";

	public static final String UPDATE_ERROR_TASKS = "update bdi_tbl_34 set "
		+ "bdi_attrib_568=now(), bdi_attrib_569=25, bdi_attrib_572=? where bdi_attrib_560=?;";
	
   public static final String GET_ACCESS_KEYS="select bdi_attrib_1038, bdi_attrib_1039, bdi_attrib_1053 from bdi_tbl_47;";

    /**
     * coalesce takes s.bdi_attrib_3000 when the left join finds a row with a non-null value and
     * falls back to bdi_attrib_224 otherwise; either way the result is named bdi_attrib_3000.
     */
    public static final String GET_AWSCONN=" select coalesce(s.bdi_attrib_3000,bdi_attrib_224) as bdi_attrib_3000 from "
    	+ "bdi_tbl_1161 a left outer join bdi_tbl_1018 as s on a.bdi_attrib_170 = s.bdi_attrib_170  "
    	+ "inner join bdi_tbl_1020 as c ON a.bdi_attrib_223 = c.bdi_attrib_223   where a.bdi_attrib_8000 = ";
    
    public static final String GET_AzureCONN=" select bdi_attrib_224  from bdi_tbl_1161 a left outer join bdi_tbl_1018 as"
    		+ " s on a.bdi_attrib_170 = s.bdi_attrib_170 inner join bdi_tbl_1020 as c ON a.bdi_attrib_223 = c.bdi_attrib_223 "
    		+ " where a.bdi_attrib_8000 = ";
    

 public static final String GET_SFTPCONN="select bdi_attrib_3000 from bdi_tbl_1018 where bdi_attrib_170 = 3";    
    
    public static final String GET_BUCKET="select b.bdi_attrib_215 from bdi_tbl_18 b left outer "
    		+ "join bdi_tbl_19 a on a.bdi_attrib_170 = b.bdi_attrib_170 where a.bdi_attrib_173 = 2;";
    
    public static final String GETBATCH = "select bdi_attrib_247 from bdi_tbl_1161 c  left outer join bdi_tbl_1020 a "
    	+ "on a.bdi_attrib_223 = c.bdi_attrib_223 left outer join bdi_tbl_1071 b"
	   	+ " on c.bdi_attrib_8000 = b.bdi_attrib_8000 where b.bdi_attrib_1100 = ?";
    
	/**
	 * CAST as UNSIGNED, like now() elsewhere, is MySQL-style syntax.
	 */
	public static final String GETBATCH2 = "select CAST(bdi_attrib_807 as UNSIGNED)as bdi_attrib_807 from bdi_tbl_41"
		+ " where bdi_attrib_800 = ";
	public static final String GETFOLDER = "select bdi_attrib_1768,bdi_attrib_224,bdi_attrib_248,a.bdi_attrib_1767 from "
		+ "bdi_tbl_1071 a left outer join bdi_tbl_1161 c on a.bdi_attrib_8000 = c.bdi_attrib_8000  "
		+ "  left outer join bdi_tbl_1020 b on c.bdi_attrib_223 = b.bdi_attrib_223   "
		+ "  where a.bdi_attrib_1100 = ?";
	
	public static final String GETFOLDER2 = "select bdi_attrib_1768,bdi_attrib_1702 from bdi_tbl_71 where bdi_attrib_1100 = ";

	public static final String GETFILENAME = "select a.bdi_attrib_8007,d.bdi_attrib_883,e.bdi_attrib_1802 "
		+ "from bdi_tbl_1161 a left outer join bdi_tbl_1071 b on a.bdi_attrib_8000 = b.bdi_attrib_8000  "
		+ "left outer join bdi_tbl_1043 d on a.bdi_attrib_8000 = d.bdi_attrib_8000"
		+ " left outer join bdi_tbl_1043 c on a.bdi_attrib_8000 = c.bdi_attrib_8000  "
		+ "left outer join bdi_tbl_1420 e on e.bdi_attrib_1803 = a.bdi_attrib_8005 and "
		+ "e.bdi_attrib_1801 = 'Table Format' where b.bdi_attrib_1100 = ?";
	
	public static final String GETSOURCEID = "select bdi_attrib_8000 from bdi_tbl_1071 where bdi_attrib_1100=?";

	public static final String GETFLAGS = "select bdi_attrib_8300, bdi_attrib_8301, bdi_attrib_8303, bdi_attrib_8315 from bdi_tbl_1430 where bdi_attrib_8000=?";
	public static final String GETENCRYPTIONTYPE = "select bdi_attrib_1804 from bdi_tbl_420 "
	    	+ "where bdi_attrib_1800='bdi_tbl_430' and bdi_attrib_1801='bdi_attrib_920' and bdi_attrib_1802= ?";
	public static final String GETCOMPRESSIONTYPE = "select bdi_attrib_1804 from bdi_tbl_420 where bdi_attrib_1800='bdi_tbl_430' and bdi_attrib_1801='bdi_attrib_902' "
		+ "and bdi_attrib_1802= ?";

	/**
	 * getAllAttributes fills the ? with a quoted database value and reads bdi_attrib_224 from the
	 * result.
	 */
	public static final String GetAWSConnection = "SELECT bdi_attrib_224, bdi_attrib_295, bdi_attrib_296 from bdi_tbl_1020 where bdi_attrib_223=?";
	/**
	 * listOfFile fills the ? with the parsed platform id, unquoted; several rows may come back,
	 * and listOfFile picks one by db_type.
	 */
	public static final String GetAWSConnection1 = "SELECT bdi_attrib_224 FROM bdi_tbl_1020 where bdi_attrib_170=?";
	
	
	/**
	 * Builds a complete statement for one task. Success sets bdi_attrib_569 to 100 and clears
	 * bdi_attrib_572, while failure sets 25 and stores msg. Both branches stamp bdi_attrib_568
	 * with now() and reset bdi_attrib_578 to 0, and the int task_id is appended unquoted. For
	 * example msg it's becomes 'it''s', and a null msg is concatenated as the text null inside the
	 * quotes.
	 */
	public static String getQueryForUpdateTask(int task_id, boolean isTaskSucceed, String msg) {
		
		if (isTaskSucceed) {
			return "update bdi_tbl_34 set  bdi_attrib_572=null, "
	    			+ "bdi_attrib_568=now(), " + "bdi_attrib_569=100, bdi_attrib_578=0 where bdi_attrib_560= "
	    			+ task_id;
		}
		else {
			// backslashes in the message are escaped and single quotes doubled so the SQL literal stays intact
			return "update bdi_tbl_34 set bdi_attrib_568=now(), "
	    			+ "bdi_attrib_569=25, bdi_attrib_578=0, bdi_attrib_572='" + (msg == null ? null : msg.replace("\\", "\\\\").replace("'", "''")) + "' where bdi_attrib_560=" + task_id;
		}
	}
	
	
}
