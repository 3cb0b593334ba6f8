package es.mimerio.android.promo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.UUID;

/**
 * The device secret sent with the terminal registration, and the suggestions that pre-fill the
 * bono registration form.
 */
public class ContactSuggestions {

    /**
     * A different file from AppPreferences, so clearing one leaves the other.
     */
    private static final String PREFS_NAME = "ContactSuggestions";
    private static final String PASSWORD = "password";

    /**
     * Generated at random on the first call and kept, so each later call gives the same text.
     */
    public static String getPassword(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String password = prefs.getString(PASSWORD, null);
        if (password == null) {
            // A random UUID, 36 characters with hyphens. It is kept only after this first call.
            password = UUID.randomUUID().toString();
            prefs.edit().putString(PASSWORD, password).apply();
        }
        return password;
    }

    /**
     * The device owner's e-mail addresses, names, surnames and phone numbers, each possibly empty.
     */
    public static class SuggestionsData {

        /**
         * The lists are held as passed, not copied, so changes the caller makes to them show here.
         */
        private final List<String> emails;
        private final List<String> names;
        private final List<String> surnames;
        private final List<String> phones;

        public SuggestionsData(List<String> emails, List<String> names, List<String> surnames,
                               List<String> phones) {
            this.emails = emails;
            this.names = names;
            this.surnames = surnames;
            this.phones = phones;
        }

        public List<String> getEmails() {
            return emails;
        }

        public List<String> getNames() {
            return names;
        }

        public List<String> getSurnames() {
            return surnames;
        }

        public List<String> getPhones() {
            return phones;
        }
    }
}
