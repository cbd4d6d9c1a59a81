package com.hh.frame.common.base;

/**
 * The state of a background job.
 */
public enum JobStatus {
    PREPARE, RUNNING, DONE
}
