/*
 * Value holder for one issue listing: ids, names, cover URLs, distance, validity text, search
 * text, retailer and status flags. The constructor fixes all of them, and they are read back
 * through getters, with no setters.
 */
package ro.prilebex.retailro;

public class IssueObject {
    private int issue_id;
    private String name;
    private String cover;
    private String cover_retina;
    private double distance;
    private String valid_ro;
    /**
     * The flags are boxed Booleans, so they can hold null; unboxing a null getter result in a
     * condition throws NullPointerException.
     */
    private Boolean is_new;
    private String searchString;
    private Boolean is_expiring_today;
    private Boolean is_expiring;
    private String retailer_name;
    private int retailer_id;

    /**
     * Stores every argument exactly as given, with no checks.
     */
    public IssueObject(int issue_id, String name, String cover,String cover_retina,double distance,String valid_ro,Boolean is_new,String searchString, Boolean is_expiring_today, Boolean is_expiring,String retailer_name, int retailer_id) {
        this.issue_id = issue_id;
        this.name = name;
        this.cover = cover;
        this.cover_retina = cover_retina;
        this.distance = distance;
        this.valid_ro = valid_ro;
        this.is_new = is_new;
        this.searchString = searchString;
        this.is_expiring_today = is_expiring_today;
        this.is_expiring = is_expiring;
        this.retailer_name = retailer_name;
        this.retailer_id = retailer_id;
    }
    /**
     * Each getter returns its stored field directly.
     */
    public int getIssue_id() {
        return issue_id;
    }
    public String getName() {
        return name;
    }
    public String getCover() {
        return cover;
    }
    public String getCover_retina() {
        return cover_retina;
    }
    public double getDistance() {
        return distance;
    }
    public String getValid_ro() {
        return valid_ro;
    }
    public String getSearchString() {
        return searchString;
    }
    public Boolean getIs_expiring_today() {return is_expiring_today;}
    public Boolean getIs_expiring() {return is_expiring;}
    public Boolean getIs_new() {return is_new;}
    public String getRetailer_name() {return retailer_name;}
    public int getRetailer_id() {return retailer_id;}
}
