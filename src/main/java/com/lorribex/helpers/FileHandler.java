/*
 * Stores and loads one object per file through Java serialization. readFile runs on the caller's
 * thread and returns null after logging on any failure, such as a missing file or an incompatible
 * class. writeFile starts a new thread for every call and returns before the write finishes, so
 * the static isReading and isWriting flags are the only signal that a read or write is in
 * progress.
 */
package com.lorribex.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import trikita.log.Log;

public class FileHandler {

    private final static String TAG = "FileHandler";

    public static boolean isReading = false;
    public static boolean isWriting = false;

    public static Object readFile(String filepath) {
        isReading = true;
        File file = new File(filepath);
        Object returnValue = null;
        // try-with-resources closes both streams even when reading throws.
        try (FileInputStream fileInputStream = new FileInputStream(file);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            returnValue = objectInputStream.readObject();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to read from file: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }

        isReading = false;

        return returnValue;
    }

    /**
     * data must be Serializable; otherwise writeObject throws, and the exception is only logged
     * before the flag is cleared.
     */
    public static void writeFile(final String filepath, final Object data) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                isWriting = true;
                File file = new File(filepath);
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                    objectOutputStream.writeObject(data);

                    // Closing the object stream flushes it and also closes the underlying file
                    // stream.
                    objectOutputStream.close();
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to write to file: " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                    isWriting = false;
                    return;
                }
                isWriting = false;
            }
        });
        thread.start();
    }
}
