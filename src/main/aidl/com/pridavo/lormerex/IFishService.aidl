package com.pridavo.lormerex;

import com.pridavo.lormerex.ICommandCallback;

interface IFishService {
    byte[] executeCommandSync(String command);

    void executeCommandAsync(String command, ICommandCallback callback);
}
