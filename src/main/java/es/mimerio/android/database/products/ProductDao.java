/*
 * Persists products in the products table through ActiveAndroid's Model and offers static queries
 * over it. Rows can be read all at once, by productId, or by commerce and productId together, and
 * one query orders them by meetingTimeStamp with the latest first. Every field is set through the
 * full constructor, and only meetingTimeStamp can be changed afterwards. Saving is left to the
 * inherited Model methods.
 */
package es.mimerio.android.database.products;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "products")
public class ProductDao extends Model {

    /**
     * Each column annotation names a database column; the names in the where and orderBy strings
     * below must match these names.
     */
    @Column(name = "op_type")
    private String op_type = null;
    @Column(name = "name")
    private String name = null;
    @Column(name = "commerce")
    private String commerce = null;
    @Column(name = "productId")
    private String productId = null;
    @Column(name = "url")
    private String url = null;
    @Column(name = "description")
    private String description = null;
    @Column(name = "price")
    private String price = null;
    @Column(name = "currency")
    private String currency = null;
    @Column(name = "img")
    private String img = null;
    /**
     * This default applies to objects built with the no-argument constructor; the full constructor
     * overwrites it.
     */
    @Column(name = "timer")
    private int timer = 86400;
    @Column(name = "meetingTimeStamp")
    private long meetingTimeStamp = 0L;
    @Column(name = "version")
    private int version = 0;

    public ProductDao() {
        super();
    }

    /**
     * Stores every value as given, nulls included; no field is checked.
     */
    public ProductDao(String op_type, String name, String commerce, String productId, String url,
                      String description, String price, String currency, String img, int timer,
                      long meetingTimeStamp, int version) {
        super();
        this.op_type = op_type;
        this.name = name;
        this.commerce = commerce;
        this.productId = productId;
        this.url = url;
        this.description = description;
        this.price = price;
        this.currency = currency;
        this.img = img;
        this.timer = timer;
        this.meetingTimeStamp = meetingTimeStamp;
        this.version = version;
    }

    public static List<ProductDao> getAllProducts() {
        return new Select().from(ProductDao.class)
                .execute();
    }

    /**
     * Newest meeting first: rows met at 2000 and 5000 come back as 5000, then 2000.
     */
    public static List<ProductDao> getAllProductsOrdered() {

        return new Select().from(ProductDao.class)
                .orderBy("meetingTimeStamp DESC")
                .execute();
    }

    /**
     * Returns the first row with this productId, or null when none exists. If several rows share
     * the id, which one comes first depends on the query's unspecified order.
     */
    public static ProductDao getProductById(String productId) {
        List<ProductDao> products = new Select().from(ProductDao.class)
                .where("productId = ?", productId)
                .execute();

        return (products != null && products.size() > 0) ? products.get(0) : null;
    }

    /**
     * Both values must match, so a row with the same productId under another commerce is not
     * returned.
     */
    public static List<ProductDao> getProducts(String commerce, String productId) {
        return new Select().from(ProductDao.class)
                .where("commerce = ? AND productId = ?", commerce, productId)
                .execute();
    }

    public String getCommerce() {
        return commerce;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getImg() {
        return img;
    }

    public long getMeetingTimeStamp() {
        return meetingTimeStamp;
    }

    public String getName() {
        return name;
    }

    public String getOp_type() {
        return op_type;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public int getTimer() {
        return timer;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public void setMeetingTimeStamp(long meetingTimeStamp) {
        this.meetingTimeStamp = meetingTimeStamp;
    }

    @Override
    public String toString() {

        // Null text fields print as empty quotes, so a null name and an empty name give the same
        // output. Each field ends with a comma, the last one included, before the closing bracket.
        StringBuffer sb = new StringBuffer("ProductDao[");
        sb.append((op_type != null)?("op_type='" + op_type + "',"):("op_type='',"));
        sb.append((name != null)?("name='" + name + "',"):("name='',"));
        sb.append((commerce != null)?("commerce='" + commerce + "',"):("commerce='',"));
        sb.append((productId != null)?("productId='" + productId + "',"):("productId='',"));
        sb.append((url != null)?("url='" + url + "',"):("url='',"));
        sb.append((description != null)?("description='" + description + "',"):("description='',"));
        sb.append((price != null)?("price='" + price + "',"):("price='',"));
        sb.append((currency != null)?("currency='" + currency + "',"):("currency='',"));
        sb.append((img != null)?("img='" + img + "',"):("img='',"));
        // Both branches print the same number, so a zero value and a nonzero value are printed the
        // same way.
        sb.append((timer != 0)?("timer=" + timer + ","):("timer=0,"));
        sb.append((meetingTimeStamp != 0)?("meetingTimeStamp=" + meetingTimeStamp + ","):("meetingTimeStamp=0,"));
        sb.append((version != 0)?("version=" + version + ","):("version=0,"));
        sb.append("]");
        return sb.toString();
    }
}
