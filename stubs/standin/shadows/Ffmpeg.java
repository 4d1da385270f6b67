// Stand-in infrastructure for the media native stand-ins: runs Debian's ffmpeg (-Dstandin.ffmpeg=path to
// use another) and hands its stderr lines to a listener.
package standin.shadows;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntConsumer;

final class Ffmpeg {
    interface LineListener {
        void onLine(String line);
    }

    private static final String BINARY = System.getProperty("standin.ffmpeg", "ffmpeg");

    private final Deque<String> tail = new ArrayDeque<>();
    private volatile Process process;

    /**
     * Runs ffmpeg to its end and returns its exit status (-1 when it cannot start). Its stdout goes to
     * out (discarded when null); each stderr line (progress lines end with '\r') goes to listener.
     */
    int run(List<String> args, OutputStream out, final LineListener listener) {
        List<String> command = new ArrayList<>(Arrays.asList(BINARY, "-hide_banner", "-nostdin", "-y"));
        command.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(command);
        if (out == null) {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        final Process p;
        try {
            p = builder.start();
        } catch (IOException e) {
            remember(e.toString());
            return -1;
        }
        process = p;
        Thread errors = new Thread("ffmpeg-stderr") {
            @Override
            public void run() {
                StringBuilder line = new StringBuilder();
                try (Reader in = new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8)) {
                    for (int c; (c = in.read()) != -1; ) {
                        if (c == '\n' || c == '\r') {
                            if (line.length() > 0) {
                                remember(line.toString());
                                if (listener != null) {
                                    listener.onLine(line.toString());
                                }
                            }
                            line.setLength(0);
                        } else {
                            line.append((char) c);
                        }
                    }
                } catch (IOException ignored) {
                    // the process ended
                }
            }
        };
        errors.start();
        try {
            if (out != null) {
                InputStream in = p.getInputStream();
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            int status = p.waitFor();
            errors.join();
            return status;
        } catch (IOException | InterruptedException e) {
            p.destroy();
            remember(e.toString());
            return -1;
        }
    }

    /** Ends a running ffmpeg. */
    void cancel() {
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }

    /** The last lines ffmpeg wrote, for error messages. */
    synchronized String tail() {
        return String.join("\n", tail);
    }

    private synchronized void remember(String line) {
        tail.addLast(line);
        if (tail.size() > 8) {
            tail.removeFirst();
        }
    }

    /**
     * Starts ffmpeg as run does, on a thread of its own, and returns its stdin, for args that read "pipe:0"
     * (null when it can't start); closing that ends ffmpeg's input. Its exit status goes to done when it ends.
     */
    OutputStream start(List<String> args, OutputStream out, IntConsumer done) {
        process = null;
        Thread runner = new Thread(() -> done.accept(run(args, out, null)), "ffmpeg");
        runner.start();
        while (process == null && runner.isAlive()) {
            LockSupport.parkNanos(5000000);
        }
        Process p = process;
        return p == null ? null : p.getOutputStream();
    }
}
