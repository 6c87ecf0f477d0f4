/*
 * Records button responses (numbered 1 to 6) with optional comments against questions in a private
 * SQLite database, and builds reports from them: a CSV export, HTML summaries and per-question ini
 * files. Each method opens the database through the cocos2d director's current activity and closes
 * it in a finally block, so no connection outlives a call and that activity must exist whenever
 * any method runs. The constructor creates the tables and upgrades older layouts, and must run
 * before the other methods can find their tables. Question slots (1 up to the maxQuestionCount
 * setting) map to stored question IDs through TBL_MULTIQUESTION, and insertResponse,
 * createIniFiles and getCurrentQuestions all go through that mapping. Most readers return a
 * default ("", "0", "1" or 0) when a row is missing or a query throws, so callers cannot tell a
 * failure from an empty result.
 */
package com.valvitra.fft_lib;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.cocos2d.nodes.CCDirector;

public class Database {
    /**
     * Every method opens the database by this one name, so all instances share the same file.
     */
    private static final String FFT_DB = "FFT_DB";

    /**
     * One row per recorded response: local timestamp, button number, comment, stored question ID
     * and the label text shown on the button.
     */
    public static final String TBL_RESP = "TBL_RESP";

    /**
     * Key/value text rows such as Passcode, Secret, QuestionID, MultipleQuestions and
     * CommentsDisabled; the table has no key constraint, so repeated inserts add extra rows and
     * lookups read the first row the cursor returns.
     */
    private static final String TBL_SETTINGS = "TBL_SETTINGS";

    /**
     * Question text split over three lines, with an autoincrement ID that the other tables store
     * as the question ID.
     */
    private static final String TBL_Q_LIST = "TBL_QUESTIONS";
    /**
     * One row per question ID holding, for each of six buttons, two label lines, an enabled flag
     * and a URL.
     */
    private static final String TBL_R_LIST = "TBL_RESP_LIST";

    /**
     * createDefaultQuestion compares its argument with FFT; any other value takes the alternative
     * string set.
     */
    private final int FREE = 0;
    private final int FFT = 1;
    private final int SK  = 2;
    /**
     * Set by outputToCSV to the count of responses in the exported range; stays "" until an export
     * has run.
     */
    public String mGrandTotal = "";

    /**
     * Creates any missing tables, adds columns that older files lack, and moves a pre-slot
     * question setting into slot 1, each step on its own short-lived connection.
     */
    public Database() {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            // CREATE TABLE IF NOT EXISTS leaves existing tables and rows unchanged, so
            // constructing the class repeatedly keeps stored data.
            db.execSQL("CREATE TABLE IF NOT EXISTS "+ TBL_RESP +" (Date DATETIME, Response INT, Comment VARCHAR, QuestionID INT, ResponseTxt VARCHAR);");
            db.execSQL("CREATE TABLE IF NOT EXISTS "+ TBL_SETTINGS +" (Settings VARCHAR, Value VARCHAR);");
            db.execSQL("CREATE TABLE IF NOT EXISTS "+ TBL_Q_LIST +" (ID INTEGER PRIMARY KEY AUTOINCREMENT, Line1 VARCHAR, Line2 VARCHAR, Line3 VARCHAR);");
            // Column order matters: QuestionID, twelve label columns, six Enabled flags, then six
            // URLs, which puts R1URL at index 19 as doesResponseURLExist expects.
            db.execSQL("CREATE TABLE IF NOT EXISTS "+ TBL_R_LIST +" (QuestionID INTEGER PRIMARY KEY, R1L1 VARCHAR, R1L2 VARCHAR," +
                    "R2L1 VARCHAR, R2L2 VARCHAR," +
                    "R3L1 VARCHAR, R3L2 VARCHAR," +
                    "R4L1 VARCHAR, R4L2 VARCHAR," +
                    "R5L1 VARCHAR, R5L2 VARCHAR," +
                    "R6L1 VARCHAR, R6L2 VARCHAR," +
                    "R1Enabled INTEGER, R2Enabled INTEGER, R3Enabled INTEGER, R4Enabled INTEGER, R5Enabled INTEGER, R6Enabled INTEGER," +
                    "R1URL VARCHAR, R2URL VARCHAR, R3URL VARCHAR, R4URL VARCHAR, R5URL VARCHAR, R6URL VARCHAR);");
            // SettingID is the primary key, so updateSetting's INSERT OR REPLACE overwrites a key
            // instead of adding a second row.
            db.execSQL("CREATE TABLE IF NOT EXISTS TBL_CONFIG (SettingID VARCHAR PRIMARY KEY, Value INT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS TBL_CONFIG_STRING (SettingID VARCHAR PRIMARY KEY, Value VARCHAR);");
            // Maps a slot number to a question ID kept as text; getMultiQustionIDs reads it and
            // updateMultiQustionIDs writes it.
            db.execSQL("CREATE TABLE IF NOT EXISTS TBL_MULTIQUESTION (MultiQuestionNum INT PRIMARY KEY, QuestionID VARCHAR);");
        } catch (Exception e) {
            // A failure here is only logged, and the checks below still run, each opening the
            // database again.
            Log.e("Error", "DB error creating tables", e);
        } finally {
            if (db != null)
                db.close();
        }
        
        // CREATE TABLE IF NOT EXISTS never adds columns to an existing table, so a TBL_RESP from
        // an older layout gets ResponseTxt through ALTER TABLE.
        if (!doesResponseTxtExist()) {
        	addResponseTxtColumn();
        }

        // Same upgrade for the per-button enabled and URL columns of TBL_RESP_LIST.
        if (!doesResponseURLExist()) {
        	addResponseURLColumns();
        }

