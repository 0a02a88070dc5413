package com.pridavo.lormerex;

interface ICommandCallback {
    void onNewOutput(in byte[] output);

    void onError(in byte[] errorOutput);

    void onCompleted(int exitCode);
}
