/*
 * Stand-in for the download library com.golshadi.majid, which no registry here serves: a small
 * working replacement written from DownloadService's calls. The status of one task.
 */
package com.golshadi.majid.report;

public class ReportStructure {
    /** The file's name without its extension. */
    public String name;
    /** The file's extension, taken from the URL. */
    public String type;
    /** The length the server gave, in bytes. */
    public long fileSize;
}
