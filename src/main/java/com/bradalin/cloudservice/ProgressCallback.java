package com.bradalin.cloudservice;

/**
 * Progress of a transfer in percent (0 to 100).
 */
public abstract class ProgressCallback {
    public abstract void progress(double value);
}
