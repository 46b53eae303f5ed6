/*
 * Plain holder for one category: MainActivity fills it from the id, name and title of each element
 * of the server's categories array.
 */
package ro.prilebex.retailroSqlModel;

/**
 * Holds one categories row.
 */
public class categories {
    int id;
    String name, title;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
