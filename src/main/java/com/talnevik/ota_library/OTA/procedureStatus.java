package com.talnevik.ota_library.OTA;

/**
 * The step an update is in; status() is its code in error 24's "actual-expected" text.
 */
public enum procedureStatus {
    Normal, ServiceDiscovering, ServiceFound, GetFeature, PreserveDataInformation, PreserveData,
    CusVerChk, ProVerChk, FirmVerChk, OTALoop, HighSpdStructure, NotificationDisable, WriteChecksum,
    PrepareStart, DataTransferring, ProcedureFin, ProcedureEnd;

    public int status() {
        return ordinal();
    }
}
