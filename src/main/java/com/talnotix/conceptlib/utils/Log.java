/*
 * Static logging wrapper over android.util.Log that tags each message with the caller's file name
 * and can also append it to a text file on external storage. The d, i and w methods are gated by
 * isDebugEnabled, while e and v always write to logcat. Every level then calls writeToFile, which
 * does nothing unless file output was turned on with enableWriteToFile. File lines are built from
 * getCurrentDate and getCurrentTime, plus the level letter and the tag. The flags and path are
 * static fields shared by all callers.
 */
package com.talnotix.conceptlib.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class Log
{
  /*Following is the static wrapper for Logs */
	
	/*toggle on/off for android logging*/
	private static boolean isDebugEnabled = true;
	
	/*toggle on/off for storing/updating logs to sdcard*/ 
	private static boolean isFileWriteEnabled = false;
	
	/*log files directory*/
	private static String filePath = "conceptlib";
	
	/*Methods to enable logging for android log output*/
	public static void disableLog()
	{
			isDebugEnabled = false;
	}
	
	public static void enableLog()
	{
			isDebugEnabled = true;
	}
	
	/*Methods to turn-on/off logs-to-file*/
	public static void enableWriteToFile(String path)
	{
			// Sets the folder name under the external storage root. From the next call on, lines
			// go to root/path/logs/log.log.
			isFileWriteEnabled = true;
			filePath = path;
	}
	
	public static void disableWriteToFile()
	{
			isFileWriteEnabled = false;
	}
	
	/*Methods to print log messages with various log levels*/	
	public static void d(String s)
	{
		if(isDebugEnabled)
		{
			// Frame index 3 is taken as the caller of this method, and its file name minus ".java"
			// becomes the logcat tag: ChatScreen.java gives tag ChatScreen. Calling this through
			// another wrapper method adds a frame and changes which file name is picked.
			String callingClassName = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
			android.util.Log.d(callingClassName, s);
			writeToFile(s,"D", callingClassName);
		}
	}
	
	/**
	 * Same as d(String), but passes the throwable to logcat, which prints its stack trace; the
	 * file gets only its message.
	 */
	public static void d(String s, Throwable throwable)
	{
		if(isDebugEnabled)
		{
			String callingClassName = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
			android.util.Log.d(callingClassName, s,throwable);
			writeToFile(s,"D",throwable,callingClassName);
		}
	}
	
	public static void i(String s)
	{
		if(isDebugEnabled)
		{
			String callingClassName = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
			android.util.Log.i(callingClassName, s);
			writeToFile(s,"I",callingClassName);
		}
	}
	
	public static void i(String s, Throwable throwable)
	{
		if(isDebugEnabled)
		{
			String callingClassName = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
			android.util.Log.i(callingClassName, s,throwable);
			writeToFile(s,"I",throwable,callingClassName);
		}
	}
	
	public static void w(String s)
	{
		if(isDebugEnabled)
		{
			String callingClassName = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
			android.util.Log.w(callingClassName, s);
			writeToFile(s,"W",callingClassName);
		}
	}
	
	public static void w(String s, Throwable throwable)
	{
		if(isDebugEnabled)
		{
			String callingClassName = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
			android.util.Log.w(callingClassName, s,throwable);
			writeToFile(s,"W",throwable,callingClassName);
		}
		
	}

	/**
	 * Not gated by isDebugEnabled, so errors reach logcat even after disableLog.
	 */
	public static void e(String s)
	{
		String callingClassName = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
		android.util.Log.e(callingClassName, s);
		writeToFile(s,"E",callingClassName);
	}
	
	public static void e(String s, Throwable throwable)
	{
		String callingClassName = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
		android.util.Log.e(callingClassName, s,throwable);
		writeToFile(s,"E",throwable,callingClassName);
	}		
	
	/**
	 * Like e, verbose output ignores isDebugEnabled.
	 */
	public static void v(String s)
	{
		String callingClassName = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
		android.util.Log.v(callingClassName, s);
		writeToFile(s,"V",callingClassName);
	}
	
	public static void v(String s, Throwable throwable)
	{
		String callingClassName = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
		android.util.Log.v(callingClassName, s,throwable);
		writeToFile(s,"V",throwable,callingClassName);
	}
	
    /**
     * Opens, appends to and closes the log file on every call, so no stream is held between calls.
     * IOExceptions are printed and not rethrown to the caller.
     */
    private static void writeToFile(String s, String logLevel, String callingClassName) 
    {
        if(isFileWriteEnabled)
        {
        	OutputStreamWriter osw = null;
        	try 
        	{
        		File f = new File ( Environment.getExternalStorageDirectory () + "/" + filePath + "/" + "logs" );
        		// Creates the logs folder and any missing parents. Its result is ignored, so an
        		// already existing folder is fine.
        		f.mkdirs( );
        		File f1 = new File ( Environment.getExternalStorageDirectory () + "/" + filePath + "/" + "logs" , "log.log" );
        		// The true flag opens the file in append mode, so each line is added after earlier
        		// ones instead of replacing the file.
        		FileOutputStream fos = new FileOutputStream ( f1 , true );
        		osw = new OutputStreamWriter ( fos );  
				String formattedString = "";
				String date = getCurrentDate();
				String time = getCurrentTime(); 
				// The line layout is date, time, level and tag in brackets, then the message, e.g.
				// "[05-03-YYYY][09:05:30][D][Tag] text".
				formattedString += date + time + "["+ logLevel +"]" + "[" + callingClassName + "]" + " ";
				formattedString += s + "\n"; 
				osw.write(formattedString);
	        	osw.flush();
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
        	catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				// Closing the writer also closes the FileOutputStream beneath it.
				if (osw != null)
					try { osw.close(); } catch (IOException e) { e.printStackTrace(); }
			}
        }
    }
    
    private static void writeToFile(String s, String logLevel, Throwable throwable, String callingClassName) 
    {
        if(isFileWriteEnabled)
        {
        	OutputStreamWriter osw = null;
        	try 
        	{
        		File f = new File ( Environment.getExternalStorageDirectory () + "/" + filePath + "/" + "logs" );
        		f.mkdirs( );
        		File f1 = new File ( Environment.getExternalStorageDirectory () + "/" + filePath + "/" + "logs" , "log.log" );
        		FileOutputStream fos = new FileOutputStream ( f1 , true );
        		osw = new OutputStreamWriter ( fos );
				String formattedString = "";
				String date = getCurrentDate();
				String time = getCurrentTime(); 
				formattedString += date + time + "["+ logLevel +"]" + "[" + callingClassName + "]" + " ";
				formattedString += s + "\n";
				// Only the throwable's message goes to the file, not its stack trace; a null
				// message is written as the text "null".
				formattedString += throwable.getMessage() + "\n"; 
				osw.write(formattedString);
	        	osw.flush();
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
        	catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				if (osw != null)
					try { osw.close(); } catch (IOException e) { e.printStackTrace(); }
			}
        }
    }
    
    /**
     * Builds "[DD-MM-YYYY]", padding day and month to two digits. Calendar.MONTH counts from 0,
     * hence the +1: day 5 and MONTH 2 give "[05-03-" followed by the year.
     */
    private static String getCurrentDate()
    {
        Calendar now = Calendar.getInstance();
        String date = "[";
    	
    	if(now.get(Calendar.DATE)<10)
        	date += "0" + now.get(Calendar.DATE);
        else
        	date += now.get(Calendar.DATE);
        date += "-";
        
        if(now.get(Calendar.MONTH)+1<10)
        	date += "0" + (now.get(Calendar.MONTH)+1);
        else
        	date += now.get(Calendar.MONTH)+1;
        
        date += "-";
        // The year is appended as a plain number with no padding.
        date += now.get(Calendar.YEAR);
        date += "]";
         
        return date;
    }
    
    /**
     * Builds "[HH:MM:SS]" on a 24-hour clock, padding each part to two digits: hour 9, minute 5
     * and second 30 give "[09:05:30]".
     */
    private static String getCurrentTime()
    {
        Calendar now = Calendar.getInstance();
        String time = "";
        time += "[";
        if(now.get(Calendar.HOUR_OF_DAY)<10)
        	time += "0" + now.get(Calendar.HOUR_OF_DAY);
        else
        	time += now.get(Calendar.HOUR_OF_DAY);
        time += ":";
        
        if(now.get(Calendar.MINUTE)<10)
        	time += "0" + now.get(Calendar.MINUTE);
        else
        	time += now.get(Calendar.MINUTE);
        
        time += ":";
        if(now.get(Calendar.SECOND)<10)
        	time += "0" + now.get(Calendar.SECOND);
        else
        	time += now.get(Calendar.SECOND);
        time += "]";
        return time;
    }
}
