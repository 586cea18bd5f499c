/*
 * Keeps the app's internal cache directory under a byte ceiling and reads and writes whole files
 * in it. saveToCache and trimCache size the folder recursively with getFolderSize and, when over
 * MAX_CACHE, call trimOldFiles, which deletes only entries older than MAX_FILE_AGE hours.
 * clearCache and getCacheSize cover both the internal and external cache directories, while reads
 * and writes use only the internal one.
 */
package app.activity;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AppCache {
	/**
	 * Byte ceiling, compared against recursive folder sizes.
	 */
	private static final int MAX_CACHE = 8810720;
	/**
	 * Hours; trimOldFiles turns this into 72*3600*1000 = 259,200,000 ms, which still fits in an
	 * int.
	 */
	private static final int MAX_FILE_AGE = 3*24; //3d
	
	public static void saveToCache(Context context, byte[] data, String fileName) throws IOException {
	    File folder = context.getCacheDir();
	
	    long folderSize = getFolderSize(folder, true);
	    long newSize = folderSize+data.length;
	    // Trims before writing so the new file fits: with 8,800,000 bytes cached and 20,000
	    // incoming, newSize is 8,820,000 and 9,280 bytes are requested. The write goes ahead even
	    // if trimming frees less.
	    if(newSize > MAX_CACHE) {
	    	trimOldFiles(folder, newSize-MAX_CACHE);
	    }
	        
	    // An existing file of the same name is overwritten.
	    File outputFile = new File(folder, fileName);
	    FileOutputStream fs = new FileOutputStream(outputFile);
	    // An IOException from write removes the partial file and reaches the caller.
	    try {
	    	fs.write(data);
	    } catch (IOException e) {
	    	outputFile.delete();
	    	throw e;
	    } finally {
		    fs.flush();
		    fs.close();
	    }
	}
	
	/**
	 * Walks top-level entries in listing order, deleting only those older than MAX_FILE_AGE and
	 * stopping once the counted bytes reach bytesToDelete. Newer entries are never removed, so
	 * less than requested may be freed.
	 */
	private static void trimOldFiles(File folder, long bytesToDelete) {
	    long deletedSize = 0;
		File[] files = folder.listFiles();
		for(File f : files) {
			if(f.lastModified() + MAX_FILE_AGE*3600*1000 < System.currentTimeMillis()) {
				deletedSize += f.length();
				deleteRecursive(f);
				if(deletedSize >= bytesToDelete) {
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the bytes held before deletion; the cache folders themselves remain.
	 */
	public static long clearCache(Context context) {

	    File folder = context.getCacheDir();
	    long cacheSize = getFolderSize(folder, true);
	    if(folder != null) {
	    	for(File f : folder.listFiles()) {
	    		deleteRecursive(f);
	    	}
	    }
	    // May be null when external storage is unavailable, hence the check.
	    File folder2 = context.getExternalCacheDir();
	    if(folder2 != null) {	
	    	cacheSize += getFolderSize(folder2, true);
	    	for(File f : folder2.listFiles()) {
	    		deleteRecursive(f);
	    	}
	    }

	    return cacheSize;
	 }

    public static void trimCache(Context context) {
	    
	    File folder = context.getCacheDir();
	    long cacheSize = getFolderSize(folder, true);
    	if(cacheSize > MAX_CACHE) {
	    	trimOldFiles(folder, cacheSize-MAX_CACHE);
   		}
     }
	    
	 /**
	  * Children go first because File.delete cannot remove a non-empty directory; the first
	  * failing child returns false and leaves its parent in place.
	  */
	 private static boolean deleteRecursive(File fileOrDirectory) {
		    
		    if (fileOrDirectory != null && fileOrDirectory.isDirectory())
		    	for (String child : fileOrDirectory.list())
		        if(!deleteRecursive(new File(fileOrDirectory, child)))
		        	return false;

		    if(fileOrDirectory == null)
		    	return false;
		     
		    return fileOrDirectory.delete();
	 }
	 
	 public static long getCacheSize(Context context) {
		    File folder = context.getCacheDir();

		    long cacheSize = getFolderSize(folder, true);
		    
		    File folder2 = context.getExternalCacheDir();
		    if(folder2 != null) {
		    	cacheSize += getFolderSize(folder2, true);
		    }

		    return cacheSize;
		 }

		 /**
		  * A null listing, as for a non-directory or unreadable path, counts as 0.
		  */
		 private static long getFolderSize(File dir, boolean recursive) { 
			 long size = 0; 
			 File[] list = dir.listFiles(); 
			 if(list == null) {
				 return 0;
			 }
			 for (File f : list) { 
				 if (f.isFile()) { 
					 size += f.length(); 
					 f.getAbsolutePath();
				 } 
				 else if (recursive && f.isDirectory()) { 
					 size += getFolderSize(f, recursive); 
				 } 
			 } 
			 return size; 
		 } 
	 

	/**
	 * maxAge is in seconds: with 600, a file last modified more than 600,000 ms ago is returned as
	 * null.
	 */
	public static byte[] readCachedFile(Context context, String fileName, int maxAge) throws IOException {
	    File folder = context.getCacheDir();
	    
	    File f = new File(folder, fileName);
	    if(!f.exists()) {
	    	return null;
	    }

	    long expiryTs = System.currentTimeMillis() - maxAge*1000L;
	    if(f.lastModified() < expiryTs) {
	    	return null;
	    }

	    // A read IOException yields null, while a failure to open the file still throws.
	    byte[] data = new byte[(int)(f.length())];
	    FileInputStream fs = new FileInputStream(f);
	    try {
	    	fs.read(data);
	    } catch (IOException e) {
	    	data = null;
	    } finally {
		    fs.close();
	    }
	    return data;
	}
}
