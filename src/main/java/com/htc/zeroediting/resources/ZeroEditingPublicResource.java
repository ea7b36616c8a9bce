/*
 * Keeps on-disk copies of the app's raw resources in step with the installed resource package.
 * checkResources walks the int fields of this class by reflection and splits each name into a type
 * prefix, a folder and a file name. It then either extracts a zip resource through unZipStream or
 * copies the raw file, skipping anything whose timestamp is within one second of the package's
 * last update time. PACKAGE_NAME is resolved once at class load, first from an optional helper
 * class and otherwise from the package of the R class.
 */
package com.htc.zeroediting.resources;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.htc.videohighlight.VideoHighlightContextWrapper;
import com.htc.zeroediting.R;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the raw resources declared as int fields of this class
 * (named suffix_folder_name) into the resource and music directories.
 */
public class ZeroEditingPublicResource {

    /**
     * Must stay above PACKAGE_NAME: static fields initialise in text order, and the PACKAGE_NAME
     * initializer calls queryPackageName, which uses both LOG and DEFAULT_PACKAGE_RESOURCE_CLASS,
     * so moving either below it would leave it null at that moment.
     */
    protected static final Logger LOG = Logger.getLogger(ZeroEditingPublicResource.class.getName());

    private static final Class<R> DEFAULT_PACKAGE_RESOURCE_CLASS = R.class;

    /**
     * Computed once when the class is first loaded and never changed; checkResources uses it for
     * the package info lookup when the context is not a VideoHighlightContextWrapper.
     */
    public static final String PACKAGE_NAME = queryPackageName("com.htc.videohighlights.resources");

    private static String queryPackageName(String exportPackageName) {
        String packageName;
        try {
            // optional helper class provided by a host application
            Class<? extends Object> klass = Class.forName(exportPackageName+".PackageResourceHelper"); //$NON-NLS-1$
            // The helper must declare a static no-argument getPackageName, because invoke is
            // called with a null receiver, which works only for a static method.
            Method method = klass.getDeclaredMethod("getPackageName"); //$NON-NLS-1$
            packageName = method.invoke(null).toString();

            LOG.log(Level.INFO, "Detect external package name: " + packageName); //$NON-NLS-1$
        } catch (Throwable e){
            // Catching Throwable means any failure falls back to the package that contains R: a
            // missing class, a missing or non-static method, or a null return that makes toString
            // throw.
            packageName = DEFAULT_PACKAGE_RESOURCE_CLASS.getPackage().getName();

            LOG.log(Level.INFO, "Using default package name: " + packageName); //$NON-NLS-1$
        }
        return packageName;
    }


