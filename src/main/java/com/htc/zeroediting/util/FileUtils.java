/*
 * Static helpers for the editor's storage layout and media records. They resolve folders under the
 * app's external files directory, creating them with .nomedia markers, choose the export volume by
 * free space, and name exported movies without overwriting existing ones. Asset, jar and stream
 * copy routines fill the resources folder and rewrite a file only when its size or timestamp shows
 * it is stale. Projects are deleted behind a .delete marker, and a lock-file section, tracked per
 * thread through a ThreadLocal map, serialises access to shared files. Other helpers query
 * MediaStore and pack a project into an export Bundle whose script, project and videoeditor
 * strings can later be written back to disk.
 */
package com.htc.zeroediting.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.android.media.videoeditor.MediaArtistNativeHelper;
import com.google.gson.Gson;
import com.htc.videohighlight.wrap.android.os.VHWrapEnvironment;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.picker.ContentPicker;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.util.CommonUtils;
import com.htc.zero.library.collaborate.CollaborateEvent;
import com.htc.zero.library.collaborate.MediaItem;
import com.htc.zero.library.collaborate.PlayListItem;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.framework.HtcMediaArtistNativeHelper;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.service.ZeroEditingApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("WorldReadableFiles")
public class FileUtils {
	
	
	/**
	 * Name of the folder on the export storage volume that receives exported movies;
	 * getVideoExportFolder and the movie-naming methods all resolve into it.
	 */
	public static final String EXPORT_ZERO_VIDEO_FOLDER = "Zoe Highlights";
	
	private static final String TAG = "FileUtils";
	
	public static final String FREE_ADD_FILE_NAME = "snapshoot_free.jpg";
	
	// Top level folder used for creating all files of Zero Editor in external storage.
	public static final String ROOT_FOLDER = "zero_editor";
	
	public static final String PROJECT_DOWNLOAD_CONTENT_FOLDER = ".download";
	public static final String LAST_CHECK_DOWNLOAD_CONTENT_STAMP_FILE_NAME = "lastCheckStamp";
	
	/**
	 * java.util.logging logger used for most diagnostics here, alongside android.util.Log with
	 * TAG.
	 */
	protected static final Logger LOG = Logger.getLogger(FileUtils.class.getName());
	
	/**
	 * All members are static; the private constructor keeps the class from being instantiated.
	 */
	private FileUtils() {}
	
	/**
	 * Recursively mirrors from into to: subfolders are created and descended, and files are
	 * replaced through copyFile. Files in to that have no counterpart in from are left in place. A
	 * name clash with the wrong kind, such as a file where a folder is needed, aborts with
	 * IOException, possibly after part of the tree was already copied.
	 */
	public static void copyDir(File from, File to) throws IOException {
		// listFiles runs before the directory check; when from is not a directory, the IOException
		// below is thrown before this array is used.
		File[] files = from.listFiles();
		if (!from.exists() || !from.isDirectory()) {
			throw new IOException(from + " is not a directory");
		}
		if (to.exists() && !to.isDirectory()) {
			throw new IOException(to + " is not a directory");
		} else {
			// mkdirs returns false when the folder already exists, so success is judged by
			// re-checking existence rather than by its result.
			to.mkdirs();
			if (!to.exists() || !to.isDirectory()) {
				throw new IOException("Fail to create target directory: " + to);
			}
		}
		for (File f : files) {
			File target = new File(to, f.getName());
			if (f.isDirectory()) {
				if (target.exists() && !target.isDirectory()) {
					throw new IOException(to + " is not a directory");
				}
				// As above, mkdir's result is ignored and the re-check decides; the copy then
				// recurses into the new folder.
				target.mkdir();
				if (!target.exists() || !target.isDirectory()) {
					throw new IOException("Fail to create target directory: " + to);
				}
				copyDir(f, target);
			} else {
				// copyFile deletes and recreates the target as well, so this pair only ensures the
				// file exists before the copy begins.
				if (target.exists()) {
					target.delete();
				}
				target.createNewFile();
				copyFile(f, target, null);
			}
		}
	}
	
