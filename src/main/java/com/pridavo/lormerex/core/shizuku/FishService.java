/*
 * Runs shell commands with Runtime.exec inside the service process and returns their output over
 * Binder, either as one byte array or as streamed callbacks. The synchronous path reads the
 * command's standard output to end of stream into memory and returns it, turning an IOException
 * into a RemoteException. The asynchronous path hands the work to a thread pool, starts one reader
 * thread each for standard output and standard error, waits for the exit code, joins both readers
 * and only then reports completion. Both paths destroy the process in a finally block.
 */
package com.pridavo.lormerex.core.shizuku;

import android.os.RemoteException;

import com.pridavo.lormerex.ICommandCallback;
import com.pridavo.lormerex.IFishService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * 在 Shizuku 用户服务进程中执行 shell 命令的 Binder 实现
 */
public class FishService extends IFishService.Stub {
    private static final Logger LOGGER = Logger.getLogger("FishService");


    /**
     * A cached pool reuses an idle thread or creates a new one, so a long-running async command
     * does not make later commands queue behind it.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public byte[] executeCommandSync(String command) throws RemoteException {
        Process process = null;
        try {

            LOGGER.info("executeCommandSync: "+command);
            Runtime runtime = Runtime.getRuntime();
            process = runtime.exec(command);
            InputStream inputStream = process.getInputStream();
            // Only standard output is read, and the call blocks until the command closes it;
            // standard error is not returned.
            return readAllBytes(inputStream);
        } catch (IOException e) {
            throw new RemoteException("Command failed: " + e.getMessage());
        } finally {
            if (process != null) {
                // Runs after the output has been fully read or after a failure, so the process is
                // ended on both outcomes.
                process.destroy();
            }
        }
    }

    @Override
    public void executeCommandAsync(String command, ICommandCallback callback) throws RemoteException {
        // The method returns as soon as the task is queued, so the calling Binder thread is not
        // held while the command runs.
        executor.execute(() -> {
            Process process = null;
            try {
                LOGGER.info("executeCommandAsync: "+command);
                Runtime runtime = Runtime.getRuntime();
                process = runtime.exec(command);
                InputStream inputStream = process.getInputStream();
                InputStream errorStream = process.getErrorStream();
                // Both pipes are drained on their own threads while waitFor blocks, so a command
                // writing a lot to either stream can keep running instead of stalling on a full
                // pipe.
                Thread outputReader = readStreamAsync(inputStream, callback::onNewOutput);
                Thread errorReader = readStreamAsync(errorStream, callback::onError);
                int exitCode = process.waitFor();
                // The reader threads are joined, so onCompleted (and destroy) come after the last
                // output and error chunks.
                outputReader.join();
                errorReader.join();
                callback.onCompleted(exitCode);

            } catch (IOException | InterruptedException | RemoteException e) {
                // On any of these failures onCompleted is never sent; a RemoteException thrown by
                // a callback also lands here and is only logged.
                LOGGER.info("executeCommandAsync: "+e);
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        });
    }

    /**
     * 异步读取输入流并处理输出
     *
     * @param inputStream 输入流
     * @param block       处理输出的回调函数
     */
    private Thread readStreamAsync(InputStream inputStream, OutputConsumer block) {
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // 只处理实际读取到的部分字节
                    byte[] data = new byte[bytesRead];
                    // The copy is needed because the 4096-byte buffer is overwritten by the next
                    // read while the callee may still hold the data.
                    System.arraycopy(buffer, 0, data, 0, bytesRead);
                    block.onNewData(data);
                }
            } catch (IOException | RemoteException e) {
                // An exception stops reading this stream; whatever remains in it is left unread.
                e.printStackTrace();
            }
        });
        reader.start(); // 启动线程来读取流
        return reader;
    }

    /**
     * Collects 8192-byte reads until end of stream; a command with no output yields a zero-length
     * array.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ( (bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }
        return byteArrayOutputStream.toByteArray();
    }

    // 自定义接口，用于处理进程的输出
    interface OutputConsumer {
        /**
         * Matches the shape of ICommandCallback's output methods, so callback::onNewOutput and
         * callback::onError can be passed as method references, and declares RemoteException
         * because those calls cross Binder.
         */
        void onNewData(byte[] newData) throws RemoteException;
    }
}
