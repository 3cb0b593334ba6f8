/*
 * Collects the user's name, surname, email, phone, birth date and sex, prefilled with suggestions,
 * and registers the user on the server. A SuggestionsLoader started in onCreateView hands its data
 * to onLoadFinished, which fills the fields and their autocomplete lists. The register button is
 * enabled only while the terms box is checked. A click validates the form, shows a progress dialog
 * and queues a RegistroRequest. On a valid user id the answer is saved in AppPreferences and the
 * parent's RegistrationListener is told. The date picker and radio listeners keep birthDate and
 * sex in fields, because the request sends them in formats that differ from the screen's.
 */
package es.mimerio.android.ui.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.promo.AndroidUtils;
import es.mimerio.android.promo.ContactSuggestions.SuggestionsData;
import es.mimerio.android.promo.SuggestionsLoader;
import es.mimerio.android.request.RegistroRequest;
import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.queue.RequestManager;
import es.mimerio.android.request.parser.RegistrationResponseParser;
import es.mimerio.android.model.UsuarioRegistrado;
import es.mimerio.android.ui.TermsCondActivity;
import es.mimerio.android.ui.fragments.callbacksInterfaces.RegistrationListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A registration screen for the bono user.
 */

public class BonoRegistrationFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<SuggestionsData> {
    private static final String TAG = BonoRegistrationFragment.class.getCanonicalName();

    /**
     * Kept from onAttach, so the success listener can still write preferences when the fragment is
     * no longer attached.
     */
    private FragmentActivity parentActivity = null;
    /**
     * Created on each register click that passes validation, and dismissed by whichever listener
     * answers.
     */
    private ProgressDialog progressDialog;

    private View parentView;

    private AutoCompleteTextView etName;
    private AutoCompleteTextView etSurname;
    private AutoCompleteTextView etPhoneNumber;
    private AutoCompleteTextView etEmail;
    private EditText etBirthDate;
    private RadioGroup rgSex;
    /**
     * Carries the error for the whole sex group, because a RadioGroup shows no error of its own.
     */
    private RadioButton lastRadioBtn;

    private RegistrationListener registrationListener = null;

    /* Date time management */
    private DatePickerDialog.OnDateSetListener datePicker;
    private Calendar myCalendar;
    /**
     * Server format: the date 5 March 1990 becomes "05031990".
     */
    private SimpleDateFormat jsonDateFormat = new SimpleDateFormat("ddMMyyyy",
            Locale.US);
    /**
     * Screen format: the same date shows as "05/03/1990".
     */
    private SimpleDateFormat pickerDateFormat = new SimpleDateFormat(
            "dd/MM/yyyy", Locale.US);

    /**
     * Stays empty until a radio button is picked; validation checks the group's selection, not
     * this string.
     */
    private String sex = "";
    /**
     * Set only by the date picker; validation checks the field's text instead.
     */
    private String birthDate = "";

    /**
     * @return boolean that indicates if form is valid or not
     */
    private boolean checkValidForm() {
        // Every check runs even after one fails, so all invalid fields show their errors at once.
        boolean allValid = true;

        if (etName.getText().toString().isEmpty()) {
            etName.setError("¡Tienes que poner algo!");
            allValid = false;
        }
        if (etSurname.getText().toString().isEmpty()) {
            etSurname.setError("¡Tienes que poner algo!");
            allValid = false;
        }
        // Whitespace is removed and the cleaned number is written back to the field, so the
        // request sends exactly what was checked. For example, "600 112 233" becomes "600112233",
        // which has nine characters and passes, while "60011223" fails as too short.
        String phone = etPhoneNumber.getText().toString().replaceAll("\\s+", "");
        etPhoneNumber.setText(phone);
        if (phone.isEmpty()) {
            etPhoneNumber.setError("¡Tienes que poner algo!");
            allValid = false;
        } else if (phone.length() < 9) {
            etPhoneNumber.setError("Teléfono incorrecto");
            allValid = false;
        }
        if (etEmail.getText().toString().isEmpty()) {
            etEmail.setError("¡Tienes que poner algo!");
            allValid = false;
        }

        if (etBirthDate.getText().toString().isEmpty()) {
            etBirthDate.setError("¡Tienes que poner algo!");
            allValid = false;
        }

        if (rgSex.getCheckedRadioButtonId() == RadioGroup.NO_ID) {
            lastRadioBtn.setError("¡Tienes que elegir algo!");
            allValid = false;
        }

        return allValid;
    }

