/*
 * Decides whether a file name matches an expected name pattern. isMatched either takes the pattern
 * as a ready regex or, when the indicator is 1, assembles one from a JSON list of name segments.
 * It then appends up to two suffix fragments, anchors the result and tests the whole name
 * case-insensitively. main runs one sample name through it.
 */
package main.perseus_5100;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class matchPattern {

	/**
	 * suffixes needs at least two entries; null or empty ones are skipped, and the rest are
	 * appended as regex text, not quoted. Every failure, including an unknown segment type,
	 * surfaces as one generic Exception.
	 */
	public static boolean isMatched(String sftpFileName, String fileName, List<String> suffixes,int dynamicDbIndicator) throws Exception {
		Pattern pattern;
		Matcher matcher;
		boolean matches;
		try {
			if(fileName!= null && !fileName.isEmpty() && dynamicDbIndicator==1) {
				StringBuilder retrievedPattern = new StringBuilder();
				JSONArray jsonarray = new JSONArray(fileName);
					
				for (int i = 0; i < jsonarray.length(); i++)
				{
					JSONObject obj = jsonarray.getJSONObject(i);
					String type = obj.getString("fileSegment");
					String value = obj.getString("value");
					// A JSON null delimiter reads back as the text "null", which the check below
					// discards along with "No delimiter" and blank values.
					String delim = obj.get("delimiter") !="null" ? obj.get("delimiter").toString():"";
					if(type.equalsIgnoreCase("fixed text") || type.equalsIgnoreCase("ext") )
					{
						// Literal segments are quoted, so dots and other regex characters in them
						// match only themselves.
						retrievedPattern.append(Pattern.quote(value));
					}
					else if (type.equalsIgnoreCase("date format"))
					{
						// Date values other than YY, YYYY, DD and MM, and random-text values other
						// than *, # and #*, add nothing to the pattern.
						if(value.equalsIgnoreCase("YY") || value.equalsIgnoreCase("YYYY"))
						{
							retrievedPattern.append("[0-9]{"+value.length()+"}");
						}
						else if(value.equalsIgnoreCase("DD"))
						{
							retrievedPattern.append("[0-3][0-9]");
						}
						else if(value.equalsIgnoreCase("MM"))
						{
							retrievedPattern.append("[0-1][0-9]");
						}
					}
					else if(type.equalsIgnoreCase("Random Text"))
					{
						if(value.equalsIgnoreCase("*"))
						{
							retrievedPattern.append("[a-zA-Z]+");
						}
						else if(value.equalsIgnoreCase("#"))
						{
							retrievedPattern.append("\\d+");
						}
						else if(value.equalsIgnoreCase("#*"))
						{
							retrievedPattern.append("[a-zA-Z0-9]+");
						}
					}
					else
					{
						System.out.println("Unknown type for the dynamic name pattern "+type);
						throw new Exception("Unknown type for the dynamic name pattern");
					}
					if(!(delim.equalsIgnoreCase("null") || delim.equalsIgnoreCase("No delimiter") || delim.trim().length()==0)) {
						retrievedPattern.append(Pattern.quote(delim));
					}
				}
			fileName = retrievedPattern.toString();
			}
			// When the indicator is not 1, fileName is used as it is, so it must already be valid
			// regex.
			if (suffixes.get(0)!=null && suffixes.get(0).length()!= 0)	{
				fileName= fileName+suffixes.get(0);
			}
			if (suffixes.get(1)!=null && suffixes.get(1).length()!= 0){
				fileName= fileName+suffixes.get(1);
			}
			// The anchors make the match cover the entire name, so any extra text before or after
			// fails.
			fileName = "^"+fileName+"$";
			pattern = Pattern.compile(fileName, Pattern.CASE_INSENSITIVE);    
			matcher = pattern.matcher(sftpFileName);
			matches = matcher.matches();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Could not execute the function for matching the file name. Error occurred");
			throw new Exception("Could not execute the function for matcihng the file name. Error occurred");
		}
		return matches;	
	}

	public static void main(String [] args) throws Exception {
		// Trace: acme, _, sa673at via [a-zA-Z0-9]+, _, AFR, _, 2018 via YYYY, 20 via DD, 05 via
		// MM, then .txt, then .zip and .enc from the suffixes, so this prints true.
		String name = "acme_sa673at_AFR_20182005.txt.zip.enc";
		String pattern = "[{\"id\":66796,\"fileSegment\":\"Fixed Text\",\"value\":\"acme\",\"delimiter\":\"_\"},{\"id\":66796,\"fileSegment\":\"Random Text\",\"value\":\"#*\",\"delimiter\":\"_\"},{\"id\":86108,\"fileSegment\":\"Fixed Text\",\"value\":\"AFR\",\"delimiter\":\"_\"},{\"id\":92683,\"fileSegment\":\"Date Format\",\"value\":\"YYYY\",\"delimiter\":\"\"},{\"id\":88792,\"fileSegment\":\"Date Format\",\"value\":\"DD\",\"delimiter\":\"\"},{\"id\":369,\"fileSegment\":\"Date Format\",\"value\":\"MM\",\"delimiter\":\"\"},{\"id\":369,\"fileSegment\":\"Ext\",\"value\":\".txt\",\"delimiter\":\"\"}]";

		List<String> suffixes = new ArrayList<String>();
		suffixes.add(0,"(.zip)");
		suffixes.add(1,"(.enc)");
		System.out.println(isMatched(name, pattern, suffixes,1));
	}

}
