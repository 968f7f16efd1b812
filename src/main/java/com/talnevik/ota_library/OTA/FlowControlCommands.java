package com.talnevik.ota_library.OTA;

import com.talnevik.ota_library.Tools.Utils;

/**
 * The bytes of the update protocol.
 * <p>
 * OTA_CMD (fa11): a command is its request code followed by its parameters; the device answers
 * with an indication [request code, result, parameters...], result 1 meaning success.
 * OTA_DATA (fa10): a data request is [address (3 bytes), length (1 byte), data]; the device
 * acknowledges with a notification [address (3 bytes), status], status 1 meaning success.
 * <p>
 * The 3-byte (user app) service uses short commands of its own: a start request and reply, data
 * blocks [0x02, counter, data] that the device echoes as [0x82, counter, data], and an end
 * request with a success or fail reply.
 */
public class FlowControlCommands {
    public static final byte CUSTOMER_VERSION = 0x01, PRODUCT_VERSION = 0x02, FIRMWARE_VERSION = 0x03,
            UPDATE_START = 0x04, UPDATE_FINISH = 0x05, ABORT_ALERT = 0x06, UPDATE_END = 0x07,
            LINK_RESET = 0x09, OTA_LOOP = 0x0b, HIGH_SPEED_STRUCTURE = 0x0c, NOTIFICATION_DISABLE = 0x0d,
            FLOW2_PROCEDURE_CHANGE = 0x0e, GET_FEATURE = 0x0f, WRITE_CHECKSUM = 0x10;

    /** Data acknowledgement status: success. */
    public static final byte DATA_SUCCESS = 0x01;

    public static byte[] Request_Customer_Version() {
        return new byte[]{CUSTOMER_VERSION};
    }

    public static byte[] Request_Product_Version() {
        return new byte[]{PRODUCT_VERSION};
    }

    public static byte[] Request_Firmware_Version() {
        return new byte[]{FIRMWARE_VERSION};
    }

    public static byte[] Update_Procedure_Start() {
        return new byte[]{UPDATE_START};
    }

    public static byte[] Update_Procedure_Finish() {
        return new byte[]{UPDATE_FINISH};
    }

    public static byte[] Request_Abort_Alert() {
        return new byte[]{ABORT_ALERT};
    }

    public static byte[] Update_Procedure_End() {
        return new byte[]{UPDATE_END};
    }

    public static byte[] Request_Link_Reset() {
        return new byte[]{LINK_RESET};
    }

    public static byte[] Request_OTA_Loop() {
        return new byte[]{OTA_LOOP};
    }

    public static byte[] Request_High_Speed_Structure() {
        return new byte[]{HIGH_SPEED_STRUCTURE};
    }

    public static byte[] Request_Notification_Disable() {
        return new byte[]{NOTIFICATION_DISABLE};
    }

    public static byte[] Flow2_Procedure_Change() {
        return new byte[]{FLOW2_PROCEDURE_CHANGE};
    }

    public static byte[] Get_feature() {
        return new byte[]{GET_FEATURE};
    }

    /**
     * The checksum of length bytes of file from offset: [0x10, checksum (4 bytes)].
     */
    public static byte[] Write_ChecksumAttachParameter(byte[] file, int offset, int length) {
        byte[] sum = checksum(file, offset, length);
        return new byte[]{WRITE_CHECKSUM, sum[0], sum[1], sum[2], sum[3]};
    }

    /**
     * The sum of the bytes, unsigned, modulo 2^32, big-endian.
     */
    public static byte[] checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = offset; i < offset + length; i++)
            sum += data[i] & 0xFF;
        return Utils.int2Byte((int) sum, 4);
    }

    public static byte[] Data_Request(byte[] address, byte[] length, byte[] data) {
        byte[] request = new byte[4 + data.length];
        System.arraycopy(address, 0, request, 0, 3);
        request[3] = length[0];
        System.arraycopy(data, 0, request, 4, data.length);
        return request;
    }

    public static byte[] Data_Response_Success(byte[] address) {
        return new byte[]{address[0], address[1], address[2], DATA_SUCCESS};
    }

    public static boolean bitChecking(byte value, int bit) {
        return ((value >> bit) & 1) == 1;
    }

    /**
     * Parses a reply on OTA_CMD; null when the bytes are not one (unknown code or result, or too
     * short for the version or feature they carry).
     */
    public static ResponseCheckInfo ResponseCheck(byte[] raw) {
        if (raw == null || raw.length < 2)
            return null;
        int code = raw[0];
        int result = raw[1];
        if (code < CUSTOMER_VERSION || code > WRITE_CHECKSUM || code == 0x08 || result < 1 || result > 7)
            return null;
        int parameterLength = raw.length - 2;
        if (result == 1 && (code == CUSTOMER_VERSION || code == PRODUCT_VERSION || code == FIRMWARE_VERSION) && parameterLength < 4)
            return null;
        if (result == 1 && code == GET_FEATURE && parameterLength < 1)
            return null;
        ResponseCheckInfo info = new ResponseCheckInfo();
        info.RequestCode = code;
        info.Result = result;
        info.Parameter = new byte[parameterLength];
        System.arraycopy(raw, 2, info.Parameter, 0, parameterLength);
        return info;
    }

    public static byte[] Update_Code_Start_Request_Command_3Bytes() {
        return new byte[]{0x01, 0x00, 0x00};
    }

    /**
     * The 7-byte start carries the code type, the code size and the file's fourth header byte.
     */
    public static byte[] Update_Code_Start_Request_Command_7Bytes(byte codeType, byte[] codeSize, byte reserved) {
        return new byte[]{0x01, codeType, codeSize[0], codeSize[1], reserved, 0x00, 0x00};
    }

    public static byte[] Update_Code_Start_Response_Command_3Bytes() {
        return new byte[]{(byte) 0x81, 0x00, 0x00};
    }

    public static byte[] Send_Update_Code_Data_Request_3Bytes(String counterInHex, byte[] data) {
        return codeData((byte) 0x02, counterInHex, data);
    }

    public static byte[] Send_Update_Code_Data_Response_3Bytes(String counterInHex, byte[] data) {
        return codeData((byte) 0x82, counterInHex, data);
    }

    private static byte[] codeData(byte opcode, String counterInHex, byte[] data) {
        byte[] counter = Utils.hexStringToByteArray(counterInHex);
        byte[] request = new byte[1 + counter.length + data.length];
        request[0] = opcode;
        System.arraycopy(counter, 0, request, 1, counter.length);
        System.arraycopy(data, 0, request, 1 + counter.length, data.length);
        return request;
    }

    public static byte[] Update_Code_End_Request_Command_3Bytes() {
        return new byte[]{0x03, 0x00, 0x00};
    }

    public static byte[] Update_Code_End_Response_Command_Success_3Bytes() {
        return new byte[]{(byte) 0x83, 0x00, 0x00};
    }

    public static byte[] Update_Code_End_Response_Command_Fail_3Bytes() {
        return new byte[]{(byte) 0x83, 0x01, 0x00};
    }
}
