/*
 * Lists all stored offers. A tap opens ShowOffer with the offer's url and name, and a long press
 * asks before deleting the offer from storage and from the list. The list is reloaded from
 * ProductDao on every onResume. A rating button starts the in-app review flow of the Play review
 * library and falls back to a dialog that links to the Play Store; its neutral choice turns the
 * button off through AppPreferences. The ActionMode callbacks inflate a delete menu whose item
 * only finishes the mode.
 */
package es.mimerio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.database.products.ProductDao;
import es.mimerio.android.ui.Main;
import es.mimerio.android.ui.ShowOffer;
import es.mimerio.android.ui.adapter.ProductsListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the stored offers
 *
 */

public class OffersFragment extends Fragment implements ActionMode.Callback {

    //TAG
    private static final String TAG = "es.mimerio.android.ui.fragments.OffersFragment";

    //Current action mode
    private ActionMode mActionMode;

    //ListView
    private ListView list;

    /**
     * The root view is kept so init can look up views after inflation.
     */
    private View parentView;

    //Offer's adapter
    private ProductsListAdapter productsListAdapter;

    /**
     * This list backs the adapter, and the click handlers index it by position, so setUpData
     * always replaces the list and the adapter together.
     */
    private List<ProductDao> validProducts = new ArrayList<>();

    //floating action buttons
    private FloatingActionButton recargaAucorsaFAB;
    private FloatingActionButton opinionFAB;


    private ReviewManager reviewManager;


    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs on every view creation, not just the first.
        setRetainInstance(true);
        parentView = inflater.inflate(R.layout.fragment_offers, container, false);

        list = (ListView) parentView.findViewById(android.R.id.list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id) {

                //Get the Product clicked
                ProductDao product = validProducts.get(position);
                //We use the new Activity to show the real offer
                Intent i = new Intent(getActivity(), ShowOffer.class);
                // "url" is always passed, and "name" only when it is non-null.
                i.putExtra("url", product.getUrl());
                if (product.getName() != null) {
                    i.putExtra("name", product.getName());

                }
                startActivity(i);
            }
        });

        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_offer_dialog_title);
                builder.setMessage(R.string.delete_offer_question)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position captured at the long press is used for both the
                                // stored delete and the list removal, and then the adapter is told
                                // to redraw.
                                validProducts.get(position).delete();

                                validProducts.remove(position);
                                productsListAdapter.notifyDataSetChanged();
                            }
                        })

                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling just closes the dialog and changes nothing.
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });

        // Set up and handle the empty view
        View emptyView = parentView.findViewById(android.R.id.empty);
        // The empty view appears whenever the adapter has no rows.
        list.setEmptyView(emptyView);

        recargaAucorsaFAB = (FloatingActionButton) parentView.findViewById(R.id.recargaAucorsaFAB);
        // This button is always hidden.
        recargaAucorsaFAB.setVisibility(View.GONE);

        opinionFAB = (FloatingActionButton) parentView.findViewById(R.id.opinionFAB);
        init();

        return parentView;
    }

    /**
     * Creates the review manager that showRateApp uses. Whether the rating button gets a listener
     * is decided once, from the preference, when the view is created.
     */
    private void init() {

        reviewManager = ReviewManagerFactory.create(getContext());
        opinionFAB = (FloatingActionButton) parentView.findViewById(R.id.opinionFAB);

        if (AppPreferences.isShowRateFab(getContext())) {
            opinionFAB.setOnClickListener(new View.OnClickListener(
            ) {
                @Override
                public void onClick(View v) {
                    showRateApp();
                }
            });
        } else {
            opinionFAB.setVisibility(View.GONE);
        }

    }


    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        super.onResume();

        // Checked again on each resume, because the fallback dialog's neutral button can switch
        // the preference off after init ran.
        if (!AppPreferences.isShowRateFab(getContext())) {
            opinionFAB.setVisibility(View.GONE);
        }
        // Load Data

        setUpData();
    }


    /**
     * Loads data in the list
     */
    private void setUpData() {
        // A fresh list and adapter are built on every resume, so offers added or deleted elsewhere
        // show up. A NullPointerException is logged and leaves the old adapter in place.
        try {

            //Get All offers and load them in Adapter
            List<ProductDao> products = ProductDao.getAllProductsOrdered();
            validProducts = new ArrayList<ProductDao>();
            for(ProductDao offer: products){
                    validProducts.add(offer);
            }
            productsListAdapter = new ProductsListAdapter(getActivity(), validProducts, getActivity());
            list.setAdapter(productsListAdapter);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.context_offers_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False means the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {

            // Finishes the action mode without touching the list or storage.
            case R.id.actionDelete:

                mode.finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
    }

    /**
     * Tries to redirect to Google Play Store, and if the app is not installed
     * it redirects to the web page
     */
    public void redirectToPlayStore() {
        // The market: scheme opens the Play Store app. If nothing can handle it,
        // ActivityNotFoundException is thrown and the https page opens instead.
        String appPackageName = Main.getInstance().getMainPackageName();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }  catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    /**
     * Shows the rate application dialog
     */
    public void showRateApp(){
        // Asynchronous: on success the review flow is launched for the current activity, and on
        // failure the fallback dialog is shown.
        Task<ReviewInfo> request = this.reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(getActivity(), reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Nothing to do once the review flow finishes
                        }
                    });
                } else {
                    showRateAppFallbackDialog();
                }
            }
        });
    }


    private void showRateAppFallbackDialog() {

        // The positive button opens the store, and the negative one only closes the dialog. The
        // neutral one hides the button and stores false, so init and onResume keep it hidden from
        // then on.
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_btn_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                redirectToPlayStore();

            }
        }).setNegativeButton(R.string.rate_btn_neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNeutralButton(R.string.rate_btn_nut, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                opinionFAB.setVisibility(View.GONE);
                AppPreferences.setShowRateFab(getContext(),false);
            }

        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        }).show();
    }
}
