package main.perseus_5100;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers that merge staged text files into one output, either locally or through hadoop fs.
 */
public class MyTools {
	private static Logger fileloger = LoggerFactory.getLogger("timeBased");
	private static Logger logger = LoggerFactory.getLogger("Fileingestor_5100");

	// wraps a value in single quotes so the shell treats it as one literal argument
	private static String shellQuote(String value)
	{
		// Closes the quote, adds an escaped quote, and reopens. Example: it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Edits the source files in place (adds a final newline, removes repeated headers) before
	 * merging. Files are found as path + name, so path needs its trailing separator.
	 */
	public static void MergeFiles(List<String> indexes, String dest_file_path_name, String path, int header_flg) throws IOException
	{
		System.out.println("inside merge files");
		System.out.println("dest_file_path_name === " + dest_file_path_name);
		System.out.println("path === " + path);
		File output = new File(dest_file_path_name);

		List<File> f = new ArrayList<File>();

		for (String s : indexes)
			f.add(new File(path + s));

		// basic counter to skip header check in 1st file only( base case)
		int x = 0;
		// header_1 = intial first header record ( which will be kept as header)
		// header2 = subsequent headers which needs to be trimmed
		String header_1 = null;
		String header_2 = null;
		try
		{
			for (File fs : f)
			{
				long fileSize = 0;
				fileSize = fs.length();
				long result = 0;
				try (FileReader input = new FileReader(fs); LineNumberReader count = new LineNumberReader(input);)
				{
					while (count.skip(Long.MAX_VALUE) > 0)
						;
					// Logged only. A file ending in a newline counts one extra row, and an empty
					// file reports 1.
					result = count.getLineNumber() + 1; // +1 because line index starts at 0
					System.out.println("Original File " + fs + " Size " + fileSize + " number of rows " + result);
				}

				/*
				 * We need to check each file for a new line at the end, else the subsequent
				 * file will be appended to the same line.
				 */
				String cmd = "sed -i -e '$a\\' " + shellQuote(fs.toString());
				System.out.println("cmd = " + cmd);
				Process process = new ProcessBuilder().command("bash", "-c", cmd).inheritIO().start();
				process.waitFor();
				// Adding header check option and adding header from 1st file
				if (fileSize != 0 && header_flg != 0)
				{
					if (x == 0) {
						header_1 = Files.readFirstLine(fs, Charsets.UTF_8).trim();
					}
					System.out.println("header_1 = " + header_1);
					// reading headers for 2nd and further files
					header_2 = Files.readFirstLine(fs, Charsets.UTF_8).trim();
					System.out.println("header_2 = " + header_2);
					System.out.println("x = " + x);
					// check if base case and current file's header are same (needed if all 2 files
					// have same header)
					if (x > 0 && header_1.equals(header_2))
					{
						// deleting header from the current source files
						String cmd1 = "sed '1d' " + shellQuote(fs.toString()) + " >  tmpfile; mv tmpfile " + shellQuote(fs.toString());
						System.out.println("cmd = " + cmd1);
						Process process1 = new ProcessBuilder().command("bash", "-c", cmd1).inheritIO().start();
						process1.waitFor();
					}
					x++;
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			System.out.println("Exception" + e);

			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
			throw new IOException(e);
		}
		long fileSize = 0;
		for (File fl : f)
			fileSize = fileSize + fl.length();

		System.out.println("filesize = " + fileSize / (1024.0 * 1024.0) + " MB");
		{
			// Integer MiB. Example: 100.9 MiB gives 100, which is not over 100, so the merge stays
			// local. 150 MiB goes through hadoop.
			if ((fileSize / (1024 * 1024)) > 100)
				mergeFilesHdfs(f, output);
			else
			{
				System.out.println("Number of files " + f.size());

				
				int FileMergedcount = 0;

				int TotalNumberofFiles = f.size();
				for (File fs : f)
				{
					System.out.println("126 FileMergedcount == " + FileMergedcount);
					FileMergedcount += 1;
					// The 1-based count lets transfer skip the separator newline after the final
					// file.
					mergeFiles(output, fs, FileMergedcount, TotalNumberofFiles);
					System.out.println("129 FileMergedcount == " + FileMergedcount);
					
				}
			}
		}

		if (output.exists())
			System.out.println("141 FILE EXISTS __________");
	}

	private static void mergeFilesHdfs(List<File> f, File output) throws IOException
	{
		String cmd = "";
		for (File f1 : f)
			cmd += shellQuote("file://" + f1.getAbsolutePath()) + " ";
		cmd = "set -o pipefail; hadoop fs -cat " + cmd + " | hadoop fs -put - " + shellQuote("file://" + output.getAbsolutePath());
		System.out.println(cmd);
		int ret;
		try
		{
			Process process = new ProcessBuilder().command("bash", "-c", cmd).inheritIO().start();
			process.waitFor();
			ret = process.exitValue();
			if (ret != 0)
				throw new IOException("hadoop merge into " + output + " failed with exit code " + ret);

			if (!output.exists())
			{
				// Waits once for 30 seconds and does not check again.
				TimeUnit.SECONDS.sleep(30);
			}
			System.out.println("166 -------- ret == " + ret);
		}
		catch (IOException e)
		{
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
			throw e;
		}
		catch (InterruptedException e)
		{
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
			throw new IOException(e);
		}
	}

	/**
	 * Copies all characters, then writes "\n" only when the copied text lacks a final newline and
	 * this is not the last file. An empty source leaves last as '\n', so nothing is added.
	 */
	private static final void transfer(Reader source, Writer destination,int FileMergedcount,int TotalNumberofFiles)
		throws IOException
	{
		System.out.println("191 FileMergedcount = " + FileMergedcount);
		System.out.println("192 TotalNumberofFiles =  " + TotalNumberofFiles);

		char[] buffer = new char[16 * 1024];

		int len = 0;
		char last = '\n';
		String contentToAppend = "\n";

		while ((len = source.read(buffer)) > 0)
		{
			destination.write(buffer, 0, len);
			last = buffer[len - 1];
		}
		// writing a line break after reaching end, when the file lacks one, before another file read
		System.out.println("202 len =  " + len);
		// To avoid adding extra line at the last file, we check for last file write
		if (FileMergedcount == TotalNumberofFiles || last == '\n')
		{
			System.out.println("204 returning");
			return;
		}
		destination.write(contentToAppend);
	}

	public static void mergeFiles(File output, File fileName,int FileMergedcount,int TotalNumberofFiles)
	{

		System.out.println("216 running for " + fileName);
		System.out.println("217 output = " + output);

		
	      {
			try
			{
				try (Reader sourceA = new BufferedReader(
					new InputStreamReader(new FileInputStream(fileName), "utf-8")))
				{
					// APPEND keeps whatever output already holds and adds this file after it.
					// CREATE makes the file on the first call.
					try (Writer destination = java.nio.file.Files.newBufferedWriter(output.toPath(),
						StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, 
						java.nio.file.StandardOpenOption.WRITE, java.nio.file.StandardOpenOption.APPEND))
					{
						transfer(sourceA, destination,FileMergedcount,TotalNumberofFiles);
					}

				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Unchecked because mergeFiles declares no checked exceptions. It propagates out
				// of MergeFiles unchanged.
				throw new UncheckedIOException(e);
			}
		}
	}
}
