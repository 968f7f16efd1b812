package com.talnevik.ota_library.OTA;

/**
 * A reply on OTA_CMD: the request code it answers, its result (1 success, 2 refused, 3 to 7
 * errors) and the parameter bytes that follow.
 */
public class ResponseCheckInfo {
    public int RequestCode;
    public int Result;
    public byte[] Parameter;
}
