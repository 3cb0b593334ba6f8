/*
 * Background loader that collects the device owner's e-mail addresses from the accounts and the
 * given names, family names and phone numbers from the owner's profile. Each source has its own
 * try, so a SecurityException from one still leaves the other's results, and every list skips
 * duplicates. The result is cached in data, so restarting the loader hands back the same object
 * instead of reading again.
 */
package es.mimerio.android.promo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Log;
import android.util.Patterns;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import es.mimerio.android.promo.ContactSuggestions.SuggestionsData;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the device owner's account e-mail addresses and the name and phone of the owner's
 * profile. What the app may not read is left out.
 */
public class SuggestionsLoader extends AsyncTaskLoader<SuggestionsData> {

    /**
     * The full class name is used as the log tag.
     */
    private static final String TAG = SuggestionsLoader.class.getName();

    /**
     * Kept so that starting again delivers the same data instead of loading, and pre-filling the
     * form, once more.
     */
    private SuggestionsData data;

    public SuggestionsLoader(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected void onStartLoading() {
        // The first start loads on a worker thread; later starts deliver the cached result.
        if (data == null) {
            forceLoad();
        } else {
            deliverResult(data);
        }
    }

    @Override
    public void deliverResult(SuggestionsData data) {
        // Stored before delivery so the next onStartLoading finds it.
        this.data = data;
        super.deliverResult(data);
    }

    @Override
    public SuggestionsData loadInBackground() {
        // Every list starts empty, so a source that cannot be read gives an empty list rather than
        // null.
        List<String> emails = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> surnames = new ArrayList<>();
        List<String> phones = new ArrayList<>();

        try {
            for (Account account : AccountManager.get(getContext()).getAccounts()) {
                // Only account names that match the e-mail pattern are kept, and an address on two
                // accounts is listed once.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()
                        && !emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
        } catch (SecurityException e) {
            // Without permission to read accounts the e-mail list keeps what was added before the
            // exception, and loading goes on with the profile.
            Log.d(TAG, "accounts: " + e.getMessage());
        }

        // The data rows of the owner's profile contact.
        Uri profileData = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        // Columns 0 to 3 are read by index below; the selection keeps only name and phone rows,
        // and try-with-resources closes the cursor, skipping it when the query returns null.
        try (Cursor cursor = getContext().getContentResolver().query(profileData,
                new String[]{ContactsContract.Data.MIMETYPE, StructuredName.GIVEN_NAME,
                        StructuredName.FAMILY_NAME, Phone.NUMBER},
                ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE}, null)) {
            // A null cursor ends the loop at once.
            while (cursor != null && cursor.moveToNext()) {
                // The selection allows only two row types, so any row that is not a name row is a
                // phone row.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(0))) {
                    addIfPresent(names, cursor.getString(1));
                    addIfPresent(surnames, cursor.getString(2));
                } else {
                    // Only the phone number column is read from a phone row.
                    addIfPresent(phones, cursor.getString(3));
                }
            }
        } catch (SecurityException e) {
            // Without permission to read the profile the name and phone lists keep what was added
            // before the exception.
            Log.d(TAG, "profile: " + e.getMessage());
        }

        // The lists go out as they are, in the order their entries were found.
        return new SuggestionsData(emails, names, surnames, phones);
    }

    private static void addIfPresent(List<String> list, String value) {
        // Null, empty and already listed values are skipped.
        if (value != null && !value.isEmpty() && !list.contains(value)) {
            list.add(value);
        }
    }
}
