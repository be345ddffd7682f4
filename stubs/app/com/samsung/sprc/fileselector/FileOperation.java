/*
 * Small stand-in, written for this app, for the file selector library, which no
 * registry serves. It lists the external storage folder's files with the given extensions.
 */
package com.samsung.sprc.fileselector;

/** The operation the file selector performs. */
public enum FileOperation { SAVE, LOAD }
