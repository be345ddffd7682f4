/*
 * Small stand-in, written for this app, for the file selector library, which no
 * registry serves. It lists the external storage folder's files with the given extensions.
 */
package com.samsung.sprc.fileselector;

/** Receives the full path of the chosen file. */
public interface OnHandleFileListener {
    void handleFile(String path);
}
