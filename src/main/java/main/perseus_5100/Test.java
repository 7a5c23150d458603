/*
 * Runs one update statement through DbUtil.execUpdateSQL with task, attempt and step all zero, and
 * prints the integer it returns; any exception is printed rather than rethrown.
 */
package main.perseus_5100;

import com.edm.internal.DbUtil;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Test {

	private static Logger fileloger=LoggerFactory.getLogger("timeBased");
	protected static Logger logger=LoggerFactory.getLogger("Fileingestor_5100");
	protected static Logger jdbcLogger=LoggerFactory.getLogger("Fileingestor_5100");
	
	public static void main(String[] args) throws JSONException {
		String s="n";
		try {
			// The statement sets bdi_attrib_1775 on the selected rows to the value read by the
			// subquery minus 2.
			int i= DbUtil.execUpdateSQL(fileloger, jdbcLogger, 0, 0, 0, "Getting args from tbl_1071", "update bdi_tbl_1071 as t1, \n" + 
					"\t\t\t\t(SELECT bdi_attrib_1775 FROM bdi_tbl_1071 where bdi_attrib_1100 = 1736) as t2 \n" + 
					"\t\t\t\tset t1.bdi_attrib_1775= t2.bdi_attrib_1775-2\n" + 
					"\t\t\t\twhere t1.bdi_attrib_1100 = 1736;",null);
			System.out.println(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
	}

}