        // An empty slot table means either a fresh database or one from before slots existed; in
        // both cases the single question ID from TBL_SETTINGS becomes slot 1.
        if (!doesMultiQuestionExist()) {
        	// converting question information to multi qustions
        	String oldQID = getOldSettingsQuestionID();
        	// getOldSettingsQuestionID returns "" when the setting row is missing, so a fresh
        	// install falls back to question ID "1".
        	if (oldQID.trim().length() == 0) {
        		oldQID = "1";
        	}
        	updateMultiQustionIDs(1, oldQID);
        	// With the count at 1, only slot 1 is active after the conversion.
        	updateSetting("maxQuestionCount", 1);
        }
    }
    


	/**
	 * Looks at the column layout of a query result, which is known even when the table has no
	 * rows; returns false when the column is absent or the query throws.
	 */
	private boolean doesResponseTxtExist() {
		boolean isExists = false;
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            String SQL = "SELECT * FROM TBL_RESP LIMIT 1";
            Cursor c = db.rawQuery(SQL, null);
            int Column1 = c.getColumnIndex("ResponseTxt");
            // Index 4 is where ResponseTxt sits both in the CREATE statement and after ALTER
            // appends it to the four original columns; getColumnIndex gives -1 when it is missing.
            if (Column1 == 4) {
            	isExists = true;
            }
        } catch (Exception e) {
            // A failed check counts as a missing column
        } finally {
            if (db != null)
                db.close();
        }
        return isExists;	
	}
	
    private void addResponseTxtColumn() {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("ALTER TABLE TBL_RESP ADD COLUMN ResponseTxt VARCHAR;");
        } catch (Exception e) {
            Log.e("Error", "DB error creating ResponseTxt column", e);
        } finally {
            if (db != null)
                db.close();
        }
     }
    
	/**
	 * Same check for TBL_RESP_LIST; index 19 follows from QuestionID at 0, twelve label columns at
	 * 1–12 and six Enabled columns at 13–18.
	 */
	private boolean doesResponseURLExist() {
		boolean isExists = false;
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            String SQL = "SELECT * FROM TBL_RESP_LIST LIMIT 1";
            Cursor c = db.rawQuery(SQL, null);
            int Column1 = c.getColumnIndex("R1URL");
            if (Column1 == 19) {
            	isExists = true;
            }
        } catch (Exception e) {
            // A failed check counts as a missing column
        } finally {
            if (db != null)
                db.close();
        }
        return isExists;	
	}

	/**
	 * Adds the six Enabled columns before the six URL columns so R1URL lands at index 19, matching
	 * doesResponseURLExist; if one ALTER throws, the remaining ones are not attempted and the
	 * error is logged.
	 */
	private void addResponseURLColumns() {
		SQLiteDatabase db = null;
		try {
			db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R1Enabled INTEGER;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R2Enabled INTEGER;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R3Enabled INTEGER;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R4Enabled INTEGER;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R5Enabled INTEGER;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R6Enabled INTEGER;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R1URL VARCHAR;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R2URL VARCHAR;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R3URL VARCHAR;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R4URL VARCHAR;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R5URL VARCHAR;");
			db.execSQL("ALTER TABLE TBL_RESP_LIST ADD COLUMN R6URL VARCHAR;");
		} catch (Exception e) {
			Log.e("Error", "DB error creating response enabled and URL columns", e);
		} finally {
			if (db != null)
				db.close();
		}
	}
    
	/**
	 * Tests for a stored row rather than a column, since the constructor has just created the
	 * table empty when it was missing.
	 */
	private boolean doesMultiQuestionExist() {
		boolean isExists = false;
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            String SQL = "SELECT * FROM TBL_MULTIQUESTION LIMIT 1";
            Cursor c = db.rawQuery(SQL, null);
            // The table is created empty just before, so only a stored row counts
            if (c.moveToFirst()) {
            	isExists = true;
            }
        } catch (Exception e) {
            // A failed check counts as a missing table
        } finally {
            if (db != null)
                db.close();
        }
        return isExists;	
	}
	
    /**
     * multiQustionID is a slot number that getMultiQustionIDs turns into the stored question ID,
     * giving "1" when the slot has no mapping; returns false on any exception, true otherwise.
     */
    public boolean insertResponse(int multiQustionID, int ResponseID, String Comment, String ResponseTxt) {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            // SQLite fills Date as local time in "YYYY-MM-DD HH:MM:SS" form, the form that the
            // Datetime(?) range filters elsewhere compare against; Comment and ResponseTxt are
            // escaped into the text while the question ID is bound.
            db.execSQL("INSERT INTO "+ TBL_RESP +" (Date, Response, Comment, QuestionID, ResponseTxt) VALUES (datetime('now', 'localtime'), "+ ResponseID + ", "+ DatabaseUtils.sqlEscapeString(Comment) +", ?, "+ DatabaseUtils.sqlEscapeString(ResponseTxt) + ");",
                    new Object[] { getMultiQustionIDs(multiQustionID) });
        } catch (Exception e) {
            Log.e("Error", "DB insert response error", e);
            return false;
        } finally {
            if (db != null)
                db.close();
        }
        return true;
    }

    /**
     * Takes yyyy-MM-dd day strings and removes every response from the start of the first day
     * through the last second of the second day, both days included; returns false on any
     * exception.
     */
    public boolean deleteResponse(String DateFrom, String DateTo) {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("DELETE FROM "+TBL_RESP+" WHERE Date >= Datetime(?) AND Date <= Datetime(?);",
                    new Object[] { DateFrom + " 00:00:00", DateTo + " 23:59:59" });
        } catch (Exception e) {
            Log.e("Error", "DB delete response error", e);
            return false;
        } finally {
            if (db != null)
                db.close();
        }
        return true;
    }
    
    /**
     * Reads the single question ID kept in TBL_SETTINGS before slots existed; returns "" when
     * there is no such row or the query throws.
     */
    public String getOldSettingsQuestionID() {
        SQLiteDatabase db = null;
        int Column;
        Cursor c;
        String oldQuestionID = "";
        
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            c = db.rawQuery("SELECT Value FROM "+ TBL_SETTINGS +" WHERE Settings = 'QuestionID'", null );
            Column = c.getColumnIndex("Value");
            if (c.moveToFirst()) {
            	oldQuestionID = c.getString(Column);
            }
        } catch (Exception e) {
            Log.e("Error", "DB getting questionID from settings", e);
        } finally {
            if (db != null)
                db.close();
        }
        return oldQuestionID;
    }

    /**
     * An UPDATE only changes rows that exist, so without a QuestionID row this stores nothing.
     */
    public void updateSettingsQuestionID_noLongerUsed(String questionID) {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("UPDATE "+ TBL_SETTINGS +" SET 'Value' = ? WHERE Settings = 'QuestionID'", new Object[] { questionID });
        } catch (Exception e) {
            Log.e("Error", "DB update lines error", e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns 0 for a missing key and also on error, so callers read 0 as off or unset, for
     * example logoEnabled 0 becomes "logo.png= FALSE" in createIniFiles.
     */
    public int getSetting(String settingID) {
        SQLiteDatabase db = null;
        int Column;
        Cursor c;
        int value = 0;
         
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            c = db.rawQuery("SELECT Value FROM TBL_CONFIG WHERE SettingID = ?", new String[] { settingID } );
            Column = c.getColumnIndex("Value");
            if (c.moveToFirst()) {
            	value = c.getInt(Column);
            }
        } catch (Exception e) {
            Log.e("Error", "Db error: looking for setting "+ settingID, e);
        } finally {
            if (db != null)
                db.close();
        }
        return value;
    }

    /**
     * Creates the key or overwrites its value in one statement because SettingID is the primary
     * key.
     */
    public void updateSetting(String settingID, int value) {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("INSERT OR REPLACE INTO TBL_CONFIG (SettingID, Value) VALUES (?, ?);", new Object[] { settingID, value });
        } catch (Exception e) {
            Log.e("Error", "Db error: Updating setting "+ settingID, e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * String counterpart of getSetting, returning "" when the key is missing or the query throws.
     */
    public String getSettingString(String settingID) {
        SQLiteDatabase db = null;
        int Column;
        Cursor c;
        String value = "";
         
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            c = db.rawQuery("SELECT Value FROM TBL_CONFIG_STRING WHERE SettingID = ?", new String[] { settingID } );
            Column = c.getColumnIndex("Value");
            if (c.moveToFirst()) {
            	value = c.getString(Column);
            }
        } catch (Exception e) {
            Log.e("Error", "Db error: looking for setting string"+ settingID, e);
        } finally {
            if (db != null)
                db.close();
        }
        return value;
    }

    /**
     * The key is bound while the value is escaped into the statement; INSERT OR REPLACE on the
     * primary key keeps one row per key.
     */
    public void updateSettingString(String settingID, String value) {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("INSERT OR REPLACE INTO TBL_CONFIG_STRING (SettingID, Value) VALUES (?, "+ DatabaseUtils.sqlEscapeString(value) +");", new Object[] { settingID });
        } catch (Exception e) {
            Log.e("Error", "Db error: Updating setting string "+ settingID, e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns "" when no Passcode row exists, which is the case until createDefaultPasscodes has
     * run.
     */
    public String getPasscode () {
        SQLiteDatabase db = null;
        int Column;
        Cursor c;
        String code = "";
        
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            c = db.rawQuery("SELECT Value FROM "+ TBL_SETTINGS +" WHERE Settings = 'Passcode'", null );
            Column = c.getColumnIndex("Value");
            if (c.moveToFirst()) {
            	code = c.getString(Column);
            }
        } catch (Exception e) {
            Log.e("Error", "DB getting passcode error", e);
        } finally {
            if (db != null)
                db.close();
        }
        return code;    
    }
    
    /**
     * Changes every existing Passcode row and inserts nothing, so the row must first come from
     * createDefaultPasscodes.
     */
    public void updatePasscode(String code) {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("UPDATE "+ TBL_SETTINGS +" SET 'Value' = "+ DatabaseUtils.sqlEscapeString(code) + " WHERE Settings = 'Passcode'");
        } catch (Exception e) {
            Log.e("Error", "DB updating passcode error", e);
        } finally {
            if (db != null)
                db.close();
        }
    }
    
    /**
     * The Secret row is written by createFirstEverSecretPasscode and replaced by
     * createNewSecretPasscode; "" when absent.
     */
    public String getSecretPasscode () {
        SQLiteDatabase db = null;
        int Column;
        Cursor c;
        String code = "";
        
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            c = db.rawQuery("SELECT Value FROM "+ TBL_SETTINGS +" WHERE Settings = 'Secret'", null );
            Column = c.getColumnIndex("Value");
            if (c.moveToFirst()) {
            	code = c.getString(Column);
            }
        } catch (Exception e) {
            Log.e("Error", "DB getting secret passcode error", e);
        } finally {
            if (db != null)
                db.close();
        }
        return code;    
    }

    /**
     * Writes a CSV into the app's private files directory: a byte-order mark, device and range
     * header lines, a summary grid for up to ten question IDs, then one row per response in the
     * range; returns false if anything throws, possibly leaving a partly written file.
     */
    public boolean outputToCSV(String DateFrom, String DateTo, String outputPath) {
    	// Computed before any file work, so mGrandTotal is updated even when the export later
    	// fails.
    	this.mGrandTotal = getGrandTotals(DateFrom, DateTo);
    	// Removes every earlier CSV in the files directory, including any file already at
    	// outputPath, before the new one is written.
    	deleteOldCSVFiles();

    	SQLiteDatabase db = null;
    	String s;
    	String SQL;
    	Cursor c;
    	int Column1, Column2, Column3, Column4, Column5;
    	int responseID;
    	String date, comment;
    	String questionTxt[];
    	String responseTxt = "";
    	int i;

    	final Context context = CCDirector.sharedDirector().getActivity();

    	try {
    		// Open the database
    		db = context.openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
    		SQL = "SELECT * FROM "+TBL_RESP+" WHERE Date >= Datetime(?)";
    		SQL = SQL + " AND Date <= Datetime(?)";
    		// The day strings get start and end times appended so both days are included in full,
    		// as in deleteResponse.
    		c = db.rawQuery(SQL, new String[] { DateFrom + " 00:00:00", DateTo + " 23:59:59" });
    		// Get the colums positions
    		Column1 = c.getColumnIndex("Date");
    		Column2 = c.getColumnIndex("Response");
    		Column3 = c.getColumnIndex("Comment");
    		Column4 = c.getColumnIndex("QuestionID");
    		Column5 = c.getColumnIndex("ResponseTxt");

    		// Open the output file
    		FileOutputStream fOut = context.openFileOutput(outputPath, Context.MODE_PRIVATE); 
    		OutputStreamWriter outputWriter = new OutputStreamWriter(fOut);

    		// Identify output as UTF-8 using BOM
    		fOut.write(0xef);
    		fOut.write(0xbb);
    		fOut.write(0xbf);

    		// Device ID
    		s = "Device ID:," + Build.MODEL;
    		// The ANDROID_ID is appended in brackets only when the system returns one.
    		if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) != null) {
    			s = s +" ("+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + ")";
    		}
    		outputWriter.write(s + "\n");

    		// Device location
    		String devLocation = getSettingString("Location");
    		// A blank or whitespace-only stored location is reported as Unknown.
    		if ((devLocation.trim()).length() > 0) {
    			s = "Device Location:,"+ devLocation+ "\n";
    		} else {
    			s = "Device Location:,Unknown\n";    			
    		}
    		outputWriter.write(s);

    		// Time and date of export
    		Calendar cal = Calendar.getInstance();
    		s = "Export Date:,"+ cal.getTime() + "\n";
    		outputWriter.write(s);

    		// Data range we were looking at
    		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
    		SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
    		String date_From = "", date_To = "";
    		// Converts the yyyy-MM-dd inputs to dd/MM/yyyy for display; if parsing fails, the
    		// failed value and any not yet reached stay "" in the Date Range line.
    		try {
    			date_From = format2.format(format1.parse(DateFrom));
    			date_To = format2.format(format1.parse(DateTo));
    		} catch (ParseException e) {
				e.printStackTrace();
			}

    		s = "Date Range:,"+ date_From +" to "+ date_To +" (inclusive)\n,\n";
    		outputWriter.write(s);

    		// Default response text...
    		String[][] defaultRspTxt = new String[6][2];
    		defaultRspTxt[0][0] = context.getString(R.string.a1l1);
    		defaultRspTxt[0][1] = context.getString(R.string.a1l2);
    		defaultRspTxt[1][0] = context.getString(R.string.a2l1);
    		defaultRspTxt[1][1] = context.getString(R.string.a2l2);
    		defaultRspTxt[2][0] = context.getString(R.string.a3l1);
    		defaultRspTxt[2][1] = context.getString(R.string.a3l2);
    		defaultRspTxt[3][0] = context.getString(R.string.a4l1);
    		defaultRspTxt[3][1] = context.getString(R.string.a4l2);
    		defaultRspTxt[4][0] = context.getString(R.string.a5l1);
    		defaultRspTxt[4][1] = context.getString(R.string.a5l2);
    		defaultRspTxt[5][0] = context.getString(R.string.a6l1);
    		defaultRspTxt[5][1] = context.getString(R.string.a6l2);

    		// Make comma separated list of questions...
    		int sampleQuestions = 10;
    		s = "Last "+ sampleQuestions + " questions within date range:\n";
    		outputWriter.write(s);

    		s = "";
    		// The array always has ten entries; slots past the number of distinct IDs found are
    		// null, and found IDs come back wrapped in single quotes, which getQuestionText and
    		// getTotals strip.
    		String[] _sampleQIDs = getDistinctQuestionIDs(DateFrom, DateTo, sampleQuestions);
    		for	(int q = 0; q < sampleQuestions; q++) {
    			if (_sampleQIDs[q] != null) {
    				String[] _qText = getQuestionText(_sampleQIDs[q]);
    				String questionText = (_qText[0] +" "+ _qText[1] +" "+ _qText[2]).trim();
    				// Commas are removed so each question occupies one CSV cell.
    				questionText = questionText.replace(",", "");
    				// Each question adds two header cells, "Response" and its text, lining up with
    				// the label and count pair each grid row gives that question.
    				s = s +"Response,"+ questionText.trim() +",";
    			}
    		}
    		s = s +"\n";
    		outputWriter.write(s);

    		// Totals...
    		s = "";
    		// One grid row per button 1 to 6, each holding a label:,count pair for every sampled
    		// question, in the same order as the header.
    		for (int resp = 1; resp < 7; resp++) {
    			for	(int q = 0; q < sampleQuestions; q++) {
    				if (_sampleQIDs[q] != null) {
    					// getResponseText always returns an array, so the null check never skips;
    					// a question with no stored labels yields "" and falls back to the
    					// defaults.
    					String[] _respCurrentTxt = getResponseText(_sampleQIDs[q], resp);
    					if (_respCurrentTxt != null) {
    						String respText = (_respCurrentTxt[0] +" "+_respCurrentTxt[1]).trim();
    						if (respText.trim().length() == 0) {
    							respText = defaultRspTxt[resp-1][0] +" "+defaultRspTxt[resp-1][1];
    						}
    						String respTotal = getTotals(resp, _sampleQIDs[q], DateFrom, DateTo);
    						s = s + (respText.trim())+":,"+respTotal+",";
    					}
    				}
    			}
    			s = s +"\n";
    		}
    		outputWriter.write(s);

    		// Spacer then question and answer headers
    		s = ",\nAll data from within data range:\nDate and Time,Question,Response,Comment\n";
    		outputWriter.write(s);

    		// Detail rows follow the cursor's row order from the range query.
    		if (c.moveToFirst()) {
    			do {
    				date = c.getString(Column1);
    				responseID = c.getInt(Column2);
    				comment = DatabaseUtils.sqlEscapeString(c.getString(Column3));
    				if (comment.equalsIgnoreCase("''")) {
    					comment = "";
    				} else if (comment.charAt(0) == '\'' && comment.charAt(comment.length()-1) == '\'') {
        				comment = "\""+comment.substring(1, comment.length()-1).replace("\"", "\"\"")+"\"";
    				}
    				comment = comment.replace("''", "'");

    				// Question lines only change when a line both starts and ends with a single
    				// quote; plain stored text passes through unchanged.
    				questionTxt = getQuestionText(c.getString(Column4));
    				for (i=0;i<3;i++) {
    					if (questionTxt[i].trim().length() > 0) { 
    						if (questionTxt[i].equalsIgnoreCase("''")) {
    							questionTxt[i] = "";
    						} else if (questionTxt[i].charAt(0) == '\'' && questionTxt[i].charAt(questionTxt[i].length()-1) == '\'') {
    							questionTxt[i] = questionTxt[i].replace("''", "'");
    						}
    					}
    				}

    				responseTxt = "";
    				if (c.getString(Column5) != null) {
    					// The escape, strip and collapse steps give back the stored text, e.g.
    					// Good becomes 'Good' and then Good again.
    					responseTxt = DatabaseUtils.sqlEscapeString(c.getString(Column5));
    					if (responseTxt.trim().length() > 0) {
    						if (responseTxt.equalsIgnoreCase("''")) {
    							responseTxt = "";
    						} else if (responseTxt.charAt(0) == '\'' && responseTxt.charAt(responseTxt.length()-1) == '\'') {
    							responseTxt = responseTxt.substring(1, responseTxt.length()-1);
    						}
    						responseTxt = responseTxt.replace("''", "'");
    					}
    				}
    				// An empty stored label uses the default for this button, which needs
    				// responseID between 1 and 6; other values throw, ending the export with
    				// false.
    				if (responseTxt.equalsIgnoreCase("")) {
    					responseTxt = defaultRspTxt[responseID-1][0]+" "+defaultRspTxt[responseID-1][1];
    				}
    				// Used only when the default strings for that button are blank too.
    				if (responseTxt.trim().length() == 0) {
    					responseTxt = "Button "+ responseID+" (no label)";
    				}

    				// Columns are date, the three question lines in double quotes with inner "
    				// doubled, the response label, then the comment.
    				s = date +",\""+ ((questionTxt[0]).trim()+" "+ (questionTxt[1]).trim()+" "+ (questionTxt[2]).trim()).replace("\"", "\"\"") +"\","+ responseTxt.trim() +","+ comment.trim() +"\n";
    				outputWriter.write(s); 
    			} while (c.moveToNext());
    		}
    		// Closing the writer flushes its buffered text through to fOut.
    		outputWriter.flush();
    		outputWriter.close();

    		//close 
    		fOut.flush();
    		fOut.close();
    	} catch (Exception e) {
    		Log.e("Error", "DB output writer error", e);
    		return false;
    	} finally {
    		if (db != null)
    			db.close();
    	}
    	return true;
    }

	/**
	 * Deletes every file in the app's files directory whose path ends in "csv"; any failure is
	 * silently ignored.
	 */
	private void deleteOldCSVFiles() {
		File [] listedFiles;
		try {
			Context context = CCDirector.sharedDirector().getActivity();
			File dir = context.getFilesDir();
			if (dir.isDirectory()){
				listedFiles = dir.listFiles();
				for (File f : listedFiles){
					if (f.getAbsolutePath().endsWith("csv")){
						f.delete();
					}
				}
			}
		} catch (Exception e) {}
	}

    /**
     * Counts responses with one button number across all questions within the inclusive day range;
     * "Response" after the table name is a table alias.
     */
    public String getTotals(String ResponseID, String DateFrom, String DateTo) {
    	SQLiteDatabase db = null;
    	String SQL;
    	Cursor c;
    	int Column1;
    	String value;

    	// COUNT(*) always yields exactly one row, so "0" remains only when the query throws.
    	value = "0";
    	try {
    		db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);

    		SQL = "SELECT COUNT(*) AS 'CountResponses' FROM "+ TBL_RESP +" Response WHERE Response = ?";
    		SQL = SQL + " AND Date >= Datetime(?)";
    		SQL = SQL + " AND Date <= Datetime(?)";

    		c = db.rawQuery(SQL, new String[] { ResponseID, DateFrom + " 00:00:00", DateTo + " 23:59:59" });

    		// Get the colums positions
    		Column1 = c.getColumnIndex("CountResponses");

    		// Process the result
    		if (c.moveToFirst()) {
    			do {
    				value = c.getString(Column1);
    			} while (c.moveToNext());
    		}
    	} catch (Exception e) {
    		Log.e("Error", "DB getting totals error", e);
    	} finally {
    		if (db != null)
    			db.close();
    	}

    	return value;
    }

    /**
     * Same count limited to one question; quotes are stripped so an ID such as '3' from
     * getDistinctQuestionIDs matches the stored 3.
     */
    public String getTotals(int ResponseID, String qID, String DateFrom, String DateTo) {
    	String _qID = qID.replaceAll("'", "");

    	SQLiteDatabase db = null;
    	String SQL;
    	Cursor c;
    	int Column1;
    	String value;

    	value = "0";
    	try {
    		db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);

    		// The button number is compared as a quoted literal; the INT affinity of the Response
    		// column lets SQLite convert '2' to 2 before comparing.
    		SQL = "SELECT COUNT(*) AS 'CountResponses' FROM "+ TBL_RESP +" Response WHERE Response = '"+ ResponseID +"' AND QuestionID = ?";
    		SQL = SQL + " AND Date >= Datetime(?)";
    		SQL = SQL + " AND Date <= Datetime(?)";

    		c = db.rawQuery(SQL, new String[] { _qID, DateFrom + " 00:00:00", DateTo + " 23:59:59" });

    		// Get the colums positions
    		Column1 = c.getColumnIndex("CountResponses");

    		// Process the result
    		if (c.moveToFirst()) {
    			do {
    				value = c.getString(Column1);
    			} while (c.moveToNext());
    		}
    	} catch (Exception e) {
    		Log.e("Error", "DB getting totals error", e);
    	} finally {
    		if (db != null)
    			db.close();
    	}

    	return value;
    }

    /**
     * Counts every response in the inclusive day range regardless of button or question.
     */
    public String getGrandTotals(String DateFrom, String DateTo) {
    	SQLiteDatabase db = null;
    	String SQL;
    	Cursor c;
    	int Column1;
    	String value;

    	value = "0";
    	try {
    		db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);

    		SQL = "SELECT COUNT(*) AS 'CountResponses' FROM "+ TBL_RESP +" Response WHERE Date >= Datetime(?)";
    		SQL = SQL + " AND Date <= Datetime(?)";

    		c = db.rawQuery(SQL, new String[] { DateFrom + " 00:00:00", DateTo + " 23:59:59" });

    		// Get the colums positions
    		Column1 = c.getColumnIndex("CountResponses");

    		// Process the result
    		if (c.moveToFirst()) {
    			do {
    				value = c.getString(Column1);
    			} while (c.moveToNext());
    		}
    	} catch (Exception e) {
    		Log.e("Error", "DB getting grand total error", e);
    	} finally {
    		if (db != null)
    			db.close();
    	}

    	return value;
    }

    /**
     * A NULL comment also drops out, since NULL <> '' is not true in SQL.
     */
    public String getCountComments(String DateFrom, String DateTo) {
    	SQLiteDatabase db = null;
    	String SQL;
    	Cursor c;
    	int Column1;
    	String value;

    	value = "0";
    	try {
    		db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);

    		SQL = "SELECT COUNT(*) AS 'CountResponses' FROM "+ TBL_RESP +" Response WHERE Comment <> ''";
    		SQL = SQL + " AND Date >= Datetime(?)";
    		SQL = SQL + " AND Date <= Datetime(?)";

    		c = db.rawQuery(SQL, new String[] { DateFrom + " 00:00:00", DateTo + " 23:59:59" });

    		// Get the colums positions
    		Column1 = c.getColumnIndex("CountResponses");

    		// Process the result
    		if (c.moveToFirst()) {
    			do {
    				value = c.getString(Column1);
    			} while (c.moveToNext());
    		}
    	} catch (Exception e) {
    		Log.e("Error", "DB count error", e);
    	} finally {
    		if (db != null)
    			db.close();
    	}

    	return value;
    }

    /**
     * Builds HTML from the newest non-empty comments in the range, at most maxRows of them, each
     * in italics and double quotes followed by two breaks.
     */
    public String getRecentCommentsHTML(String DateFrom, String DateTo, int maxRows) {
    	SQLiteDatabase db = null;
    	String SQL, oneComment;
    	Cursor c;
    	int Column1;
    	String comments = "";

    	try {
    		db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);

    		// Responses with no comment are ignored
    		SQL = "SELECT * FROM "+ TBL_RESP +" Response WHERE Comment <> ''";
    		SQL = SQL + " AND Date >= Datetime(?)";
    		SQL = SQL + " AND Date <= Datetime(?) ORDER BY Date DESC LIMIT "+ maxRows;

    		c = db.rawQuery(SQL, new String[] { DateFrom + " 00:00:00", DateTo + " 23:59:59" });

    		// Get the colums positions
    		Column1 = c.getColumnIndex("Comment");

    		// Process the result
    		if (c.moveToFirst()) {
    			int count = 0;
    			do {
    				oneComment = DatabaseUtils.sqlEscapeString(c.getString(Column1));
    				// With empty comments filtered out by the query, the escaped text always
    				// starts and ends with a quote; e.g. it's becomes 'it''s' and ends up as
    				// <i>"it's"</i>.
    				if (!oneComment.equalsIgnoreCase("''") && (oneComment.charAt(0) == '\'' && oneComment.charAt(oneComment.length()-1) == '\'')) {
        				// Strip the escaping quotes and collapse doubled ' back to single ones
    					oneComment = "<i>\""+oneComment.substring(1, oneComment.length()-1)+"\"</i>";
    					oneComment = oneComment.replace("''", "'");
    					comments = comments + oneComment +"<BR><BR>";
    					count++;
    				}
    			} while ((c.moveToNext()) && (count < maxRows));
    		}
    	} catch (Exception e) {
    		Log.e("Error", "DB count error", e);
    	} finally {
    		if (db != null)
    			db.close();
    	}

    	return comments;
    }
    
    /**
     * A plain INSERT without an existence check, so each call adds another MultipleQuestions row.
     */
    public void createDefaultMultipleQuestions() {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("INSERT INTO "+ TBL_SETTINGS +" (Settings, Value) VALUES ('MultipleQuestions', '0');");
        } catch (Exception e) {
            Log.e("Error", "DB create default MultipleQuestions error", e);
        } finally {
            if (db != null)
                db.close();
        }
    }    
        
    /**
     * Like the call above, each call adds another CommentsDisabled row.
     */
    public void createDefaultCommentsDisabled() {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("INSERT INTO "+ TBL_SETTINGS +" (Settings, Value) VALUES ('CommentsDisabled', '0');");
        } catch (Exception e) {
            Log.e("Error", "DB create default CommentsDisabled error", e);
        } finally {
            if (db != null)
                db.close();
        }
    }    

    /**
     * Seeds the passcode "0000" and then a random secret, each with a plain INSERT, so calling
     * this twice leaves duplicate rows.
     */
    public void createDefaultPasscodes() {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("INSERT INTO "+ TBL_SETTINGS +" (Settings, Value) VALUES ('Passcode', '0000');");
        } catch (Exception e) {
            Log.e("Error", "DB create default passcode error", e);
        } finally {
            if (db != null)
                db.close();
        }
        createFirstEverSecretPasscode();
    }
    
    /**
     * Points slot 1 at question "1" and sets the question count to 1; INSERT OR REPLACE makes
     * repeated calls overwrite rather than duplicate.
     */
    public void createDefaultQuestionSettings() {
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("INSERT OR REPLACE INTO TBL_MULTIQUESTION (MultiQuestionNum, QuestionID) VALUES (1, '1');");
            db.execSQL("INSERT OR REPLACE INTO TBL_CONFIG (SettingID, Value) VALUES ('maxQuestionCount', 1);");
        } catch (Exception e) {
            Log.e("Error", "DB create default questions error", e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Builds nine digits, each from nextInt(9) + 1 and so in 1–9 with no zeros, giving 9^9 =
     * 387,420,489 possible codes.
     */
    private String randomNumber() {
    	String secretCode;
    	secretCode = "";
        for (int i=0; i<9; i++){
            SecureRandom rand = new SecureRandom();
            int ranNum = rand.nextInt(9) + 1;
            secretCode = secretCode + ranNum;
        }
        return secretCode;
    }
    
    /**
     * Inserts a new Secret row; createNewSecretPasscode later replaces its value.
     */
    public void createFirstEverSecretPasscode() {
        String secretCode = randomNumber();
        
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("INSERT INTO "+ TBL_SETTINGS +" (Settings, Value) VALUES ('Secret', '"+ secretCode +"');");
        } catch (Exception e) {
            Log.e("Error", "DB create default secret passcode error", e);
        } finally {
            if (db != null)
                db.close();
        }
    }
    
    /**
     * Changes existing Secret rows only; without one, nothing is stored.
     */
    public void createNewSecretPasscode() {
        String secretCode = randomNumber();
        
        SQLiteDatabase db = null;
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("UPDATE "+ TBL_SETTINGS +" SET 'Value' = '"+ secretCode + "' WHERE Settings = 'Secret'");
        } catch (Exception e) {
            Log.e("Error", "DB create new secret passcode error", e);
        } finally {
            if (db != null)
                db.close();
        }
    }
    
    /**
     * Returns the ID of the first question whose three lines all match exactly, or "" when none
     * does.
     */
    public String getQuestionID(String line1, String line2, String line3) {
        SQLiteDatabase db = null;
        int Column;
        Cursor c;
        String questionID = "";
        
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            c = db.rawQuery("SELECT ID FROM "+ TBL_Q_LIST +" WHERE (Line1 = "+ DatabaseUtils.sqlEscapeString(line1) +" AND Line2 = "+ DatabaseUtils.sqlEscapeString(line2) +" AND Line3 = "+ DatabaseUtils.sqlEscapeString(line3) +")", null );
            Column = c.getColumnIndex("ID");
            if (c.moveToFirst()) {
            	questionID = c.getString(Column);
            }
        } catch (Exception e) {
            Log.e("Error", "DB error finding question ID", e);
        } finally {
            if (db != null)
                db.close();
        }
        return questionID;
    }

    /**
     * Inserts two default questions from string resources; on an empty question table
     * autoincrement gives them IDs 1 and 2, so slot 1 set to "1" by createDefaultQuestionSettings
     * points at the first.
     */
    public void createDefaultQuestion(int appVersion) {
        SQLiteDatabase db = null;
        String line1, line2, line3;
        
        try {
            final Context context = CCDirector.sharedDirector().getActivity();

            db = context.openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            
            if (appVersion == FFT) {
            	line1 = context.getString(R.string.q1fftL1);
            	line2 = context.getString(R.string.q1fftL2);
            	line3 = context.getString(R.string.q1fftL3);
            } else {
            	line1 = context.getString(R.string.q1skL1);
            	line2 = context.getString(R.string.q1skL2);
            	line3 = context.getString(R.string.q1skL3);
            }
            db.execSQL("INSERT INTO "+ TBL_Q_LIST +" (Line1, Line2, Line3) VALUES ("+ DatabaseUtils.sqlEscapeString(line1) +", "+ DatabaseUtils.sqlEscapeString(line2) +", "+ DatabaseUtils.sqlEscapeString(line3) +");");
            if (appVersion == FFT) {
            	line1 = context.getString(R.string.q2fftL1);
            	line2 = context.getString(R.string.q2fftL2);
            	line3 = context.getString(R.string.q2fftL3);
            } else {
            	line1 = context.getString(R.string.q2skL1);
            	line2 = context.getString(R.string.q2skL2);
            	line3 = context.getString(R.string.q2skL3);
            }
            db.execSQL("INSERT INTO "+ TBL_Q_LIST +" (Line1, Line2, Line3) VALUES ("+ DatabaseUtils.sqlEscapeString(line1) +", "+ DatabaseUtils.sqlEscapeString(line2) +", "+ DatabaseUtils.sqlEscapeString(line3) +");");
        } catch (Exception e) {
            Log.e("Error", "DB create default questions error", e);
        } finally {
            if (db != null)
                db.close();
        }
    }
    
    /**
     * The new question gets the next autoincrement ID, which getQuestionID can look up from the
     * same three lines.
     */
    public void createNewQuestion(String line1, String line2, String line3) {
        SQLiteDatabase db = null;
        
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("INSERT INTO "+ TBL_Q_LIST +" (Line1, Line2, Line3) VALUES ("+ DatabaseUtils.sqlEscapeString(line1) +", "+ DatabaseUtils.sqlEscapeString(line2) +", "+ DatabaseUtils.sqlEscapeString(line3) +");");
        } catch (Exception e) {
            Log.e("Error", "DB create new question error", e);
        } finally {
            if (db != null)
                db.close();
        }
    }
    
    /**
     * Returns the three lines for a question ID given with or without surrounding single quotes,
     * or three "" when no row matches or the query throws.
     */
    public String[] getQuestionText(String qID) {
    	String _qID = qID.replaceAll("'", "");

    	SQLiteDatabase db = null;
    	Cursor c;
    	int c1, c2, c3;
    	String[] questionTxt = {"", "", ""};
        
        try {
        	db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
        	c = db.rawQuery("SELECT * FROM "+ TBL_Q_LIST +" WHERE (ID = ?)", new String[] { _qID } );
        	c1 = c.getColumnIndex("Line1");
        	c2 = c.getColumnIndex("Line2");
        	c3 = c.getColumnIndex("Line3");
            if (c.moveToFirst()) {
            	questionTxt[0] = c.getString(c1);
            	questionTxt[1] = c.getString(c2);
            	questionTxt[2] = c.getString(c3);
            }
            c.close();
        } catch (Exception e) {
            Log.e("Error", "DB error getting question text", e);
        } finally {
            if (db != null)
                db.close();
        }
        return questionTxt;
    }

    /**
     * Returns {line1, line2, enabled, URL} for one button of one question; rID forms the column
     * names, so values outside 1–6 make the query throw and the "" defaults come back.
     */
    public String[] getResponseText(String qID, int rID) {
    	String _qID = qID.replaceAll("'", "");

    	SQLiteDatabase db = null;
    	Cursor c;
    	int c1, c2, c3, c4;
    	String[] _responseTxt = {"", "", "", ""};

        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            c = db.rawQuery("SELECT R"+ rID +"L1, R"+ rID +"L2, R"+ rID +"Enabled, R"+ rID +"URL FROM "+ TBL_R_LIST +" WHERE (QuestionID = ?);", new String[] { _qID } );
            c1 = c.getColumnIndex("R"+ rID +"L1");
            c2 = c.getColumnIndex("R"+ rID +"L2");
            c3 = c.getColumnIndex("R"+ rID +"Enabled");
            c4 = c.getColumnIndex("R"+ rID +"URL");
            if (c.moveToFirst()) {
            	_responseTxt[0] = c.getString(c1);
            	
            	if (_responseTxt[0] == null) {
            		_responseTxt[0] = "";
            	}
            	// Only a value that both starts and ends with a single quote has doubled quotes
            	// collapsed; other text is returned as stored.
            	if (!_responseTxt[0].equalsIgnoreCase("")) {
    				if (_responseTxt[0].equalsIgnoreCase("''")) {
    					_responseTxt[0] = "";
    				} else if (_responseTxt[0].charAt(0) == '\'' && _responseTxt[0].charAt(_responseTxt[0].length()-1) == '\'') {
    					_responseTxt[0] = _responseTxt[0].replace("''", "'");
    				}
            	}
            	
            	_responseTxt[1] = c.getString(c2);
            	
            	if (_responseTxt[1] == null) {
            		_responseTxt[1] = "";
            	}
            	if (!_responseTxt[1].equalsIgnoreCase("")) {
    				if (_responseTxt[1].equalsIgnoreCase("''")) {
    					_responseTxt[1] = "";
    				} else if (_responseTxt[1].charAt(0) == '\'' && _responseTxt[1].charAt(_responseTxt[1].length()-1) == '\'') {
    					_responseTxt[1] = _responseTxt[1].replace("''", "'");
    				}
            	}
            	
            	// A NULL flag, as in rows written before the Enabled columns existed, counts as
            	// enabled ("1").
            	_responseTxt[2] = c.getString(c3);
            	if (_responseTxt[2] == null) {
            		_responseTxt[2] = "1";
            	}
            	
            	_responseTxt[3] = c.getString(c4);
            	
            	if (_responseTxt[3] == null) {
            		_responseTxt[3] = "";
            	}
            	if (!_responseTxt[3].equalsIgnoreCase("")) {
    				if (_responseTxt[3].equalsIgnoreCase("''")) {
    					_responseTxt[3] = "";
    				} else if (_responseTxt[3].charAt(0) == '\'' && _responseTxt[3].charAt(_responseTxt[3].length()-1) == '\'') {
    					_responseTxt[3] = _responseTxt[3].replace("''", "'");
    				}
            	}
            }
        } catch (Exception e) {
            Log.e("Error", "DB error getting response text for question id "+ _qID, e);
        } finally {
            if (db != null)
                db.close();
        }
        return _responseTxt;
    }

    /**
     * Replaces the whole TBL_RESP_LIST row for qID with all six buttons' labels, flags and URLs;
     * qID goes in as quoted text, which the INTEGER PRIMARY KEY column accepts only when it is a
     * whole number such as '3'.
     */
    public void updateResponses(String qID, String R1L1, String R1L2, String R2L1, String R2L2, String R3L1, String R3L2, String R4L1, String R4L2, String R5L1, String R5L2, String R6L1, String R6L2, int R1, int R2, int R3, int R4, int R5, int R6, String R1URL, String R2URL, String R3URL, String R4URL, String R5URL, String R6URL) {
        SQLiteDatabase db = null;
        
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);

            db.execSQL("INSERT OR REPLACE INTO "+ TBL_R_LIST +" (QuestionID, R1L1, R1L2, R2L1, R2L2, R3L1, R3L2, R4L1, R4L2, R5L1, R5L2, R6L1, R6L2, R1Enabled, R2Enabled, R3Enabled, R4Enabled, R5Enabled, R6Enabled, R1URL, R2URL, R3URL, R4URL, R5URL, R6URL) VALUES (" + DatabaseUtils.sqlEscapeString(qID) + ", "+
            			DatabaseUtils.sqlEscapeString(R1L1) + ", "+ DatabaseUtils.sqlEscapeString(R1L2) +
            			", "+ DatabaseUtils.sqlEscapeString(R2L1) + ", "+ DatabaseUtils.sqlEscapeString(R2L2) +
            			", "+ DatabaseUtils.sqlEscapeString(R3L1) + ", "+ DatabaseUtils.sqlEscapeString(R3L2) +
            			", "+ DatabaseUtils.sqlEscapeString(R4L1) + ", "+ DatabaseUtils.sqlEscapeString(R4L2) +
            			", "+ DatabaseUtils.sqlEscapeString(R5L1) + ", "+ DatabaseUtils.sqlEscapeString(R5L2) +
            			", "+ DatabaseUtils.sqlEscapeString(R6L1) + ", "+ DatabaseUtils.sqlEscapeString(R6L2) +
            			", "+ R1 + ", "+ R2 + ", "+ R3 + ", "+ R4 + ", "+ R5 + ", "+ R6 +
            			", "+ DatabaseUtils.sqlEscapeString(R1URL) +", "+ DatabaseUtils.sqlEscapeString(R2URL) +", "+ DatabaseUtils.sqlEscapeString(R3URL) +", "+ DatabaseUtils.sqlEscapeString(R4URL) +", "+ DatabaseUtils.sqlEscapeString(R5URL) +", "+ DatabaseUtils.sqlEscapeString(R6URL) +");");

        } catch (Exception e) {
            Log.e("Error", "Db error: Updating responses linked to question "+ qID, e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Sets one button's URL on an existing row; respID builds the column name, and a missing row
     * means nothing changes.
     */
    public void updateRespURL(String qID, String URL, int respID) {
        SQLiteDatabase db = null;
        
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);

            db.execSQL("UPDATE "+ TBL_R_LIST +" SET R"+ respID +"URL = "+ DatabaseUtils.sqlEscapeString(URL) +" WHERE QuestionID = ?", new Object[] { qID });
        } catch (Exception e) {
            Log.e("Error", "Db error: Updating response URL", e);
        } finally {
            if (db != null)
                db.close();
        }
    }
    
    /**
     * Copies all button settings from one question to another through INSERT … SELECT; nothing is
     * added when oldQID has no row, and if newQID already has one the key conflict is logged.
     */
    public void copyRepsonsesToNewQuestion(String oldQID, String newQID) {
        SQLiteDatabase db = null;
        
        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
            db.execSQL("INSERT INTO "+ TBL_R_LIST +" (QuestionID, "+
            		"R1L1, R1L2, R2L1, R2L2, R3L1, R3L2, R4L1, R4L2, R5L1, R5L2, R6L1, R6L2, "+
            		"R1Enabled, R2Enabled, R3Enabled, R4Enabled, R5Enabled, R6Enabled, "+
            		"R1URL, R2URL, R3URL, R4URL, R5URL, R6URL) "+
            		"SELECT ?, "+
            		"R1L1, R1L2, R2L1, R2L2, R3L1, R3L2, R4L1, R4L2, R5L1, R5L2, R6L1, R6L2, "+
            		"R1Enabled, R2Enabled, R3Enabled, R4Enabled, R5Enabled, R6Enabled, "+
            		"R1URL, R2URL, R3URL, R4URL, R5URL, R6URL "+
            		"FROM "+ TBL_R_LIST +" WHERE QuestionID = ?;", new Object[] { newQID, oldQID });
        } catch (Exception e) {
            Log.e("Error", "Db error: Copying responses row from "+ oldQID +" to "+ newQID, e);
        } finally {
            if (db != null)
                db.close();
        }
    }
    
    /**
     * Joins each question's three lines with spaces in the table's row order; a NULL line appears
     * as the text "null".
     */
    public ArrayList<String> getListOfQuestions() {
        SQLiteDatabase db = null;
        String SQL;
        Cursor c;
        String question;
        ArrayList<String> _questionList = new ArrayList<String>();

        int Column1, Column2, Column3;

        try {
            db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);

            SQL = "SELECT * FROM "+ TBL_Q_LIST;
            c = db.rawQuery(SQL, null);
            
            Column1 = c.getColumnIndex("Line1");
            Column2 = c.getColumnIndex("Line2");
            Column3 = c.getColumnIndex("Line3");
            
            // Process the result
            if (c.moveToFirst()) {
                do {
                	question = c.getString(Column1) +" "+ c.getString(Column2) +" "+ c.getString(Column3);
                    _questionList.add(question);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e("Error", "DB getting list of questions", e);
        } finally {
            if (db != null)
                db.close();
        }

        return _questionList;
    }
    
    /**
     * Writes the settings file for question slot 1 to 9, deleting any same-named file first; slot
     * 1 also carries the app-wide sections, and the method returns true only when the whole file
     * was written.
     */
    public boolean createIniFiles(int questionID) {
    	String writeString;
    	String filename = "config.ini";
    	// Slot 4, for example, writes configQ4.ini; any number outside 1–9 keeps config.ini.
    	switch (questionID) {
    		case 1:
    			filename = "config.ini";
    			break;
    		case 2:
    			filename = "configQ2.ini";
    			break;
    		case 3:
    			filename = "configQ3.ini";
    			break;
    		case 4:
    			filename = "configQ4.ini";
    			break;
    		case 5:
    			filename = "configQ5.ini";
    			break;
    		case 6:
    			filename = "configQ6.ini";
    			break;
    		case 7:
    			filename = "configQ7.ini";
    			break;
    		case 8:
    			filename = "configQ8.ini";
    			break;
    		case 9:
    			filename = "configQ9.ini";
    			break;
    		default:
    			break;
    	}
    	
		File [] listedFiles;
		try{
        	final Context context = CCDirector.sharedDirector().getActivity();
    		File dir = context.getFilesDir();
    		if (dir.isDirectory()){
    			listedFiles = dir.listFiles();
    			for (File file : listedFiles){
    				// Deletion matches by path suffix, so any file whose name ends with this name
    				// is removed too.
    				if (file.getAbsolutePath().endsWith(filename)){
    					file.delete();
    				}
    			}
		 	}
		} catch (Exception e) {}
		
        final Context context = CCDirector.sharedDirector().getActivity();
        try {
        	FileOutputStream fOut = context.openFileOutput(filename, Context.MODE_PRIVATE); 
        	OutputStreamWriter outputWriter = new OutputStreamWriter(fOut);
			
        	// Description of file
			
			if (questionID == 1) {
				writeString = "Use this "+ filename +" file to remotely update question 1 and general app settings\r\n\r\n";
			} else {
				writeString = "Use this "+ filename +" file to remotely update question "+ questionID +"\r\n\r\n";
			}
        	outputWriter.write(writeString);

        	if (questionID == 1) {
        		// Number of questions
        		writeString = "[Number of Questions]\r\n";
        		outputWriter.write(writeString);
        		int maxQs = getSetting("maxQuestionCount");
			
        		// Counts outside 1–10, including the 0 returned for an unset key, are written as
        		// 1.
        		if ((maxQs > 0) && (maxQs < 11)) {
        			writeString = "Questions= "+ maxQs +"\r\n";
        		} else {
        			writeString = "Questions= 1\r\n";
        		}
        		outputWriter.write(writeString);
			
        		writeString = "\r\n";
        		outputWriter.write(writeString);
			
        		// Thank you prompt
        		writeString = "[Thank You and Comments]\r\n";
        		outputWriter.write(writeString);
			
        		// Only a stored 1 hides the thank-you prompt; 0 or unset writes TRUE.
        		int thankYouOff = getSetting("hideThankYouPrompt");
			
        		if (thankYouOff == 1) {
        			writeString = "ThankYou= FALSE\r\n";
        		} else {
        			writeString = "ThankYou= TRUE\r\n";
        		}
        		outputWriter.write(writeString);
			
        		int CustomThankYou = getSetting("customThankYou");
			
        		if (CustomThankYou == 1) {
        			writeString = "CustomThankYou= TRUE\r\n";
        		} else {
        			writeString = "CustomThankYou= FALSE\r\n";
        		}
        		outputWriter.write(writeString);
			
        		// A non-blank custom line is written as is; otherwise the default comes from a
        		// different resource string depending on whether comments are disabled.
        		writeString = getSettingString("customThankYouL1");
			
        		if (writeString.trim().length() != 0) {
        			writeString = "ThanksLine1= "+ writeString +"\r\n";
        		} else {
        			if (getSetting("commentsDisabled") == 1) {
        				writeString = "ThanksLine1= "+ context.getString(R.string.thanksnocommentl1) +"\r\n";
        			} else {
        				writeString = "ThanksLine1= "+ context.getString(R.string.thankscommentl1) +"\r\n";
        			}
        		}
        		outputWriter.write(writeString);
			
        		writeString = getSettingString("customThankYouL2");

        		if (writeString.trim().length() != 0) {
        			writeString = "ThanksLine2= "+ writeString +"\r\n";
        		} else {
        			if (getSetting("commentsDisabled") == 1) {
        				writeString = "ThanksLine2= "+ context.getString(R.string.thanksnocommentl2) +"\r\n";
        			} else {
        				writeString = "ThanksLine2= "+ context.getString(R.string.thankscommentl2) +"\r\n";
        			}
        		}
        		outputWriter.write(writeString);

        		writeString = getSettingString("customThankYouL3");

        		if (writeString.trim().length() != 0) {
        			writeString = "ThanksLine3= "+ writeString +"\r\n";
        		} else {
        			if (getSetting("commentsDisabled") == 1) {
        				writeString = "ThanksLine3= "+ context.getString(R.string.thanksnocommentl3) +"\r\n";
        			} else {
        				writeString = "ThanksLine3= "+ context.getString(R.string.thankscommentl3) +"\r\n";
        			}
        		}
        		outputWriter.write(writeString);

        		int commentsOff = getSetting("commentsDisabled");

        		if (commentsOff == 1) {
        			writeString = "Comments= FALSE\r\n";
        		} else {
        			writeString = "Comments= TRUE\r\n";
        		}
        		outputWriter.write(writeString);

        		writeString = getSettingString("customCommentsPrompt");

        		if (writeString.trim().length() != 0) {
        			writeString = "Prompt= "+ writeString +"\r\n";
        		} else {
        			writeString = "Prompt= "+ context.getString(R.string.typecomment) +"\r\n";
        		}
        		outputWriter.write(writeString);

        		writeString = "\r\n";
        		outputWriter.write(writeString);
        	}

        	if (questionID == 1) {
        		// Logo
        		writeString = "[Logo Image]\r\n";
        		outputWriter.write(writeString);

        		if (getSetting("logoEnabled") == 1) {
        			writeString = "logo.png= TRUE\r\n";
        		} else {
        			writeString = "logo.png= FALSE\r\n";
        		}
        		outputWriter.write(writeString);

        		if (getSetting("logoFullscreen") == 1) {
        			writeString = "Fullscreen= TRUE\r\n";
        		} else {
        			writeString = "Fullscreen= FALSE\r\n";
        		}
        		outputWriter.write(writeString);

        		writeString = "\r\n";
        		outputWriter.write(writeString);

        		writeString = "[MP4 Video]\r\n";
        		outputWriter.write(writeString);
			
        		if (getSetting("videoEnabled") == 1) {
        			writeString = "video.mp4= TRUE\r\n";
        		} else {
        			writeString = "video.mp4= FALSE\r\n";
        		}
        		outputWriter.write(writeString);

        		int videoDelay = getSetting("videoDelay");
              	// Delays outside 1–60 seconds, including an unset 0, are written as 15.
              	if ((videoDelay >= 1) && (videoDelay <= 60)) {
              		writeString = "videoDelay= "+ videoDelay +"\r\n";
             	} else {
             		writeString = "videoDelay= 15\r\n";
             	}
             	outputWriter.write(writeString);
             	writeString = "\r\n";
             	outputWriter.write(writeString);
            }

			// Question text for selected question
			writeString = "[Question "+ questionID +" Text]\r\n";
			outputWriter.write(writeString);

			// The slot number is first mapped to its stored question ID, so the text matches what
			// that slot shows.
			String[] lines = getQuestionText(getMultiQustionIDs(questionID));
			
			for (int i=0;i<lines.length; i++) {
				writeString = "QLine"+ (i+1) +"= "+ lines[i] +"\r\n";
				outputWriter.write(writeString);
			}
        
			writeString = "\r\n";
			outputWriter.write(writeString);

			// Response text for selected question

			String[] defaultBtnTxt = new String[12];
			defaultBtnTxt[0] = context.getString(R.string.a1l1);
			defaultBtnTxt[1] = context.getString(R.string.a1l2);
			defaultBtnTxt[2] = context.getString(R.string.a2l1);
			defaultBtnTxt[3] = context.getString(R.string.a2l2);
			defaultBtnTxt[4] = context.getString(R.string.a3l1);
			defaultBtnTxt[5] = context.getString(R.string.a3l2);
			defaultBtnTxt[6] = context.getString(R.string.a4l1);
			defaultBtnTxt[7] = context.getString(R.string.a4l2);
			defaultBtnTxt[8] = context.getString(R.string.a5l1);
			defaultBtnTxt[9] = context.getString(R.string.a5l2);
			defaultBtnTxt[10] = context.getString(R.string.a6l1);
			defaultBtnTxt[11] = context.getString(R.string.a6l2);
			int defaultTxt = 0;

			for (int btnID = 1; btnID < 7; btnID++) {
				String qID = "";

				// Image names for slots above 1 carry a Q suffix, e.g. respImg03Q2.png, while slot
				// 1 uses respImg03.png.
				if (questionID > 1)
					qID = "Q"+ questionID;

				String[] btnTxt = getResponseText(getMultiQustionIDs(questionID), btnID);
            
				writeString = "[Response Button "+ btnID +"]\r\n";
				outputWriter.write(writeString);

				if (btnTxt != null) {
					if (btnTxt[0].trim().length() > 0) {
						writeString = "R"+ btnID +"Line1= "+ btnTxt[0] +"\r\n";
					} else {
						writeString = "R"+ btnID +"Line1= "+ defaultBtnTxt[defaultTxt] +"\r\n";
					}
        			outputWriter.write(writeString);
        			defaultTxt++;
                
        			if (btnTxt[1].trim().length() > 0)
        				writeString = "R"+ btnID +"Line2= "+ btnTxt[1] +"\r\n";
        			else
        				writeString = "R"+ btnID +"Line2= "+ defaultBtnTxt[defaultTxt] +"\r\n";
        			outputWriter.write(writeString);
        			defaultTxt++;
                
        			// Only "0" hides a button; getResponseText turns a NULL flag into "1".
        			if (btnTxt[2].equalsIgnoreCase("0"))
        				writeString = "R"+ btnID +"Visable= FALSE\r\n";
        			else
        				writeString = "R"+ btnID +"Visable= TRUE\r\n";
        			outputWriter.write(writeString);
                
        			// The image flag is TRUE when any URL is stored for the button.
        			if (btnTxt[3].trim().length() > 0)
        				writeString = "respImg0"+btnID+""+qID+".png= TRUE\r\n";
        			else
        				writeString = "respImg0"+btnID+""+qID+".png= FALSE\r\n";
        			outputWriter.write(writeString);
                
        			writeString = "\r\n";
        			outputWriter.write(writeString);
        		}
        	}
        
			outputWriter.flush();
			outputWriter.close();

			//close 
			fOut.flush();
			fOut.close();
			return true;
		} catch (Exception e) {
			Log.e("Error", "DB output writer config file error", e);
		}
		return false;
	}

	/**
	 * Maps a slot number to its stored question ID, returning "1" when the slot has no row or the
	 * query throws.
	 */
	public String getMultiQustionIDs(int multiQuestionID) {
		SQLiteDatabase db = null;
		int column;
		Cursor c;
		String QID = "1";

		try {
			db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);

			c = db.rawQuery("SELECT QuestionID FROM TBL_MULTIQUESTION WHERE MultiQuestionNum = "+ multiQuestionID, null );
			column = c.getColumnIndex("QuestionID");
			if (c.moveToFirst()) {
				QID = c.getString(column);
			}
		} catch (Exception e) {
			Log.e("Error", "Db error: looking for MultiQuestionID int " + multiQuestionID, e);
		} finally {
			if (db != null)
				db.close();
		}
		return QID;
	}

	/**
	 * INSERT OR REPLACE on the slot number keeps one mapping per slot.
	 */
	public void updateMultiQustionIDs(int MultiQuestionID, String QID) {
		SQLiteDatabase db = null;
		
		try {
			db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
			db.execSQL("INSERT OR REPLACE INTO TBL_MULTIQUESTION (MultiQuestionNum, QuestionID) VALUES ("+ MultiQuestionID + ", ?);", new Object[] { QID });
		} catch (Exception e) {
			Log.e("Error", "Db error: Updating MultiQuestionNum string "+ MultiQuestionID, e);
		} finally {
			if (db != null)
				db.close();
		}
	}
	
	/**
	 * Returns the text of each active slot's question, its three lines joined and trimmed; the
	 * array length is maxQuestionCount, so an unset count of 0 gives an empty array.
	 */
	public String[] getCurrentQuestions(String DateFrom, String DateTo) {
		int		maxQ = getSetting("maxQuestionCount");
		String	_qText[];
		String	_currentQs[] = new String[maxQ];
		
		for (int q=0; q<maxQ; q++) {
			_currentQs[q] = "";
			_qText = getQuestionText(getMultiQustionIDs(q+1));
			for (int l=0; l<_qText.length; l++) {
				_currentQs[q] = _currentQs[q] +" "+ _qText[l];
			}
			_currentQs[q] = _currentQs[q].trim();
		}
		return _currentQs;
	}
	
	// Get the last "maxRows" distinct question IDs recorded between the date ranges.
	private String[] getDistinctQuestionIDs(String DateFrom, String DateTo, int maxRows) {
		String SQL;
		Cursor c;
		int Column1;
		String[] _questionIDs = new String[maxRows];
		SQLiteDatabase db = null;

		try {
			// Open the database
			db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);
			SQL = "SELECT DISTINCT QuestionID FROM "+ TBL_RESP +" WHERE Date >= Datetime(?)";
			SQL = SQL + " AND Date <= Datetime(?) ORDER BY Date DESC LIMIT "+ maxRows;
			c = db.rawQuery(SQL, new String[] { DateFrom + " 00:00:00", DateTo + " 23:59:59" });

			Column1 = c.getColumnIndex("QuestionID");
			// Process the results
			if (c.moveToFirst()) {
				int row = 0;
				do {
					_questionIDs[row] = DatabaseUtils.sqlEscapeString(c.getString(Column1));
					row++;
				} while (c.moveToNext() && (row < maxRows));
			}
		} catch (Exception e) {
			Log.e("Error", "DB getDistinctQuestions error", e);
		} finally {
			if (db != null)
				db.close();
		}
		return _questionIDs;
	}

	/**
	 * Builds HTML listing up to nine question IDs from the range, each with its italic text
	 * followed by a bullet for every button whose count is non-zero; returns "No responses" when
	 * no IDs were found.
	 */
	public String getRecentResponsesHTML(String dateFrom, String dateTo, int maxRows) {
		String _respCurrentTxt[];
		String _qText[];
		String[] _distinctQIDs;
		String total;
		String respText;
		int maxQuestionsToShow = 9;
		String outputText = "";
		String[][] defaultRspTxt = new String[6][2];
		Boolean bln_NoResponses = true;

		final Context context = CCDirector.sharedDirector().getActivity();
		defaultRspTxt[0][0] = context.getString(R.string.a1l1);
		defaultRspTxt[0][1] = context.getString(R.string.a1l2);
		defaultRspTxt[1][0] = context.getString(R.string.a2l1);
		defaultRspTxt[1][1] = context.getString(R.string.a2l2);
		defaultRspTxt[2][0] = context.getString(R.string.a3l1);
		defaultRspTxt[2][1] = context.getString(R.string.a3l2);
		defaultRspTxt[3][0] = context.getString(R.string.a4l1);
		defaultRspTxt[3][1] = context.getString(R.string.a4l2);
		defaultRspTxt[4][0] = context.getString(R.string.a5l1);
		defaultRspTxt[4][1] = context.getString(R.string.a5l2);
		defaultRspTxt[5][0] = context.getString(R.string.a6l1);
		defaultRspTxt[5][1] = context.getString(R.string.a6l2);
	
		_distinctQIDs = getDistinctQuestionIDs(dateFrom, dateTo, maxQuestionsToShow);
		// Always 9, since getDistinctQuestionIDs sizes its array to the requested count; the null
		// check below skips the unfilled entries.
		maxQuestionsToShow = _distinctQIDs.length;

		for	(int i = 0; i < maxQuestionsToShow; i++) {
			if (_distinctQIDs[i] != null) {
				bln_NoResponses = false;
				_qText = getQuestionText(_distinctQIDs[i]);
				outputText = outputText + (("<i>"+ _qText[0] +" "+ _qText[1] +" "+ _qText[2] +"</i>").trim()) +"<BR>";
				
				for (int respID = 1; respID < 7; respID++) {
					_respCurrentTxt = getResponseText(_distinctQIDs[i], respID);
					if (_respCurrentTxt != null) {
						respText = (_respCurrentTxt[0] +" "+ _respCurrentTxt[1]).trim();
						if ((respText.trim()).length() == 0) {
							respText = defaultRspTxt[respID-1][0] +" "+ defaultRspTxt[respID-1][1];
						}
						total = getTotals(respID, _distinctQIDs[i], dateFrom, dateTo);
						// Buttons with a zero count are left out of the list.
						if (!total.equalsIgnoreCase("0")) {
							outputText = outputText +" \u2022 "+ respText +": <b>"+ total +"</b><BR>";
						}
					}
				}
				outputText = outputText + "<BR>";
			}
		}
		if (bln_NoResponses) {
			outputText = "No responses";
		}
		return outputText;
	}
	
    // COUNT for one response to one question ID
    private String countResponses(String ResponseID, String DateFrom, String DateTo, int QuestionID) {
    	SQLiteDatabase db = null;
    	String SQL;
    	Cursor c;
    	int Column1;
    	String counts;

    	counts = "0";
    	try {
    		db = CCDirector.sharedDirector().getActivity().openOrCreateDatabase(FFT_DB, Context.MODE_PRIVATE, null);

    		SQL = "SELECT COUNT(*) AS 'CountResponses' FROM "+ TBL_RESP +" Response WHERE Response = ? AND QuestionID = "+ QuestionID + "";
    		SQL = SQL + " AND Date >= Datetime(?)";
    		SQL = SQL + " AND Date <= Datetime(?)";

    		c = db.rawQuery(SQL, new String[] { ResponseID, DateFrom + " 00:00:00", DateTo + " 23:59:59" });

    		// Get the colums positions
    		Column1 = c.getColumnIndex("CountResponses");

    		// Process the result
    		if (c.moveToFirst()) {
    			counts = c.getString(Column1);
    		}
    	} catch (Exception e) {
    		Log.e("Error", "DB getting totals error", e);
    	} finally {
    		if (db != null)
    			db.close();
    	}
    	return counts;

    }
}
