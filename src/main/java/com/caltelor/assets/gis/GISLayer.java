/*
 * Holds the settings of one layer entry: code, name, URL, selection flag, an fGISLayer string, and
 * an optional unique key field and prefix. The five-argument constructor leaves the key field and
 * prefix null, while the seven-argument one sets every field. Each accessor reads or writes one
 * field with no checks.
 */
package com.caltelor.assets.gis;

public class GISLayer {


    String code = null;

    String name = null;

    boolean selected = false;

    String URL= null;

    /**
     * Has no initializer but starts null like the other object fields. Its accessors are named
     * getFeatureLayer and setFeatureLayer.
     */
    String fGISLayer;

    String UniqueKeyField = null;

    String Prefix = null;




    /**
     * Key field and prefix stay null here; set them later through setKeyField and setPrefix, or
     * use the seven-argument constructor.
     */
    public GISLayer(String code, String name, String URL, boolean selected, String fGISLayer) {
        super();
        this.code = code;
        this.name = name;
        this.selected = selected;
        this.URL=URL;


        this.fGISLayer=fGISLayer;
    }

    public GISLayer(String code, String name, String URL, boolean selected, String fGISLayer, String UniqueKeyField, String Prefix) {
        super();
        this.code = code;
        this.name = name;
        this.selected = selected;
        this.URL=URL;
        this.fGISLayer=fGISLayer;
        this.UniqueKeyField=UniqueKeyField;
        this.Prefix=Prefix;


    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getFeatureLayer() {
        return fGISLayer;
    }

    public void setFeatureLayer(String fGISLayer) {
        this.fGISLayer = fGISLayer;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setKeyField(String UniqueKeyField) {
        this.UniqueKeyField = UniqueKeyField;
    }

    public String getKeyField() {
        return UniqueKeyField;
    }

    public void setPrefix(String Prefix) {
        this.Prefix = Prefix;
    }

    public String getPrefix() {
        return Prefix;
    }
}
