/*
 * Dialog for entering or editing a property's address. It receives an optional Property through
 * newInstance, fills the text fields and the province spinner from it, and on Save writes the
 * fields back into that Property, or into a new one, before handing it to the host activity's
 * AddressSaveCallback. The spinner lists the fixed provinces array. It is first set to the
 * province remembered in preferences and then to the property's own province when that matches.
 * Each save stores the chosen province as the next default. The host activity must implement the
 * callback, or attaching throws.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Property;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.PrefUtils;

public class InspectionAddressDialog extends DialogFragment {

    interface AddressSaveCallback {
        void onSave(Property property);
    }

    public static final String TAG = LogUtils.makeLogTag("InspectionAddressDialog");

    private AddressSaveCallback saveCallback;
    private Property property;
    private TextInputEditText addressLine1Edit;
    private TextInputEditText addressLine2Edit;
    private TextInputEditText addressLine3Edit;
    private TextInputEditText cityEdit;
    private Spinner provinceSpinner;

    /**
     * Spinner positions are indices into this array, and findProvinceIndex returns the same
     * indices, so the two stay in step.
     */
    private static final String[] provinces = {
            "Western Cape",
            "Eastern Cape",
            "Northern Cape",
            "North West",
            "Free State",
            "Kwazulu Natal",
            "Gauteng",
            "Limpopo",
            "Mpumalanga"
    };

    /**
     * If the remembered province is empty or not in the list, the spinner stays at position 0
     * ("Western Cape").
     */
    private void populateProvinceSpinner() {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, provinces);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner.setAdapter(spinnerArrayAdapter);

        String province = PrefUtils.getDefaultProvince(getActivity());
        int idx = findProvinceIndex(province);
        if (idx >= 0) {
            provinceSpinner.setSelection(idx);
        }
    }

    /**
     * Changes the Property instance held by the dialog and passes that same instance to the
     * callback.
     */
    private void saveAddress() {
        property.setAddressLine1(addressLine1Edit.getText().toString());
        property.setAddressLine2(addressLine2Edit.getText().toString());
        property.setAddressLine3(addressLine3Edit.getText().toString());
        property.setAddressCity(cityEdit.getText().toString());
        // The adapter always has items, so a selection exists to read.
        property.setAddressProvince(provinceSpinner.getSelectedItem().toString());
        PrefUtils.setDefaultProvince(getActivity(), property.getAddressProvince());

        saveCallback.onSave(property);
    }

    /**
     * Runs after populateProvinceSpinner, so a listed province on the property overrides the
     * remembered default. An unlisted one leaves the default selected.
     */
    private void fillFields() {
        addressLine1Edit.setText(property.getAddressLine1());
        addressLine2Edit.setText(property.getAddressLine2());
        addressLine3Edit.setText(property.getAddressLine3());
        cityEdit.setText(property.getAddressCity());
        int idx = findProvinceIndex(property.getAddressProvince());
        if (idx != -1) {
            provinceSpinner.setSelection(idx);
        }
    }

    public static InspectionAddressDialog newInstance(Property property) {
        Bundle args = new Bundle();
        args.putParcelable("Property", property);
        InspectionAddressDialog dialog = new InspectionAddressDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // The callback is only assigned when the context is an Activity.
                saveCallback = (AddressSaveCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement address callback");
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_new_property_address, null);
        // Null when newInstance was given no property. In that case a new Property is created
        // below and the fields stay blank.
        property = getArguments().getParcelable("Property");

        addressLine1Edit = view.findViewById(R.id.address_line_1_edit_text);
        addressLine2Edit = view.findViewById(R.id.address_line_2_edit_text);
        addressLine3Edit = view.findViewById(R.id.address_line_3_edit_text);
        cityEdit = view.findViewById(R.id.address_city_edit_text);
        provinceSpinner = view.findViewById(R.id.address_province_spinner);

        // Must run before fillFields, because setSelection needs the adapter in place.
        populateProvinceSpinner();

        if (property == null) {
            property = new Property();
        } else {
            fillFields();
        }

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_title_inspection_address))
                .setView(view)
                .setPositiveButton(getString(R.string.dialog_action_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button saves. Cancel has no listener and just closes
                        // the dialog.
                        saveAddress();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_action_cancel), null)
                .create();

        if (dialog.getWindow() != null) {
            // Resizes the dialog window when the soft keyboard opens, so the lower fields stay
            // reachable.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        return dialog;
    }

    /**
     * Matches case-insensitively. For example, "gauteng" returns 6, while null, an empty string or
     * an unknown name returns -1.
     */
    private int findProvinceIndex(String province) {
        if (province == null || province.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < provinces.length; i++) {
            if (province.equalsIgnoreCase(provinces[i])) {
                return i;
            }
        }
        return -1;
    }
}