	/**
	 * Opens from as a buffered stream and hands it to the stream overload, which reads it to the
	 * end, closes it and runs onFinish.
	 */
	public static void copyFile(File from, File to, Runnable onFinish) throws IOException {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(from));
			copyFile(is, to, onFinish);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}
	
	/**
	 * Replaces to with the full content of input through a 16 KiB buffer. Ownership of input
	 * passes to this method: it is closed in the finally block together with the output, and
	 * onFinish then runs whether the copy succeeded or threw.
	 */
	public static void copyFile(InputStream input, File to, Runnable onFinish) throws IOException {
		InputStream is = input;
		OutputStream os = null;
		byte[] buffer = new byte[16384];
		try {
			// Deleting first means the copy writes into a fresh file rather than over old content
			// in place.
			if (to.exists()) {
				to.delete();
			}
			to.createNewFile();
			
			os = new BufferedOutputStream(new FileOutputStream(to));
			
			int len = -1;
			// The loop ends when read returns -1 at end of stream; a read of 0 bytes also ends it.
			while ((len = is.read(buffer, 0, buffer.length)) > 0) {
				os.write(buffer, 0, len);
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
			if (onFinish != null) {
				onFinish.run();
			}
		}
	}
	
	/**
	 * Starts from external storage and switches to phone storage when external has 50 MiB
	 * (52,428,800 bytes) or less free and phone storage exists. Example: 40 MiB free with phone
	 * storage present gives the phone storage directory; with no phone storage, external is kept
	 * regardless of space.
	 */
	public static File getExportStorage() {
		File file = VHWrapEnvironment.getExternalStorageDirectory();
		final long EXPORT_CONSTRAINT = 50l * 1024l * 1024l;
		if (file.getFreeSpace() <= EXPORT_CONSTRAINT && VHWrapEnvironment.hasPhoneStorage()) {
			file = VHWrapEnvironment.getPhoneStorageDirectory();
		}
		return file;
	}
	
	/**
	 * Resolves Android/data/<package>/files/ under phone storage when present, otherwise under
	 * external storage. On every call it creates the folder and its .nomedia marker if they are
	 * absent, so the media scanner skips editor files. Every folder getter below builds on this
	 * through getExternalRootDir.
	 */
	public static File getExternalAppRootDir() {
		boolean hasPhoneStorage = VHWrapEnvironment.hasPhoneStorage();
		File external = hasPhoneStorage ? VHWrapEnvironment.getPhoneStorageDirectory() : VHWrapEnvironment.getExternalStorageDirectory();
		String name = ZeroEditingPublicResource.PACKAGE_NAME;
		final String path = "Android/data/"+name+"/files/";
		File file = new File(external, path);
		
		createNoMediaFolders(file);
		
		return file;
	}
	
	/**
	 * Folder ROOT_FOLDER inside the app's external files directory; this method does not create
	 * it.
	 */
	public static File getExternalRootDir() {
		return new File(getExternalAppRootDir(), ROOT_FOLDER);
	}
	
	/**
	 * Creates the projects folder and a .nomedia file only when the folder is absent; an existing
	 * folder is returned unchanged even if its marker is gone. A failed creation raises
	 * FileNotFoundException, and createNewFile may itself throw IOException.
	 */
	public static File getProjectsRootDir(Context context) throws FileNotFoundException, IOException {
		File file = new File(getExternalRootDir(), "projects");
        if (file != null && !file.exists()) {
            if (!file.mkdirs()) throw new FileNotFoundException("Cannot create folder: " + file.getAbsolutePath());
            if (!new File(file, ".nomedia").createNewFile()) throw new FileNotFoundException("Cannot create file .nomedia");
        }
        return file;
	}
	
	/**
	 * Same create-on-first-use rule as getProjectsRootDir, for the folder holding the files read
	 * and written by readRecentMusicFromSDCard and saveRecentMusic2SDCard.
	 */
	public static File getRecentMusicRootDir(Context context) throws FileNotFoundException, IOException {
		File file = new File(getExternalRootDir(), "recent_music");
        if (file != null && !file.exists()) {
            if (!file.mkdirs()) throw new FileNotFoundException("Cannot create folder: " + file.getAbsolutePath());
            if (!new File(file, ".nomedia").createNewFile()) throw new FileNotFoundException("Cannot create file .nomedia");
        }
        return file;
	}
	
	/**
	 * Creates the resources folder when it is absent but, unlike the other getters, adds no
	 * .nomedia file. Copied assets, jar resources, scripts, clips and theme music all live under
	 * it.
	 */
	public static File getResourcesRootDir() throws FileNotFoundException, IOException {
		File file = new File(getExternalRootDir(), "resources");
        if (file != null && !file.exists()) {
            if (!file.mkdirs()) throw new FileNotFoundException("Cannot create folder: " + file.getAbsolutePath());
        }
        return file;
	}
	
	/**
	 * Folder for lock files used with enterAccessFileSection; it is created on demand without a
	 * .nomedia marker, and a failure raises FileNotFoundException.
	 */
	public static File getFileLockRootDir() throws FileNotFoundException  {
		File file = new File(getExternalRootDir(), "filelock");
        if (file != null && !file.exists()) {
            if (!file.mkdirs()) throw new FileNotFoundException("Cannot create folder: " + file.getAbsolutePath());
        }
        return file;
	}
	
	
	/**
	 * For each folder, creates it if needed and then a .nomedia file inside it. An IOException on
	 * the marker is logged and the loop moves on, so no error reaches the caller.
	 */
	public static void createNoMediaFolders(File... files){
		for (File file : files) {
			
			if(!file.exists()){
				file.mkdirs();
			}
			
			File noMediaFile = new File(file, ".nomedia");
			if(!noMediaFile.exists()){
				try {
					noMediaFile.createNewFile();
				} catch (IOException e) {
	                LOG.log(Level.WARNING, null, e);
				}
			}
		}
	}
	
	/**
	 * Same create-on-first-use rule with .nomedia as getProjectsRootDir, for theme data.
	 */
	public static File getThemeRootDir() throws FileNotFoundException, IOException {
		File file = new File(getExternalRootDir(), "themes");
        if (file != null && !file.exists()) {
            if (!file.mkdirs()) throw new FileNotFoundException("Cannot create folder: " + file.getAbsolutePath());
            if (!new File(file, ".nomedia").createNewFile()) throw new FileNotFoundException("Cannot create file .nomedia");
        }
        return file;
	}
	
	/**
	 * Returns the text after the last '/'; with no slash, lastIndexOf gives -1, so the whole
	 * string is returned. Example: "a/b/c.mp4" gives "c.mp4".
	 */
	public static String getFilenameFromPathname(String pathname) {
		return pathname.substring(pathname.lastIndexOf("/") + 1, pathname.length());
	}
	
	/**
	 * Folder for music scripts, created with a .nomedia marker the first time it is absent.
	 */
	public static File getMusicScriptRootDir() throws FileNotFoundException, IOException {
		File file = new File(getExternalRootDir(), "music_script");
        if (file != null && !file.exists()) {
            if (!file.mkdirs()) throw new FileNotFoundException("Cannot create folder: " + file.getAbsolutePath());
            if (!new File(file, ".nomedia").createNewFile()) throw new FileNotFoundException("Cannot create file .nomedia");
        }
        return file;
	}
	
	/**
	 * Folder for effect profiles, created with a .nomedia marker the first time it is absent.
	 */
	public static File getEffectProfileRootDir() throws FileNotFoundException, IOException {
		File file = new File(getExternalRootDir(), "effect_profile");
        if (file != null && !file.exists()) {
            if (!file.mkdirs()) throw new FileNotFoundException("Cannot create folder: " + file.getAbsolutePath());
            if (!new File(file, ".nomedia").createNewFile()) throw new FileNotFoundException("Cannot create file .nomedia");
        }
        return file;
	}
	
	/**
	 * Returns the app's private internal files directory, not a folder on external storage.
	 */
	public static File getApplicationInstanceRootDir(Context context) throws FileNotFoundException, IOException{
		return context.getFilesDir();
	}
	
	/**
	 * Intro kinds A and B both map to resources/clip/open.mp4; any other intro yields null,
	 * meaning no opening clip. Resolving the path creates the resources folder as a side effect.
	 */
	public static String getOpenClipPath(Context context, String theme) throws FileNotFoundException, IOException {
		String ret = null;
		if(ZeroTheme.getZeroTheme(theme).getIntro() == ZeroTheme.ZERO_THEME_INTRO_HTC_A) {
			ret = getResourcesRootDir().getAbsolutePath() + File.separatorChar + "clip" + File.separatorChar + "open.mp4";
		} else if(ZeroTheme.getZeroTheme(theme).getIntro() == ZeroTheme.ZERO_THEME_INTRO_HTC_B) { 
			ret = getResourcesRootDir().getAbsolutePath() + File.separatorChar + "clip" + File.separatorChar + "open.mp4";
		}
		return ret;
	}
	
	/**
	 * Outro kind A maps to resources/clip/end.mp4 and kind B to end_htc_b.mp4; any other outro
	 * yields null.
	 */
	public static String getEndClipPath(Context context, String theme) throws FileNotFoundException, IOException {
		String ret = null;
		
		if(ZeroTheme.getZeroTheme(theme).getOutro() == ZeroTheme.ZERO_THEME_OUTRO_HTC_A) {
			ret = getResourcesRootDir().getAbsolutePath() + File.separatorChar + "clip" + File.separatorChar + "end.mp4";
		} else if(ZeroTheme.getZeroTheme(theme).getOutro() == ZeroTheme.ZERO_THEME_OUTRO_HTC_B) {
			ret = getResourcesRootDir().getAbsolutePath() + File.separatorChar + "clip" + File.separatorChar + "end_htc_b.mp4";
		}
		
		return ret;
	}
	
	/**
	 * Path of the PNG outro frame under resources/clip. When the resources folder cannot be
	 * created, the stack trace is printed and null is returned.
	 */
	public static String getOutroClipPath() {
		String ret = null;
		try {
			ret = getResourcesRootDir().getAbsolutePath() + File.separatorChar + "clip" + File.separatorChar + "end_htc_c.png";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public static String getMaskFilename(Context context, int rawId) throws FileNotFoundException, IOException {
		throw new IllegalStateException("Invalue function: getMaskFilename");
	}
	
	
	public static int getMaskRawId(String filePath) {
		return 0;
	}
 
    /**
     * Music folder under the resources folder. When the resources folder cannot be created, the
     * exception is only logged and null is returned.
     */
    public static File getMusicRootDir() {
    	File file = null;
		try {
			file = new File(getResourcesRootDir(), "music");
		} catch (FileNotFoundException e) {
            LOG.log(Level.WARNING, null, e);
		} catch (IOException e) {
            LOG.log(Level.WARNING, null, e);
		}
    	return file;
    }
    
	/**
	 * Resolves a theme's default track from a resource id as <musicFilename>.mp3 in the music
	 * folder. Before returning, it also creates the parent folder of the path that
	 * HtcMediaArtistNativeHelper.getAudioPCMFilePath derives from that filename. Example: a theme
	 * whose music filename is x returns <music root>/x.mp3.
	 */
	public static String getAudioTrackFilename(int resId) throws FileNotFoundException, IOException {
		ZeroTheme theme = new ZeroTheme(resId);
		String filename = theme.getMusicFilename() + ".mp3";
		
		filename = new File(FileUtils.getMusicRootDir(), filename).getAbsolutePath();
		
		/* Make sure the folder of the PCM file exists. */
		File pcmFile = new File(HtcMediaArtistNativeHelper.getAudioPCMFilePath(filename));
		File parentDir = pcmFile.getParentFile();
		if(!parentDir.exists()) {
			parentDir.mkdirs();
		}
		return filename;
	}
	
	/**
	 * Builds json_<musicFilename>_script.json inside the app's internal files directory and
	 * returns its absolute path whether or not the file exists.
	 */
	public static String getAudioTrackScriptFilename(Context context, String theme) throws FileNotFoundException, IOException {
		ZeroTheme zTheme = new ZeroTheme(theme);
		String filename = "json_"+zTheme.getMusicFilename()+"_script.json";
		File mf = new File(context.getFilesDir(), filename);
		if(!mf.exists()) {
		}
		return mf.getAbsolutePath();
	}
	
	/**
	 * Picks a random 10-character folder name under the projects root and returns its path. The
	 * projects root is created if absent, but the project folder itself is not.
	 */
	public static String createNewProjectPath(Context context) throws FileNotFoundException, IOException {
		File file = new File(getProjectsRootDir(context), StringUtils.randomString(10));
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "New project: " + file.getAbsolutePath());
		return file.getAbsolutePath();
	}
	
	/**
	 * Pumps from into to through a 1 KiB buffer, then flushes and closes both streams, so callers
	 * must not use either stream afterwards.
	 */
	public static void copy(InputStream from, OutputStream to) throws IOException {
		byte[] buffer = new byte[1024];
		int length = 0;
		while ((length = from.read(buffer)) > 0) {
			to.write(buffer, 0, length);
		}
		to.flush();
		to.close();
		from.close();
	}
	
	/**
	 * Renames by extension only, matching the extension case-insensitively and keeping the base
	 * name: "Sky.JPG" becomes "Sky.bmp" and "leaf.png" becomes "leaf.tga". Any other name is
	 * returned as it is.
	 */
	private static String mapTextureFileName(String fileName) {
		if(fileName.toLowerCase(Locale.getDefault()).endsWith(".jpg")) {
			return fileName.substring(0,fileName.length() - 4) + ".bmp";
		} else if(fileName.toLowerCase(Locale.getDefault()).endsWith(".png")){
			return fileName.substring(0,fileName.length() - 4) + ".tga";
		}
		return fileName;
	}
	
	/**
	 * Extracts every asset in folderName into resources/folderName under the name from
	 * mapTextureFileName. The asset bytes are copied unchanged; only the target name changes. A
	 * file is rewritten when it does not exist or its length differs from the asset's, and the
	 * result is true if at least one file was written.
	 */
	public static boolean copyBMPAssetsToProjectFolder(Context context, String folderName) throws FileNotFoundException, IOException {
        boolean updated = false;
        AssetManager am = context.getAssets();
        File root = new File(getResourcesRootDir(), folderName);
        if (!root.exists()) {
            root.mkdirs();
        } else {
            // A plain file carrying the folder's name is removed so that mkdirs can create the
            // folder in its place.
            if (root.isFile()) root.delete();
            root.mkdirs();
        }
        String[] names = am.list(folderName);
        for (String name : names) {
            File f = new File(root.getAbsoluteFile() + "/" + mapTextureFileName(name));
            boolean checkFile = false;
            
            if (f.exists()) {
            	// AssetManager.openFd throws FileNotFoundException for assets stored compressed,
            	// and that exception propagates out of this method.
            	AssetFileDescriptor aFD = am.openFd(folderName + File.separatorChar + name);
                if (aFD.getLength() != f.length())
                	checkFile = true;
                aFD.close();
            } else {
            	checkFile = true;
            }
        	
			if(checkFile){
            	f.createNewFile();
            	InputStream is = am.open(folderName + File.separatorChar + name);
            	OutputStream os = null;
            	try {
            		os = new FileOutputStream(f);
        			// copy closes both streams itself; the finally block covers a failure before
        			// or during the copy.
        			FileUtils.copy(is, os);
            	} finally {
        			is.close();
        			if (os != null) {
        				os.flush();
        				os.close();
        			}
            	}
        		updated = true;
            }
        }
        return updated;
    }
	
	/**
	 * Works like copyBMPAssetsToProjectFolder but keeps asset names unchanged and copies through
	 * copyFile, which replaces the target and closes the asset stream. Staleness is judged by size
	 * only, so an asset edited without a change in length is not copied again. Returns true when
	 * any file was written.
	 */
	public static boolean copyAssetsToProjectFolder(Context context, String folderName) throws FileNotFoundException, IOException {
        boolean updated = false;
        AssetManager am = context.getAssets();
        File root = new File(getResourcesRootDir(), folderName);
        if (!root.exists()) {
            root.mkdirs();
        } else {
            if (root.isFile()) root.delete();
            root.mkdirs();
        }
        String[] names = am.list(folderName);
        for (String name : names) {
            File f = new File(root, name);
            AssetFileDescriptor aFD = am.openFd(folderName + File.separatorChar + name);
            // Example: a 2048-byte asset against a 1024-byte file on disk, or against no file at
            // all, marks the entry stale.
            boolean stale = !f.exists() || aFD.getLength() != f.length();
            aFD.close();
            if (stale) {
                InputStream is = am.open(folderName + "/" + name);
                FileUtils.copyFile(is, f, null);
                updated = true;
            }
        }
        return updated;
    }
	
	/**
	 * Copies the jar entries whose names start with token from the jar that holds this class's
	 * resources into the resources folder, keeping the layout below token. A file is skipped when
	 * its copy on disk is at least as new as the entry. After a copy, the file's timestamp is set
	 * to the entry time so the next run skips it. Returns true when any file was written, or when
	 * a copy was attempted and failed.
	 */
	public static boolean copyResourcesToProjectFolder(Context context, String token) throws FileNotFoundException, IOException, URISyntaxException {
        boolean updated = false;
        File root = getResourcesRootDir();
        if (!root.exists()) {
            root.mkdirs();
        } else {
            if (root.isFile()) root.delete();
            root.mkdirs();
        }
        // token/token is looked up as a marker resource; when it is absent, the class file itself
        // is used, since only the jar path is needed.
        URL dirURL = FileUtils.class.getClassLoader().getResource(token + "/token");
        if (dirURL == null) {
            // In case of a jar file, we can't actually find a directory.
            // Have to assume the same jar as clazz.
            String me = FileUtils.class.getName().replace(".", "/") + ".class";
            dirURL = FileUtils.class.getClassLoader().getResource(me);
        }

        // Only jar URLs are handled; a resource URL with any other protocol makes the method throw
        // before any entry is copied.
        if (!dirURL.getProtocol().equals("jar")) throw new UnsupportedOperationException("Not supported protocol: " + dirURL.getProtocol());
            /* A JAR path */
        String jarPath = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!")); //strip out only the JAR file
        // The jar URL path has the form file:<jar path>!/<entry>. Dropping the first five
        // characters ("file:") and everything from '!' leaves the jar file path, which is then
        // URL-decoded. Example: "file:/data/app/base.apk!/res/token" gives "/data/app/base.apk".
        JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"));
        Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar
        while(entries.hasMoreElements()) {
            JarEntry jarEntry = entries.nextElement();
            String name = jarEntry.getName();
            if (name.startsWith(token)) {
            	// Stripping token keeps the relative layout. A leading '/' that is left over does
            	// no harm, because new File(root, "/x") still resolves to root/x.
            	name = name.substring(token.length());
            	File f = new File(root, name);
            	if (jarEntry.isDirectory()) {
            		if (!f.exists()) f.mkdirs();
            		continue;
            	}
            	// Up-to-date check by timestamp: lastModified is set from the entry time after
            	// each copy, so equal times mean the file came from this entry.
            	if (f.exists() && f.lastModified() >= jarEntry.getTime()) continue;
                File p = f.getParentFile();
                if (!p.exists()) p.mkdirs();
                try {
	            	FileUtils.copyFile(jar.getInputStream(jarEntry), f, null);
	                f.setLastModified(jarEntry.getTime());
                } catch(IOException ioe) {
                	// A partial file is deleted now, or scheduled for deletion at exit, so the
                	// next run finds no file and copies it again.
                	if (!f.delete()) f.deleteOnExit();
                    LOG.log(Level.WARNING, null, ioe);
                }
                updated = true;
            }
        }
        jar.close();
        return updated;
    }
	/**
	 * Creates path relative to the export storage volume. Returns false only when the folder did
	 * not exist and mkdirs failed.
	 */
	public static boolean createDirIfNotExists(String path) {
	    boolean ret = true;
	    File file = new File(getExportStorage(), path);
	    if (!file.exists()) {
	        if (!file.mkdirs()) {
	            Log.e("TravellerLog :: ", "Problem creating Image folder");
	            ret = false;
	        }
	    }
	    return ret;
	}
	
	/**
	 * Space available to the app on the export volume, in MiB. The block count is widened to long
	 * before multiplying, so the byte count cannot overflow int: 1,000,000 blocks of 4096 bytes
	 * give 4,096,000,000 bytes, which is 3906 MB.
	 */
	public static long getAvailableSpaceInMB() {
		StatFs stat = new StatFs(getExportStorage().getAbsolutePath());
		return ((long)stat.getAvailableBlocks()) * stat.getBlockSize() / 1024 / 1024;
	}
	
	public static File getVideoExportFolder() {
		return new File(getExportStorage(), EXPORT_ZERO_VIDEO_FOLDER);
	}

	/**
	 * Returns a path in the export folder that does not yet exist. Slashes and backslashes in
	 * title become '-', and then "-", theme and the extension are appended: type 0 gives .3gp,
	 * type 1 gives .mp4, and anything else throws IllegalArgumentException. On a clash a counter
	 * is added: title "Trip/Day", theme "fun" and type 1 try Trip-Day-fun.mp4, then
	 * Trip-Day-fun-1.mp4, Trip-Day-fun-2.mp4, and so on.
	 */
	public static String createMovieName(String title, String theme, int fileType) {
		LOG.log(Level.WARNING, "createMovieName");
		String temp = title.replace("/", "-").replace("\\", "-") + "-"+theme;
		String filename;
		String fileExtension;

		switch (fileType) {
		case 0:
			filename = temp + ".3gp";
			fileExtension = ".3gp";
            LOG.log(Level.WARNING, "createMovieName FILE_3GP");
			break;
		case 1:
			filename = temp + ".mp4";
			fileExtension = ".mp4";
            LOG.log(Level.WARNING, "createMovieName FILE_MP4");
			break;
		default:
			throw new IllegalArgumentException("Unsupported file type: " + fileType);
		}

		File moviesDirectory = getVideoExportFolder();
		// A failure to create the folder is only logged, and the returned path then points into a
		// folder that does not exist.
		if (!moviesDirectory.exists() && !moviesDirectory.mkdirs()) {
			LOG.log(Level.WARNING, "Problem creating Zero folder");
		}
		File f = new File(moviesDirectory, filename);

		// The counter restarts at 1 on every call, so the lowest free number is taken. The file is
		// not created here, so two calls made before anything is written can return the same path.
		int i=1;
		while(f.exists()){
		    filename = temp + "-"+i + fileExtension;
		    f = new File(moviesDirectory, filename);
		    i++;
		}

        LOG.log(Level.WARNING, "createMovieName = " + f.getAbsolutePath());
		return f.getAbsolutePath();
	}
	
	/// Returns null if the file already exists in the storage.
	public static String checkAdCreateMovieName(String title, String theme, int fileType) {
        LOG.log(Level.WARNING, "checkAdCreateMovieName");

        // Same naming scheme as createMovieName, except that type 10 is also accepted for .ts and
        // no counter is added when the name is taken.
        String temp = title.replace("/", "-").replace("\\", "-") + "-"+theme;
        String filename;

        switch (fileType) {
            case 0:
                filename = temp + ".3gp";
                LOG.log(Level.WARNING, "checkAdCreateMovieName FILE_3GP");
                break;
            case 1:
                filename = temp + ".mp4";
                LOG.log(Level.WARNING, "checkAdCreateMovieName FILE_MP4");
                break;
            case 10:
                filename = temp + ".ts";
                LOG.log(Level.WARNING, "checkAdCreateMovieName FILE_M4V(*.ts)");
                break;
            default:
                throw new IllegalArgumentException("Unsupported file type: " + fileType);
        }

        // Resolves the same folder as getVideoExportFolder and tries to create it; a failure is
        // only logged.
        File moviesDirectory = new File(FileUtils.getExportStorage(), EXPORT_ZERO_VIDEO_FOLDER);
        if (!moviesDirectory.exists() && !moviesDirectory.mkdirs()) {
            LOG.log(Level.WARNING, "Problem creating Zero folder");
        }
        File f = new File(moviesDirectory, filename);
        //The video exists, no need to create a new video.
        if(f.exists()){
            LOG.log(Level.WARNING, "The exported video exists, no need to create it again.");
            return null;
        }else{
            LOG.log(Level.WARNING, "createMovieName = " + f.getAbsolutePath());
            return f.getAbsolutePath();	
        }
    }
	
	/**
	 * Looks only for the .ts export of title and theme, named as in checkAdCreateMovieName with
	 * type 10. The export folder is created as a side effect even when the file is absent.
	 */
	public static String getMovieName(String title, String theme) {
        LOG.log(Level.WARNING, "getMovieName");

        String temp = title.replace("/", "-").replace("\\", "-") + "-"+theme;
        String filename;

        filename = temp + ".ts";

        File moviesDirectory = new File(FileUtils.getExportStorage(), EXPORT_ZERO_VIDEO_FOLDER);
        if (!moviesDirectory.exists() && !moviesDirectory.mkdirs()) {
            LOG.log(Level.WARNING, "Problem creating Zero folder");
        }
        File f = new File(moviesDirectory, filename);
        // Returns the path only if the video already exists.
        if(f.exists()){
            LOG.log(Level.WARNING, "getMovieName = " + f.getAbsolutePath());
            return f.getAbsolutePath();
        }else{
            String fileNotFound = null;
            return fileNotFound;	
        }
    }
	
	public static final String MARK_DELETE_PROJECT_FILE_NAME = ".delete";
	
	/**
	 * True when the project folder contains the .delete marker, as left by markDeletedProject or
	 * by a deleteProject run that did not finish.
	 */
	public static boolean isMarkDeletedProject(String projectPath) {
		return (new File(projectPath, MARK_DELETE_PROJECT_FILE_NAME)).exists();
	}
	
	/**
	 * Creates the .delete marker. Returns false when the marker already existed, when the folder
	 * does not exist, or on an IOException, which is swallowed.
	 */
	public static boolean markDeletedProject(String projectPath) {
		boolean flag = false;
		try {
			flag = (new File(projectPath, MARK_DELETE_PROJECT_FILE_NAME)).createNewFile();
		} catch (IOException e) {
		}
		return flag;
	}
	
	/**
	 * Delete all files under the project path. 
	 * @param projectPath
	 * @return true if no error occur.
	 */
	public static boolean deleteProject(String projectPath, Context context) {
		// For a path that is not a directory, only the final dir.delete() runs; it removes a plain
		// file and does nothing for a path that does not exist.
		File dir = new File(projectPath);
		if (dir.isDirectory() && dir.exists()) {
			File markDelete = new File(dir, MARK_DELETE_PROJECT_FILE_NAME);
			try {
				// The marker is written before anything is removed, so a deletion interrupted
				// midway leaves the folder flagged for isMarkDeletedProject.
				if (!markDelete.exists()) markDelete.createNewFile();
			} catch (IOException e) {
	            LOG.log(Level.WARNING, null, e);
			}
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					File file = new File(dir, children[i]);
					// The marker is kept until every other child is gone.
					if (markDelete.equals(file)) continue;
					if (!deleteDir(file)) {
						Log.e(TAG, "File cannot be deleted: " + file.getAbsolutePath());
						// Stops at the first failure and leaves the marker in place, so the folder
						// stays flagged as deleted.
						return false;
					}
				}
			} else {
				LOG.log(Level.INFO, "No child files in " + dir);
			}
			// deleteOnExit is the fallback when the marker cannot be removed now; dir.delete()
			// then fails while the marker remains.
			if (!markDelete.delete()) markDelete.deleteOnExit();
		}
		// Returns whether the folder itself was removed, which requires it to be empty at this
		// point.
		return dir.delete();
	}
	
	/**
	 * Delete dir and all content inside.
	 */
	public static boolean deleteDir(File dir) {
		// Depth-first: children are removed before the folder itself. For a plain file,
		// deleteChildsInDir returns true at once and the file is deleted.
		if (!deleteChildsInDir(dir)) return false;
		return dir.delete();
	}

	
	/**
	 * Removes everything inside dir recursively but keeps dir itself. Returns false at the first
	 * child that cannot be deleted and leaves the remaining children in place. A non-directory, or
	 * a listing that returns null, counts as success.
	 */
	public static boolean deleteChildsInDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					File file = new File(dir, children[i]);
					if (!deleteDir(file)) {
						Log.e(TAG, "File cannot be deleted: " + file.getAbsolutePath());
						return false;
					}
				}
			} else {
				LOG.log(Level.INFO, "No child files in " + dir);
			}
		}
		return true;
	}

	/**
	 * Returns the part after the last '/', or the whole path when it has none: "/sdcard/a/b.mp4"
	 * gives "b.mp4".
	 */
	public static String getSimpleName(String path) {
		int index = path.lastIndexOf('/');
		if (index != -1) {
			path = path.substring(index + 1);
		}
		return path;
	}
	
	/**
	 * Returns the URL-safe Base64 of in's UTF-8 bytes, without padding or line breaks, or null for
	 * null input. isUserDeselectAllContent uses this to name a project folder, and decodeEventId
	 * and the project checks below reverse the same encoding.
	 */
	public static String hashStringBySHA512(String in, String[] format){
		String hased = null;
		if (in != null) {
			byte[] data = in.getBytes(Charset.forName("UTF-8"));
			hased = Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		}
		return hased;
	}
	
	/**
	 * Inserts a MediaStore video row with the given title, MIME type video/mp4 and the file's
	 * absolute path, and returns the URI that the resolver gives for the new row.
	 */
	public static Uri addVideo(Context context, File videoFile, String title) {
		ContentValues mediaData = new ContentValues(3);
		mediaData.put(MediaStore.Video.Media.TITLE, title);
        mediaData.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        mediaData.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaData);
	}
	
	/**
	 * Looks for json_music_<theme in lower case>_script.json under resources/script. Returns its
	 * absolute path when the file exists and null otherwise; a failure to create the resources
	 * folder also gives null.
	 */
	public static String getExternalScriptFile(Context context, String theme) {
		String ret = null;
		String fileName = "json_music_"+theme.toLowerCase(Locale.getDefault())+"_script.json";
		
		try {
			fileName = FileUtils.getResourcesRootDir().getAbsolutePath() + File.separatorChar + "script" +
				File.separatorChar + fileName;
			File mf = new File(fileName);
			if(mf.exists()) {
				ret = mf.getAbsolutePath();
				Log.d(TAG, "[DEBUG] Using external script: "+mf.getAbsolutePath());
			} else {
				Log.d(TAG, "[DEBUG] NOT Using external script");
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return ret;
	}

	/**
	 * Opens the music script for theme, preferring the external file that getExternalScriptFile
	 * would find. Otherwise the theme name is turned into a raw resource id through
	 * ZeroEditingPublicResource and opened from that package's resources. If that lookup throws,
	 * id stays 0 and openRawResource raises Resources.NotFoundException. The caller owns the
	 * returned stream and must close it.
	 */
	public static InputStream getScriptInputStreamFromPacakge(Context context, String theme) throws PackageManager.NameNotFoundException {
		String fileName = "json_music_"+theme.toLowerCase(Locale.getDefault())+"_script.json";

		try {
			fileName = FileUtils.getResourcesRootDir().getAbsolutePath() + File.separatorChar + "script" +
				File.separatorChar + fileName;
			File mf = new File(fileName);
			Log.d(TAG, "[DEBUG] External script:"+mf.getAbsolutePath());
			if(mf.exists()) {
				Log.d(TAG, "[DEBUG] Using external script:"+mf.getAbsolutePath());
				return new BufferedInputStream(new FileInputStream(mf));
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		int id = 0;
		try {
			id = ZeroEditingPublicResource.getResourceByName(theme);
		} catch (Throwable e) {
            LOG.log(Level.SEVERE, null, e);
		}
		InputStream is = null;
		Resources res = context.getPackageManager().getResourcesForApplication(ZeroEditingPublicResource.PACKAGE_NAME);
        is = res.openRawResource(id);
		return is;
	}
	
	/**
	 * For a content URI, returns the aMediaColumn value from the first row, or null when the query
	 * yields nothing. For any other scheme it returns the URI's path, and for a null URI it
	 * returns null.
	 */
	public static String getRealPathFromURI(Context aContext,
								String aMediaColumn, Uri aContentUri) {
	        String res = null;
	        Uri _uri = aContentUri;
	        Log.d(TAG, "URI = " + _uri);
	        if (_uri != null && "content".equals(_uri.getScheme())) {
	            Cursor cursor = aContext.getContentResolver().query(_uri, new String[] {aMediaColumn}, null, null, null);
	            if (cursor != null && cursor.moveToFirst()) {
	            	res = cursor.getString(0);
	            }
	            if (cursor != null) {
	                cursor.close();
	            }
	        } else if (_uri != null) {
	            res = _uri.getPath();
	        }
	        Log.d(TAG, "Chosen path = " + res);
	        return res;
	    }
	
	/**
	 * Finds the MediaStore files URI for filePath by its _data column. The caller's provider, or
	 * the default one, is queried with the extra htc_type column; if that query throws or returns
	 * no cursor, it is repeated against the platform files table without that column. On a match,
	 * outProps (when given) receives orientation and htc_type, and the external files URI with the
	 * row's id is returned; otherwise the result is null.
	 */
	public static Uri getFileContentUri(Context context, String filePath, Uri mpUri, Bundle outProps) {
		Log.d(TAG, "[getFileContentUri] filePath = "+filePath);
		Uri contentUri = null;
		Cursor cursor = null;
		try {
			String[] hTCProjection = {MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION, "htc_type"};
			String[] oldProjection = {MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION};
			if (mpUri == null) {
				mpUri = ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI;
			}
			try {
				cursor = context.getContentResolver().query(mpUri, hTCProjection, "_data=? ", new String[]{filePath}, null);
				// Turning a null cursor into an exception sends it through the same fallback as a
				// query that fails.
				if (cursor == null) throw new SQLException("Fail to create cursor from: " + mpUri);
			} catch (Throwable e) {
				LOG.log(Level.INFO, "Using android MediaProvider to query cover info: " + e.getLocalizedMessage());
				cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), oldProjection, "_data=? ", new String[]{filePath}, null);
			}

			Log.d(TAG, "[getImageContentUri] cursor " + cursor);
			if (cursor != null && cursor.moveToFirst()) {
				int _id_index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
				long id = cursor.getLong(_id_index);
				if (outProps != null) {
					outProps.putInt("orientation", cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)));
					// getColumnIndex returns -1 when the column is absent, which is always the
					// case after the fallback query, so htc_type is then stored as 0.
					int htcType = cursor.getColumnIndex("htc_type");
					if (htcType != -1) outProps.putInt("htc_type", cursor.getInt(htcType));
					else outProps.putInt("htc_type", 0);
				}
				contentUri = MediaStore.Files.getContentUri("external",id);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return contentUri;
	}
	
	/**
	 * Batch form of getFileContentUri: one query matches all paths through an IN clause and yields
	 * a URI for each matching row. The array follows the cursor's row order rather than filePaths,
	 * and it is shorter when some paths are not indexed; no match gives null. outProps is not
	 * filled here.
	 */
	public static Uri[] getFileContentUris(Context context, List<String> filePaths, Uri mpUri, Bundle outProps) {
		if (context == null) {
			LOG.log(Level.WARNING, "[getFileContentUris] context is null");
			return null;
		}

		Uri[] result = null;
		Cursor cursor = null;
		try {
			String[] hTCProjection = {MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION, "htc_type"};
			String[] oldProjection = {MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION};
			if (mpUri == null) {
				mpUri = ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI;
			}
			StringBuilder selection = new StringBuilder();
			try {
				// One placeholder per path keeps the paths as bound arguments: three paths give
				// "_data in (?,?,?)".
				selection.append( MediaStore.MediaColumns.DATA + " in (");
				for(int index=0; index<filePaths.size(); index++){
					String filePath = filePaths.get(index);
					selection.append("?");
					if(index<filePaths.size()-1){
						selection.append(",");
					}
				}
				selection.append(")");
				
				LOG.log(Level.INFO, "[getFileContentUris] selection: " + selection.toString());
				cursor = context.getContentResolver().query(mpUri, hTCProjection, selection.toString(), filePaths.toArray(new String[filePaths.size()]), null);
				if (cursor == null) throw new SQLException("Fail to create cursor from: " + mpUri);
			} catch (Throwable e) {
				LOG.log(Level.INFO, "Using android MediaProvider to query cover info: " + e.getLocalizedMessage());
				cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), oldProjection, selection.toString(), filePaths.toArray(new String[filePaths.size()]), null);
			}

			if (cursor != null && cursor.moveToFirst()) {
				// Sized by the row count rather than by filePaths.size(), because paths without an
				// index entry return no row.
				result = new Uri[cursor.getCount()];
				
				for(int index=0; index<result.length; index++){
					int _id_index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
					long id = cursor.getLong(_id_index);
					result[index] = MediaStore.Files.getContentUri("external",id);
					cursor.moveToNext();
				}
				
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}
	
	
	
	/**
	 * Get URI of local shared contents 
	 * */
	public static Uri[] getSharedLocalContent(Context context){
		// Returns URIs for the items that the current project uses but that are not part of the
		// collaborate event's media, resolved through the current FragmentInput's provider.
		// Returns null when there is no event, no project, or no matching row.
		Uri[] localSelectedUris = null;
		CollaborateEvent collaborateEvent = FragmentInput.getCurrent().getCollaborateEvent();
		VideoEditorProject project = HighlightViewManager.getVideoProject();
		if(collaborateEvent == null || project == null){
			Log.d(TAG, "[getSharedLocalContent] collaborateEvent == null || project == null");
		}else{
			
		    // Collect the paths of the shared items.
		    ArrayList<String> sharedItemPathList = new ArrayList<String>();
			for(MediaItem item: collaborateEvent.getAllMediaItems()){
				String path = item.getPath();
				sharedItemPathList.add(path);
			}
			
			// Find out the local items which are selected.
			ArrayList<String> localItemPathList = new ArrayList<String>();
			// Membership is tested with ArrayList.contains, so paths must match exactly as
			// strings.
			for(com.android.media.videoeditor.MediaItem item : project.getVideoEditor().getAllMediaItems()){
				String path = item.getFilename();
				if(sharedItemPathList.contains(path)){
					// The item was shared and selected, so ignore this item. 
				}else{
					// Local item must be shared
					localItemPathList.add(path);
					Log.d(TAG, "[getSharedLocalContent] local item path: "+path);
				}
			}
			
			// Retrieve URI from local paths
			Uri mpUri = ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI;
			// The provider URI stays at the default only when no FragmentInput is current.
			if(FragmentInput.getCurrent() != null){
				mpUri = FragmentInput.getCurrent().getMediaProviderUri();
			}
			localSelectedUris = getFileContentUris(context, localItemPathList, mpUri,null);

			if(localSelectedUris != null){
				for(Uri uri: localSelectedUris){
					Log.d(TAG, "[getSharedLocalContent] localSelectedUris uri: "+uri);
				}
			}else{
				Log.d(TAG, "[getSharedLocalContent] localSelectedUris is null");
			}
		}
		return localSelectedUris;
	}
	
	
	/**
	 * Indexes into the array returned by getTrackInfoByUri; TRACK_INFO_COUNT is the array's
	 * length.
	 */
	static public int TRACK_INFO_TITLE = 0;
	static public int TRACK_INFO_ARTIST = 1;
	static public int TRACK_INFO_ABLUM_ID = 2;
	static public int TRACK_INFO_COUNT = 3;
	
	/**
	 * Returns the title, artist and album id of an audio file, looked up in MediaStore by its
	 * _data column through a LIKE match; only the first row is used. Artist and album id stay null
	 * when nothing matches, and the title then falls back to the theme name for that path and
	 * finally to a localized unknown-title string. A null context or path returns an array of
	 * three nulls.
	 */
	public static String[] getTrackInfoByUri(Context context,String filePath) {
        String[] ret = new String[TRACK_INFO_COUNT];
        if(context == null) return ret;
		String path = filePath;
		if(path==null){
			return ret;
		}
		Log.d(TAG, "getTrackInfoByUri path:"+path);
		String title = null;
		String artist = null;
		String albumid = null;
		String[] projection = new String[] {
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.DATA };
		Cursor c = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Audio.Media.DATA + " LIKE ?", new String[] { path },
				null);
		if (c != null
				&& c.getCount() > 0) {
			c.moveToFirst();
			// Checks only for the title column; the other two are read through
			// getColumnIndexOrThrow, which throws if they are absent.
			if (c.getColumnIndex(MediaStore.Audio.Media.TITLE) != -1) {
				title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				albumid = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
			}
		}
		if (c != null) {
			c.close();
			c = null;
		}
		if(title == null) {
			title = ZeroTheme.queryThemeNameByPath(path);
			if(title == null) {
				title = context.getResources().getString(R.string.hint_unknown_music_title);
			}
		}

        Log.d(TAG, "getTrackInfo: title=" + title + ", artist=" + artist + ", album id=" + albumid);
        
        ret[TRACK_INFO_ARTIST] = artist;
        ret[TRACK_INFO_TITLE] = title;
        ret[TRACK_INFO_ABLUM_ID] = albumid;
        return ret;
	}

	/**
	 * Makes two lookups: the song's album id from the audio table, then that album's art path from
	 * the albums table, parsed as a URI. Returns null when there is no row, the album id is empty,
	 * the art column is null, or any exception is thrown, which is logged. context is cast to
	 * Activity, so any other Context type ends in a logged ClassCastException and a null result.
	 */
	public static Uri getAlbumArtBySong(Context context,String filePath) {
		Cursor cursor = null;
		Cursor check = null;
		try {
			String dataPath = MediaStore.Audio.Media.DATA;
			String[] projection = new String[] { MediaStore.Audio.Media.ALBUM_ID, dataPath };
			Log.d(TAG, "getAlbumArtBySong path:"+filePath);
			
			cursor = ((Activity)context).getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, dataPath + " LIKE ?", new String[] { filePath }, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				
				int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
				String albumIdStr = cursor.getString(albumColumn);
				
				// If the audio file is not in album, e.g. FLAC with wrong title settings, 
				// the albumIdStr will be empty and we should return null.
				if (TextUtils.isEmpty(albumIdStr))
					return null;
				
				// Long.valueOf throws NumberFormatException for a non-numeric id, which the catch
				// below turns into null.
				Long albumId = Long.valueOf(albumIdStr);
				Log.d(TAG, "albumId=" + albumId);
				String[] projection2 = new String[] {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART};
				
				
				check = ((Activity)context).getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection2, MediaStore.Audio.Albums._ID + "=" + albumId, null, null);
				
				if (check != null && check.moveToFirst()) {
					String uri1 = check.getString(check.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
					Log.d(TAG, "getAlbumArtUriFromPath uri=" + uri1);
					if(uri1 == null) {
						return null;
					} else {
						return Uri.parse(uri1);
					}
				}
			}
		} catch(Exception e) {
			Log.w(TAG, "cannot getAlbumArtBySong:" + e.getMessage(), e);
		} finally {
			CommonUtils.closecursor(check);
			CommonUtils.closecursor(cursor);
		}
		return null;
	}
	
	
	/**
	 * Append Intent of export zero for sharing content via flickr.
	 */
	
	public static final String SHARE_TO_FLICKR = "com.htc.socialnetwork.flickr";
	/**
	 * Only when the intent targets the SHARE_TO_FLICKR package is its action switched to the
	 * multiple-send action. The same intent object is returned, whether or not it was changed; a
	 * null intent, or one without a component, passes through untouched.
	 */
	public static Intent appendAdditionalInfoForShareViaFlickr(Intent shareIntent,String exportFile) {
		if(shareIntent != null){
			ComponentName componentName = shareIntent.getComponent();
			if(componentName != null){
				String packageName = componentName.getPackageName();
				if(packageName != null){
					if(packageName.equals(SHARE_TO_FLICKR)){
						shareIntent.setAction("htc.intent.action.SEND_MULTIPLE");
					}
				}
			}
		}
		return shareIntent;
	}

	/**
	 * Reads the named file from the recent-music folder and returns its text, with a newline after
	 * each line. Any failure, including a file that does not exist, is logged and returns what was
	 * read so far, often an empty string.
	 */
	public static String readRecentMusicFromSDCard(Context mContext, String EventId, String fileName) {
        String aBuffer = "";
        BufferedReader myReader = null;
        try
        {
            File myFile = new File(FileUtils.getRecentMusicRootDir(mContext) + File.separator+File.separator+fileName);
            Log.d(TAG, "project absolutePath = "+myFile.getAbsolutePath());
            FileInputStream fIn = new FileInputStream(myFile);
            myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow = "";
            while ((aDataRow = myReader.readLine()) != null) 
            {
                aBuffer += aDataRow + "\n";
            }
            myReader.close();
 
        }catch(Exception e){
        	Log.d(TAG, "read RecentMusic Exception="+e.toString());
        	return aBuffer;
        } finally {
        	if (myReader != null) {
        		try {
        			myReader.close();
        		} catch (IOException ioe) {
        			Log.d(TAG, "read RecentMusic Exception="+ioe.toString());
        		}
        	}
        }
        Log.d(TAG, "RecentMusic (read) in sdcard = "+aBuffer);
       return aBuffer;
	}

	/**
	 * Writes one ';'-prefixed entry per track, with its fields joined by '_': path, gain mode,
	 * suggested start, start time and end time. Example: path a.mp3, gain 1, suggested 0, start
	 * 1000 and end 5000 give ";a.mp3_1_0_1000_5000". The parallel lists must be at least as long
	 * as data, or get throws IndexOutOfBoundsException. Null data writes nothing, and write errors
	 * are only logged.
	 */
	public static void saveRecentMusic2SDCard(Context mContext, String EventId, String fileName,ArrayList<String> data,ArrayList<Integer> mMusicGainMode,ArrayList<Long> mSuggestStartPos, ArrayList<Long> mMusicStartTimeMs, ArrayList<Long> mMusicEndTimeMs){
		if(data == null) return;
		String txtData = "";
		for(int idx=0; idx<data.size(); idx++) {
			
        	txtData+=";"+data.get(idx)+"_"+String.valueOf(mMusicGainMode.get(idx))+"_"+String.valueOf(mSuggestStartPos.get(idx))+"_"+mMusicStartTimeMs.get(idx).toString()+"_"+mMusicEndTimeMs.get(idx).toString();
        
		}
		Log.d(TAG, "[devtrim]RecentMusic (save) in sdcard = "+txtData);
		Log.d(TAG, "RecentMusic (save) in sdcard = "+txtData);
        OutputStreamWriter myOutWriter = null;
        try{
 
           File myFile = new File(FileUtils.getRecentMusicRootDir(mContext) + File.separator+File.separator+fileName);
           Log.d(TAG, "project absolutePath = "+myFile.getAbsolutePath());
           // createNewFile only makes sure the file exists; FileOutputStream then truncates any
           // old content.
           myFile.createNewFile();
           FileOutputStream fOut = new FileOutputStream(myFile);
           myOutWriter = new OutputStreamWriter(fOut);
 
           myOutWriter.append(txtData);
 
           myOutWriter.close();
 
           fOut.close();
 
        }catch(Exception e){
        	Log.d(TAG, "write RecentMusic Exception="+e.toString());
        } finally {
        	if (myOutWriter != null) {
        		try {
        			myOutWriter.close();
        		} catch (IOException ioe) {
        			Log.d(TAG, "write RecentMusic Exception="+ioe.toString());
        		}
        	}
        }
	}
	
	
	/**
	 * Per-thread map from lock file to whether this thread currently holds it; it makes
	 * enterAccessFileSection reentrant for the holding thread.
	 */
	private static final ThreadLocal<HashMap<File, Boolean>> mAccessFileThreadLockMap = 
			new ThreadLocal<HashMap<File, Boolean>>();
	/**
	 * Maps each lock file to the per-thread map of the thread that last acquired it, so a release
	 * on any thread clears that thread's flag. It is shared across threads and is only touched
	 * inside the static synchronized helpers.
	 */
	private static final HashMap<File, Map<File, Boolean>> mAccessFileInitialLockThread = 
			new HashMap<File, Map<File,Boolean>>();
	
	/**
	 * Returns this thread's previous flag for lockFile (false if never set) and stores b in its
	 * place, creating the thread's map on first use. It also records this thread's map as the
	 * owner of lockFile. Because both helpers are static synchronized, this is atomic with respect
	 * to fileLockReleased.
	 */
	private static synchronized boolean getAndSetThreadAccquireFileLock(File lockFile, boolean b) {
		HashMap<File, Boolean> lockMap = mAccessFileThreadLockMap.get();
		boolean ret = false;
		if (lockMap != null) {
			Boolean result = lockMap.get(lockFile);
			if (result != null) ret = result;
		} else {
			lockMap = new HashMap<File, Boolean>();
			mAccessFileThreadLockMap.set(lockMap);
		}
		mAccessFileInitialLockThread.put(lockFile, lockMap);
		lockMap.put(lockFile, b);
		return ret;
	}
	
	/**
	 * Clears the held flag in the map of the thread that last acquired lockFile, falling back to
	 * the calling thread's map when no owner was recorded.
	 */
	private static synchronized void fileLockReleased(File lockFile) {
		Map<File, Boolean> lockMap = mAccessFileInitialLockThread.get(lockFile);
		if (lockMap == null) lockMap = mAccessFileThreadLockMap.get();
		if (lockMap != null) lockMap.put(lockFile, false);
	}
	
	/**
	 * Enters a critical section guarded by the existence of lockFile on disk. A thread that
	 * already holds it returns at once. Otherwise the thread polls until it can create the file,
	 * for at most timeoutSeconds. After the wait, whether the file was won or time ran out, the
	 * file is created or its timestamp refreshed, and the caller proceeds as holder. Each call
	 * should be followed by exitAccessFileSection.
	 */
	public static void enterAccessFileSection(File lockFile, double timeoutSeconds, boolean lastModifiedRetry) throws InterruptedException, IOException {
		// The flag is set to true before the file is actually won, so the thread counts as holder
		// from here on, including after a timeout.
		if (getAndSetThreadAccquireFileLock(lockFile, true)) { 
			LOG.log(Level.INFO, "Current thread already acquires file lock, thread = " + Thread.currentThread() + ", lockFile = " + lockFile);
		} else {
			// A null lockFile still passes through the flag map above, where HashMap accepts a
			// null key, and then skips all file handling.
			if (lockFile == null) return;
			// Synchronizing on the File object serialises threads only when they pass the same
			// instance; equal paths held in different File objects rely on the file alone.
			synchronized (lockFile) {
				double start = ViewUtils.getSeconds();
				LOG.log(Level.INFO, "enterAccessFileSection, " + (System.currentTimeMillis() - lockFile.lastModified()));
				
				// Wait while another holder's file exists, or another holder creates it first, for
				// at most timeoutSeconds. With lastModifiedRetry, a file not touched within the
				// timeout is treated as stale and the wait ends early.
				while ((lockFile.exists() || !lockFile.createNewFile()) &&
						(!lastModifiedRetry || System.currentTimeMillis() - lockFile.lastModified() < timeoutSeconds * 1000) && 
						ViewUtils.getSeconds() - start < timeoutSeconds) {
					// Each poll sleeps for a tenth of the timeout: with timeoutSeconds = 5, each
					// sleep lasts 500 ms, so the file is checked about ten times before the wait
					// gives up.
					Thread.sleep(Math.round(timeoutSeconds * 100));
					LOG.log(Level.INFO, "Wait lockFile: " + (ViewUtils.getSeconds() - start) + " seconds");
				}
				// After a successful creation, the file only gets its timestamp refreshed; after a
				// timeout with no file present, it is created here. Refreshing the timestamp keeps
				// other waiters that use lastModifiedRetry from treating the file as stale.
				if (lockFile.exists()) {
					lockFile.setLastModified(System.currentTimeMillis());
				} else {
					lockFile.createNewFile();
				}
			}
		}
	}
	
	/**
	 * Deletes the lock file, falling back to deleteOnExit, and clears the holder flag. The flag is
	 * a boolean, not a count, so one exit releases the section even after nested enters on the
	 * same thread.
	 */
	public static void exitAccessFileSection(File lockFile) {
		if (lockFile != null) {
			if (!lockFile.delete()) lockFile.deleteOnExit();
			fileLockReleased(lockFile);
		}
		LOG.log(Level.INFO, "exitAccessFileSection");
	}
	
	/**
	 * Returns null without a project or editor. For any outro value other than ZERO_THEME_OUTRO_NONE, the last
	 * media item is left out of the list.
	 */
	public static ArrayList<PlayListItem> getPlayListUri3(Context context, VideoEditorProject project) {
		ArrayList<PlayListItem> playLists = null;
		if (project == null || project.getVideoEditor() == null) return null;
		playLists = new ArrayList<PlayListItem>();
		LOG.log(Level.INFO, "Start to getPlayListUri3");
		List<com.android.media.videoeditor.MediaItem> mediaItems = project.getVideoEditor().getAllMediaItems();
		ZeroTheme theme = new ZeroTheme(project.getZTheme());
		// When the theme has an outro, the count drops by one so that the loop never reads the
		// last item; with zero or one item and an outro, the result is empty.
		int count = mediaItems.size();
		if (theme.getOutro() != ZeroTheme.ZERO_THEME_OUTRO_NONE) {
			count--;
		}
		// Holding the list's monitor keeps other code that synchronizes on the same list from
		// changing it during the copy.
		synchronized (mediaItems) {
			for (int i = 0; i< count ; i++) {
				com.android.media.videoeditor.MediaItem mm = mediaItems.get(i);
				MediaArtistNativeHelper.ClipSettings cs = mm.getClipSettings();
				// The timeline duration is cast to int; the begin and end cut times come from the
				// clip settings.
				PlayListItem pl = new PlayListItem(mm.getFilename(),mm.getRenderingMode(),(int)mm.getTimelineDuration(),cs.beginCutTime,cs.endCutTime);
				playLists.add(pl);
			}
		}
		// Logs the size of the full media list, which includes any item left out for the outro.
		LOG.log(Level.INFO, "The length of playlist: " +  mediaItems.size());
		return playLists;
	}
	
	/**
	 * Gathers everything the export needs from the project, passes it to the twelve-argument
	 * getExportInfo, then adds the mute state and the two XML strings. Duration is converted to
	 * whole seconds by integer division: 65,900 gives 65. Title, source app and event name come
	 * from the current FragmentInput, so without one they stay null.
	 */
	public static Bundle getExportInfo(Context context, VideoEditorProject project, String script_json, String projectXML, String editorXML) {
		long duration = project.getProjectDuration();
		ArrayList<PlayListItem> uris = getPlayListUri3(context, project);
		LOG.log(Level.INFO, "ExportZero/ShareZero getPlayListUri2 = " + uris);
		String coverPath = project.getCoverPath();
        String theme_name = project.getZTheme();
        String ce_event_id = null;
        String event_name = null;
        String title = null;
        if (FragmentInput.getCurrent() != null) {
        	title = project.getTitle();
        	
        	String is_from = FragmentInput.getCurrent().getFromApp();
        	// Only the app source "zero" together with a collaborate event supplies an event id;
        	// "gallery", "prism" and any other value leave it null.
        	if(is_from != null){
        		if(is_from.equals("gallery")){
        			ce_event_id = null;
        		}else if(is_from.equals("prism")){
        			ce_event_id = null;
        		}else if(is_from.equals("zero") && FragmentInput.getCurrent().getCollaborateEvent() != null){
        			ce_event_id = FragmentInput.getCurrent().getCollaborateEvent().getCollaborateId();
        		}
        	}
        	event_name = (String)FragmentInput.getCurrent().getEventValue(3);
        }
        LOG.log(Level.INFO, "asyncShare coverPath = " + coverPath);
        
        String music_path = project.getUserSelectedMusic();
        int music_start = (int) project.getMusicStartTime();
        int music_end = (int) project.getMusicEndTime();
        
        LOG.log(Level.INFO, "[ETester]asyncShare getMusicStartTime() = " + music_start + " getMusicEndTime() = " + music_end);
        
        LOG.log(Level.INFO, "[ETester]asyncShare ++ music_path = " + music_path);
        // Without a user-chosen track, the theme's default track path is used; if resolving it
        // throws, music_path stays null.
        if (music_path == null) {
        	ZeroTheme theme = ZeroTheme.getZeroTheme(theme_name);
        	try {
				music_path = FileUtils.getAudioTrackFilename(theme.getId());
			} catch (FileNotFoundException e) {
				LOG.log(Level.INFO, "FileNotFoundException = " + e);
			} catch (IOException e) {
				LOG.log(Level.INFO, "IOException = " + e);
			}
        }

        LOG.log(Level.INFO, "[ETester]asyncShare -- music_path = " + music_path);
        Bundle b = getExportInfo(context, uris, duration / 1000, coverPath, title, theme_name, script_json, music_path, music_start,music_end, ce_event_id, event_name);
        // audio_included is the inverse of the project's video-audio mute flag.
        b.putBoolean("audio_included", !project.getVideoAudioMute());
        try {
        	b.putString("project", projectXML);
        	b.putString("videoeditor", editorXML);
        } catch (Exception e) {
        	LOG.log(Level.WARNING, null, e);
        }
        return b;
	}
	
	/**
	 * Finds key's value in infos and parses it as an int, in hex when it starts with a lower-case
	 * "0x". Example: the line "Width: 0x1E0" with key "width" gives 480, since case is ignored,
	 * and "Width: 480" also gives 480. A key that is not found, or a value that does not parse,
	 * returns -1.
	 */
	public static int converNumberStringForKey(String[] infos, String key) {
		String nstr = convertValueForKey(infos, key);
		int result = -1;
		if (nstr != null) {
			int radix = 10;
			if (nstr.startsWith("0x")) {
				radix = 16;
				nstr = nstr.substring(2);
			}
			try {
				result = Integer.valueOf(nstr, radix);
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}
	
	/**
	 * Returns the text after "<key><tabs>: " on the first line that matches in full, ignoring
	 * case, or null when no line matches. key is inserted into the regex unquoted, so any regex
	 * metacharacters in it take effect.
	 */
	private static String convertValueForKey(String[] lines, String key) {
		Pattern pattern = Pattern.compile("(?i)" + key + "\t*: (.*)");
		String value = null;
		for (String line : lines) {
			Matcher m = pattern.matcher(line);
			if (m.matches()) {
				value = m.group(1);
				break;
			}
		}
		return value;
	}
	
	/**
	 * Reads file as UTF-8 and returns its text with a newline after every line, including the
	 * last. Errors are logged, not thrown: a file that cannot be opened yields an empty string,
	 * and a read error yields the text read so far.
	 */
	public static String loadTextFile(File file) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8")));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (FileNotFoundException e) {
            LOG.log(Level.WARNING, null, e);
		} catch (IOException e) {
            LOG.log(Level.WARNING, null, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
		            LOG.log(Level.WARNING, null, e);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Replaces file with text in UTF-8. Only the immediate parent folder is created (mkdir, not
	 * mkdirs), so a deeper path that does not exist fails at createNewFile. Errors are logged, not
	 * thrown, so the caller cannot tell whether the write happened.
	 */
	public static void writeTextToFile(File file, String text) {
		BufferedWriter writer = null;
		try {
			if(file.exists()) file.delete();
			file.getParentFile().mkdir();
			file.createNewFile();
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")));
			writer.append(text);
		} catch (FileNotFoundException e) {
            LOG.log(Level.WARNING, null, e);
		} catch (IOException e) {
            LOG.log(Level.WARNING, null, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
		            LOG.log(Level.WARNING, null, e);
				}
			}
		}
	}
	
	/**
	 * A valid bundle carries the script, project and videoeditor strings that writeExportInfoToXML
	 * writes out; the two getExportInfo methods together fill them.
	 */
	public static boolean isValidExportBundle(Bundle bundle) {
		return bundle != null && bundle.containsKey("script") && bundle.containsKey("project") && bundle.containsKey("videoeditor");
	}
	
	/**
	 * Writes the three bundle strings to metadata.xml, videoeditor.xml and script.json in
	 * projectPath. A true result only means the bundle had all three keys, since writeTextToFile
	 * logs its own failures.
	 */
	public static boolean writeExportInfoToXML(String projectPath, Bundle bundle) throws IOException {
		boolean result;
		if (isValidExportBundle(bundle)) {
			File projectXML = new File(projectPath, "metadata.xml"), 
					videoeditorXML = new File(projectPath, "videoeditor.xml"),
					scriptJSON = new File(projectPath, "script.json");
			writeTextToFile(projectXML, bundle.getString("project"));
			writeTextToFile(videoeditorXML, bundle.getString("videoeditor"));
			writeTextToFile(scriptJSON, bundle.getString("script"));
			result = true;
		} else {
			LOG.log(Level.INFO, "Not a valid bundle for deserializing project info: " + bundle);
			result = false;
		}
		return result;
	}
	
	/**
	 * Packs the export data into a Bundle. The playlist is serialized with Gson as JSON under
	 * Intent.EXTRA_STREAM, the title is stored both as title and as collection_title_prism, and
	 * event_id is added only when it is non-null. A null context returns an empty bundle.
	 */
	public static Bundle getExportInfo(Context context, ArrayList<PlayListItem> uris, long durationInSec, String coverPath, String title,
			String theme_name, String script_json, String music_path, int music_start, int music_end, String event_id, String event_name) {
        Bundle b = new Bundle();
        if(context==null){
        	LOG.log(Level.INFO, "going to launchBroadcastOnZero, but context == null");
        }else{
        	Gson gson = new Gson();
			String json = gson.toJson(uris);
        	b.putString(Intent.EXTRA_STREAM, json);
        	b.putString("caller", "zero");
            b.putString("theme",theme_name);
            b.putString("script",script_json);
            b.putString("event_name", event_name);
            b.putString("music",music_path);
            b.putInt("music_start",music_start);
            b.putInt("music_end",music_end);
            b.putString("title",title);
            b.putString("collection_cover_path_prism", coverPath);
            b.putString("collection_title_prism", title);
            LOG.log(Level.INFO, "launchBroadcastOnZero event_id = " + event_id);
            if(event_id != null){
            	b.putString("event_id", event_id);
            }
		}
		return b;
	}
	
	/**
	 * Project folders named by hashStringBySHA512 hold a URL-safe Base64 event id; the name is
	 * decoded and checked for the _PRISM_EVENT_ prefix. Base64.decode throws
	 * IllegalArgumentException for a name that is not valid Base64.
	 */
	public static boolean isPrismEvent(String projectPath) {
		File file = new File(projectPath);
		Charset charset = Charset.forName("UTF-8");
		String decode = new String(Base64.decode(file.getName().getBytes(charset), Base64.URL_SAFE), charset);
		return decode.startsWith("_PRISM_EVENT_");
	}
	
	// Checks whether the project folder name decodes to the new collaborate event id.
	public static boolean isNewCollabrationEventProject(String projectPath){
		String decode = decodeEventId(projectPath);
		return "new_collaborator_event_from_dcim".equals(decode);
	}
	
	/**
	 * Exact match after decoding; a prefix or a different letter case does not count.
	 */
	public static boolean isNewRemixCollabrationEventProject(String projectPath){
		String decode = decodeEventId(projectPath);
		return "new_remix_collaborator_event".equals(decode);
	}
	
	/**
	 * Decodes the last path component from URL-safe Base64 into UTF-8 text; invalid Base64 makes
	 * Base64.decode throw IllegalArgumentException.
	 */
	private static String decodeEventId(String projectPath){
		File file = new File(projectPath);
		Charset charset = Charset.forName("UTF-8");
		String decode = new String(Base64.decode(file.getName().getBytes(charset), Base64.URL_SAFE), charset);
		return decode;
	}
	
	/**
	 * Compares a raw event id, not yet encoded, with the marker value that
	 * isNewCollabrationEventProject looks for after decoding.
	 */
	public static boolean isNewCollabrationEventId(String eventId){
		return "new_collaborator_event_from_dcim".equals(eventId);
	}
	
	
	/**
	 * Same decoding as decodeEventId, compared with new_collaborator_event_from_gc.
	 */
	public static boolean isNewEventFromGCProject(String projectPath){
		File file = new File(projectPath);
		Charset charset = Charset.forName("UTF-8");
		String decode = new String(Base64.decode(file.getName().getBytes(charset), Base64.URL_SAFE), charset);
		return "new_collaborator_event_from_gc".equals(decode);
	}
	
	/**
	 * True when the project folder for the current collection holds ContentPicker's no-content
	 * indicator file. The folder is found under the projects root by encoding the collection id
	 * with hashStringBySHA512. IO errors while resolving the root print a stack trace and give
	 * false.
	 */
	public static boolean isUserDeselectAllContent(Context context){
		boolean result = false;
		try {
			if(FragmentInput.getCurrent().getCollectionID() != null){
				String projectRootFolders = FileUtils.getProjectsRootDir(context).getAbsolutePath();
				String eventFileName = FileUtils.hashStringBySHA512(FragmentInput.getCurrent().getCollectionID(), null);
				if(eventFileName != null){
					String projectPath = projectRootFolders + File.separator + eventFileName;
					File file = new File(projectPath, ContentPicker.NO_CONTENT_INDICATOR_FILE_NAME);
					if(file.exists()){
						result = true;
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Formats lTime in one of three patterns chosen from the system date_format setting.
	 * Month-first settings give MM/d/yyyy and day-first settings give d/MM/yyyy; year-first, unset
	 * and any unlisted format give yyyy/MM/d. Example: the setting "EE, d MMM yyyy" selects
	 * d/MM/yyyy.
	 */
	public static String getEventDateString(Context context, long lTime){
		
		 Timestamp timestamp = new Timestamp(lTime);
		 String szFormat = "yyyy/MM/d";
	        String systemFormat;
	        if((systemFormat = Settings.System.getString(context.getContentResolver(), "date_format")) == null) {
	        	szFormat = "yyyy/MM/d";
	        } else if("MM/d/yyyy".equals(systemFormat) || "EE, MMM d, yyyy".equals(systemFormat)) {
	        	szFormat = "MM/d/yyyy";
	        } else if("d/MM/yyyy".equals(systemFormat) || "EE, d MMM yyyy".equals(systemFormat)) {
	        	szFormat = "d/MM/yyyy";
	        } else if("yyyy/MM/d".equals(systemFormat) || "yyyy MMM d, EE".equals(systemFormat)) {
	        	szFormat = "yyyy/MM/d";
	        }
	        String szDate;
	        szDate = DateFormat.format(szFormat, timestamp.getTime()).toString();
	        Log.d(TAG, "getEventDateString szDate = "+szDate+" szFormat = "+szFormat);
	 return szDate;
	}

	/**
	 * Builds an OR list of _id matches from the last path segment of each URI: [.../files/12,
	 * .../files/34] gives "_id = 12 OR _id = 34". A URI with no '/', or one ending in '/', adds no
	 * match. Null or empty input returns null, not an empty string.
	 */
	public static String createSQLWhereByContentUri(ArrayList<Uri> uris) {
		String sQLWhere = "";
		if(uris == null || uris.size() == 0){
			sQLWhere = null;
		}else{
			for(int index=0; index<uris.size(); index++){
				String uri = uris.get(index).toString();
				int lastIndex = uri.lastIndexOf("/");
				if(lastIndex != -1 && lastIndex != uri.length()-1){
					String iDstring = uri.substring(lastIndex+1);
					sQLWhere += MediaStore.Files.FileColumns._ID + " = " + iDstring;
					
					if(index != uris.size()-1){
						sQLWhere += " OR ";
					}
				}
			}
			Log.d(TAG, "TESTERXXX debug createSQLWhereByContentUri = "+sQLWhere);
		}
		return sQLWhere;
	}
	
	/**
	 * Builds an OR list of _data equality tests: ["/a/b.mp4", "/c.mp4"] gives "_data = '/a/b.mp4'
	 * OR _data = '/c.mp4'". A null entry produces "_data = null". Null or empty input returns
	 * null.
	 */
	public static String createSQLWhereByContentPath(ArrayList<String> paths) {
		String sQLWhere = "";
		if(paths == null || paths.size() == 0){
			sQLWhere = null;
		}else{
			for(int index=0; index<paths.size(); index++){
				String path = paths.get(index);
				// Paths are quoted as SQL string literals.
				sQLWhere += MediaStore.Files.FileColumns.DATA+ " = " + (path != null ? DatabaseUtils.sqlEscapeString(path) : path);
				
				if(index != paths.size()-1){
					sQLWhere += " OR ";
				}
			}
			Log.d(TAG, "TESTERXXX debug createSQLWhereByContentPath = "+sQLWhere);
		}
		return sQLWhere;
	}
	/**
	 * True only when theme appears, by exact String.equals, in ZeroTheme's supported list, has a
	 * music filename, and its <name>.mp3 exists in the music folder and is larger than
	 * DEFAULT_MUSIC_TRACK_SIZE_IN_KB.
	 */
	public static boolean isThemeMsuicValid(String theme) {
		boolean check = false;
		Log.d(TAG, "isThemeMsuicValid, check "+theme+" is support theme or not");
		boolean isSupport = false;
		String[] zeroThemes = ZeroTheme.getSupportZeroTheme();

		for(int i = 0; i < zeroThemes.length; i++) {
			if(zeroThemes[i].equals(theme)) {
				isSupport = true;
				break;
			}
		}
		if(isSupport) {
			Log.d(TAG, "isThemeMsuicValid, check resource of "+theme+" is ready or not");
			ZeroTheme themeInstance = new ZeroTheme(theme);
			String musicFile = themeInstance.getMusicFilename();
			if(musicFile != null) {
				musicFile = musicFile + ".mp3";
			} else {
				// not found
				return false;
			}
			File mFile = new File(FileUtils.getMusicRootDir(), musicFile);
			
			Log.d(TAG, "isThemeResourceReady, check theme default music path="+musicFile);
			// File.length() is in bytes, so the threshold here is 500,000 bytes; a smaller file
			// counts as not ready.
			if(mFile != null && mFile.exists() && mFile.length() > DEFAULT_MUSIC_TRACK_SIZE_IN_KB) {
				Log.d(TAG, "isThemeMsuicValid, check theme default music length="+mFile.length());
				check = true;
			}
		}
		
		return check;
	}
	/**
	 * Size threshold used by isThemeMsuicValid, compared against File.length() in bytes. It is
	 * public and not final, so other code can change it at run time.
	 */
	public static int DEFAULT_MUSIC_TRACK_SIZE_IN_KB = 500000;

}
