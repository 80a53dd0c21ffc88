package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Saves an uncaught exception to last_crash.txt in the files dir (first line the time in epoch
 * ms, then the stack trace), then hands it to the handler that was there before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context.getApplicationContext();
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(new File(context.getFilesDir(), "last_crash.txt")), Encodings.DEFAULT)) {
            writer.write(System.currentTimeMillis() + "\n");
            throwable.printStackTrace(new PrintWriter(writer));
        } catch (Throwable ignored) {
        }
        if (previous != null) previous.uncaughtException(thread, throwable);
    }
}
