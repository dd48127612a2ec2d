/*
 * Static helpers for saving and loading PNG bitmaps and for finding or deleting files in app
 * storage. Internal-storage images go through getFilesDir or getFileStreamPath. External paths
 * come from the app's external files and cache directories and are null when that storage cannot
 * be read or written. Most failures are logged or printed and turned into a null or false result
 * rather than thrown.
 */
package com.selvezo.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils
{
	private FileUtils()
	{
		
	}
	
	public static void saveImage( Context context, String filename, Bitmap image )
	{
		// ".png" is appended here, so pass filename without an extension.
		String imageLoc = context.getFilesDir().getAbsolutePath()+"/"+filename+".png";
		File file = new File(imageLoc);
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				// PNG is lossless, so the quality value 100 is ignored. Errors are only printed,
				// so callers cannot tell whether the save failed.
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally
			{
				out.close();
			}
		} catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
		    e.printStackTrace();
		}
	}
	
	public static Bitmap getImage(String path)
	{
        Bitmap image = null;
        FileInputStream in = null;
        try
        {
            File file=new File(path);
        	// A missing file is created empty, so decodeStream then returns null instead of the
        	// open failing.
        	if (!file.exists()) 
	        {
	            try
	            {
	            	file.createNewFile();
	            } catch (IOException e1)
	            {
	                e1.printStackTrace();
	            }
	        }
            in = new FileInputStream(path); 
            image = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        } finally
        {
            if (in != null) 
            {
                try
                {
                    in.close();
                } catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        return image;
	}
	
	public static Bitmap loadImageFile(Context context, String filename) 
    {
    	Bitmap image = null;
    	// A null or empty name, a missing file and an OutOfMemoryError all return null.
    	if( TextUtils.isEmpty( filename ) ) 
    		return image;
    	InputStream inputStream = null;
		try 
		{
			inputStream = FileUtils.openFile(context, filename);
			if( inputStream == null )
				return image;
			image = BitmapFactory.decodeStream(inputStream);
		} 
		catch (OutOfMemoryError e)
		{
			Logger.e( e );
        }
		finally
		{
			IOUtils.closeQuietly(inputStream);
		}
		return image;
    }
    
    /**
     * Opens an existing file for input.
     * 
     * @param name the file name
     * @return Opened file's InputStream, or null if the file does not exist or cannot be opened
     */
    public static InputStream openFile(Context context, String name) 
    {
        try
        {
        	// The name is resolved inside the app's private files directory, the same place
        	// saveImage writes.
        	File file = context.getFileStreamPath( name );
        	if( file.exists() )
        	{
        		return new FileInputStream(file);
        	}
		} catch (IOException e)
		{
			Logger.e(e);
		}
        return null;
    }
    
    public static File getCacheFile( Context context, String name )
    {
    	File file = null;
		File dir = context.getExternalCacheDir();
    	if( dir != null && dir.canRead() && dir.canWrite() )
    		file = new File( dir, name );
    	return file;
    }

    public static File getExternalFile( Context context, String type, String dirName )
    {
    	File file = null;
		File dir = context.getExternalFilesDir( type );
    	if( dir != null && dir.canRead() && dir.canWrite() )
    		file = new File( dir, dirName );
    	return file;
    }
    
	public static File getExternalFile( Context context, String type, int id, String suffix )
	{
		File file = null;
		// Files are grouped a hundred ids per directory: id 1234 with suffix ".jpg" becomes
		// "12/1234.jpg" under the external files directory of the given type.
		String path = String.valueOf(id/100);
		File dir = getExternalFile(context, type, path);
		if( dir != null && (dir.exists() || dir.mkdirs()) )
		{
			file = new File( dir, id + suffix );
		}
		return file;
	}

	public static boolean deleteQuietly( final File file )
	{
		boolean result = true;
		if( file != null )
		{
			// A null or already missing file counts as deleted and returns true.
			if( file.exists() )  
			{
				if( !file.delete() )
				{
					result = false;
					Logger.e( "Delete file failed:", file.getAbsolutePath());
				}
			}
		}
		return result;
	}
}
