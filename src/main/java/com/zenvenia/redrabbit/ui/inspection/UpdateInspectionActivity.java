/*
 * Runs a data update for one inspection through UpdateDataService and shows its progress,
 * listening on the shared Otto bus for progress events. The inspection arrives in the
 * "InspectionBundle" intent extra and goes to the service the same way. When the update finishes
 * and the local database confirms the inspection's integrity, an InspectionUpdateEvent is posted
 * and the screen closes. Otherwise a retry button restarts the service. Bus registration lasts
 * from onCreate to onDestroy.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.api.UpdateDataService;
import com.zenvenia.redrabbit.api.event.InspectionUpdateEvent;
import com.zenvenia.redrabbit.api.event.UpdateProgressEvent;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.BaseActivity;
import com.squareup.otto.Subscribe;

public class UpdateInspectionActivity extends BaseActivity {
    private Button retryButton;
    private Inspection inspection;
    private TextView messageView;
    private ProgressBar progressBar;
    private InspectionDataSource dataSource;

    /**
     * Each event is handled 1500 ms later on the current thread's looper. Statuses other than the
     * two checked below are ignored.
     */
    @Subscribe
    public void handleUpdateEvent(final UpdateProgressEvent event) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 24: update failed, 23: update finished
                if (event.getStatus() == 24) {
                    retryButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    messageView.setText(event.getMessage() != null ? event.getMessage() : "Unable to update inspection. Please try again.");
                } else if (event.getStatus() == 23) {
                    // The data source is opened before the integrity check reads the stored
                    // inspection.
                    dataSource.open();
                    long integrity = dataSource.checkInspectionIntegrity(inspection);
                    // Only a confirmed result closes the screen; the posted event carries the
                    // inspection marked as confirmed for other subscribers.
                    if (integrity == Inspection.INTEGRITY_CONFIRMED) {
                        inspection.setDataIntegrity(Inspection.INTEGRITY_CONFIRMED);
                        InspectionApp.bus.post(new InspectionUpdateEvent(inspection));
                        finish();
                    } else {
                        // A finished but unconfirmed update leaves the progress bar and message as
                        // they are and offers a retry.
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 1500);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_inspection_data);
        dataSource = new InspectionDataSource(this);
        // Registered before startUpdateService runs, so the activity is already subscribed when
        // the service starts.
        InspectionApp.bus.register(this);
        inspection = getIntent().getParcelableExtra("InspectionBundle");
        setUpViews();
        startUpdateService();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the bus from delivering events to a destroyed activity.
        InspectionApp.bus.unregister(this);
        super.onDestroy();
    }

    private void setUpViews() {
        TextView description = findViewById(R.id.inspection_description);
        messageView = findViewById(R.id.update_message);
        retryButton = findViewById(R.id.retry_inspection_sync);
        progressBar = findViewById(R.id.update_progress_indicator);
        description.setText(inspection.getPropertyReference() + " " + inspection.getType());
        messageView.setText(getString(R.string.message_inspection_data_updating));

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restores the in-progress display and starts the service again with the
                // same inspection.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setEnabled(true);
                messageView.setText(getString(R.string.message_inspection_data_updating));
                retryButton.setVisibility(View.GONE);
                startUpdateService();
            }
        });
    }

    private void startUpdateService() {
        Intent updateIntent = new Intent(this, UpdateDataService.class);
        updateIntent.putExtra("InspectionBundle", inspection);
        startService(updateIntent);
    }
}
