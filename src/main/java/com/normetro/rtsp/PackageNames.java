package com.normetro.rtsp;

/**
 * This interface stores all default package names.
 * 
 */
public interface PackageNames {
    
    /** 
     * package name for headers.
     */
    final String RTSP_HEADERS_PACKAGE = "com.normetro.rtsp.header.impl";

}
