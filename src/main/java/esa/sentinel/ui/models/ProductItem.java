/*
 * Plain product entry filled by Gson from the products asset, where type tells the header row
 * apart from ordinary entries.
 */
package esa.sentinel.ui.models;

public class ProductItem  {

    public String name;
    public String resume;
    public String image;

    // 1 = Header
    public int type;

    public String linkLocal;

    public String linkWeb;
}
