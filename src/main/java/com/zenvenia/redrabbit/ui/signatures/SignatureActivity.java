/*
 * Captures a handwritten signature for the inspection passed in under the "InspectionBundle" extra
 * and stores it through SignatureDataSource. The signatory type chosen in the segmented group
 * fills the name field from the inspection or the inspector. Every change to the name rebuilds a
 * declaration preview made of the declaration text, the name and a timestamp. On save,
 * createSignature builds a Signature model, and saveSignature draws the declaration into the pad,
 * stores the bitmap as Base64 PNG, sets RESULT_OK and finishes. The signature field stays null
 * until a save is attempted, and up navigation uses it to decide whether to ask before leaving.
 */
package com.zenvenia.redrabbit.ui.signatures;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.textfield.TextInputEditText;
import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.SignatureDataSource;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Signature;
import com.zenvenia.redrabbit.ui.BaseActivity;
import com.zenvenia.redrabbit.ui.inspection.InspectionReportActivity;
import com.zenvenia.redrabbit.utils.DateUtils;
import com.zenvenia.redrabbit.utils.HideKeyboard;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.ByteArrayOutputStream;

public class SignatureActivity extends BaseActivity implements
    SignaturePad.OnSignedListener, View.OnClickListener {

  /**
   * Request code for callers that start this screen for a result; a successful save returns
   * RESULT_OK.
   */
  public static final int SIGNATURE_REQUEST_CODE = 5010;

  private SignaturePad signaturePad;
  private EditText signatoryName;
  private TextView declarationView;
  private SegmentedGroup signatoryGroup;
  private Button saveButton, clearButton;

  private SignatureDataSource signatureDataSource;
  /**
   * Model of the signature being saved. It is null until createSignature runs, and it is reset to
   * null after a failed save or after a stored signature is deleted.
   */
  private Signature signature;
  private Inspection inspection;
  /**
   * Text shown above the signatory name. It starts as the user's default, and the edit dialog can
   * replace it for this screen only.
   */
  private String declaration;


  private static final String TAG = LogUtils.makeLogTag("Signature");

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signature_view);

    @Nullable ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle("Sign");
    }

    // Read before loadDefaultDeclaration, because checking the tenant button there fills the name
    // from this inspection.
    inspection = getIntent().getParcelableExtra("InspectionBundle");
    signatureDataSource = new SignatureDataSource(this);

    // Views must be bound before loadDefaultDeclaration, which drives the radio group and writes
    // to the declaration view.
    bindViews();
    loadDefaultDeclaration();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.signatures_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.edit_declaration) {
      showEditDeclarationDialog();
      return true;
    }

    // Up navigation leaves at once unless the pad holds strokes that were never saved; in that
    // case the user chooses to save or discard.
    if (id == android.R.id.home) {
      if (!hasUnsavedSignature()) {
        onBackPressed();
      } else {
        confirmSaveSignature();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public void onClick(View v) {
    // Save reads the name field and the checked signatory type at the moment of the tap.
    switch (v.getId()) {
      case R.id.save:
        createSignature(signatoryName.getText().toString(), getSignatoryType());
        break;
      case R.id.clear:
        clearSignature();
        break;
      case R.id.view_inspection_summary:
        openInspectionReport();
        break;
    }
  }

  /**
   * Save stores the dialog text in declaration and refreshes the preview, while Cancel leaves it
   * unchanged. Nothing is written back through UserUtils here, so the default declaration stays as
   * it was.
   */
  private void showEditDeclarationDialog() {
    View dialogLayout = getLayoutInflater()
        .inflate(R.layout.dialog_signature_declaration_edit, null, false);
    TextInputEditText declarationEditText = dialogLayout.findViewById(R.id.declaration_edit_text);

    new AlertDialog.Builder(this)
        .setTitle("Edit declaration")
        .setView(dialogLayout)
        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            declaration = declarationEditText.getText().toString();
            declarationView.setText(buildDeclarationText());
            HideKeyboard.hideSoftKeyboard(SignatureActivity.this);
          }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            HideKeyboard.hideSoftKeyboard(SignatureActivity.this);
          }
        })
        .show();
    // Prefilled after show() with the current declaration, so the user edits the existing text
    // instead of retyping it.
    declarationEditText.setText(declaration);
  }

  private void openInspectionReport() {
    Intent view = new Intent(this, InspectionReportActivity.class);
    view.putExtra("InspectionBundle", inspection);
    startActivity(view);
  }

  /**
   * Shown only when up navigation finds an unsaved signature. Save goes through createSignature,
   * which finishes the screen on success; the other choice leaves through onBackPressed and drops
   * the strokes.
   */
  private void confirmSaveSignature() {
    new AlertDialog.Builder(this)
        .setTitle("Save signature?")
        .setMessage("Signature will be removed if you don't save it.")
        .setPositiveButton(getString(R.string.dialog_action_save),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                createSignature(signatoryName.getText().toString(), getSignatoryType());
              }
            })
        .setNegativeButton(getString(R.string.dialog_action_remove_changes),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
              }
            })
        .show();
  }

  @Override
  public void onStartSigning() {

  }

  /**
   * Called by the pad once strokes exist; it enables saving, clearing and the name field.
   */
  @Override
  public void onSigned() {
    saveButton.setVisibility(View.VISIBLE);
    saveButton.setEnabled(true);
    clearButton.setEnabled(true);
    signatoryName.setEnabled(true);
  }

  /**
   * Called by the pad after it is cleared; saving and clearing stay disabled until the next
   * stroke.
   */
  @Override
  public void onClear() {
    saveButton.setVisibility(View.VISIBLE);
    signaturePad.setEnabled(true);
    saveButton.setEnabled(false);
    clearButton.setEnabled(false);
    signatoryName.setEnabled(true);
  }

  /**
   * Maps the checked button to the label stored as the signatory group. Any other id, including -1
   * when nothing is checked, gives "Other". These labels are matched case-insensitively in
   * updateSignatoryName and saveSignature.
   */
  private String getSignatoryType() {
    switch (signatoryGroup.getCheckedRadioButtonId()) {
      case R.id.sg_tenant:
        return "Tenant";

      case R.id.sg_landlord:
        return "Landlord";

      case R.id.sg_agent:
        return "Agent";

    }
    return "Other";
  }

  private void bindViews() {
    signaturePad = findViewById(R.id.signature_pad);
    signaturePad.setOnSignedListener(this);
    // The pen stroke width varies between these two values.
    signaturePad.setMaxWidth(4f);
    signaturePad.setMinWidth(2f);

    declarationView = findViewById(R.id.signature_pad_declaration);

    signatoryGroup = findViewById(R.id.signatory_group);
    // Each change of signatory type refills the name field, which in turn refreshes the
    // declaration through the text watcher below.
    signatoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateSignatoryName();
      }
    });

    signatoryName = findViewById(R.id.signatory_name);
    // Input passes Config.filter and is capped at 40 characters.
    signatoryName.setFilters(new InputFilter[]{Config.filter, new InputFilter.LengthFilter(40)});
    signatoryName.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Rebuilding on every edit keeps the typed name and a fresh timestamp in the preview.
        declarationView.setText(buildDeclarationText());
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    saveButton = findViewById(R.id.save);
    clearButton = findViewById(R.id.clear);
    saveButton.setOnClickListener(SignatureActivity.this);
    clearButton.setOnClickListener(SignatureActivity.this);
  }

  /**
   * True only while the pad has strokes and no save has been attempted; a failed save resets
   * signature, so this becomes true again.
   */
  private boolean hasUnsavedSignature() {
    return signature == null && signaturePad.isSigned();
  }

  private void loadDefaultDeclaration() {
    // Checking the tenant button fires the group listener, which fills the name and rebuilds the
    // preview while declaration is still unset. The rebuild below replaces that text once the
    // default declaration is loaded.
    signatoryGroup.check(R.id.sg_tenant);
    declaration = UserUtils.getDefaultSignatureDeclaration(this);
    declarationView.setText(buildDeclarationText());
  }

  /**
   * Does nothing on an empty pad. When a Signature model exists, the user must confirm, and the
   * record is deleted through the data source before the pad is cleared. Otherwise the strokes are
   * cleared at once. In both cases the preview is shown again with a new timestamp.
   */
  private void clearSignature() {
    if (!signaturePad.isEmpty()) {
      if (signature != null) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Clear Signature");
        builder.setMessage("Are you sure you want to delete this signature? This cannot be undone.");
        builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            signatureDataSource.open();
            signatureDataSource.delete(signature);
            signaturePad.clear();
            signature = null;
            setDeclarationVisible(true);
          }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        builder.show();
      } else {
        signaturePad.clear();
        setDeclarationVisible(true);
      }
    }
  }

  /**
   * Expects signature to have been set by createSignature.
   */
  private void saveSignature() {
    // Show declaration in signature
    signaturePad.drawDeclaration(declarationView);
    // The declaration drawn above becomes part of this bitmap, so the stored image carries the
    // text, the name and the time.
    Bitmap signatureBitmap = signaturePad.getSignatureBitmap();

    if (signatureBitmap != null) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // PNG is lossless, so the quality value of 100 has no effect; Base64.DEFAULT also breaks the
      // encoded text into lines.
      signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      byte[] byteArray = stream.toByteArray();
      String result = Base64.encodeToString(byteArray, Base64.DEFAULT);
      signature.setSignature(result);
      signatureDataSource.open();
      signatureDataSource.create(signature);
      Toast.makeText(SignatureActivity.this, "Signature Saved", Toast.LENGTH_SHORT).show();
      // A tenant signature sets the first-inspection-signed flag through UserUtils.
      if ("Tenant".equalsIgnoreCase(signature.getSignatoryGroup())) {
        UserUtils.setFirstInspectionSigned(this);
      }
      setResult(RESULT_OK);
      finish();
    } else {
      Toast.makeText(SignatureActivity.this, "Could not save signature", Toast.LENGTH_SHORT)
          .show();
      // Nothing was saved, so leaving still asks whether to save or discard.
      signature = null;
      saveButton.setVisibility(View.VISIBLE);
      signatoryName.setEnabled(true);
      saveButton.setEnabled(true);
      setDeclarationVisible(true);
    }
  }

  /**
   * Tenant and Landlord take their names from the inspection, Agent takes the inspector name, and
   * Other empties the field. Each setText also rebuilds the declaration through the text watcher.
   */
  private void updateSignatoryName() {
    String signatoryGroup = getSignatoryType();
    if ("Tenant".equalsIgnoreCase(signatoryGroup)) {
      signatoryName.setText(inspection.getTenantName());
    } else if ("Landlord".equalsIgnoreCase(signatoryGroup)) {
      signatoryName.setText(inspection.getLandlordName());
    } else if ("Agent".equalsIgnoreCase(signatoryGroup)) {
      signatoryName.setText(UserUtils.getInspectorName(this));
    } else {
      signatoryName.setText("");
    }
  }

  private String buildDeclarationText() {
    return declaration + "\n~" +
        signatoryName.getText().toString() + "\n" +
        DateUtils.toStampFormat(System.currentTimeMillis());
  }

  /**
   * Showing the view also rebuilds its text, so the timestamp is renewed.
   */
  private void setDeclarationVisible(boolean visible) {
    if (visible) {
      declarationView.setVisibility(View.VISIBLE);
      declarationView.setText(buildDeclarationText());
    } else {
      declarationView.setVisibility(View.GONE);
    }
  }

  /**
   * An empty pad only shows a toast and leaves signature unchanged. Save is disabled before the
   * model is built so a second tap cannot start another save; the failure path in saveSignature
   * enables it again.
   */
  private void createSignature(String signatoryName, String signatoryGroup) {
    if (signaturePad.isEmpty()) {
      Toast.makeText(SignatureActivity.this, "No signature to save!", Toast.LENGTH_SHORT).show();
      return;
    }

    saveButton.setEnabled(false);

    signature = new Signature();
    signature.setInspectorUUID(UserUtils.getInspectorUuid(this));
    signature.setInspectionUUID(inspection.getInspectionUUID());
    signature.setSignatoryName(signatoryName);
    signature.setSignatoryGroup(signatoryGroup);
    // The signing time is stored in epoch milliseconds.
    signature.setSignedOn(System.currentTimeMillis());
    saveSignature();
  }
}
