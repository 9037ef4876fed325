package com.sun.ba.config.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;

/**
 *	Implementation of delegation interface for use of the java.io.File
 * 	class
 */
public class QFile implements Serializable
{
    /**
     * Delegates to java.io.File
     */
    public String getSeparator()
    {
	// No method keeps state. Each call builds a new java.io.File from the given path string, so a
	// serialized instance carries no data.
	return File.separator;
    }

    /**
     * Delegates to java.io.File
     */
    public Character getSeparatorChar()
    {
	// The separators come back as wrapper objects, like every other result here: Character,
	// Boolean or Long, never a primitive.
	return new Character(File.separatorChar);
    }

    /**
     * Delegates to java.io.File
     */
    public String getPathSeparator()
    {
	return File.pathSeparator;
    }

    /**
     * Delegates to java.io.File
     */
    public Character getPathSeparatorChar()
    {
	return new Character(File.pathSeparatorChar);
    }

    /**
     * Delegates to instance of java.io.File
     */
    public String performGetName(String path)
    {
	return new File(path).getName();
    }

    /**
     * Delegates to instance of java.io.File
     */
    public String performGetPath(String path)
    {
	return new File(path).getPath();
    }

    /**
     * Returns the absolute path prefixed with a character flag that
     * indicates if the file is a directory ("d") or not ("f").
     */

    public String performGetAbsolutePathAndDir(String path)
    {
	File file = new File(path);
	// The tag is always exactly one character, so substring(1) recovers the path. A missing path
	// gets "f" because isDirectory() is false for it.
	String typeTag = (file.isDirectory()? "d" : "f");
	return typeTag + file.getAbsolutePath();
    }

    /**
     * Returns the absolute paths of the directory's entries, each
     * prefixed with a character flag that indicates if the entry is a
     * directory ("d") or not ("f").
     */
    public String[] performListAbsPathAndDir(String path)
    {
	// Returns null, as performList does, when path is not a readable directory.
	String[] array = new File(path).list();
	if (array == null)
	    return null;

	// prepend the directory path to the files in the array
	if (!path.endsWith("/"))
	    path += "/";
        for (int i=0; i<array.length; i++) {
	    // Each entry name is replaced in place by its tagged absolute path, for example
	    // "d/tmp/sub" or "f/tmp/x".
	    array[i] =
		performGetAbsolutePathAndDir(path+array[i]);
	}

	return array;
    }

    /**
     * Delegates to instance of java.io.File
     */
    public String performGetAbsolutePath(String path)
    {
	return new File(path).getAbsolutePath();
    }

    /**
     * Delegates to instance of java.io.File
     */
    public String performGetCanonicalPath(String path) throws IOException
    {
	return new File(path).getCanonicalPath();
    }

    /**
     * Delegates to instance of java.io.File
     */
    public String performGetParent(String path)
    {
	// Returns null when the path has no parent part, for example "a".
	return new File(path).getParent();
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Boolean performExists(String path)
    {
	return new Boolean(new File(path).exists());
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Boolean performCanWrite(String path)
    {
	return new Boolean(new File(path).canWrite());
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Boolean performCanRead(String path)
    {
	return new Boolean(new File(path).canRead());
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Long performLastModified(String path)
    {
	// java.io.File gives 0 for a missing file or an I/O error, so 0 can't tell "absent" from
	// "epoch".
	return new Long(new File(path).lastModified());
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Long performLength(String path)
    {
	return new Long(new File(path).length());
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Boolean performMkdir(String path)
    {
	// Fails with false if the directory exists or its parent is missing. mkdirs() below also
	// creates the missing parents.
	return new Boolean(new File(path).mkdir());
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Boolean performRenameTo(String path, String targetPath)
    {
	// Failure is reported only as false; nothing is thrown.
	return new Boolean(new File(path).renameTo(new File(targetPath)));
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Boolean performMkdirs(String path)
    {
	return new Boolean(new File(path).mkdirs());
    }

    /**
     * Delegates to instance of java.io.File
     */
    public String[] performList(String path)
    {
	// Returns null, not an empty array, when path is not a directory.
	return new File(path).list();
    }

    /**
     * Delegates to instance of java.io.File
     */
    public String[] performList(String path, FilenameFilter f)
    {
	return new File(path).list(f);
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Boolean performDelete(String path)
    {
	return new Boolean(new File(path).delete());
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Boolean performIsFile(String path)
    {
	return new Boolean(new File(path).isFile());
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Boolean performIsDirectory(String path)
    {
	return new Boolean(new File(path).isDirectory());
    }

    /**
     * Delegates to instance of java.io.File
     */
    public Boolean performIsAbsolute(String path)
    {
	return new Boolean(new File(path).isAbsolute());
    }
}
