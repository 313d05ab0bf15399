/*
 * Static file helpers around the one wallpaper video kept in the app's internal files directory:
 * its path, existence checks, deletion, copying a descriptor's contents into it, and closing
 * descriptors. Each helper reports failure through a false or empty result and logs exceptions
 * rather than throwing.
 */
package com.ss.android.ugc.live.livewallpaper;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public final class WallPaperFiles {
    /**
     * Builds "<filesDir>/current_wall_paper.mp4"; gives an empty string without a context or files
     * directory, and the other helpers treat an empty path as absent or failed.
     */
    public static String getVideoFilePath(Context context) {
        return context != null && context.getFilesDir() != null ? context.getFilesDir().getAbsolutePath() + File.separator + "current_wall_paper.mp4" : "";
    }

    /**
     * A failed close is only logged, so callers carry on.
     */
    public static void closeDescriptor(ParcelFileDescriptor descriptor) {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * False for a null descriptor or empty path. Otherwise the parent directories and the file are
     * created first, and the result comes from the copy.
     */
    public static boolean copyDescriptorToFile(FileDescriptor descriptor, String path) {
        if (descriptor != null && !TextUtils.isEmpty(path)) {
            createFile(path);
            return copyStream(descriptor, path);
        } else {
            return false;
        }
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && (new File(path)).exists();
    }

    /**
     * The output stream truncates any existing file, and transferTo reads from absolute position 0
     * up to the input's size, whatever the descriptor's current offset. False only when opening or
     * transferring throws; errors while closing are logged and do not change the result.
     */
    private static boolean copyStream(FileDescriptor descriptor, String path) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try {
            inputStream = new FileInputStream(descriptor);
            outputStream = new FileOutputStream(path);
            inputChannel = inputStream.getChannel();
            outputChannel = outputStream.getChannel();
            inputChannel.transferTo(0L, inputChannel.size(), outputChannel);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (inputChannel != null) {
                    inputChannel.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }

                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return true;
    }

    /**
     * False for an empty path, a missing file or a failed delete, so the service calls it only
     * after fileExists returns true.
     */
    public static boolean deleteFile(String path) {
        boolean deleted = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && file.delete()) {
                deleted = true;
            }
        }

        return deleted;
    }

    /**
     * Creates missing parent directories and an empty file; errors are logged and the File object
     * is returned even if creation failed.
     */
    private static File createFile(String path) {
        File file = null;
        if (!TextUtils.isEmpty(path)) {
            file = new File(path);
            if (!file.exists()) {
                try {
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return file;
    }
}
