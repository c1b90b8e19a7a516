/*
 * Static helpers for working with file paths and files. They extract a file's extension and base
 * name, and they test ancestry and build relative paths component by component, accepting either
 * slash or backslash as separator. They also compare File and NetBeans FileObject values by
 * canonical path, create numbered backups by renaming or copying, find the directory the code was
 * loaded from, and show Swing open dialogs. The class keeps no state beyond its two separator
 * constants, and the dialog methods change a UIManager default only while the chooser is being
 * built.
 */
package com.weltelix.utils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Exceptions;

public class FileUtils {
    /**
     * Regular expression that matches one backslash or one forward slash, so path splitting works
     * the same for Windows and Unix separators.
     */
    static public final String sep = "\\Q\\\\E|\\Q/\\E";
    /**
     * Separator written into relative paths, whatever separators the input used.
     */
    static public final char cSep = '/';
    
    /**
     * Returns the lower-cased text after the last dot, or null when there is no dot or the dot is
     * the last character: "a.TXT" gives "txt", "archive." gives null, ".bashrc" gives "bashrc".
     */
    static public String getExtension(File file) {
        String ext = null;
        String name = file.getName();
        int i = name.lastIndexOf('.');
        if(i >= 0 && i < name.length()-1) {
            ext = name.substring(i+1).toLowerCase();
        }
        return ext;
    }
    
    /**
     * Cuts the name at its last dot; "archive." gives "archive", ".bashrc" gives an empty string,
     * and a name without a dot comes back whole.
     */
    static public String getSimpleName(File file) {
        String name = file.getName();
        int i = name.lastIndexOf('.');
        if(i >= 0 && i < name.length()) {
            return name.substring(0, i);
        }
        return name;
    }
    
    /**
     * True only for a strict descendant at any depth: every component of baseDir must match the
     * file's leading components and the file must have more of them. The comparison is textual on
     * absolute paths, so "/a/b" is not a child of itself and symbolic links are not resolved.
     */
    static public boolean isChildOf(File file, File baseDir) {
        String[] baseDirArray = baseDir.getAbsolutePath().split(sep);
        String[] fileArray = file.getAbsolutePath().split(sep);
        int index = 0;
        while(index < fileArray.length && index < baseDirArray.length && fileArray[index].equals(baseDirArray[index]) ) {
            ++index;
        }
        
        return (index == baseDirArray.length) && (index < fileArray.length);
    }
    
