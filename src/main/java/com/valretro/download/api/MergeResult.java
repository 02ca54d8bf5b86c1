/*
 * Holds a merge outcome: success flag, any thrown error, and the resulting document file.
 */
package com.valretro.download.api;

import androidx.documentfile.provider.DocumentFile;

import java.io.Serializable;

public class MergeResult implements Serializable
{
    public boolean success;
    public Throwable error;
    public DocumentFile targetFile;
}
