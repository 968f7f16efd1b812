package com.talnevik.ota_library.OTA;

/**
 * Receives the library's report codes (see OTA_Main's constants); -99 with a null message marks
 * a file that passed its check.
 */
public interface ErrorReportListener {
    void ErrorReport(int ErrorCase, String ErrorMassage);
}
