/*
 * Adds resuming a stopped job to the common tool contract.
 */
package com.hh.frame.common.util.compress.base;

public abstract class AbsCompressTool extends AbsTool {

    abstract public void continueRun();
}
