/*
 * Static file helpers for the service: an app-private writable folder, existence checks, directory
 * creation, whole-file read and write, filtered directory listings, recursive copy and recursive
 * delete. The writable path comes from the application's data directory, with a Documents
 * subfolder when that can be made, and the pasteboard path adds mrgservice/ below it. I/O errors
 * are logged and turned into false or null results rather than thrown.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class MRGSFileManager
{
    private static final String _documents = "Documents";


    static public boolean availableSDCard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    static public String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    /**
     * For dataDir "/data/data/app" this returns "/data/data/app/Documents/", or "/data/data/app/"
     * if that folder can't be made. Without application info it returns an empty string; any other
     * result ends with a separator.
     */
    static public String getWritableAppPath(Context context)
    {
        String path = "";
        ApplicationInfo appInfo = context.getApplicationInfo();
        if (null == appInfo)
        {
            return "";
        }
            path = (appInfo.dataDir + File.separator);

            String documentsFolder = path + _documents + File.separator;
            if (!createDirs(documentsFolder)) {
                documentsFolder = path;
            }
            return documentsFolder;
    }

    static public String getPastboardPath() {
        // Creates the folder on first use; the path is returned even if creating it fails.
        String path = getWritableAppPath() + "mrgservice/";
        if (!existFile(path))
            createDirs(path);
        return path;
    }

    /**
     * A leading separator is added, so "data/x" is checked as "/data/x"; an already absolute path
     * gets a doubled separator, which File collapses to one.
     */
    public static boolean existFile(String filePath) {
        File file = new File(File.separator + filePath);
        return file.exists();
    }
    public static boolean createDirs(String dirPath)
    {
        File file = new File(File.separator + dirPath);
        // True when something already exists at the path or mkdirs created every missing level.
        return file.exists() || file.mkdirs();
    }


    /**
     * Creates or overwrites fileName with all of data; returns false if the file can't be opened
     * or the write fails.
     */
    public static boolean writeFile(byte data[], String fileName) {
        boolean result = false;
        FileOutputStream out;
        try
        {
            out = new FileOutputStream(fileName);
        } catch (FileNotFoundException e1)
        {
            Log.e(MRGSLog.LOG_TAG, e1.getMessage(), e1);
            return result;
        }
        try
        {
            out.write(data);
            out.close();
            result = true;
        } catch (IOException e)
        {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        } finally
        {
            close(out);
        }
        return result;
    }

    /**
     * Reads the whole file into an array sized from its length; returns null if the file is absent
     * or reading fails.
     */
    public static byte[] readFile(String fileName)
    {
        if (existFile(fileName))
        {
            RandomAccessFile randFile = null;
            byte data[] = null;
            try
            {
                randFile = new RandomAccessFile(fileName, "r");
                data = new byte[(int) randFile.length()];
                randFile.read(data);
                randFile.close();
                return data;
            } catch (IOException e)
            {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            } finally
            {
                close(randFile);
            }

        }
        return null;
    }

    /**
     * Lists the paths of directory entries that pass both filters, where a null filter passes
     * everything. With filterName "log" and filterExt "txt", "log_1.txt" passes but
     * "log_1.txt.bak" and "app.txt" don't. A missing or unreadable directory gives an empty list.
     */
    public static MRGSList getListFilesOfDirectory(String nameOfDirectory,
                                                   final String filterName,
                                                   final String filterExt )
    {
        File fDir = new File(nameOfDirectory);
        File[] matches = fDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File fDir, String name) {
                boolean filter = true;
                if (filterName != null)
                    filter = name.startsWith(filterName);
                if (filterExt != null)
                    filter = filter && name.endsWith("." + filterExt);
                return filter;
            }
        });
        MRGSList listFiles = new MRGSList();
        // listFiles() returns null when the directory does not exist or cannot be read
        if (matches != null) {
            for (File f: matches) {
                listFiles.add(f.getPath());
            }
        }
        return listFiles;
    }

    public static MRGSList getListFilesOfDirectory(String nameOfDirectory)
    {
        return getListFilesOfDirectory(nameOfDirectory, null, null);
    }

    public static boolean removeContentOfDirectory(String nameOfDirectory)
    {
        return removeContentOfDirectory(new File(nameOfDirectory));
    }

    /**
     * Deletes the directory itself after its contents, recursing into subfolders. A file that
     * won't delete stops the walk and returns false; otherwise the result tells whether this
     * directory was removed.
     */
    public static boolean removeContentOfDirectory(File nameOfDirectory)
    {
        File[] files = nameOfDirectory.listFiles();
        if (null != files)
        {
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    removeContentOfDirectory(f);
                }
                else
                {
                    boolean deleted = f.delete();
                    if (!deleted)
                    {
                        MRGSLog.error(String.format("Fail to delete file '%s'", f.getAbsolutePath()));
                        return false;
                    }
                }
            }
        }

        boolean deleted = nameOfDirectory.delete();
        return deleted;
    }


    /**
     * Copies a single file, or a directory tree one mkdir level at a time, so the target's parent
     * must already exist. The first failure stops the copy and returns false, leaving whatever was
     * already copied in place.
     */
    public static boolean copyFileOrDirectory(File sourceLocation, File targetLocation)
    {
        if (sourceLocation.isDirectory())
        {
            if (!targetLocation.exists())
            {
                boolean res = targetLocation.mkdir();
                if (!res)
                {
                    MRGSLog.error(String.format("Fail to create target directory while copying '%s' to '%s'",
                            sourceLocation.getAbsolutePath(), targetLocation.getAbsolutePath()));
                    return false;
                }
            }

            String[] children = sourceLocation.list();
            for (String child : children)
            {
                boolean result = copyFileOrDirectory(new File(sourceLocation, child), new File(targetLocation, child));
                if (!result)
                {
                    return false;
                }
            }
        }
        else
        {
            InputStream in = null;
            OutputStream out = null;
            try
            {
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);
                // Copy the bits from in stream to out stream
                byte[] buf = new byte[1024];
                int len;
                // The loop ends when read reports end of stream, and only the first len bytes of
                // each buffer are written.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            catch (IOException e)
            {
                MRGSLog.error(String.format("Fail to copy '%s' to '%s'", sourceLocation.getAbsolutePath(), targetLocation.getAbsolutePath()));
                return false;
            }
            finally
            {
                close(in);
                close(out);
            }
        }

        return true;
    }//END:copyFileOrDirectory()

    // Closes what was opened; after a close that already ran, it does nothing.
    private static void close(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            } catch (IOException e)
            {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            }
        }
    }
}
