/*
 * Sets the common contract for background compress tools: start and cancel control a job whose
 * status, error, info and progress other threads poll, and getLang reads localized messages from
 * the domain named by this class.
 */
package com.hh.frame.common.util.compress.base;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.lang.LangMgr2;

import java.io.IOException;

public abstract class AbsTool {
    protected volatile JobStatus status;
    protected volatile CompressException error;

    abstract public void start();

    abstract public void cancel();

    public JobStatus getStatus() {
        return status;
    }

    abstract public String getInfo();

    abstract public int getProgress();

    public CompressException getException() {
        return error;
    }

    private final static String DOMAIN_NAME = AbsTool.class.getName();

    static {
        try {
            LangMgr2.loadMerge(AbsTool.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getLang(String key) {
        return LangMgr2.getValue(DOMAIN_NAME, key);
    }
}
