/*
 * Holds the text for one asset marker as plain strings: module code, asset code, description, ID,
 * model and serial numbers, class, facility and location. Values come in through the constructor
 * and can then be read or replaced one at a time. No value is checked or defaulted, so a null
 * passed in stays null.
 */
package com.caltelor.assets.map;

public class hwmMarkerContentHelper {
    private String lModuleCode;
    private String lAssetCode;
    private String lAssetDesc;
    private String lAssetID;
    private String lModelNo;
    private String lSerialNo;
    private String lAssetClass;
    private String lFacility;
    private String lLocation;

    /**
     * The second and third parameters are description and then code, while the fields are declared
     * code and then description; passing values in field order would swap the two.
     */
    public hwmMarkerContentHelper(
            String lModuleCode,
            String lAssetDesc,
            String lAssetCode,
            String lAssetID,
            String lModelNo,
            String lSerialNo,
            String lAssetClass,
            String lFacility,
            String lLocation
    ) {
        this.lModuleCode = lModuleCode;
        this.lAssetCode = lAssetCode;
        this.lAssetDesc = lAssetDesc;
        this.lAssetID = lAssetID;
        this.lModelNo = lModelNo;
        this.lSerialNo = lSerialNo;
        this.lAssetClass = lAssetClass;
        this.lFacility = lFacility;
        this.lLocation = lLocation;
    }

    /**
     * Location has its own getter and setter; the setter assigns the field without a this prefix
     * because its parameter name differs from the field.
     */
    public String getLocation() {
        return lLocation;
    }

    public void setLocation(String location) {
        lLocation = location;
    }

    //MODULE CODE
    public String getModuleCode() {return lModuleCode; }
    public void setModuleCode(String moduleCode){ this.lModuleCode = moduleCode; }

    //FACILITY
    public String getFacility() {return lFacility; }
    public void setFacility(String facility){ this.lFacility = facility; }

    //ASSET CLASS
    public String getAssetClass() {return lAssetClass; }
    public void setAssetClass(String assetClass){ this.lAssetClass = assetClass; }

    //ASSET MODEL NUMBER
    public String getModelNo() {return lModelNo; }
    public void setModelNo(String modelno){ this.lModelNo = modelno; }

    //ASSET CODE
    public String getAssetCode() {return lAssetCode; }
    public void setAssetCode(String assetcode){ this.lAssetCode = assetcode; }

    //ASSET DESCRIPTION
    public String getAssetDesc() {return lAssetDesc; }
    public void setAssetDesc(String assetdesc){ this.lAssetDesc = assetdesc; }

    //ASSET ID
    public String getAssetID() {return lAssetID; }
    public void setAssetID(String assetid){ this.lAssetID = assetid; }

    //ASSET SERIAL NO.
    public String getSerialNo() {return lSerialNo; }
    /**
     * Writes the serial number that getSerialNo reads back. The class has no setSerialNo, so this
     * method is how that value is changed.
     */
    public void setCrew(String serialno){ this.lSerialNo = serialno; }
}
