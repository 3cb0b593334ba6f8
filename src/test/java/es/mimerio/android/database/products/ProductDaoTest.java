/*
 * Checks the product table. getAllProductsOrdered puts the newest meeting first. getProductById
 * finds a row or returns null. getProducts needs both commerce and product id to match.
 */
package es.mimerio.android.database.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductDaoTest {

    @Test
    public void newestMeetingFirstAndFoundById() {
        product("c1", "p1", 1000L).save();
        product("c2", "p2", 3000L).save();
        product("c1", "p3", 2000L).save();
        // Meeting times 3000, 2000 and 1000 give the order p2, p3, p1.
        assertOrder(ProductDao.getAllProductsOrdered(), "p2", "p3", "p1");

        // Met again, as PayThunderService does with a known offer: same row, now first.
        ProductDao p1 = ProductDao.getProductById("p1");
        assertEquals("c1", p1.getCommerce());
        // Saving the loaded object updates its row: the list still holds three products, with p1
        // first at 4000.
        p1.setMeetingTimeStamp(4000L);
        p1.save();
        assertOrder(ProductDao.getAllProductsOrdered(), "p1", "p2", "p3");

        // An id never saved gives null, not an exception.
        assertNull(ProductDao.getProductById("p9"));
    }

    @Test
    public void productsMatchCommerceAndProductId() {
        product("c1", "p1", 1000L).save();
        // The same product id under two commerces makes two rows, told apart by the meeting time.
        product("c2", "p1", 2000L).save();

        List<ProductDao> found = ProductDao.getProducts("c2", "p1");
        assertEquals(1, found.size());
        assertEquals(2000L, found.get(0).getMeetingTimeStamp());
        assertTrue(ProductDao.getProducts("c2", "p2").isEmpty());
    }

    private static ProductDao product(String commerce, String productId, long meeting) {
        // Only commerce, product id and meeting time vary between products.
        return new ProductDao("bus", "Cafe", commerce, productId, "http://127.0.0.1:18080/p", "Oferta",
                "1.50", "EUR", "img.png", 86400, meeting, 1);
    }

    private static void assertOrder(List<ProductDao> products, String... ids) {
        assertEquals(ids.length, products.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], products.get(i).getProductId());
        }
    }
}
