/*
 * Writes the given files and folders into one zip archive at destPath. toZip opens the output and
 * passes the list to the list overload of compress. That overload writes top-level files and
 * recurses into folders through the single-file overload. KeepDirStructure decides whether entries
 * keep folder prefixes and whether empty folders get entries.
 */
package com.aliyun.sag.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    private static final int BUFFER_SIZE = 2 * 1024;

    public static void toZip(String[] srcDirs,
                             String destPath, boolean KeepDirStructure)
            throws RuntimeException, Exception {
        // The output file is opened before the try, so a failure to open it propagates unwrapped.
        // Later failures are wrapped in RuntimeException, and closing zos in finally also closes
        // out.
        FileOutputStream out = new FileOutputStream(new File(destPath));
        long start = System.currentTimeMillis();
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(out);
            List<File> srcFiles = new ArrayList<File>();
            // A path that does not exist is handled like an empty folder: it gets a "name/" entry
            // when KeepDirStructure is true and is dropped otherwise.
            for (String srcDir : srcDirs) {
                srcFiles.add(new File(srcDir));

            }
            compress(srcFiles, zos, KeepDirStructure);
            long end = System.currentTimeMillis();
        } catch (Exception e) {
            throw new RuntimeException("zip error from ZipUtils", e);
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    throw new RuntimeException("zip error from ZipUtils", e);
                }
            }
        }
    }

    /**
     * Recursive step, where name is the entry name built by the caller. With KeepDirStructure,
     * logs holding a.txt and sub/b.txt yields "logs/a.txt" and "logs/sub/b.txt"; without it, they
     * yield "a.txt" and "b.txt". Equal file names in different folders then clash, and
     * ZipOutputStream throws on a duplicate entry.
     */
    private static void compress(File sourceFile, ZipOutputStream zos,
                                 String name, boolean KeepDirStructure) throws Exception {
        byte[] buf = new byte[BUFFER_SIZE];
        if (sourceFile.isFile()) {
            zos.putNextEntry(new ZipEntry(name));
            int len;
            try (FileInputStream in = new FileInputStream(sourceFile)) {
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
            }
            zos.closeEntry();
        } else {
            // listFiles returns null for a folder that can't be read, so unreadable folders are
            // handled like empty ones.
            File[] listFiles = sourceFile.listFiles();
            if (listFiles == null || listFiles.length == 0) {
                if (KeepDirStructure) {
                    zos.putNextEntry(new ZipEntry(name + "/"));
                    zos.closeEntry();
                }
            } else {
                for (File file : listFiles) {
                    if (KeepDirStructure) {
                        compress(file, zos, name + "/" + file.getName(), KeepDirStructure);

                    } else {
                        compress(file, zos, file.getName(), KeepDirStructure);
                    }
                }
            }
        }
    }

    /**
     * Handles the top level only: each source's own name becomes the first path segment, and
     * anything below it goes to the recursive overload.
     */
    private static void compress(List<File> sourceList,
                                 ZipOutputStream zos, boolean KeepDirStructure)
            throws Exception {
        byte[] buf = new byte[BUFFER_SIZE];
        for (File sourceFile : sourceList) {
            String name = sourceFile.getName();
            if (sourceFile.isFile()) {
                zos.putNextEntry(new ZipEntry(name));
                int len;
                try (FileInputStream in = new FileInputStream(sourceFile)) {
                    while ((len = in.read(buf)) != -1) {
                        zos.write(buf, 0, len);
                    }
                }
                zos.closeEntry();
            } else {
                File[] listFiles = sourceFile.listFiles();
                if (listFiles == null || listFiles.length == 0) {
                    if (KeepDirStructure) {
                        zos.putNextEntry(new ZipEntry(name + "/"));
                        zos.closeEntry();
                    }

                } else {
                    for (File file : listFiles) {
                        if (KeepDirStructure) {
                            compress(file, zos, name + "/" + file.getName(), KeepDirStructure);
                        } else {
                            compress(file, zos, file.getName(), KeepDirStructure);
                        }
                    }
                }
            }
        }
    }

}
