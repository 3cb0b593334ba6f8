/*
 * Lists products with a title and description parsed from HTML and one image per row. getView
 * binds the text through a ViewHolder, then loadCardImage either decodes the image cached under
 * LOCAL_PATH straight away or downloads it with Glide. A downloaded image is shown and then
 * written to the cache on a new thread, so a later bind of the same product reads the file. The
 * activity passed in is used to post image updates to its UI thread. The product id names the
 * cache file, so products with the same id share one image.
 */
package es.mimerio.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import es.mimerio.android.R;
import es.mimerio.android.database.products.ProductDao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * List adapter for products; each row's image is cached as a PNG under the app's external files
 * directory (the internal one while external storage is unavailable), named after the product id.
 */
public class ProductsListAdapter extends ArrayAdapter<ProductDao> {

    private List<ProductDao> productDaos = null;
    private Context context = null;
    private final String PNG_EXTENSION = ".png";
    /**
     * Directory of the cached images, fixed at construction.
     */
    private String LOCAL_PATH;

    /**
     * The last bitmap decoded from the cache, shared by every row and read by the runnables posted
     * to the UI thread.
     */
    private Bitmap product_image;

    private Activity activity;

    public static class ViewHolder{
        private TextView title = null;
        private TextView detail = null;
        private ImageView img = null;
    }

    public ProductsListAdapter(Context context, List<ProductDao> products,
                               Activity activity) {
        // ArrayAdapter gets list_item_fav, but getView inflates list_item_product itself, so rows
        // never use the resource given here.
        super(context, R.layout.list_item_fav, products);
        this.context = context;
        productDaos = products;
        // getExternalFilesDir returns null when external storage is not available.
        File dir = context.getExternalFilesDir(null);
        LOCAL_PATH = (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        ProductDao product = productDaos.get(position);
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_product, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.detail = (TextView) row.findViewById(R.id.detail);
            holder.img = (ImageView) row.findViewById(R.id.img);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Html.fromHtml turns markup in the name and description into styled text.
        holder.title.setText(Html.fromHtml(product.getName()));
        holder.detail.setText(
            Html.fromHtml(product.getDescription()));

        loadCardImage(
                product.getProductId(), product.getImg(), holder);

        return row;
    }

    /**
     * The file appears only when a fully written .part file is renamed to it.
     */
    private boolean isLocalCardImageAvailable(String product_id) {
        File file = new File(LOCAL_PATH, product_id + PNG_EXTENSION);
        return file.exists();
    }

    private void loadCardImage(final String product_id, String url,
                               final ProductsListAdapter.ViewHolder viewHolder) {

        // The row's image view is marked with its product, so a late image for a product the row
        // no longer shows is not set on it.
        viewHolder.img.setTag(product_id);
        // A cache hit is decoded on the calling thread before getView returns; from the UI thread,
        // runOnUiThread runs the runnable at once.
        if (isLocalCardImageAvailable(product_id)) {
            File file = new File(LOCAL_PATH, product_id + PNG_EXTENSION);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 takes four bytes per pixel; on OutOfMemoryError the file is decoded again
            // as RGB_565, two bytes per pixel, halving memory at the cost of transparency.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (FileInputStream in = new FileInputStream(file)) {
                product_image = BitmapFactory.decodeStream(in, null, options);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.img.setImageBitmap(product_image);
                    }
                });
            } catch (OutOfMemoryError e) {
                Log.e("Error", "" + e.getMessage());
                try (FileInputStream in = new FileInputStream(file)) {
                    options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    product_image = BitmapFactory.decodeStream(in, null, options);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.img.setImageBitmap(product_image);
                        }
                    });
                } catch (Throwable ex) {
                    Log.e("Error", "" + ex.getMessage());
                }
            } catch (Throwable e) {
                // Other decode or file errors are only logged, and the row keeps whatever image it
                // showed before.
                Log.e("Error", "" + e.getMessage());
            }
        } else {
            // A cache miss asks Glide to load the url as a Bitmap; onResourceReady runs once it is
            // ready.
            Glide.with(this.context).
                    load(url).
                    asBitmap().
                    into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                            // Encoding the PNG and writing the file happen on a separate thread;
                            // showing the image is posted to the UI thread first, without waiting for it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Skips the image when the row was rebound to another
                                            // product while it loaded.
                                            if (product_id.equals(viewHolder.img.getTag())) {
                                                viewHolder.img.setImageBitmap(bitmap);
                                            }
                                        }
                                    });
                                    try {
                                        File file = new File(LOCAL_PATH, product_id + PNG_EXTENSION);
                                        // Written under another name and renamed once complete, so a
                                        // bind never finds an empty or partial image as cached.
                                        File part = new File(LOCAL_PATH, product_id + PNG_EXTENSION + ".part");
                                        // An existing .part file is left in place; the
                                        // FileOutputStream below truncates it.
                                        part.createNewFile();
                                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                        // PNG is lossless, so compress ignores the quality of 0.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                                        byte[] bitmapData = bos.toByteArray();
                                        //write the bytes in file
                                        try (FileOutputStream fos = new FileOutputStream(part)) {
                                            fos.write(bitmapData);
                                            fos.flush();
                                        }
                                        // The rename makes the cached image visible to
                                        // isLocalCardImageAvailable. On an IOException nothing is
                                        // cached, and the next bind downloads the image again.
                                        part.renameTo(file);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    });
        }
    }
}
