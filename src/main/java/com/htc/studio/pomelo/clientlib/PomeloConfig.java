package com.htc.studio.pomelo.clientlib;

import android.content.Context;

/**
 * Where the log library sends logs and asks for policies. The hosts are the app's settings
 * pomelo_log_server and pomelo_policy_server (engineer ROMs use the _eng variants when given);
 * null when not set, so nothing is sent. The "Pomelo Max" log server choice is kept here.
 */
public class PomeloConfig {
    private final String mLogServerHost;
    private final String mPolicyServerHost;
    private Boolean mUsePomeloMax = Boolean.FALSE;

    public PomeloConfig(Context context, boolean isEngineerROM) {
        mLogServerHost = setting(context, "pomelo_log_server", isEngineerROM);
        mPolicyServerHost = setting(context, "pomelo_policy_server", isEngineerROM);
    }

    private static String setting(Context context, String name, boolean engineer) {
        int id = engineer ? context.getResources().getIdentifier(name + "_eng", "string", context.getPackageName()) : 0;
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        }
        return id == 0 ? null : context.getString(id);
    }

    public String getLogServerHost() {
        return mLogServerHost;
    }

    public String getPolicyServerHost() {
        return mPolicyServerHost;
    }

    public Boolean getIsUsePomeloMaxLogServer() {
        return mUsePomeloMax;
    }

    public void setDefaultUsePomeloMax(Boolean usePomeloMax) {
        mUsePomeloMax = usePomeloMax;
    }
}
