/*
 * Runs an external command given as an argument array through ProcessBuilder and collects its
 * stdout, stderr and exit code into a CmdExecutionResult. The public runCmd overloads differ only
 * in the extra environment, the working directory, whether the child inherits the JVM's standard
 * streams, and the timeout; all of them delegate to runCmdImpl. A Timer destroys the child if it
 * runs past the timeout, and a call returns only after the child has exited.
 */
package com.ixravan.updater.util;

import com.ixravan.updater.Config;
import com.ixravan.updater.bean.CmdExecutionResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful tools
 */
public class ExecutionUtils {
    private static final Logger log = LoggerFactory.getLogger(ExecutionUtils.class);

    public static CmdExecutionResult runCmd(final String[] cmd) throws SecurityException, InterruptedException, IOException {
        log.info("CMD: {}", Arrays.toString(cmd));
        // The configured timeout, Config.SYSTEM_EXECUTION_TIMEOUT, is in seconds and is converted
        // to milliseconds for the timer. Only this overload logs the command line.
        return runCmdImpl(cmd, new HashMap<>(), null, true,
                TimeUnit.SECONDS.toMillis(Config.SYSTEM_EXECUTION_TIMEOUT));
    }

    public static CmdExecutionResult runCmd(final String[] cmd, final Map<String, String> env) throws SecurityException, InterruptedException, IOException {
        return runCmdImpl(cmd, env, null, true,
                TimeUnit.SECONDS.toMillis(Config.SYSTEM_EXECUTION_TIMEOUT));
    }

    public static CmdExecutionResult runCmd(final String[] cmd, final File dir) throws SecurityException, InterruptedException, IOException {
        return runCmdImpl(cmd, new HashMap<>(), dir, true,
                TimeUnit.SECONDS.toMillis(Config.SYSTEM_EXECUTION_TIMEOUT));
    }

    /**
     * This is the only overload that uses a fixed five-minute timeout (300000 ms) instead of the
     * configured one.
     */
    public static CmdExecutionResult runCmd(final String[] cmd, boolean inheritIO) throws SecurityException, InterruptedException, IOException {
        return runCmdImpl(cmd, new HashMap<>(), null, inheritIO,
                TimeUnit.MINUTES.toMillis(5));
    }

    private static CmdExecutionResult runCmdImpl(final String[] cmd, final Map<String, String> env, File dir, boolean inheritIO, long timeout)
            throws SecurityException, InterruptedException, IOException {
        CmdExecutionResult ret = new CmdExecutionResult();
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // env entries are added to ProcessBuilder's copy of the JVM environment and override
        // variables with the same name; a null dir keeps the current working directory. With
        // inheritIO the child writes straight to the JVM's console, so the streams read below
        // reach end of stream at once and stdout and stderr come back empty.
        if (inheritIO) {
            pb.inheritIO().directory(dir).environment().putAll(env);
        } else {
            pb.directory(dir).environment().putAll(env);
        }
        final Process process = pb.start();

        // The task runs at most once, calling destroy after timeout milliseconds; t.cancel below
        // stops it when the child exits in time.
        final Timer t = new Timer("Process Execution Timeout");
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                process.destroy();
                log.warn("Process killed due to timeout.");
                log.warn("CommandLine: {}", Arrays.toString(cmd));
            }
        }, timeout);

        // Stderr is read on its own thread while stdout is read here, so a child that fills one
        // pipe is not left blocked. Both reads block until the child closes them or the timer
        // destroys it.
        FutureTask<String> stderr = new FutureTask<>(() -> IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8));
        new Thread(stderr, "Process Stderr Reader").start();

        try {
            // Reading stdout to end of stream blocks until the child closes it, and stderr.get()
            // waits for the reader thread. A read failure is logged and leaves that field unset.
            ret.setStdout(IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8));
            ret.setStderr(stderr.get());
        } catch (IOException | ExecutionException e) {
            log.error(e.getMessage(), e);
        }

        // waitFor runs after the pipes are drained. The timer is cancelled only after the exit, so
        // a child killed by the timer still reaches this point and has its exit value recorded.
        process.waitFor();
        t.cancel();
        ret.setExitValue(process.exitValue());

        if (ret.getExitValue() != 0) {
            log.error("Abnormal program termination: {}", ret.getExitValue());
            log.error("CommandLine: {}", Arrays.toString(cmd));
            log.error("STDERR: {}", ret.getStderr());
            log.error("STDOUT: {}", ret.getStdout());
        }

        process.destroy();
        return ret;
    }
}
