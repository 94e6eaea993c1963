package com.cytavex.tools.data.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Useful methods for manipulation on files
 *
 */
public class FileUtils {

    /**
     * Make a file
     *
     * @param fileName
     * @return true if the file was created
     */
    public static boolean createFile(String fileName) {
        // A null fileName makes the File constructor throw NullPointerException, which is not
        // caught here.
        File f = new File(fileName);
        try {
            // Returns false when the file already exists, so false does not by itself mean
            // failure.
            return f.createNewFile();
        } catch (IOException e) {
            e.getMessage();
            return false;
        }
    }

    /**
     * Delete a folder with its content
     *
     * @param dirName
     * @return true if the folder was deleted
     */
    public static boolean deleteDir(String dirName) {
        // Null is reported as "not deleted" rather than throwing.
        if (dirName == null) {
            return false;
        }
        boolean done = true;
        File file = new File(dirName);
        if (file.exists() && file.isDirectory()) {
            // listFiles returns null on an I/O error or when the directory cannot be listed; the
            // directory delete below then fails if it is not empty.
            File[] children = file.listFiles();
            if (children != null) {
                // Children are emptied before the directory itself, because File.delete only
                // removes empty directories.
                for (File child : children) {
                    if (child.isFile()) {
                        if (!child.delete()) {
                            done = false;
                        }
                    } else {
                        // Recursion depth follows the depth of the tree; any failed child makes
                        // the whole call return false, even if the rest was deleted.
                        if (!deleteDir(child.getAbsolutePath())) {
                            done = false;
                        }
                    }
                }
            }
            // The final result is true only when every child and the directory itself were
            // deleted.
            if (file.delete()) {
                return done;
            } else {
                return false;
            }
        }
        // A missing path or a plain file also gives false; this method never deletes a file at
        // dirName.
        return false;
    }

    /**
     * delete a file on the drive
     *
     * @param fileName filename of the file
     * @return true if file was deleted
     */
    public static boolean deleteFile(String fileName) {
        if (fileName != null) {
            File f = new File(fileName);
            // The return value reflects only this first delete; the steps below never change it.
            boolean ret = f.delete();

            if(ret){
                try {
                    // After a successful delete, an empty file of the same name is created, synced
                    // to disk with getFD().sync(), then deleted again; any IOException there is
                    // swallowed.
                    f.createNewFile();
                    FileOutputStream out = new FileOutputStream(f);
                    out.getFD().sync();
                    out.close();
                    f.delete();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            return ret;
        }
        return false;
    }

    /**
     * Make sure the specified path is created: a path ending with the separator as a directory,
     * any other as a file whose parent directories are created
     *
     * @param path
     * @return true if success
     */
    public static boolean ensurePath(String path) {
        File f = new File(path);
        // isDirectory already implies exists, so this branch is true for any existing directory.
        if (f.isDirectory() && f.exists()) {
            return true;
        } else if (path.endsWith(File.separator)) {
            return f.mkdirs();
        } else if (f.isFile() && f.getParentFile().exists()) {
            return true;
        } else {
            // Any other missing path is treated as a file path, so only its parents are made;
            // getParentFile is null for a bare name, which throws NullPointerException.
            return f.getParentFile().isDirectory() || f.getParentFile().mkdirs();
        }
    }

    /**
     * test if the file exists
     *
     * @param pathname file name
     * @return true if file exists
     */
    public static boolean exists(String pathname) {
        if (pathname == null) {
            return false;
        }
        try {
            return new File(pathname).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /** Loads the content of the stream, then closes it.
     * @param streamToRead the stream from which to read. This method closes the stream,
     * also in case of error.
     * @return the byte array containing the stream content
     * @throws IOException
     */
    public static byte[] getContent(InputStream streamToRead) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            int nb = 0;
            byte b[] = new byte[128];
            // Stops on the first read returning 0 or -1; a stream that returns 0 before its end
            // would be cut short.
            while((nb = streamToRead.read(b, 0, 128)) > 0) {
                content.write(b, 0, nb);
            }
            return content.toByteArray();
        } finally {
            if(streamToRead != null) {
                try {
                    streamToRead.close();
                } catch(Exception e) {
                }
            }
            try {
                content.close();
            } catch(Exception e) {
            }
        }
    }

    /**
     * @param pathname the name of the file to get.
     * @return all the data in the specified file.
     * @throws IOException if the specified file does not exist or is a directory.
     */
    public static byte[] getFile(String pathname) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        FileInputStream in = null;
        try {
            in = new FileInputStream(pathname);
            int length;
            byte[] buffer = new byte[128];
            // Reads in 128-byte chunks; a 300-byte file takes three reads (128, 128, 44).
            while ((length = in.read(buffer, 0, buffer.length)) > 0) {
                content.write(buffer, 0, length);
            }
            return content.toByteArray();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(Exception e) {
                }
            }
            try {
                content.close();
            } catch(Exception e) {
            }
        }
    }

    /** 
     * Test SDCard availability
     * @return true if SDCard was found
     */
    public static boolean isSDCardMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /** Test SDCard reading is possible
     * @return true if SDCard root content can be read
     */
    public static boolean isSDCardReadable() {
        return Environment.getExternalStorageDirectory().canRead();
    }


    /**
     * Save data into a file, creating its parent folders if needed
     *
     * @param fileName path where to store file
     * @param content  all bytes to store
     * @throws IOException in case of error
     */
    public static void saveFile(String fileName, byte[] content) throws IOException {
        FileOutputStream out = null;
        try {
            // Parent folders are created only when the file does not yet exist; writing then
            // truncates any existing content.
            if (!new File(fileName).exists()) {
                new File(fileName).getParentFile().mkdirs();
                new File(fileName).createNewFile();
            }
            out = new FileOutputStream(fileName);
            out.write(content);
            out.close();
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Save data into a file
     *
     * @param fileName path where to store file
     * @param content  all bytes to store
     * @param off      offset to start writing datas
     * @param len      len of datas to write
     * @throws IOException
     */
    public static void saveFile(String fileName, byte[] content, int off, int len) throws IOException {
        FileOutputStream out = null;
        try {
            // Unlike the two-argument form, parent folders are not created, so a missing directory
            // makes this throw.
            if (!new File(fileName).exists()) {
                new File(fileName).createNewFile();
            }
            out = new FileOutputStream(fileName);
            // Writes bytes content[off] to content[off+len-1]; the file is truncated first, so
            // only those len bytes remain.
            out.write(content, off, len);
            out.close();
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Save data into a file at the given position
     *
     * @param fileName path where to store file
     * @param content  all bytes to store
     * @param off      offset to start writing datas
     * @param len      len of datas to write
     * @param position in the file of the first byte of data
     * @throws IOException
     */
    public static void saveFile(String fileName, byte[] content, int off, int len, long position) throws IOException {
        RandomAccessFile out = null;
        try {
            // Mode "rws" makes each write reach the device, content and metadata, before
            // returning; the file is created if absent but not truncated.
            out = new RandomAccessFile(fileName, "rws");
            // Seeking past the end extends the file; the gap's contents are unspecified.
            out.seek(position);
            out.write(content, off, len);
            out.close();
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(Exception e) {
                }
            }
        }
    }
}
