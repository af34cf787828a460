/*
 * Mutable holder for a downloadable product's details: token, file name, product type, instrument
 * and spacecraft names, begin position, url, size and satellite unit. All of them are strings,
 * including size and beginPosition, so callers parse them as needed. The getters and setters do no
 * validation, and any field stays null until it is set.
 */
package esa.sentinel.ui.models;

public class DownloadProductModel {

    private String token;
    private String filename;
    private String productType;
    private String instrumentshortname;
    private String spacecraftname;
    private String beginPosition;
    private String url;
    /**
     * Kept as text, not a number, so no unit or range is enforced here.
     */
    private String size;
    private String sateliteUnit;



    public String getBeginPosition() {
        return beginPosition;
    }

    public String getFilename() {
        return filename;
    }

    public String getInstrumentshortname() {
        return instrumentshortname;
    }

    public String getProductType() {
        return productType;
    }

    public String getSateliteUnit() {
        return sateliteUnit;
    }

    public String getSize() {
        return size;
    }

    public String getSpacecraftname() {
        return spacecraftname;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public void setBeginPosition(String beginPosition) {
        this.beginPosition = beginPosition;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setInstrumentshortname(String instrumentshortname) {
        this.instrumentshortname = instrumentshortname;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setSateliteUnit(String sateliteUnit) {
        this.sateliteUnit = sateliteUnit;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSpacecraftname(String spacecraftname) {
        this.spacecraftname = spacecraftname;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
