package com.dalnorio.EqMediaPlayerLib;

/*
 * Receives tags found while scanning media.
 */
public interface MediaScannerClient {
    /**
     * Called once for each name and value tag found during a scan.
     */
    public abstract void handleStringTag(String name, String value);
}
