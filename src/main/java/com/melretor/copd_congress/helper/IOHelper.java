/*
 * unpackZip and convertStreamToString both move bytes through copy, which leaves its streams open
 * so that each caller decides what to close. deleteFolderRecursive works depth first, because a
 * directory can only be deleted once it is empty.
 */
package com.melretor.copd_congress.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: unpacking zips, deleting folders, reading streams.
 ***/
public class IOHelper {
    /**
     * Unpacks the zip file into the destination folder, creating the folders it needs.
     *
     * @return "true" when every entry was written, "false" on the first error.
     ***/
    public static boolean unpackZip(String zipFilePath, String destinationFolderPath) {
        File destination = new File(destinationFolderPath);
        // The zip stream is closed on success and on error. An IOException stops the loop, and
        // entries already written stay on disk.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Needed because a zip may list files without separate directory entries for
                    // their folders.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        // copy's read returns -1 at the end of the current entry, not of the
                        // archive. The inner try closes only the output file, so the zip stream
                        // stays open for the next entry.
                        copy(zip, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the folder (or file) with everything below it.
     ***/
    public static boolean deleteFolderRecursive(File folder) {
        // Null for a plain file or an unreadable folder. In that case only the delete below runs.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolderRecursive(child);
            }
        }
        // The result reports only this top-level delete. Failures on children are ignored but
        // leave it non-empty, so this delete then fails.
        return folder.delete();
    }

    public static String convertStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // Only the input is closed, because ByteArrayOutputStream needs no close.
        in.close();
        return out.toString("UTF-8");
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // The loop writes just count bytes each time, because the last read may fill only part of
        // the buffer.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
