/*
 * Reads the device log by running "logcat -d" as a child process and reading its output line by
 * line. currentLogCount counts those lines. readConsoleLog either returns the whole dump or a
 * window of lineCount lines placed using a count taken beforehand. writeConsoleLog saves the full
 * dump to a file through FileHandler. Each call starts its own logcat process, so the log can grow
 * between the count and the read. Lines are joined with no separator. An IOException is logged and
 * reported to the optional completion callback as false.
 */
package com.lorribex.logging;

import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.FileHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import trikita.log.Log;

/* This service class handles logging functionality.
 */
public class ConsoleLogger
{
    private static final String			TAG =							"ConsoleLogger";

    public static long currentLogCount()
    {
        /* Read how many logs we have currently
         */
        long count = 0;

        try
        {
            // With -d, logcat dumps the current buffer and exits, so readLine eventually returns
            // null and the loop ends.
            Process ps = Runtime.getRuntime().exec("logcat -d");

            BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));

            String line;

            while ((line = reader.readLine()) != null)
            {
                count++;
            }
            reader.close();
            ps.destroy();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Exception: " + e.getLocalizedMessage());
        }

        Log.d( TAG, "currentLogCount=" + count);

        // Returns 0 if exec or reading throws before any line was counted.
        return count;
    }

    public static String readConsoleLog(CompletionCallback completion)
    {
        String logs = null;

        try
        {
            Process ps = Runtime.getRuntime().exec("logcat -d");

            BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));

            String line;

            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null)
            {
                // readLine strips line terminators, so the lines run together in the result.
                sb.append(line);
            }
            reader.close();
            ps.destroy();

            // The callback receives the text before the method returns; an empty dump gives "" to
            // the callback but null as the return value.
            if (completion != null) completion.onCompletion(true, sb.toString());

            if (sb.length() > 0)
            {
                logs = sb.toString();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Exception: " + e.getLocalizedMessage());

            if (completion != null) completion.onCompletion(false, null);
        }

        return logs;
    }

    public static String readConsoleLog(int lineCount, CompletionCallback completion)
    {
        long currentLogCount = currentLogCount();

        long firstConsoleLogToRead = currentLogCount - lineCount;

        if (firstConsoleLogToRead < 1)
        {
            firstConsoleLogToRead = 1;
        }

        Log.d( TAG, "firstConsoleLogToRead=" + firstConsoleLogToRead );

        String logs = null;
        try
        {
            Process ps = Runtime.getRuntime().exec("logcat -d");

            BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));

            String line;

            StringBuilder sb = new StringBuilder();

            long lineRead = 0;

            while ((line = reader.readLine()) != null)
            {
                lineRead++;

                if (lineRead >= firstConsoleLogToRead)
                {
                    // The upper bound is exclusive, and reaching it stops reading the rest of the
                    // dump.
                    if (lineRead < firstConsoleLogToRead + lineCount)
                    {
                        sb.append(line);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            reader.close();
            ps.destroy();

            Log.d( TAG, "lastConsoleLogToRead=" + lineRead );

            // Unlike the one-argument version, the success callback gets null, so the text is
            // available only through the return value.
            if (completion != null) completion.onCompletion(true, null);

            // Any output at all yields a non-null string, which is empty if the dump ended before
            // the window started.
            if (lineRead > 0)
            {
                logs = sb.toString();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Exception: " + e.getLocalizedMessage());

            if (completion != null) completion.onCompletion(false, null);
        }

        return logs;
    }

    public static void writeConsoleLog(String fileName, CompletionCallback completion)
    {
        /* Convert the log to a string.
         */
        String logs = readConsoleLog(null);

        /* Write the log to disk.
         */
        FileHandler.writeFile(fileName, logs);

        // Completion is called with true once writeFile returns, whatever readConsoleLog produced,
        // including null.
        if (completion != null) completion.onCompletion(true, null);
    }
}
