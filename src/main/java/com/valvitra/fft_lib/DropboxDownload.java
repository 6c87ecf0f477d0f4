/*
 * Keeps one Dropbox-hosted file in step with the app and applies its contents to the settings
 * database. doInBackground first checks that the Dropbox folder can be listed. It then compares
 * the file's online revision with the revision stored in the Database under the file name, and
 * downloads the file only when the two differ. onPostExecute runs next, but only after a
 * successful new download. It closes the output stream, sends the file by name to parsers that
 * read it through ReadWrite and write question, button, logo, video or device settings, and may
 * reload the main scene. mNewFileFound and mOutputStream carry state from the background step to
 * the UI step.
 */
package com.valvitra.fft_lib;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCGLSurfaceView;

/**
 * Downloads a file from Dropbox in a background thread when its revision
 * differs from the stored one, then applies the settings it contains.
 */
public class DropboxDownload extends AsyncTask<Void, Long, Boolean> {

    private Context mContext;
    private DropboxAPI<?> mApi;
    private final String mPath;
    private final String mFilename;
    /**
     * Opened in doInBackground and flushed and closed in onPostExecute. It stays null when no
     * download was started.
     */
    private FileOutputStream mOutputStream;
    private String mErrorMsg;
    /**
     * Set just before getFile starts. onPostExecute parses the file only when this flag and the
     * task result are both true.
     */
    private boolean mNewFileFound = false;
    /**
     * Texture cache key to evict before a new copy is downloaded. A null value means there is
     * nothing to evict.
     */
    private final String mTexture;
    private CCGLSurfaceView _glSurfaceView;

	public DropboxDownload(MainActivity context, DropboxAPI<?> api,
            String dropboxPath, String filename, String texture, CCGLSurfaceView glSurfaceView) {
		mContext = context;

		mApi = api;
		// Note that directories also need to end in "/"
		mPath = dropboxPath;
		mFilename = filename;
		mTexture = texture;
		_glSurfaceView = glSurfaceView;
        
	}

