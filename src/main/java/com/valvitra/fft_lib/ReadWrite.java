/*
 * Stores and loads text in the app's private internal storage, taking the Context from the cocos2d
 * director's activity. readFile returns a named file's lines. writeFile saves a two-dimensional
 * string array to the fixed file "progress", one comma-terminated row per line, so
 * readFile("progress") gives one string per row. Both methods print exceptions and carry on.
 */
package com.valvitra.fft_lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

public class ReadWrite {

	public ReadWrite()
	{
		super();
	}
	
	/**
	 * Returns the lines read before any error, so a missing file gives an empty list rather than
	 * null.
	 */
	public ArrayList<String> readFile(String filename)
	{
		Context	context = CCDirector.sharedDirector().getActivity();
		ArrayList<String> _fileData = new ArrayList<String>();
		
		try 
		{   
		    
			InputStream inputStreamFile = context.openFileInput(filename);

			if (inputStreamFile != null) 
			{
			    
				InputStreamReader inputStreamRdr = new InputStreamReader(inputStreamFile);      
				BufferedReader   bufferedReader = new BufferedReader(inputStreamRdr);

			    String readString;
			    
			    while ( (readString = bufferedReader.readLine()) != null ) 
			    {       
			    	_fileData.add(readString);       
			    }
			    
			    inputStreamFile.close();
			    inputStreamRdr.close();       
			}
			
		}
		catch (Exception e) 
		{         
		    e.printStackTrace();      
		} 	

		return _fileData;
	}
	
	void writeFile(String writeString[][], int file_arraysize)
	{
		try
		{
			Context	context = CCDirector.sharedDirector().getActivity();
			FileOutputStream outputStream;
			// MODE_PRIVATE replaces any earlier contents of the file.
			outputStream = context.openFileOutput("progress", Context.MODE_PRIVATE);

			OutputStreamWriter outputWriter=new OutputStreamWriter(outputStream);
			
			//loop through each row
			for(int level = 0; level < writeString.length; level++)
			{
				for(int data = 0; data < file_arraysize; data++)
				{
					//if the data isnt null, write it to the file
					if(writeString[level][data] != null)
					{
						// Nulls are skipped, so a row {"3", null, "7"} with file_arraysize 3 is
						// written as "3,7," followed by a newline.
						outputWriter.write(writeString[level][data]);
						outputWriter.write(',');
					}
				}
				//add newline after each row
				outputWriter.write('\n');
			}
			
			//output the file
			outputWriter.flush();
			outputWriter.close();
			
			outputStream.flush();
			outputStream.close();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
