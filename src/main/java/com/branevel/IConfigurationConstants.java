package com.branevel;

/**
 * Where the library sends its reports; the library's caller hands it in.
 */
interface IConfigurationConstants {

    String getBaseUrl();

    String getErrorReportPath();
}