	/**
	 * Returns true both when the file was downloaded and when the stored revision already matched.
	 * It returns false with mErrorMsg set on a folder, file or Dropbox error. An unlinked session
	 * also returns false, but leaves mErrorMsg unset.
	 */
	protected Boolean doInBackground(Void... params) {
		try {
		      // Get the metadata for a directory
	        DropboxAPI.Entry dirent = mApi.metadata(mPath, 1000, null, true, null);

	        // The folder entries are not used afterwards. This step only makes sure the path is a
	        // listed directory before the file is looked up.
	        if (!dirent.isDir || dirent.contents == null) {
	            // It's not a directory, or there's nothing in it
	            mErrorMsg = "An error occured locating Dropbox file " + mFilename;	 
	            return false;
	        }
	
			// The path is plain concatenation, so a folder of "/cfg/" and a file of "config.ini"
			// asks Dropbox for "/cfg/config.ini".
			DropboxAPI.Entry response = mApi.metadata(mPath + mFilename, 5, null, true, null);
			String onlineRev = response.rev;
			
			if(mFilename.equalsIgnoreCase("logo.png")){
				mErrorMsg = mFilename;
			}
			
			try {
				Database dB = new Database();
				
				// The revision is compared with equals, so getSettingString must not return null
				// for this key. Any stored value that differs from the online revision starts a
				// download.
				String appRev = dB.getSettingString(mFilename);
			    
				// Only download the file from Dropbox if the revision numbers don't match
				if( !appRev.equals(onlineRev) ){ 
					if(mTexture != null){
						// Evicting the cached texture means a later load of that key reads the
						// file again instead of reusing the old image.
						CCTextureCache.sharedTextureCache().removeTexture(mTexture); 
					}
					// Video files go to app-specific external storage. Every other file goes to
					// private internal storage under the same name. The download goes to a ".part"
					// file beside it, which replaces the file only once it is complete.
					File target;
					if( mFilename.toLowerCase().endsWith(".mp4") ){
						target = new File(mContext.getExternalFilesDir(null), mFilename);
					}else{
						target = mContext.getFileStreamPath(mFilename);
					}
					File part = new File(target.getPath() + ".part");
					// The stream is not closed here. If getFile throws part-way, onPostExecute
					// still closes it.
					mOutputStream = new FileOutputStream(part);
					
					mNewFileFound = true;
					DropboxAPI.DropboxFileInfo info = mApi.getFile(mPath + mFilename,
					                                               null,
					                                               mOutputStream,
					                                               null);
					// The old file is replaced only after getFile has returned without throwing.
					// An interrupted download therefore leaves the previous file in place.
					part.renameTo(target);
					
					// Stores the revision reported with the downloaded content rather than
					// onlineRev. The next run compares against what was actually fetched.
					dB.updateSettingString( mFilename, info.getMetadata().rev );
				}
			}
			catch(FileNotFoundException e) {
				// Reached when the ".part" file cannot be opened for writing. mNewFileFound is
				// still false at this point, so onPostExecute parses nothing.
				mErrorMsg = "An error occured reading Dropbox file " + mFilename;
				return false;
	        }
			
			return true;
			

		} catch (DropboxUnlinkedException e) {
			// The AuthSession wasn't properly authenticated or user unlinked.
	    } catch (DropboxPartialFileException e) {
            // We canceled the operation
            mErrorMsg = "Download canceled";
        } catch (DropboxServerException e) {
            // Server-side exception; nothing special is done for any code here.
            if (e.error == DropboxServerException._304_NOT_MODIFIED) {
                // won't happen since we don't pass in revision with metadata
            } else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                // path not found
            } else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
                // too many entries to return
            } else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
                // unsupported media
            }
            // This gets the Dropbox error, translated into the user's language
            mErrorMsg = e.body.userError;
            // Falls back to the raw error text when the server gave no user-facing message.
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // Network failure
            mErrorMsg = "Network error, unable to connect to Dropbox.";
        } catch (DropboxParseException e) {
            // The server response could not be parsed
            mErrorMsg = "Unable to connect to Dropbox server.";
        } catch (DropboxException e) {
            // Unknown error
            mErrorMsg = "Unknown Dropbox error.  Try again.";
        }
		// Every caught Dropbox exception ends here with false.
		return false;
	}
	

	/**
	 * Runs on the UI thread after doInBackground. All database parsing and scene changes happen
	 * here, not on the background thread.
	 */
	protected void onPostExecute(Boolean result) {

		try{
			// Close the downloaded file
			if(mOutputStream != null){
				// mOutputStream is non-null whenever a download was started, including one that
				// threw part-way. An IOException while closing is ignored.
				mOutputStream.flush();
				mOutputStream.close();
			}
		}
		catch (IOException ex){
			
		}	
		
		// When the revision already matched, the result is true but mNewFileFound is false.
		// Unchanged files are therefore not parsed again.
		if (result && mNewFileFound) {
		
			// Only update the DB if we actually downloaded a new file		
		
			//Check config.ini files
			if(mFilename.equalsIgnoreCase("config.ini")){
				// config.ini is question 1 and also carries the logo and video settings.
				// configQ2.ini to configQ9.ini each map to the number in their name.
				// updateDbQuestions must run before updateDbButtons, because the buttons are saved
				// under the question ID that updateDbQuestions has just stored for this slot.
				updateDbQuestions(1);
				updateDbButtons(1);
				updateDbLogoVideo();
			}else if(mFilename.equalsIgnoreCase("configQ2.ini")){
				updateDbQuestions(2);
				updateDbButtons(2);
			}else if(mFilename.equalsIgnoreCase("configQ3.ini")){
				updateDbQuestions(3);
				updateDbButtons(3);
			}else if(mFilename.equalsIgnoreCase("configQ4.ini")){
				updateDbQuestions(4);
				updateDbButtons(4);
			}else if(mFilename.equalsIgnoreCase("configQ5.ini")){
				updateDbQuestions(5);
				updateDbButtons(5);
			}else if(mFilename.equalsIgnoreCase("configQ6.ini")){
				updateDbQuestions(6);
				updateDbButtons(6);
			}else if(mFilename.equalsIgnoreCase("configQ7.ini")){
				updateDbQuestions(7);
				updateDbButtons(7);
			}else if(mFilename.equalsIgnoreCase("configQ8.ini")){
				updateDbQuestions(8);
				updateDbButtons(8);
			}else if(mFilename.equalsIgnoreCase("configQ9.ini")){
				updateDbQuestions(9);
				updateDbButtons(9);
			}else if( Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) != null && 
					mFilename.equalsIgnoreCase(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + ".ini")){
				
				
				//Check device.ini
				processDeviceFile();
			}
			
			// Replaces the scene only when the survey is on its first question and no response is
			// being recorded. The surface view is paused before replaceScene and resumed after it.
			if(!MainLayer.recordingResponse && MainLayer.currentQuestion == 1){
				// Pause the game first
				_glSurfaceView.onPause();
				
				// Loads in the main screen
				CCDirector.sharedDirector().replaceScene(MainLayer.scene(1, null, 0));
				
				// Resume the surface view
				_glSurfaceView.onResume();
			}
		}
	}
	
	/**
	 * Parses the downloaded file as lines of key=value. Each key is matched by prefix, and its
	 * value is the trimmed text after it, so "QLine1= Hello " gives "Hello". A repeated key
	 * overwrites the earlier value. Flag settings are written to the Database as each line is
	 * read. The three question lines are collected and resolved to a question ID at the end.
	 */
	private void updateDbQuestions(int multiQID){
		
		ReadWrite readFile = new ReadWrite();
		ArrayList<String> _file = readFile.readFile(mFilename);

		
    	String qLine1="", qLine2="", qline3="";

			
		Database dB = new Database();
		
		for (Iterator<String> iterator = _file.iterator(); iterator.hasNext();) {
			String line = iterator.next();
			
			if (line.startsWith("QLine1=")) {
				qLine1 = line.substring(line.indexOf("QLine1=")+7,line.length()).trim();
			}else if (line.startsWith("QLine2=")) {
				qLine2 = line.substring(line.indexOf("QLine2=")+7,line.length()).trim();
			}else if (line.startsWith("QLine3=")) {
				qline3 = line.substring(line.indexOf("QLine3=")+7,line.length()).trim();
			}else if (line.startsWith("Comments=")) {
				int disableComments = 0;
				
				String s = line.substring(line.indexOf("Comments=")+9,line.length()).trim();
				
				if(s.equalsIgnoreCase("false")){
					// Only the value "false" stores 1 in commentsDisabled, and any other value
					// stores 0. A file without this key leaves the setting untouched.
					disableComments = 1;
				}
				
				dB.updateSetting("commentsDisabled", disableComments);
			}else if (line.startsWith("Prompt=")) {
				String commentsPrompt = line.substring(line.indexOf("Prompt=")+7,line.length()).trim();
				dB.updateSettingString("customCommentsPrompt", commentsPrompt );
			}else if (line.startsWith("ThankYou=")) {
				
				int hideThankYou = 0;
				
				String s = line.substring(line.indexOf("ThankYou=")+9,line.length()).trim();
				
				if(s.equalsIgnoreCase("false")){
					// Same rule as Comments: only "false" stores 1 in hideThankYouPrompt.
					hideThankYou = 1;
				}
					
				dB.updateSetting("hideThankYouPrompt", hideThankYou);
			}else if (line.startsWith("CustomThankYou=")) {
				
				int customThankYou = 0;
				
				String s = line.substring(line.indexOf("CustomThankYou=")+15,line.length()).trim();
				
				if(s.equalsIgnoreCase("true")){
					// Unlike the two keys above, only "true" stores 1 here.
					customThankYou = 1;
				}
					
				dB.updateSetting("customThankYou", customThankYou);
			}else if (line.startsWith("ThanksLine1=")) {
				String ThankYouL1 = line.substring(line.indexOf("ThanksLine1=")+12,line.length()).trim();
				
				if(ThankYouL1.length() == 0){
					// An empty line is stored as a single space, not as an empty string.
					ThankYouL1 = " ";
				}
					
				dB.updateSettingString("customThankYouL1", ThankYouL1);
			}else if (line.startsWith("ThanksLine2=")) {
				String ThankYouL2 = line.substring(line.indexOf("ThanksLine2=")+12,line.length()).trim();
				
				if(ThankYouL2.length() == 0){
					ThankYouL2 = " ";
				}
				
				dB.updateSettingString("customThankYouL2", ThankYouL2);
			}else if (line.startsWith("ThanksLine3=")) {
				String ThankYouL3 = line.substring(line.indexOf("ThanksLine3=")+12,line.length()).trim();
				
				if(ThankYouL3.length() == 0){
					ThankYouL3 = " ";
				}
				
				dB.updateSettingString("customThankYouL3", ThankYouL3);
			}else if (line.startsWith("Questions=")) {

				int questionCount = 1;
				String s = line.substring(line.indexOf("Questions=")+10,line.length()).trim();
				
				//Quickly check if we have a valid question count
				try{
					if(!s.isEmpty()){
						// Accepts 0 to 9. Blank, non-numeric or out-of-range values fall back to
						// 1, so "12" stores 1. A value of "3" stores 3 and sets multipleQuestions
						// to 1.
						questionCount = Integer.parseInt(s.trim());
						
						if(questionCount < 0 || questionCount > 9){
							questionCount = 1;
						}
					}else{
						questionCount = 1;
					}
				}catch(NumberFormatException e){
					questionCount = 1;
				}
				
				dB.updateSetting("maxQuestionCount", questionCount);

				if(questionCount > 1){
					dB.updateSetting("multipleQuestions", 1);
				}else{
					dB.updateSetting("multipleQuestions", 0);
				}
			}
		}
	
		// getQuestionID returns an empty string when no question has these three lines. In that
		// case a new question is created and looked up again to get its ID. The responses stored
		// under the slot's current question ID are then copied to it, before the slot is repointed
		// below.
		String qID = dB.getQuestionID(qLine1, qLine2, qline3);
		
		if(qID.equalsIgnoreCase("")){
			dB.createNewQuestion(qLine1, qLine2, qline3);
			
			qID = dB.getQuestionID(qLine1, qLine2, qline3);
			// Have to copy over responses because new question
			dB.copyRepsonsesToNewQuestion( dB.getMultiQustionIDs(multiQID) , qID  );
		}
		
		// Points this slot (1 to 9) at the found or new question ID. updateDbButtons reads this ID
		// next.
		dB.updateMultiQustionIDs( multiQID, qID );
	}
	
	// Update the custom buttons
	private void updateDbButtons(int multiQID){
		
		ReadWrite readFile = new ReadWrite();
		ArrayList<String> _file = readFile.readFile(mFilename);
		
		 // used for filenames and Dropbox entries
		String imgNum = "";
		int imgChrIndx = 0;
		// Question 1 uses image keys such as "respImg01.png=". Later questions add a suffix, so
		// question 3 uses "respImg01Q3.png=". imgChrIndx adds the two suffix characters to the
		// 14-character length of "respImg01.png=", so each value starts right after the "=".
		if(multiQID > 1){
			imgNum = "Q" + multiQID;
			imgChrIndx = 2; // Shift over for the "Qn" suffix
		}
				
    	String btn1Line1="", btn1Line2="", btn1img="";
    	String btn2Line1="", btn2Line2="", btn2img="";
    	String btn3Line1="", btn3Line2="", btn3img="";
    	String btn4Line1="", btn4Line2="", btn4img="";
    	String btn5Line1="", btn5Line2="", btn5img="";
    	String btn6Line1="", btn6Line2="", btn6img="";
    	
    	// Each button defaults to visible (1), empty text and no image. Only an RnVisable value of
    	// "false" hides a button. Only a respImgNN value of "true" sets its image to the marker
    	// "Dropbox".
    	int btn1vis=1, btn2vis=1, btn3vis=1, btn4vis=1, btn5vis=1, btn6vis=1;
    	
		for (Iterator<String> iterator = _file.iterator(); iterator.hasNext();) {
			String line = iterator.next();
			
			if (line.startsWith("R1Line1=")) {
				btn1Line1 = line.substring(line.indexOf("R1Line1=")+8,line.length()).trim();
			}else if (line.startsWith("R1Line2=")) {
				btn1Line2 = line.substring(line.indexOf("R1Line2=")+8,line.length()).trim();
			}else if (line.startsWith("R1Visable=")) {
				String s = line.substring(line.indexOf("R1Visable=")+10,line.length()).trim();
				if(s.equalsIgnoreCase("false")){
					btn1vis = 0;
				}
			}else if (line.startsWith("respImg01" + imgNum + ".png=")) {
				String s = line.substring(line.indexOf("respImg01" + imgNum + ".png=")+14+imgChrIndx,line.length()).trim();
				if(s.equalsIgnoreCase("true")){
					btn1img = "Dropbox";
				}
			}else if (line.startsWith("R2Line1=")) {
				btn2Line1 = line.substring(line.indexOf("R2Line1=")+8,line.length()).trim();
			}else if (line.startsWith("R2Line2=")) {
				btn2Line2 = line.substring(line.indexOf("R2Line2=")+8,line.length()).trim();
			}else if (line.startsWith("R2Visable=")) {
				String s = line.substring(line.indexOf("R2Visable=")+10,line.length()).trim();
				if(s.equalsIgnoreCase("false")){
					btn2vis = 0;
				}
			}else if (line.startsWith("respImg02" + imgNum + ".png=")) {
				String s = line.substring(line.indexOf("respImg02" + imgNum + ".png=")+14+imgChrIndx,line.length()).trim();
				if(s.equalsIgnoreCase("true")){
					btn2img = "Dropbox";
				}
			}else if (line.startsWith("R3Line1=")) {
				btn3Line1 = line.substring(line.indexOf("R3Line1=")+8,line.length()).trim();
			}else if (line.startsWith("R3Line2=")) {
				btn3Line2 = line.substring(line.indexOf("R3Line2=")+8,line.length()).trim();
			}else if (line.startsWith("R3Visable=")) {
				String s = line.substring(line.indexOf("R3Visable=")+10,line.length()).trim();
				if(s.equalsIgnoreCase("false")){
					btn3vis = 0;
				}
			}else if (line.startsWith("respImg03" + imgNum + ".png=")) {
				String s = line.substring(line.indexOf("respImg03" + imgNum + ".png=")+14+imgChrIndx,line.length()).trim();
				if(s.equalsIgnoreCase("true")){
					btn3img = "Dropbox";
				}
			}else if (line.startsWith("R4Line1=")) {
				btn4Line1 = line.substring(line.indexOf("R4Line1=")+8,line.length()).trim();
			}else if (line.startsWith("R4Line2=")) {
				btn4Line2 = line.substring(line.indexOf("R4Line2=")+8,line.length()).trim();
			}else if (line.startsWith("R4Visable=")) {
				String s = line.substring(line.indexOf("R4Visable=")+10,line.length()).trim();
				if(s.equalsIgnoreCase("false")){
					btn4vis = 0;
				}
			}else if (line.startsWith("respImg04" + imgNum + ".png=")) {
				String s = line.substring(line.indexOf("respImg04" + imgNum + ".png=")+14+imgChrIndx,line.length()).trim();
				if(s.equalsIgnoreCase("true")){
					btn4img = "Dropbox";
				}
			}else if (line.startsWith("R5Line1=")) {
				btn5Line1 = line.substring(line.indexOf("R5Line1=")+8,line.length()).trim();
			}else if (line.startsWith("R5Line2=")) {
				btn5Line2 = line.substring(line.indexOf("R5Line2=")+8,line.length()).trim();
			}else if (line.startsWith("R5Visable=")) {
				String s = line.substring(line.indexOf("R5Visable=")+10,line.length()).trim();
				if(s.equalsIgnoreCase("false")){
					btn5vis = 0;
				}
			}else if (line.startsWith("respImg05" + imgNum + ".png=")) {
				String s = line.substring(line.indexOf("respImg05" + imgNum + ".png=")+14+imgChrIndx,line.length()).trim();
				if(s.equalsIgnoreCase("true")){
					btn5img = "Dropbox";
				}
			}else if (line.startsWith("R6Line1=")) {
				btn6Line1 = line.substring(line.indexOf("R6Line1=")+8,line.length()).trim();
			}else if (line.startsWith("R6Line2=")) {
				btn6Line2 = line.substring(line.indexOf("R6Line2=")+8,line.length()).trim();
			}else if (line.startsWith("R6Visable=")) {
				String s = line.substring(line.indexOf("R6Visable=")+10,line.length()).trim();
				if(s.equalsIgnoreCase("false")){
					btn6vis = 0;
				}
			}else if (line.startsWith("respImg06" + imgNum + ".png=")) {
				String s = line.substring(line.indexOf("respImg06" + imgNum + ".png=")+14+imgChrIndx,line.length()).trim();
				if(s.equalsIgnoreCase("true")){
					btn6img = "Dropbox";
				}
			}	
		}

		Database dB = new Database();
		
		// Reads the question ID that updateDbQuestions stored for this slot. All six buttons are
		// written under that ID, and buttons absent from the file are written with their defaults.
		String qID = dB.getMultiQustionIDs(multiQID);

		dB.updateResponses( qID, btn1Line1,  btn1Line2,
                 btn2Line1,  btn2Line2,
                 btn3Line1,  btn3Line2,
				 btn4Line1,  btn4Line2,
				 btn5Line1,  btn5Line2,
				 btn6Line1,  btn6Line2,
                 btn1vis, btn2vis, btn3vis, btn4vis, btn5vis, btn6vis,
                 btn1img, btn2img, btn3img, btn4img, btn5img, btn6img	);

	}
	
	
	// update the logo and video settings
	private void updateDbLogoVideo(){

		ReadWrite readFile = new ReadWrite();
		ArrayList<String> _file = readFile.readFile(mFilename);
		
    	String logo="", logoFullscreen="false", video="";
    	// Defaults used when the file lacks a key: no logo, not fullscreen, no video and a delay
    	// of 15.
    	int videoDelay = 15;

			
		for (Iterator<String> iterator = _file.iterator(); iterator.hasNext();) {
			String line = iterator.next();
			
			if (line.startsWith("logo.png=")) {
				String s = line.substring(line.indexOf("logo.png=")+9,line.length()).trim();
				if(s.equalsIgnoreCase("true")){
					logo = "Dropbox";
				}
			}else if (line.startsWith("Fullscreen=")) {
				String s = line.substring(line.indexOf("Fullscreen=")+11,line.length()).trim();
				if(s.equalsIgnoreCase("true")){
					logoFullscreen = "true";
				}
			}else if (line.startsWith("video.mp4=")) {
				String s = line.substring(line.indexOf("video.mp4=")+10,line.length()).trim();
				
				if(s.equalsIgnoreCase("true")){
					video = "Dropbox";
				}
			}else if (line.startsWith("videoDelay=")) {
				
				// Blank, non-numeric or out-of-range values become 15, so "90" gives 15 and "30"
				// gives 30.
				String s = line.substring(line.indexOf("videoDelay=")+11,line.length()).trim();
				
				videoDelay = 15;
				
				try{
					if(!s.isEmpty()){
						videoDelay = Integer.parseInt(s.trim());
					}else{
						videoDelay = 15;
					}
	
					// Keep the delay between 1 and 60
					if(videoDelay < 1 || videoDelay > 60){
						videoDelay = 15;
						
					}
				}catch(NumberFormatException e){
					videoDelay = 15;
				}
			}	
		}

		Database dB = new Database();
		
		// The enabled flags are written on every run, so a config.ini without "logo.png=true"
		// turns the logo off. logoURL and videoURL hold the marker "Dropbox" and are written only
		// when the item is enabled.
		if(logo.trim().length() > 0){
			dB.updateSetting("logoEnabled", 1);
			dB.updateSettingString("logoURL", logo);
		}else{
			dB.updateSetting("logoEnabled", 0);
		}
		
		if( logoFullscreen.toLowerCase().trim().equals("true") ){
			dB.updateSetting("logoFullscreen", 1);
		}else{
			dB.updateSetting("logoFullscreen", 0);
		}
		
		if(video.trim().length() > 0){
			dB.updateSetting("videoEnabled", 1);
			dB.updateSettingString("videoURL", video);
			// The delay is stored only together with an enabled video.
			dB.updateSetting("videoDelay", videoDelay);
		}else{
			dB.updateSetting("videoEnabled", 0);
		}

	}
	
	
	/**
	 * Applies the per-device file, whose name is the device's ANDROID_ID plus ".ini". Location is
	 * written only when it is not blank. dropboxSync is written on every run and is 1 only for
	 * "RemoteAdmin=true".
	 */
	private void processDeviceFile(){

		ReadWrite readFile = new ReadWrite();
		ArrayList<String> _file = readFile.readFile(mFilename);
		
    	String location="";
    	int remoteAdmin = 0;

	
		for (Iterator<String> iterator = _file.iterator(); iterator.hasNext();) {
			String line = iterator.next();
			
			if (line.startsWith("Location=")) {
				location = line.substring(line.indexOf("Location=")+9,line.length()).trim();
			}else if (line.startsWith("RemoteAdmin=")) {
				String s = line.substring(line.indexOf("RemoteAdmin=")+12,line.length()).trim();
				
				if(s.equalsIgnoreCase("true")){
					remoteAdmin = 1;
				}
			}
	
		}

		Database dB = new Database();
		
		if( location.trim().length() > 0 ){
			dB.updateSettingString("Location", location);
		}
		
		dB.updateSetting("dropboxSync", remoteAdmin);
		
	}

    public interface TaskDelegate {
        void taskCompletionResult(String result);
    }
}
