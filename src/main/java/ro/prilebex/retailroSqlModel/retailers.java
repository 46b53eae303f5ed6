/*
 * Holds one retailers row: id, name, paying flag and category id text, read by
 * DatabaseHelper.getFromRowRetailer and written by createRetailer.
 */
package ro.prilebex.retailroSqlModel;

public class retailers {
    /**
     * descriptions stays null for retailers read from the database, since that table has no such
     * column.
     */
    String descriptions,name,category_ids;
    int id;
    Integer paying;

    public String getName() {
        return name;
    }

    public void setCategory_ids(String category_ids) {
        this.category_ids = category_ids;
    }

    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPaying(Integer paying) {
        this.paying = paying;
    }

    public Integer getPaying() {
        return paying;
    }

    public int getId() {
        return id;
    }

    public String getCategory_ids() {
        return category_ids;
    }

    public String getDescriptions() {
        return descriptions;
    }
}