    /**
     * Returns true when at least one non-zip file was copied or a text folder was cleared; zip
     * extraction never sets the result. NameNotFoundException escapes when the PackageManager
     * lookup cannot find PACKAGE_NAME, while reflection and resource lookup failures inside one
     * field are caught and logged so the other fields are still processed.
     */
    public static final boolean checkResources(Context inContext) throws FileNotFoundException, IOException, PackageManager.NameNotFoundException {

        //1. list all resource fields
        Field[] fields = ZeroEditingPublicResource.class.getDeclaredFields();

        //2. root folder of the resources
        File rootFile = FileUtils.getResourcesRootDir();

        File musicRootDir = FileUtils.getMusicRootDir();

        boolean fileUpdated = false;
        //create context of the resource package
        Context packageContext = ViewUtils.createVideoHighlightContext(inContext);
        PackageManager packageManager = inContext.getPackageManager();
        Resources resources = packageContext.getResources();
        //Get the package information, used for its last update time

        PackageInfo packageInfo = null;
        // A VideoHighlightContextWrapper supplies its own package info; otherwise the info is
        // looked up by PACKAGE_NAME.
        if(packageContext instanceof VideoHighlightContextWrapper){
            packageInfo = ((VideoHighlightContextWrapper)packageContext).getVideoHighlightPackageInfo(PackageManager.GET_CONFIGURATIONS);
        }else{
            packageInfo = packageManager.getPackageInfo(PACKAGE_NAME, PackageManager.GET_CONFIGURATIONS);
        }

        if( !musicRootDir.exists() ) {
            musicRootDir.mkdirs();
        }

        // Reference time for every freshness check below; it stays Long.MIN_VALUE only if no
        // package info was obtained.
        long lastUpdateTime = Long.MIN_VALUE;

        if( packageInfo != null ) {
            lastUpdateTime = packageInfo.lastUpdateTime;
            LOG.log(Level.INFO, "Last update package time:"+ DateFormat.getDateFormat(packageContext).format(new Date(lastUpdateTime)) );
        }

        for (Field field : fields) {
            // Only int fields are treated as resource ids, so LOG, the R class field and
            // PACKAGE_NAME are passed over.
            if(field.getType().equals(int.class)) {

                int id;

                //1. get file type
                String name = field.getName();
                int index = name.indexOf("_");

                // A name with no underscore has no prefix to split off, so it is logged and
                // skipped.
                if(index<0){
                    LOG.log(Level.WARNING, "Unparsable field name = "+name);
                    continue;
                }

                String suffixName = name.substring(0, index);

                // A zip resource is extracted as a whole and tracked by one .info stamp file in
                // its folder, not by the times of the extracted files.
                if (suffixName.equals("zip"))
                {
                    try {
                        long timePrev = System.currentTimeMillis();

                        // For a name such as "zip_fx_pack" the remainder after the prefix is
                        // "fx_pack", whose underscore is at 2, so folderIndex is 2 + 3 = 5 and the
                        // next line takes characters 4 to 5, giving "fx". A name with no second
                        // underscore gives an inverted range, and substring throws into the
                        // generic handler below.
                        int folderIndex = name.substring( suffixName.length()+1 ).indexOf("_") +suffixName.length();

                        String folderName = name.substring(index + 1, folderIndex + 1);  //get folder name

                        // This folder only holds the .info stamp; unZipStream writes entries
                        // relative to the resources root, not into this folder.
                        File parentFile = new File(rootFile, folderName);

                        if(!parentFile.exists()) {
                            parentFile.mkdirs();
                        }

                        //Step1. if no stamp file exist, create info and then initial unzip
                        //Step2, if stamp file exist, check file information, when time diff is over 1s, then unzip
                        File infoFile = new File(parentFile.getAbsolutePath(), ".info");
                        if (!infoFile.exists()) {
                            infoFile.createNewFile();//create file
                            // Zeroing the stamp before extracting means an extraction that fails
                            // or is cut short leaves an old time and is retried on the next call;
                            // the stamp takes the package time only after unZipStream reports
                            // success.
                            infoFile.setLastModified(0); // reset time to 0

                            InputStream unzipStream = ZeroEditingPublicResource.geStreamFromField(resources, field);

                            if (unZipStream(unzipStream)) {
                                infoFile.setLastModified(lastUpdateTime); // assign
                            }

                        }else{
                            // Re-extracts when the package is at least one second newer than the
                            // stamp: package time 5000 and stamp 3000 give 2000, which qualifies,
                            // while equal times give 0 and skip.
                            if (lastUpdateTime - infoFile.lastModified() >= TimeUnit.SECONDS.toMillis(1)) //folder needs unzip
                            {
                                infoFile.setLastModified(0); //reset time to 0

                                InputStream unzipStream = ZeroEditingPublicResource.geStreamFromField(resources, field);
                                if (unZipStream(unzipStream)) {
                                    infoFile.setLastModified(lastUpdateTime); // assign
                                }
                            }
                        }

                        long timeCurr = System.currentTimeMillis();

                        LOG.log(Level.WARNING,"[MZIP] UnZip time cost = " +( timeCurr - timePrev));

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }else
                {
                    try {
                        // The field's value is the raw resource id; getResourceEntryName on the
                        // package context's resources turns it into the entry name, which is used
                        // only in the log line below.
                        id = field.getInt(null);

                        //use the resources of the package context
                        String resourceName = resources.getResourceEntryName(id);

                        //3. get folder name
                        int folderIndex = name.substring( suffixName.length()+1 ).indexOf("_") +suffixName.length();

                        // Same split as in the zip branch: "mp3_music_song" gives folder "music",
                        // and the next line turns the name into "song.mp3". A name lacking a
                        // second underscore makes substring throw StringIndexOutOfBoundsException,
                        // which this branch does not catch.
                        String folderName = name.substring(index + 1, folderIndex + 1);

                        name = name.substring(folderIndex+ 2) + "." + suffixName;

                        File parentFile = new File(rootFile, folderName);

                        resourceName = resourceName + "." + suffixName;


                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }

                        //4. for the "text" folder, delete all old files if it holds any other file
                        if (folderName.equals("text"))
                        {
                            // Clears the folder unless it already holds exactly this resource's
                            // file; an empty folder also counts as an update, so the first copy
                            // sets fileUpdated.
                            boolean deleteFile = checkResourcesTimeStampTextFile(parentFile, name);
                            fileUpdated |=  deleteFile;
                        }

                        File sdFile;

                        // mp3 files skip their named folder, which is still created above, and go
                        // flat into the music root created at the start.
                        if( suffixName.equalsIgnoreCase("mp3") ) { // music resources, put into the music directory.
                            sdFile = new File( musicRootDir, name );
                        } else {
                            sdFile = new File(parentFile, name);
                        }

                        // Skips the copy when a non-empty file exists whose time is less than one
                        // second behind the package time: package 10000 and file 10000 skip, while
                        // a package updated to 20000 gives a gap of 10000 and forces a copy. An
                        // empty file is always recopied.
                        if( sdFile.exists() && sdFile.length() > 0 && ( lastUpdateTime - sdFile.lastModified() < TimeUnit.SECONDS.toMillis(1))){
                        }
                        else{
                            try {
                                LOG.log(Level.INFO, "Copy resource from res/raw/"+resourceName+"("+lastUpdateTime+") to " + sdFile.getAbsolutePath()+"( "+sdFile.lastModified()+" )");

                                // The time is zeroed before copying so a partly written file never
                                // looks current; it gets the package time only after copyFile
                                // returns.
                                sdFile.setLastModified(0);
                                fileUpdated = true;
                                //Direct copy resources to target folder.
                                InputStream assetStream = ZeroEditingPublicResource.geStreamFromField(resources, field);
                                FileUtils.copyFile(assetStream, sdFile, null);
                                sdFile.setLastModified(lastUpdateTime);


                            } catch (Throwable e) {
                                // On any failure the partial file is removed, or marked for
                                // deletion at exit if removal fails, so the next call finds it
                                // missing and copies again.
                                if( !sdFile.delete() ){
                                    sdFile.deleteOnExit();
                                }
                                LOG.log(Level.WARNING,null,e);
                            }

                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return fileUpdated;
    }


    /**
     * Returns true and deletes every file in the folder when the folder holds any file not named
     * compare; for example, a.txt and b.txt checked against a.txt finds b.txt and deletes both. An
     * empty folder, or a null from listFiles, also returns true with nothing deleted. Returns
     * false, touching nothing, only when the folder holds exactly the one file named compare.
     */
    private static boolean checkResourcesTimeStampTextFile(File parentFile, String compare){

        boolean fileUpdated = false;

        File [] files = parentFile.listFiles();
        if (files!=null && files.length!=0)
        {
            for (int i=0; i<files.length;i++)
            {
                String fileName = files[i].getName();
                if (!compare.equals(fileName))
                {
                    fileUpdated = true;
                    LOG.log(Level.WARNING, "check text="+compare+" not the same");
                    // Scanning can stop at the first mismatch because the deletion below covers
                    // all files anyway.
                    break;
                }

            }

        }else
        {

            fileUpdated = true;
        }

        if (fileUpdated)
        {

            if (files!=null)
            {
                for (File f : files) {

                    f.delete();

                    LOG.log(Level.WARNING, "check text, delete " +f.getName());
                }

            }

        }

        return fileUpdated;
    }


    public static InputStream geStreamFromField(Resources res, Field field)
            throws PackageManager.NameNotFoundException, IllegalArgumentException,
            IllegalAccessException {
        // getInt with a null receiver reads a static field; an instance field would make it throw.
        // openRawResource throws Resources.NotFoundException for an unknown id, and each call
        // opens a new stream.
        int id = field.getInt(null);

        return res.openRawResource(id);

    }

    public static int getResourceByName(String name)
            throws NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException {
        // For example "Rock" becomes "json_music_rock_script"; lowercasing uses the default
        // locale, and NoSuchFieldException is thrown if this class declares no such field.
        name = "json_music_" + name.toLowerCase(Locale.getDefault()) + "_script";
        return ZeroEditingPublicResource.class.getDeclaredField(name).getInt(
                null);
    }


    /**
     * Extracts every entry under the resources root, keeping entry paths, and returns false at the
     * first IOException, leaving files already written in place. An archive with no entries
     * returns true.
     */
    public static boolean unZipStream(InputStream in) {

        boolean result = true;
        byte[] buf = new byte[16384]; //16K
        FileOutputStream out;
        try {// ZIP folder
            String rootDirectory = FileUtils.getResourcesRootDir() + File.separator;
            ZipInputStream zis = new ZipInputStream(in);
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                if (!ze.isDirectory()) {
                    String name = ze.getName();
                    File newFile = new File(rootDirectory + name);
                    // The canonical form resolves "." and ".." segments, and the split below works
                    // on that resolved path.
                    String fileName = newFile.getCanonicalPath();
                    newFile = null;


                    // skip entries already extracted with the same size and time
                    if (!(new File(fileName).exists() && new File(fileName).length() == ze.getSize() && new File(fileName).lastModified() == ze.getTime())) {
                        // Only reached when the entry differs from the file on disk; getSize is -1
                        // when the entry header carries no size, in which case the check above
                        // never matches and the entry is rewritten every time.
                        String shortFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        // Splits at the last "/" into folder and file name, and mkdirs creates any
                        // missing parents.
                        fileName = fileName.substring(0, fileName.lastIndexOf("/"));
                        File folder = new File(fileName);
                        folder.mkdirs();

                        File targetFile = new File(fileName, shortFileName);
                        targetFile.createNewFile();

                        // Zero time first and entry time last, so a write cut short never passes
                        // the size-and-time check on the next run.
                        targetFile.setLastModified(0);

                        out = new FileOutputStream(targetFile);
                        int numread;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one entry.
                        while ((numread = zis.read(buf)) > 0) {
                            out.write(buf, 0, numread);
                        }
                        out.close();

                        targetFile.setLastModified(ze.getTime());
                    }
                } else {
                    File newDir = new File(rootDirectory + ze.getName());
                    // mkdir creates only the last level; file entries create their own parent
                    // folders regardless.
                    newDir.mkdir();
                }
                ze = zis.getNextEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}
