/*
 * Keeps high-score tables for each stage in libGDX Preferences, one local and one global table per
 * stage, and mirrors them into mStages for display. Each local entry carries an MD5 checksum built
 * from its name, its value and mScoresVersion. saveHiScore writes that checksum on every insert,
 * and getHiScoreValue resets any entry whose checksum does not match. startSync runs a background
 * state machine with three steps: download the global list, upload local scores that beat the
 * global minimum and are not yet listed, then download again. initialize must run before the sync
 * or saveHiScore touch mStages.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.PauseableThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Scores {
	
	/**
	 * Mixed into every checksum, so a change makes all stored local checksums fail;
	 * getHiScoreValue then resets those entries.
	 */
	private String mScoresVersion = "2"; //increment to make older hi-scores obsolete
	/**
	 * Indexed first by stage minus one, then by position minus one; filled by initialize.
	 */
	public Array<ScoreStage> mStages;
	private int mHighScoresListSize;
	private int mMaxStageNr;
	private PauseableThread syncLoop = null;
	private long mStartTime;
	/**
	 * Connect and read timeout in milliseconds for each HTTP request; mTimeOut limits the whole
	 * sync separately.
	 */
	private int mTimeOutURL = 15000;
	private int mTimeOut;
	private String mPreferencesLocal;
	private String mPreferencesGlobal;
	/**
	 * Query parameters are appended to this value starting with '?'.
	 */
	private String mUrlScoresString = System.getProperty("woodbridges.scores.url", "http://www.scores-host.example/scores/woodbridges.php");
	/**
	 * Written by startSync and by the sync thread; each thread step reads it to choose the next
	 * action.
	 */
	private int mState; //STATE_GET_1 .. STATE_END
	private final int STATE_GET_1 = 1;
	private final int STATE_SYNC = 2;
	private final int STATE_GET_2 = 3;
	private final int STATE_END = 4;
	
	Scores(int pTimeOut,String pPreferencesLocal,String pPreferencesGlobal){
		mTimeOut = pTimeOut;
		mPreferencesLocal = pPreferencesLocal;
		mPreferencesGlobal = pPreferencesGlobal;
	}
	
	/**
	 * For each stage 1..pMaxStageNr and position 1..pHighScoresListSize, reads the stored local
	 * and global name and value. Local values go through the checksum check, so a failing entry is
	 * reset and loads as 0.
	 */
	public void initialize(int pHighScoresListSize,int pMaxStageNr){
		mHighScoresListSize = pHighScoresListSize;
		mMaxStageNr = pMaxStageNr;
		
        mStages = new Array<ScoreStage>();
               
        for(int i=0;i<mMaxStageNr;i++){
        	
        	ScoreStage ss = new ScoreStage();
        	ss.mItems = new Array<ScoreItem>();
                	
        	for(int j=0;j<mHighScoresListSize;j++){

        		ScoreItem si = new ScoreItem();
 
        		si.mNameLocal = getHiScoreName( (j+1), (i+1), true);
        		si.mValueLocal = getHiScoreValue( (j+1), (i+1), true);
        		si.mNameGlobal = getHiScoreName( (j+1), (i+1), false);
        		si.mValueGlobal = getHiScoreValue( (j+1), (i+1), false);
 
        		ss.mItems.add(si);
        	}
        	mStages.add(ss);
        }
	}
	
	/**
	 * Before the first startSync mStartTime is 0, so this returns the current epoch time.
	 */
	public long getProgressTime(){
		return(System.currentTimeMillis() - mStartTime);
	}
	
	public boolean isAlive(){
		return syncLoop == null ? false : syncLoop.isAlive();	
	}
	
	/**
	 * Resets the timeout clock and restarts the sequence at STATE_GET_1. A new thread is created
	 * only when none exists. An existing paused thread is resumed, and a running one picks up the
	 * reset state on its next step.
	 */
	public synchronized void startSync(){
		mStartTime = System.currentTimeMillis();
		mState = STATE_GET_1;

		if(syncLoop == null){
       	 	syncLoop = new PauseableThread(new Runnable() {
       	 		@Override
       	 		public void run() {

       	 			// The thread calls this runnable repeatedly, and each call performs one step.
       	 			// A failed first download skips the upload, while a failed second download
       	 			// still ends normally.
       	 			switch(mState){
       	 		
	       	 		case STATE_GET_1:
	       	 			if(getGlobalScores())
	       	 				mState = STATE_SYNC;
	       	 			else
	       	 				mState = STATE_END;
	       	 			break;
	       	 		case STATE_SYNC:
	       	 			if(syncGlobalScores())
	       	 				mState = STATE_GET_2;
	       	 			else
	       	 				mState = STATE_END;
	       	 			break;
	       	 		case STATE_GET_2:
	       	 			getGlobalScores();
	       	 			mState = STATE_END;
	       	 			break;
	       	 		case STATE_END:
	       	 			stopSync();
	       	 			break;
	       	 		default:
	       	 			break;
	       	 		}


	       	        // Pauses 100 ms between steps, then stops once mTimeOut has passed since
	       	        // startSync, whatever the state. With 45000 the whole exchange is cut off
	       	        // after 45 seconds.
	       	        try {
	       	        	Thread.sleep(100);
					} catch (InterruptedException e) {}
	       	        
	       	        if(mStartTime + mTimeOut <= System.currentTimeMillis()){
	       	        	stopSync();
	       	        }
       	 		}
       	 	});
       	 syncLoop.start();
		}
       else{
    	   if(syncLoop.isAlive() && syncLoop.isPaused()) {
    		   syncLoop.onResume();
    	   }
       }
	}
	
	/**
	 * Also reached from the sync thread itself, at STATE_END or on timeout. Clearing syncLoop lets
	 * the next startSync build a fresh thread.
	 */
	public synchronized void stopSync(){
		// Shutdown the running thread.
		if (syncLoop != null) {
			syncLoop.stopThread();
			syncLoop = null;
		}
	}
	
	/**
	 * Wipes every key in each stage's preferences for the chosen table. mStages is not touched, so
	 * displayed values stay until they are reloaded.
	 */
	public void clear(boolean pLocal){
		 for(int i=0;i<mMaxStageNr;i++){
			 Preferences settings = Gdx.app.getPreferences((pLocal ? mPreferencesLocal : mPreferencesGlobal ) + "." + (i + 1));
			 settings.clear();
		 }
	}

	/**
	 * Returns the lowest value across all positions of a stage, counting missing entries as 0, so
	 * a list that is not yet full has minimum 0. It returns -1 only when the list size is 0.
	 * Example: values 90, 70, 0 give 0.
	 */
	public long getMinHighScore(boolean pLocal, int pStage){
		Preferences settings = Gdx.app.getPreferences((pLocal ? mPreferencesLocal : mPreferencesGlobal ) + "." + (pStage));
		long min = -1;
		long score;
		for(int j=1; j<=mHighScoresListSize; j++ ){
			score = settings.getLong("SCORE_VALUE_" + j,0); 
			if(min == -1){min = score;}
			if(score <= min){min = score;}
		}		
		return min;
	}
	
	/**
	 * Missing names read as the five-dash placeholder; longer names are cut to their first 8
	 * characters.
	 */
	public String getHiScoreName(int pos, int pStage, boolean pLocal){
        Preferences settings = Gdx.app.getPreferences((pLocal ? mPreferencesLocal : mPreferencesGlobal ) + "." + (pStage));
        String score = settings.getString("SCORE_NAME_" + pos,"-----");
        if(score.length() >= 8) {score = score.substring(0, 8);}
    	return score;
    }
	
	/**
	 * Only local entries with a positive value are checked.
	 */
	public long getHiScoreValue(int pos, int pStage, boolean pLocal){
		Preferences settings = Gdx.app.getPreferences((pLocal ? mPreferencesLocal : mPreferencesGlobal ) + "." + (pStage));
    	long result = settings.getLong("SCORE_VALUE_" + pos,0);
    	if(result > 0 && pLocal){
    		//check integrity
	    	String chk = settings.getString("SCORE_CHK_" + pos,"");			    		
	    	// The checksum input is name, "-:+", value, "-:+", version. On a mismatch the slot is
	    	// reset to the placeholder and 0 and saved immediately.
	    	if(chk.compareTo( md5(settings.getString("SCORE_NAME_" + pos) + "-" + ":" + "+" + result + "-" + ":" + "+" + mScoresVersion) ) != 0){
	    		settings.putString("SCORE_NAME_" + pos,"-----");
	    		settings.putLong("SCORE_VALUE_" + pos,0);
	    		settings.putString("SCORE_CHK_" + pos,"");
				settings.flush();	    		
				result = 0;
	    	}
    	}
    	return result;
    }
    
    /**
     * Inserts pValue at the first position whose stored value it strictly beats, shifts lower
     * entries down one place and drops the last one. Example with list size 5 and values 100, 80,
     * 60, 40, 20: inserting 70 fails at positions 1 and 2 and matches at 3, so slot 4 is copied to
     * 5 and 3 to 4, then 70 is written at 3 and the old 20 is lost. A tie never displaces an
     * entry, and a value that beats nothing is not stored.
     */
    public void saveHiScore(String pName,long pValue,int pStage){

    	Preferences settings = Gdx.app.getPreferences(mPreferencesLocal + "." + pStage);
    	int j = mHighScoresListSize-1;
    	for(int i=1; i<=mHighScoresListSize; i++ ){
    		if(pValue > settings.getLong("SCORE_VALUE_" + i,0) ){
    			//first copy scores down
    			while(j >= i){
    				String tmpName = settings.getString("SCORE_NAME_" + j,"-----");
    				long tmpValue = settings.getLong("SCORE_VALUE_" + j,0);    
    				settings.putString("SCORE_NAME_" + (j+1), tmpName);
    				settings.putLong("SCORE_VALUE_" + (j+1), tmpValue);
    				settings.putString("SCORE_CHK_" + (j+1), md5(settings.getString("SCORE_NAME_" + (j+1)) + "-" + ":" + "+" + settings.getLong("SCORE_VALUE_" + (j+1)) + "-" + ":" + "+" + mScoresVersion) );
					settings.flush();					
        			if(tmpName.length() >= 8) {tmpName = tmpName.substring(0, 8);}
					mStages.get(pStage-1).mItems.get(j).mNameLocal = tmpName;
					mStages.get(pStage-1).mItems.get(j).mValueLocal = tmpValue;
    				j--;
    			}
    			// An empty name becomes the placeholder. Longer names are cut to 8 characters
    			// before they are stored, so the checksum covers the stored form.
    			if("".equals(pName))
    				settings.putString("SCORE_NAME_" + i, "-----");
    			else{
    				if(pName.length() >= 8) {pName = pName.substring(0, 8);}
    				settings.putString("SCORE_NAME_" + i, pName);
    			}
				settings.putLong("SCORE_VALUE_" + i, pValue);
				settings.putString("SCORE_CHK_" + i, md5(settings.getString("SCORE_NAME_" + (i)) + "-" + ":" + "+" +  settings.getLong("SCORE_VALUE_" + (i)) + "-" + ":" + "+" + mScoresVersion) );
				settings.flush();
				mStages.get(pStage-1).mItems.get(i-1).mNameLocal = settings.getString("SCORE_NAME_" + i);
				mStages.get(pStage-1).mItems.get(i-1).mValueLocal = pValue;
				// Ends the outer loop after the single insertion.
				i = mHighScoresListSize+1;
    		}
    	}
    }
   
    
    /**
     * Returns the text of the first child of the first sTag element, or an empty string when the
     * tag or its text is missing.
     */
    private static String getTagValue(String sTag, Element eElement) {
    	String s = "";
    	try{
    		Node nValue = eElement.getElementsByTagName(sTag).item(0).getChildNodes().item(0);
    		s = nValue.getNodeValue();
    	}catch(Exception e){
    	}
        return s;
    }
    
    /**
     * Produces 32 lowercase hex digits, two per digest byte, high nibble first. If the algorithm
     * or the encoding is unavailable, the exception is swallowed and an empty string is returned.
     */
    private String md5(String value) {
    	StringBuilder sbM  = new StringBuilder();
    	try {
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		md.update(value.getBytes("UTF-8"));
    		byte[] data = md.digest();
    		for (byte element : data) {
    			sbM.append(Character.forDigit((element >> 4) & 0xf, 16));
    			sbM.append(Character.forDigit(element & 0xf, 16));
    		}
    	} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
    	}
    	return sbM.toString().toLowerCase();
    }
          
    /**
     * Submits one score as query parameters of a GET request, with the checksum in the same name,
     * value and version layout as the local one. The response body is read fully and discarded.
     * Failures are only logged, so the caller cannot tell whether the upload succeeded.
     */
    private void sendGlobalScore(String pName, int pStage, long pScore){
    	    try{
    	    	String urlParameters =     			
    	    			"?name=" + URLEncoder.encode(pName, "UTF-8").replace("+", "%20") + 
    	    			"&stage=" + Integer.toString(pStage) + 
    	    			"&score=" + Long.toString(pScore) +
    	    			"&chk=" + md5(pName + "-:" + "+" + Long.toString(pScore) + "-:" + "+" + mScoresVersion);
    	    	    	    	    	
    			URL url = new URL(mUrlScoresString + urlParameters);
        	    URLConnection conn = url.openConnection();
    			conn.setConnectTimeout(mTimeOutURL);
    			conn.setReadTimeout(mTimeOutURL);
   			
    			BufferedReader in = new BufferedReader(  new InputStreamReader(conn.getInputStream()));
    			try {
    				while (in.readLine() != null) {}
    			} finally {
    				in.close();
    			}
    	        
    		} catch (MalformedURLException e) {
    			Gdx.app.log("GDX", "sendGlobalScore - ERROR 1");
    		} catch (IOException e) {
    			Gdx.app.log("GDX", "sendGlobalScore - ERROR 2 (" + e.getMessage() + ")");
    		}    		
    }

    /**
     * True when some position in the stored global list matches both the name and the value.
     */
    private boolean checkExistenceGlobal(String pName, long pScore, int pStage){
    	Preferences settings = Gdx.app.getPreferences(mPreferencesGlobal + "." + pStage);
    	
    	boolean exists = false;
    	
    	for(int i=0; i<mHighScoresListSize; i++){
    		if(settings.getString("SCORE_NAME_" + (i+1)).equals(pName))
    			if(pScore == settings.getLong("SCORE_VALUE_" + (i+1))){
    				exists = true;
    				break;
    			}
    	}
    	
    	return exists;
    }
    
    /**
     * For each stage, uploads every local entry above the stored global minimum that is not
     * already in the global list and whose checksum still matches. Example: with a global minimum
     * of 500, a local 620 that is not listed is sent and a local 480 is skipped. Always returns
     * true, so the state machine always moves on to the second download.
     */
    private boolean syncGlobalScores(){
    	for(int i=0;i<mMaxStageNr;i++){
    		Preferences settings = Gdx.app.getPreferences((mPreferencesLocal + "." + (i+1)));   	 
    	    long globalMinScore = getMinHighScore(false, i+1);
    	    for(int j=0;j<mHighScoresListSize;j++){
    	    	if(globalMinScore < settings.getLong("SCORE_VALUE_" + (j+1))){
    	    		if(!checkExistenceGlobal(settings.getString("SCORE_NAME_" + (j+1)),settings.getLong("SCORE_VALUE_" + (j+1)),i+1))
	    	    		if(md5(settings.getString("SCORE_NAME_" + (j+1)) + "-" + ":" + "+" + settings.getLong("SCORE_VALUE_" + (j+1)) + "-" + ":" + "+" + mScoresVersion).compareTo( settings.getString("SCORE_CHK_" + (j+1))) == 0)
    	    				sendGlobalScore(settings.getString("SCORE_NAME_" + (j+1)),i+1,settings.getLong("SCORE_VALUE_" + (j+1))); 	    		
    	    	}
    	    }    			     
        }
    	return true;
    }
    
    /**
     * Seeded from the clock, so each download URL gets a changing query value.
     */
    private String randomString(){
    	Random r = new Random( System.currentTimeMillis() );
    	
    	return "" + Math.abs (r.nextLong());
    }
        
   /**
    * Downloads the global list as XML and reads each item element's position, name, score and
    * stage tags. Each item is stored in the matching global preference slot and mStages entry.
    * Returns true only when the whole document was processed. Any network or parse error is logged
    * and yields false, and items already handled stay stored.
    */
   private boolean getGlobalScores(){
        try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// refuse DTDs and entity expansion where the parser supports it
        	try {
        		// Parsers that do not know this feature throw; the exception is ignored so parsing
        		// still goes ahead.
        		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	} catch (ParserConfigurationException e) {
        	}
        	dbf.setExpandEntityReferences(false);
        	DocumentBuilder db = dbf.newDocumentBuilder();

        	URL url = new URL(mUrlScoresString + "?nocache=" + randomString());
        	URLConnection conn = url.openConnection();
			conn.setConnectTimeout(mTimeOutURL);
			conn.setReadTimeout(mTimeOutURL);
        	Document doc = db.parse(conn.getInputStream());
        	 
        	doc.getDocumentElement().normalize();
        	 
       	    NodeList nList = doc.getElementsByTagName("item");
       	 
        	for (int i = 0; i < nList.getLength(); i++) {
        		Node nNode = nList.item(i);
       	 
        		if (nNode.getNodeType() == Node.ELEMENT_NODE) {
       	 
        			Element eElement = (Element) nNode;
       	 
        			int pos = Integer.parseInt( getTagValue("position", eElement) );
        			String name = getTagValue("name", eElement);
        			long score = Long.parseLong( getTagValue("score", eElement) );
        			int stage = Integer.parseInt( getTagValue("stage", eElement) );

        			// Items outside the known stages or list size are skipped instead of indexing
        			// past mStages.
        			if(stage < 1 || stage > mMaxStageNr || pos < 1 || pos > mHighScoresListSize)
        				continue;
        				
        			Preferences settings = Gdx.app.getPreferences(mPreferencesGlobal + "." + stage); 
        			settings.putString("SCORE_NAME_" + pos, name);
        			settings.putLong("SCORE_VALUE_" + pos, score);
        			settings.flush();
        			// Preferences keep the full name; only the in-memory copy is cut to 8
        			// characters.
        			if(name.length() >= 8) {name = name.substring(0, 8);}
    				mStages.get(stage-1).mItems.get(pos-1).mNameGlobal = name;
    				mStages.get(stage-1).mItems.get(pos-1).mValueGlobal = score;						
        		}
        	}
        	
        	return true;
        } catch (MalformedURLException e) {
			Gdx.app.log("GDX", "getGlobalScores - ERROR 1");
			e.printStackTrace();
        } catch (ParserConfigurationException e) {
			Gdx.app.log("GDX", "getGlobalScores - ERROR 2");
			e.printStackTrace();
        } catch (SAXException e) {
			Gdx.app.log("GDX", "getGlobalScores - ERROR 3");
			e.printStackTrace();
        } catch (IOException e) {
			Gdx.app.log("GDX", "getGlobalScores - ERROR 4");
			e.printStackTrace();
        } catch (Exception e) {
			Gdx.app.log("GDX", "getGlobalScores - ERROR 5");
			e.printStackTrace();
        }

        return false;
   }
}
