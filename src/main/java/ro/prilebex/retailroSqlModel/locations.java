/*
 * Holds one location as written by DatabaseHelper.createLocation and read back by
 * getFromRowLocation. Besides its own columns, each object carries the paying flag and category id
 * text of its retailer, which the location queries copy in through their join. Fields are set one
 * by one with setters after construction.
 */
package ro.prilebex.retailroSqlModel;

public class locations {
    /**
     * 0 means the location has no id yet; createLocation then leaves the id to SQLite.
     */
    int id;
    int category_id;
    int retailer_id;
    double lat,lon;
    int internid;
    /**
     * A new object starts with null here, so a getLocation call for a missing id returns paying
     * null, id 0 and lat and lon 0.0; objects filled from a row always get a value.
     */
    Integer paying;
    /**
     * retailer_categories_ids holds the retailer's categories_ids text from the join, not a list
     * of this location's own categories.
     */
    String address, descriptions, houres, markerUrl, name, retailer_categories_ids, phone, website;

    public void setId(int id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }
    public void setCategory_id(int catid){
        this.category_id=catid;

    }

    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }

    public void setHoures(String houres) {
        this.houres = houres;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setMarkerUrl(String markerUrl) {
        this.markerUrl = markerUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPaying(Integer paying) {
        this.paying = paying;
    }

    public void setRetailer_categories_ids(String retailer_categories_ids) {
        this.retailer_categories_ids = retailer_categories_ids;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRetailer_id(int retailer_id) {
        this.retailer_id = retailer_id;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setInternid(int internid) {
        this.internid = internid;
    }

    public Integer getPaying() {
        return paying;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getRetailer_categories_ids() {
        return retailer_categories_ids;
    }

    public int getCategory_id(){
        return category_id;
    }
    public int getId() {
        return id;
    }

    public int getRetailer_id() {
        return retailer_id;
    }

    public String getAddress() {
        return address;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public String getHoures() {
        return houres;
    }

    public String getMarkerUrl() {
        return markerUrl;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public int getInternid() {
        return internid;
    }
}
