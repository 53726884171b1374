/*
 * Holds the strings for one job marker: module code, address, code, task description, crew, record
 * status, status, service type code and job report number. The constructor fills every field, and
 * each field has a getter and a setter that read or replace it without checks, so nulls are kept
 * as given.
 */
package com.caltelor.assets.map;

public class hwmMarkerContentHelperV2 {
    private String lModuleCode;
    private String lAddress;
    private String lCode;
    private String lTaskDesc;
    private String lCrew;
    private String lRecStatus;
    private String lStatus;
    private String lServiceTypeCode;
    private String lJobReportNo;

    /**
     * Address comes before code in the parameter list, the reverse of the field declarations, so
     * callers must follow this parameter order or the two values end up swapped.
     */
    public hwmMarkerContentHelperV2(
            String lModuleCode,
            String lAddress,
            String lCode,
            String lTaskDesc,
            String lCrew,
            String lRecStatus,
            String lStatus,
            String lServiceTypeCode,
            String lJobReportNo
    ) {
        this.lModuleCode = lModuleCode;
        this.lCode = lCode;
        this.lAddress = lAddress;
        this.lTaskDesc = lTaskDesc;
        this.lCrew = lCrew;
        this.lRecStatus = lRecStatus;
        // Status and record status are stored as two separate values; setting one leaves the other
        // unchanged.
        this.lStatus = lStatus;
        this.lServiceTypeCode = lServiceTypeCode;
        this.lJobReportNo = lJobReportNo;
    }

    public String getJobReportNo() {
        return lJobReportNo;
    }

    public void setJobReportNo(String jobReportNo) {
        lJobReportNo = jobReportNo;
    }

    //MODULE CODE
    public String getModuleCode() {return lModuleCode; }
    public void setModuleCode(String moduleCode){ this.lModuleCode = moduleCode; }

    //SERVICE TYPE CODE
    public String getServiceTypeCode() {return lServiceTypeCode; }
    public void setServiceTypeCode(String serviceTypeCode){ this.lServiceTypeCode = serviceTypeCode; }

    //STATUS
    public String getStatus() {return lStatus; }
    public void setStatus(String status){ this.lStatus = status; }

    //RECORD STATUS
    public String getRecStatus() {return lRecStatus; }
    public void setRecStatus(String recStatus){ this.lRecStatus = recStatus; }

    //CODE
    public String getCode() {return lCode; }
    public void setCode(String code){ this.lCode = code; }

    //ADDRESS
    public String getAddress() {return lAddress; }
    public void setAddress(String address){ this.lAddress = address; }

    //TASK DESCRIPTION
    public String getTaskDesc() {return lTaskDesc; }
    public void setTaskDesc(String task){ this.lTaskDesc = task; }

    //CREW
    public String getCrew() {return lCrew; }
    /**
     * This setter writes the crew field, which getCrew returns.
     */
    public void setCrew(String crew){ this.lCrew = crew; }
}