    /**
     * An IOException from resolving either path is printed and the result is false.
     */
    static public boolean isEqualTo(File file1, File file2) {
        boolean result = false;
        try {
            result = file1.getCanonicalPath().equals(file2.getCanonicalPath());
        } catch(IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        
        return result;
    }
    
    /**
     * Returns null when fo is null or has no local file behind it; otherwise looks the canonical
     * path up again as a FileObject.
     */
    static public FileObject canonicalize(FileObject fo) throws IOException {
        FileObject result = null;
        if(fo != null) {
            File file = FileUtil.toFile(fo);
            if(file != null) {
                result = FileUtil.toFileObject(new File(file.getCanonicalPath()));
            }
        }
        return result;
    }
    
    static public String relativize(FileObject file, FileObject baseDir) {
        return relativize(FileUtil.toFile(file), FileUtil.toFile(baseDir));
    }
    
    static public String relativize(File file, File baseDir) {
        String filePath = file.getAbsolutePath();
        String baseDirPath = baseDir.getAbsolutePath();
        return relativize(filePath, baseDirPath);
    }
    
    /**
     * Example: file "/a/b/c/d.txt" and base "/a/x/y" split to ["", "a", "b", "c", "d.txt"] and
     * ["", "a", "x", "y"]. The common prefix length is 2, so two "../" are written, then "b", then
     * "/c/d.txt", giving "../../b/c/d.txt".
     */
    static public String relativize(String filePath, String baseDirPath) {
        String[] baseDirArray = baseDirPath.split(sep);
        String[] fileArray = filePath.split(sep);
        
        // Find the common base directory
        int commonIndex = 0;
        while(commonIndex < fileArray.length && commonIndex < baseDirArray.length && fileArray[commonIndex].equals(baseDirArray[commonIndex]) ) {
            ++commonIndex;
        }
        
        // Build relative path, if possible
        if(commonIndex != 0 && commonIndex < fileArray.length) {
            StringBuilder relative = new StringBuilder();
            if(baseDirArray.length != commonIndex) {
                int numDirsUp = baseDirArray.length - commonIndex;
                for(int i = 0; i < numDirsUp; ++i) {
                    relative.append("..").append(cSep);
                }
            }
            
            // First path component below the common base directory
            relative.append(fileArray[commonIndex]);
            
            // Append the remaining path components
            for(++commonIndex; commonIndex < fileArray.length; ++commonIndex) {
                relative.append(cSep).append(fileArray[commonIndex]);
            }
            
            return relative.toString();
        }
        
        return null;
    }
    
    /**
     * Returns null for a missing original. Otherwise it tries "name~", then "name~1", "name~2" and
     * so on beside the canonical file until a free name is found, renames the original to it and
     * returns that name.
     */
    static public File moveToBackup(File original) throws IOException {
        if(!original.exists())
            return null;
            
        File backup = new File(original.getCanonicalFile() + "~");
        int i = 1;
        while(backup.exists()) {
            backup = new File(original.getCanonicalFile() + "~" + i);
            ++i;
        }
        
        original.renameTo(backup);
        return backup;
    }
    
    /**
     * Uses the same naming as moveToBackup but keeps the original and copies the content together
     * with the file attributes.
     */
    static public File copyToBackup(File original) throws IOException {
        if(!original.exists())
            return null;
            
        File backup = new File(original.getCanonicalFile() + "~");
        int i = 1;
        while(backup.exists()) {
            backup = new File(original.getCanonicalFile() + "~" + i);
            ++i;
        }
        
        Files.copy(original.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        return backup;
    }
    
    static public File getAppDir() {
        try {
            // The code source location is a URL path, so escapes such as %20 are decoded; when the
            // code was loaded from a jar, its parent directory is returned.
            File appDir = new File(URLDecoder.decode(FileUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8"));
            if(appDir.isFile()) {
               appDir = appDir.getParentFile();
            }
            return appDir;
        } catch(UnsupportedEncodingException ex) {
            Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return null;
    }
    
    static public File chooseFile(boolean readOnly, String title, File initialDirectory, FileFilter filter, Component parent) {
        File file = null;
        // UIManager.getBoolean gives false for an unset key, so afterwards the key holds false
        // rather than being absent.
        Boolean old = UIManager.getBoolean("FileChooser.readOnly");
        // The flag is set only around the constructor, where the chooser's look-and-feel reads it,
        // and is restored right after so later choosers are unaffected.
        UIManager.put("FileChooser.readOnly", readOnly);
        JFileChooser fileChooser = new JFileChooser(initialDirectory);
        UIManager.put("FileChooser.readOnly", old);
        
        fileChooser.setDialogTitle(title);
        fileChooser.setFileFilter(filter);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int rc = fileChooser.showOpenDialog(parent);
        // Cancel or close leaves file null.
        if(rc == JFileChooser.APPROVE_OPTION) {
            file = fileChooser.getSelectedFile();
        }
        
        return file;
    }    
    
    static public File chooseFileOrDirectory(boolean readOnly, String title, File initialDirectory, FileFilter filter, Component parent) {
        File file = null;
        Boolean old = UIManager.getBoolean("FileChooser.readOnly");
        UIManager.put("FileChooser.readOnly", readOnly);
        JFileChooser fileChooser = new JFileChooser(initialDirectory);
        UIManager.put("FileChooser.readOnly", old);
        
        fileChooser.setDialogTitle(title);
        fileChooser.setFileFilter(filter);
        // Same as chooseFile except that directories can be selected as well.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        int rc = fileChooser.showOpenDialog(parent);
        if(rc == JFileChooser.APPROVE_OPTION) {
            file = fileChooser.getSelectedFile();
        }
        
        return file;
    }    
    
}
