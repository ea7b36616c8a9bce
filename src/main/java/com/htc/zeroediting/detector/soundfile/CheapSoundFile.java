/*
 * Chooses and builds a sound-file object for an audio path from a registry of per-format
 * factories. A static initializer files each factory under every extension it reports. The
 * create() variants look up a factory either by the container's audio MIME type, probed with
 * MediaExtractor, or by the file name's last dot-separated part. The new object then either parses
 * the file itself through ReadFile() or is filled through setters with gains, timestamps, frame
 * count and sample rate decoded here, while the base class supplies do-nothing setters and
 * placeholder getters.
 */
package com.htc.zeroediting.detector.soundfile;

import android.util.Log;

import com.htc.zeroediting.detector.AudioDecoder2;
import com.htc.zeroediting.detector.segment.Mp3Decoder;
import com.htc.zeroediting.detector.segment.Waveform;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CheapSoundFile {

    public interface Factory {        
        public String[] getSupportedExtensions();
        public CheapSoundFile create();
    }
    
	/**
	 * Static initializers run in text order, so the static block below must stay after these three
	 * declarations to find them already built.
	 */
	static Factory[] sSubclassFactories = new Factory[] {
        CheapAAC.getFactory(),
        CheapAMR.getFactory(),
        CheapMP3.getFactory(),
        CheapWAV.getFactory(),
        CheapWMA.getFactory(),
    };
	
	static ArrayList<String> sSupportedExtensions = new ArrayList<String>();
    static HashMap<String, Factory> sExtensionMap = new HashMap<String, Factory>();

	/**
	 * The file must exist and its name must contain a dot: "song.mp3" splits into two parts, while
	 * "song" or "song." gives one and returns null. The factory is then chosen by the MIME probe
	 * rather than the extension, and a type the probe does not map throws IOException.
	 */
	public static CheapSoundFile create(String fileName)
            throws java.io.FileNotFoundException, java.io.IOException {
		CheapSoundFile soundFile = null;
		
		Log.d("CheapSoundFile", "[samtrim5+] fileName = " + fileName);

		File f = new File(fileName);
		if (!f.exists()) {
			throw new java.io.FileNotFoundException(fileName);
		}
		String name = f.getName().toLowerCase();

		String[] components = name.split("\\.");
		if (components.length < 2) {
			return null;
		}
		String finalExtension = checkMusicFileMime(fileName);
		Log.d("CheapSoundFile", "[samtrim5+] finalExtension = " + finalExtension);
		if(finalExtension == null){  
			throw new java.io.IOException("File format not supported.");
		}
		
		Factory factory = sExtensionMap.get(finalExtension);
		Log.d("CheapSoundFile", "[samtrim5+] factory = " + factory);
		if (factory != null) {

			Log.d("CheapSoundFile", "[samtrim5+] sound file create");
			soundFile = factory.create();
			Log.d("CheapSoundFile", "[samtrim5+] sound file read");

			
			// Parsing is left to the subclass's ReadFile override.
			soundFile.ReadFile(f);
		}
		return soundFile;
	}
	
    /**
     * Same existence, dot and MIME checks as create(String). MP3 and WMA, however, are decoded
     * here and pushed into the new object with setters instead of ReadFile, and every other format
     * still goes through ReadFile. The base setters do nothing, so the decoded data is kept only
     * where the subclass overrides them.
     */
    public static CheapSoundFile create(String fileName, android.content.Context c)
            throws java.io.FileNotFoundException, java.io.IOException {
    	        
    	CheapSoundFile mSoundFile = null;
    	CheapSoundFile.Factory factory = null;
    	
    	Log.d("CheapSoundFile", "[samtrim5+] fileName = " + fileName);

    	File f = new File(fileName);
        if (!f.exists()) {
            throw new java.io.FileNotFoundException(fileName);
        }
        String name = f.getName().toLowerCase();

        String[] components = name.split("\\.");
        if (components.length < 2) {
            return null;
        }
        String finalExtension = checkMusicFileMime(fileName);
		Log.d("CheapSoundFile", "[samtrim5+] finalExtension = " + finalExtension);
        if(finalExtension == null){
        	throw new java.io.IOException("File format not supported.");
        }
        factory = sExtensionMap.get(finalExtension);
        Log.d("CheapSoundFile", "[samtrim5+] factory = " + factory);
        if (factory == null) {
        	return null;
        }
        if(finalExtension.equalsIgnoreCase("mp3") ) {
        	android.media.MediaExtractor extractor = new android.media.MediaExtractor();
      		long durationUs;
      		int sampleRate;
      		try {
      			extractor.setDataSource(fileName);
      			// Duration and sample rate come from the first track only; the finally block
      			// releases the extractor even when a key is missing and the read throws.
      			android.media.MediaFormat format = extractor.getTrackFormat(0);
      			durationUs = format.getLong("durationUs");
      			sampleRate = format.getInteger("sample-rate");
      		} finally {
      			extractor.release();
      		}
      		
			Log.d("CheapSoundFile", "[samtrim5+][MP3] fileName = " + fileName + " durationUs = " + durationUs + " sampleRate = " + sampleRate);

      		mSoundFile = factory.create();
      		
      		Mp3Decoder mp3Decoder = new Mp3Decoder();
			// The decoder gets the duration in milliseconds, e.g. 180,000,000 µs becomes 180,000
			// ms.
			Waveform wf =  mp3Decoder.decode(fileName, durationUs/1000L, c, true);

			mSoundFile.setFrameGain(wf.getGain());
			mSoundFile.setFrameTimestamps(wf.getTimeStamp());
			mSoundFile.setNumFrames(wf.getFrames().size());
			mSoundFile.setSampleRate(sampleRate);
      		
      		
        
        }else if (finalExtension.equalsIgnoreCase("wma")) {
        	android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        	long durationUs;
        	int sampleRate;
        	try {
        		extractor.setDataSource(fileName);
        		android.media.MediaFormat format = extractor.getTrackFormat(0);
        		durationUs = format.getLong("durationUs");
        		sampleRate = format.getInteger("sample-rate");
        	} finally {
        		extractor.release();
        	}
        	
			Log.d("CheapSoundFile", "[samtrim5+][WMA] fileName = " + fileName + " durationUs = " + durationUs + " sampleRate = " + sampleRate);
      		
			mSoundFile = factory.create();
			
      		try {
				//Create AudioDecoder
      			AudioDecoder2 audioDecoder = new AudioDecoder2(fileName, null);
      			// Any exception from decoding or from the setters is caught and printed, so the
      			// caller still gets the created object, possibly without gains or timestamps.
      			audioDecoder.run();
      			
      			mSoundFile.setMusicDuration(durationUs/1000L);
      			mSoundFile.setSampleRate(sampleRate);
      			mSoundFile.setFrameGain(audioDecoder.getGain());
      			mSoundFile.setFrameTimestamps(audioDecoder.getTimestamp());
      			mSoundFile.setNumFrames(audioDecoder.getNumFrame());
      			
      			Log.d("CheapSoundFile", "[samtrim5+][WMA] create soundFile SUCCESS");
      			
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else {
        
        	Log.d("CheapSoundFile", "[samtrim5+] sound file create");
        
        	mSoundFile = factory.create();
        
        	Log.d("CheapSoundFile", "[samtrim5+] sound file read");
        
        	mSoundFile.ReadFile(f); 
        
        }
        return mSoundFile;
    }
	
    /**
     * Unlike the other two variants, this one picks the factory by the name's last extension
     * without probing. It attaches the listener before ReadFile so the parse can report through
     * it.
     */
    public static CheapSoundFile create(String fileName, ProgressListener progressListener)
            throws java.io.FileNotFoundException, java.io.IOException {

        File f = new File(fileName);
        if (!f.exists()) {
            throw new java.io.FileNotFoundException(fileName);
        }
        String name = f.getName().toLowerCase();

        String[] components = name.split("\\.");
        if (components.length < 2) {
            return null;
        }
        Factory factory = sExtensionMap.get(components[components.length - 1]);
        if (factory == null) {
            return null;
        }
        CheapSoundFile soundFile = factory.create();
        soundFile.setProgressListener(progressListener);
        soundFile.ReadFile(f);
        return soundFile;
    }

    /**
     * Checks only the name text and never opens the file, e.g. "a.B.WMA" lowercases to end in
     * "wma".
     */
    public static boolean isFilenameSupported(String filename) {
        String[] components = filename.toLowerCase().split("\\.");
        if (components.length < 2) {
            return false;
        }
        return sExtensionMap.containsKey(components[components.length - 1]);
    }
    
    public static String[] getSupportedExtensions() {
        // Returns a fresh array, so callers cannot change the registry through it.
        return sSupportedExtensions.toArray(new String[sSupportedExtensions.size()]);
    }

    public interface ProgressListener {
        public boolean reportProgress(double fractionComplete);
    }
    
    static {
    	// Initialize the list of supported file types
        for (Factory f : sSubclassFactories) {
            // A later factory that reports an extension already seen replaces the earlier one in
            // the map, while the list keeps both entries.
            for (String extension : f.getSupportedExtensions()) {
                sSupportedExtensions.add(extension);
                sExtensionMap.put(extension, f);
            }
        }
    }


    /**
     * Both stay null until setProgressListener() or ReadFile() assigns them.
     */
    protected ProgressListener mProgressListener = null;
    protected File mInputFile = null;

    protected CheapSoundFile() {
    }

    /**
     * The base version only records the file in mInputFile.
     */
    public void ReadFile(File inputFile)
    		throws java.io.FileNotFoundException, java.io.IOException {
        mInputFile = inputFile;
    }

    public void setProgressListener(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * The methods from here to getSeekableFrameOffset are placeholders that return 0, null,
     * "Unknown" or -1 or ignore their argument. Real values come only from subclasses that
     * override them.
     */
    public int getNumFrames() {
    	return 0;
    }
    public void setNumFrames(int numFrames) {
    	
    }

    public int getSamplesPerFrame() {
    	return 0;	
    }

    public int[] getFrameOffsets() {
    	return null;
    }
    public int[] getFrameLens() {
    	return null;
    }
    public int[] getFrameGains() {
    	return null;
    }
    public long[] getFrameTimestamps() {
    	return null;
    }
    public void setFrameTimestamps(long[] timeStamp) {
    	
    }
    public double[] getFrameAvgGains(){
    	return null;
    }
    public void setFrameGain(int[] gain){
    	
    }
    public void setFrameAvgGains(double[] AvgGains) {
    	
    }
    public double[] getFrameNorGains(){
    	return null;
    }
    public void setFrameNorGains(double[] norGains, int frameNum){
    	
    }
    public boolean[] getIsValleys() {
    	return null;
    }
    public void setIsValleys(boolean[] isValleys) {
    	
    }
    public int[] getHotSpot(){
    	return null;
    }
    public void setHotSpot(int[] hotSpot, int num){
    	
    }
    public int getFileSizeBytes() {
    	return 0;
    }
    public int getAvgBitrateKbps() {
    	return 0;
    }
    public int getSampleRate() {
    	return 0;
    }
    public void setSampleRate(int sampleRate){
    	
    }
    public int getChannels() {
    	return 0;
    }
    public String getFiletype() {
    	return "Unknown";
    }
    public void createFakeWaveform() {
    	
    }
    public void setMusicDuration(long durationMs){
    	
    }
    
    public int getSeekableFrameOffset(int frame) {
    	return -1; 
    }

    /** Hex digits used by bytesToHex */
    private static final char[] HEX_CHARS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    
    /**
     * Writes two lowercase hex characters per byte, high nibble first. The & 0x0F removes sign
     * extension, so the byte 0xAF (-81) gives "af", and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int x = 0;
        for ( int j = 0; j < bytes.length; j++ ) {
            hexChars[x++] = HEX_CHARS[(bytes[j] >>> 4) & 0x0F];
            hexChars[x++] = HEX_CHARS[(bytes[j] & 0x0F)];
        }
        return new String(hexChars);
    }

    public void WriteFile(File outputFile,
                                   int startFrame, int numFrames)
            throws java.io.IOException {
    	
    }
    
    //get the mime type of input file
    private static String checkMusicFileMime(String fileName) {
    	// use mediaExtractor to get mime type
        String TrackMime = null;
        String finalExtension = null;
        // Maps the first track's MIME type to a key used in sExtensionMap: audio/mpeg gives mp3,
        // audio/mp4a-latm gives aac, audio/x-ms-wma gives wma, and anything else gives null. It
        // also returns null when the source cannot be opened, has no tracks, or its first track
        // has no duration.
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        
        try {
            try {
                extractor.setDataSource(fileName);
            }
            catch(Exception e){
                // TrackMime is still null at this point, so an unreadable file reports null just
                // like an unsupported one.
                return TrackMime;
            }
            if (extractor.getTrackCount() < 1) {
                return null;
            }
            android.media.MediaFormat format = extractor.getTrackFormat(0);
            if (!format.containsKey("durationUs")) {
                return null;
            }
            long durationUs = format.getLong("durationUs");
            TrackMime = format.getString("mime");

            if(TrackMime.equals("audio/mpeg"))   finalExtension = "mp3";
            else if(TrackMime.equals("audio/mp4a-latm")) finalExtension = "aac";
            else if(TrackMime.equals("audio/x-ms-wma")) finalExtension = "wma";

            return finalExtension;
        } finally {
            // Runs on every return path, including the early returns inside the try.
            extractor.release();
        }

    }
}
