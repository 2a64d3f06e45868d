package com.zenvenia.redrabbit.ui.inspection;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;
import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.api.InspectionsService;
import com.zenvenia.redrabbit.model.Auth;
import com.zenvenia.redrabbit.model.Inspector;
import com.zenvenia.redrabbit.ui.BaseActivity;
import com.zenvenia.redrabbit.utils.UserUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs the inspector in at the portal: an OAuth token for the user name and password, then the
 * inspector's details. Both are stored, and the inspection lists open and sync.
 */
public class SignInActivity extends BaseActivity {

    private EditText userName;
    private EditText password;
    private Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        userName = findViewById(R.id.user_name);
        password = findViewById(R.id.password);
        signInButton = findViewById(R.id.sign_in);
        signInButton.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        final String user = userName.getText().toString().trim();
        final String secret = password.getText().toString();
        if (user.isEmpty()) {
            userName.setError(getString(R.string.message_error_user_name_empty));
            return;
        }
        if (secret.isEmpty()) {
            password.setError(getString(R.string.message_error_password_empty));
            return;
        }
        signInButton.setEnabled(false);
        final InspectionsService service = ((InspectionApp) getApplication()).getInspectionService();
        service.oauth(InspectionsService.OAUTH_TOKEN, "password", Config.OAUTH_CLIENT_ID, Config.OAUTH_CLIENT_SECRET,
                user, secret, Config.OAUTH_SCOPE).enqueue(new Callback<Auth>() {
            @Override
            public void onResponse(@NonNull Call<Auth> call, @NonNull Response<Auth> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    showError(R.string.message_error_sign_in_refused);
                    return;
                }
                login(service, user, secret, response.body());
            }

            @Override
            public void onFailure(@NonNull Call<Auth> call, @NonNull Throwable t) {
                showError(R.string.message_error_sign_in_failed);
            }
        });
    }

    private void login(InspectionsService service, String user, String secret, final Auth auth) {
        service.login(user, secret).enqueue(new Callback<Inspector>() {
            @Override
            public void onResponse(@NonNull Call<Inspector> call, @NonNull Response<Inspector> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    showError(R.string.message_error_sign_in_refused);
                    return;
                }
                UserUtils.storeOauthCredentials(SignInActivity.this, auth);
                UserUtils.onLogin(SignInActivity.this, response.body());
                startActivity(new Intent(SignInActivity.this, InspectionsActivity.class)
                        .putExtra(InspectionsActivity.EXTRA_SYNC, true));
                finish();
            }

            @Override
            public void onFailure(@NonNull Call<Inspector> call, @NonNull Throwable t) {
                showError(R.string.message_error_sign_in_failed);
            }
        });
    }

    private void showError(int message) {
        signInButton.setEnabled(true);
        Snackbar.make(getParentLayout(), message, Snackbar.LENGTH_LONG).show();
    }
}