    private Response.ErrorListener createClientServiceErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An answer that comes after the fragment left its activity is dropped.
                if (!isAdded()) return;
                // The dialog is dismissed on failure too; otherwise it would stay over the form.
                progressDialog.dismiss();
                String message = null;
                if (error instanceof TimeoutError) {
                    message = "connection or socket timed out";
                } else if (error instanceof NetworkError) {
                    message = "there was a network error";
                } else if (error instanceof NoConnectionError) {
                    message = "no connection could be established";
                } else if (error instanceof ParseError) {
                    message = "server's response could not be parsed";
                } else if (error instanceof ServerError) {
                    message = "Server responded with an error response";
                } else {
                    message = error.getMessage();
                }
                Log.d(TAG, String.valueOf(message));
                Snackbar.make(parentView, "No hemos podido completar el registro",
                        Snackbar.LENGTH_SHORT).show();
            }
        };
    }

    private Response.Listener<JSONObject> createRegistroSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // After the fragment left its activity (a rotation while registering) the user is
                // still saved, but the dialog, the message and the screen are no longer touched.
                if (isAdded()) progressDialog.dismiss();
                try {
                    int userId = RegistrationResponseParser.parseUserId(response);
                    // An id of -1 ends the flow with nothing saved and no message shown; the
                    // dialog is already dismissed and the form stays as it was.
                    if (userId != -1) {
                        // Saving the user's id
                        AppPreferences.setUserRegistered(parentActivity, true);
                        AppPreferences.setBonoUserId(parentActivity, userId);
                        // Built from the fields' text when the answer arrives, which can differ
                        // from what was sent if the user edited the fields while the request ran.
                        UsuarioRegistrado userdata = new UsuarioRegistrado(
                                userId,
                                etName.getText().toString(),
                                etSurname.getText().toString(),
                                etEmail.getText().toString(),
                                etPhoneNumber.getText().toString());
                        // Save the user's information
                        AppPreferences.setRegisteredUser(parentActivity, userdata);
                        // In BonoSelectorFragment this replaces the form with the ticket screen.
                        if (isAdded()) registrationListener.onRegistrationCompleted();
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "error " + e.getCode() + " " + e.getMessage());
                    if (isAdded()) Snackbar.make(parentView, e.getMessage(), Snackbar.LENGTH_SHORT).show();
                }

            }
        };
    }

    /**
     * Sets up the date picker
     */
    private void setupDatePicker() {
        // The calendar starts 18 years before today so the picker opens near an adult birth date;
        // the field itself stays empty until a date is chosen.
        myCalendar = Calendar.getInstance();
        myCalendar.add(Calendar.YEAR, -18);

        datePicker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker months and Calendar.MONTH are both zero-based, so monthOfYear is used
                // without adjustment.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Both strings come from the same calendar value, so the date shown and the date
                // sent stay in step.
                birthDate = jsonDateFormat.format(myCalendar
                        .getTime());

                etBirthDate.setText(pickerDateFormat.format(myCalendar
                        .getTime()));
            }

        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        parentActivity = (FragmentActivity) activity;
        if (getParentFragment() instanceof RegistrationListener) {
            registrationListener = (RegistrationListener) getParentFragment();
        } else {
            throw new IllegalStateException(
                    "Parent Fragment must implement RegistrationListener's callbacks.");
        }
    }

    @Override
    public Loader<SuggestionsData> onCreateLoader(int id, Bundle args) {
        // The loader id and arguments are ignored; this fragment starts only one loader.
        return new SuggestionsLoader(parentActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        parentView = inflater.inflate(R.layout.fragment_registration, container,
                false);

        // Set up the registration form.
        etName = (AutoCompleteTextView) parentView.findViewById(R.id.etName);
        etSurname = (AutoCompleteTextView) parentView
                .findViewById(R.id.etSurname);
        etPhoneNumber = (AutoCompleteTextView) parentView
                .findViewById(R.id.etPhoneNumber);
        etEmail = (AutoCompleteTextView) parentView.findViewById(R.id.etEmail);
        etBirthDate = (EditText) parentView.findViewById(R.id.etBirthDate);
        setupDatePicker();
        etBirthDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens on the calendar's date: 18 years before today until a date is picked, and
                // the last picked date after that.
                new DatePickerDialog(getActivity(), datePicker, myCalendar.get(Calendar.YEAR), myCalendar
                        .get(Calendar.MONTH), myCalendar
                        .get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        rgSex = (RadioGroup) parentView.findViewById(R.id.sex);
        lastRadioBtn = (RadioButton) parentView.findViewById(R.id.female);

        rgSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id other than male or female leaves sex as it was.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.male:
                        sex = "male";
                        break;
                    case R.id.female:
                        sex = "female";
                        break;
                }

            }
        });

        final Button bRegister = (Button) parentView
                .findViewById(R.id.bRegister);

        bRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkValidForm()) {
                    // The dialog is indeterminate, with no progress value, and is shown until a
                    // listener dismisses it.
                    progressDialog = ProgressDialog.show(getActivity(),
                            "Registrando", "Registrando bono...", true);
                    // birthDate and sex come from the fields kept by the listeners, not from the
                    // views.
                    RequestManager.getInstance().add(
                            new RegistroRequest(
                                    createRegistroSuccessListener(),
                                    createClientServiceErrorListener(), AppPreferences
                                    .getTerminalId(parentActivity),
                                    AndroidUtils.getAppVersion(parentActivity),
                                    etName.getText().toString(), etSurname
                                    .getText().toString(), etEmail
                                    .getText().toString(), etPhoneNumber
                                    .getText().toString(), birthDate,
                                    sex).buildRequest());

                }

            }
        });

        CompoundButton bAccept = (CompoundButton) parentView.findViewById(R.id.bAccept);

        bAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button's starting state comes from the layout; after that it follows the
                // terms box.
                bRegister.setEnabled(isChecked);
            }
        });

        parentView.findViewById(R.id.tvAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tcIntent = new Intent(getActivity(), TermsCondActivity.class);
                startActivity(tcIntent);
            }
        });

        // Uses loader id 0 on the activity's loader manager; an existing loader with that id is
        // reused, and its data, if any, is delivered again rather than reloaded.
        parentActivity.getSupportLoaderManager().initLoader(0, Bundle.EMPTY, this);
        return parentView;
    }

    @Override
    public void onLoadFinished(Loader<SuggestionsData> loader, SuggestionsData data) {
        // Set recommended data.

        if (data.getEmails().size() > 0) {
            // setText replaces whatever the user had typed, and only the first suggestion of each
            // list fills a field.
            etEmail.setText(data.getEmails().get(0));
        }
        if (data.getNames().size() > 0) {
            etName.setText(data.getNames().get(0));
        }
        if (data.getSurnames().size() > 0) {
            etSurname.setText(data.getSurnames().get(0));
        }
        ArrayList<String> parsedPhones = new ArrayList<>(data.getPhones().size());
        for (String phone : data.getPhones()) {
            // Numbers of 9 characters or fewer are kept unchanged. Longer ones are stripped of
            // whitespace and given "+34" plus their last 9 characters. For example, "0034 600 112
            // 233" becomes "+34600112233". A string over 9 characters that is under 9 once
            // stripped is kept unchanged too.
            String parsedPhone = phone;
            String strippedPhone = phone.replaceAll("\\s+", "");
            // If it has more than 9 chars, keep its last 9 digits behind the +34 prefix
            if (phone.length() > 9 && strippedPhone.length() >= 9) {
                parsedPhone = "+34"
                        + strippedPhone.substring(strippedPhone.length() - 9,
                        strippedPhone.length());
            }
            // Duplicates left after normalising are skipped; for example, "0034 600 112 233" and
            // "+34 600 112 233" both become "+34600112233" and appear once.
            if (parsedPhones.indexOf(parsedPhone) == -1) {
                parsedPhones.add(parsedPhone);
            }
        }

        if (parsedPhones.size() > 0) {
            etPhoneNumber.setText(parsedPhones.get(0));
        }

        // Set up autocomplete views
        ArrayAdapter<String> adapter = new ArrayAdapter<>(parentActivity,
                android.R.layout.simple_dropdown_item_1line, data.getEmails());
        // Emails, names and surnames are offered as the loader gave them, while phones use the
        // normalised, de-duplicated list.
        etEmail.setAdapter(adapter);
        adapter = new ArrayAdapter<>(parentActivity,
                android.R.layout.simple_dropdown_item_1line, data.getNames());
        etName.setAdapter(adapter);
        adapter = new ArrayAdapter<>(parentActivity,
                android.R.layout.simple_dropdown_item_1line, data.getSurnames());
        etSurname.setAdapter(adapter);
        adapter = new ArrayAdapter<>(parentActivity,
                android.R.layout.simple_dropdown_item_1line, parsedPhones);
        etPhoneNumber.setAdapter(adapter);

    }

    @Override
    public void onLoaderReset(Loader<SuggestionsData> loader) {

    }

}
