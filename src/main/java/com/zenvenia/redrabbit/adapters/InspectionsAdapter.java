/*
 * Lists inspections as RecyclerView cards and keeps them in step with incoming changes. An
 * inspection is matched to a card by UUID or, failing that, by a positive numeric ID. It then
 * either replaces the card in place or is inserted at a slot chosen from dates and the Allocated
 * status. Each ViewHolder binds text fields, a StateViewHolder state, an upload progress bar
 * driven by the UploadContract, and a tinted status label for finished or removed inspections.
 * Taps go to an optional ClickListener, with the ready and failed buttons routed to
 * uploadInspection.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.api.event.UploadContract;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.custom.ProgressWheel;
import com.zenvenia.redrabbit.ui.custom.StateViewHolder;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.util.Collections;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.commons.lang3.StringUtils;

public class InspectionsAdapter extends RecyclerView.Adapter<InspectionsAdapter.ViewHolder> {

  private static final String logTag = LogUtils.makeLogTag("Inspections");

  /**
   * The constructor and setInspections replace this with the caller's list, which add, set and
   * remove then change in place, so that list must be mutable.
   */
  private List<Inspection> inspections = Collections.emptyList();
  private LayoutInflater inflater;
  private Context context;
  private ClickListener clickListener;

  public InspectionsAdapter(Context context, List<Inspection> inspections) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.inspections = inspections;
  }

  @Override
  public int getItemCount() {
    return inspections.size();
  }

  /**
   * An unknown inspection is inserted at findInsertPosition's slot, and a known one replaces its
   * card. When the insert takes the list from empty to one item, a full refresh follows the insert
   * notice.
   */
  public void insertOrUpdateItem(Inspection inspection) {
    int position = findIndex(inspection);
    if (position == -1) {
      LogUtils.LOGI(logTag, "Insert Inspection " + inspection.toString());

      int itemCountBefore = inspections.size();
      position = findInsertPosition(inspection);
      insertItem(inspection, position);

      if (itemCountBefore == 0 && inspections.size() == 1) {
        notifyDataSetChanged();
      }
    } else {
      LogUtils.LOGI(logTag, "Update Inspection " + inspection.toString());

      replaceItem(inspection, position);
    }
  }

  /**
   * The match uses indexOf, so Inspection.equals decides rather than UUID or ID; the inspection
   * must be present in the list.
   */
  public void remove(Inspection inspection) {
    int position = inspections.indexOf(inspection);

    inspections.remove(position);
    notifyItemRemoved(position);

    if (inspections.size() == 0) {
      notifyDataSetChanged();
    }
  }

  /**
   * A non-null UUID is matched only against UUIDs, and a positive ID is used only when there is no
   * UUID. Only the first match is removed, and nothing changes when neither key applies or nothing
   * matches.
   */
  public void removeInspectionById(Inspection inspection) {
    if (inspection.getInspectionUUID() != null) {
      for (int i = 0; i < inspections.size(); i++) {
        String uuid = inspections.get(i).getInspectionUUID();
        if (uuid != null && uuid.equals(inspection.getInspectionUUID())) {
          inspections.remove(i);
          notifyItemRemoved(i);

          if (inspections.size() == 0) {
            notifyDataSetChanged();
          }

          return;
        }
      }
    } else {
      if (inspection.getInspectionID() > 0) {

        for (int i = 0; i < inspections.size(); i++) {
          if (inspections.get(i).getInspectionID() > 0 &&
              inspections.get(i).getInspectionID() == inspection.getInspectionID()) {

            inspections.remove(i);
            notifyItemRemoved(i);

            if (inspections.size() == 0) {
              notifyDataSetChanged();
            }

            return;
          }
        }
      }
    }
  }

  public void setClickListener(ClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setInspections(List<Inspection> inspections) {
    this.inspections = inspections;
    notifyDataSetChanged();
  }

  /**
   * Only an inspection already in the list is refreshed; unlike insertOrUpdateItem, an unknown one
   * is ignored rather than inserted.
   */
  public void updateForUpload(Inspection inspection) {
    int position = findIndex(inspection);

    if (position != -1) {
      replaceItem(inspection, position);
    }
  }

  public void updateInspectionData(Inspection inspection) {

    int position = findIndex(inspection);
    if (position != -1) {
      replaceItem(inspection, position);
    }
  }

  /**
   * UUIDs are compared when both sides have one, and IDs only when a UUID is missing and both IDs
   * are positive. For example, different UUIDs with equal IDs do not match, while a new inspection
   * without a UUID and with ID 7 matches a card with ID 7. Returns -1 when nothing matches.
   */
  private int findIndex(Inspection inspection) {
    int index = 0;

    for (Inspection existingInspection : inspections) {
      if (inspection.getInspectionUUID() != null && existingInspection.getInspectionUUID() != null) {
        if (inspection.getInspectionUUID().equals(existingInspection.getInspectionUUID())) {
          return index;
        }

      } else if (inspection.getInspectionID() > 0 && existingInspection.getInspectionID() > 0) {

        if (inspection.getInspectionID() == existingInspection.getInspectionID()) {
          return index;
        }

      }
      index++;

    }

    return -1;
  }

  /**
   * Walks past cards that are Allocated and dated no later than the new inspection, stopping at
   * the first later or non-Allocated card. With Allocated cards dated 10 and 20 followed by a
   * Completed card, date 15 lands at index 1 and date 25 at index 2; an empty list gives 0.
   */
  private int findInsertPosition(Inspection inspection) {
    int position = 0;
    if (getItemCount() > 0) {
      for (; position < getItemCount(); position++) {
        if (!(inspection.getInspectionDate() >= inspections.get(position).getInspectionDate()) ||
            !(inspections.get(position).getStatus().equalsIgnoreCase("Allocated"))) {
          break;
        }
      }
    }

    return position;
  }

  @Override public void onBindViewHolder(ViewHolder holder, int position) {
    Inspection inspection = inspections.get(position);

    holder.bind(inspection);
  }

  @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.list_item_inspection, parent, false);
    return new ViewHolder(view);
  }

  private void replaceItem(Inspection inspection, int position) {
    inspections.set(position, inspection);
    notifyItemChanged(position);
  }

  private void insertItem(Inspection inspection, int position) {
    inspections.add(position, inspection);
    notifyItemInserted(position);
  }

  public interface ClickListener {
    void itemClicked(Inspection inspection);

    void itemLongClicked(Inspection inspection);

    void uploadInspection(Inspection inspection);
  }

  /**
   * The ready, failed and uploading views are handed to StateViewHolder through its setters before
   * bind calls updateStateView.
   */
  public class ViewHolder extends StateViewHolder implements View.OnClickListener, View.OnLongClickListener {

    TextView propertyReference;
    TextView statusLabel;
    TextView inspectionType;
    TextView inspectionDate;
    TextView inspectionTime;
    TextView tenantName;

    FrameLayout statusContainer;

    LinearLayout uploadProgressContainer;
    TextView progressTitle;

    MaterialProgressBar uploadProgressBar;

    public ViewHolder(View view) {
      super(view);
      view.setOnClickListener(this);
      view.setOnLongClickListener(this);

      propertyReference = view.findViewById(R.id.property_reference);
      statusLabel = view.findViewById(R.id.status_label);
      tenantName = view.findViewById(R.id.tenant_full_name);
      inspectionType = view.findViewById(R.id.inspection_type);
      inspectionDate = view.findViewById(R.id.inspection_date);
      inspectionTime = view.findViewById(R.id.inspection_time);

      statusContainer = view.findViewById(R.id.status_container);

      uploadProgressContainer = view.findViewById(R.id.upload_progress_container);
      progressTitle = view.findViewById(R.id.progress_title);
      uploadProgressBar = view.findViewById(R.id.upload_progress_bar);

      AppCompatButton readyView = view.findViewById(R.id.status_ready);
      AppCompatButton failedView = view.findViewById(R.id.status_failed);
      setReadyView(readyView);
      setFailedView(failedView);
      setUploadingView((ProgressWheel) view.findViewById(R.id.status_uploading));

      // The status buttons share this holder's click handler with the card itself, and onClick
      // tells them apart by view id.
      view.findViewById(R.id.status_ready).setOnClickListener(this);
      view.findViewById(R.id.status_failed).setOnClickListener(this);
    }

    /**
     * A deleted inspection always shows a full grey bar with its reason, where Archived status
     * selects the inspector-changed message. Without an UploadContract, only the queued and failed
     * states show a bar and anything else hides it; with one, Retry still takes priority over the
     * contract's progress.
     */
    private void updateProgress(Inspection inspection) {
      if (inspection.isDeleted()) {
        int messageRes = inspection.getStatus().equalsIgnoreCase("Archived") ? R.string.inspection_unavailable_inspector_changed : R.string.inspection_unavailable_deleted_on_portal;
        showProgress(100, 100, context.getString(messageRes), R.color.light_grey);
        return;
      }

      if (inspection.getUploadContract() == null) {
        if (inspection.isStatus("UploadingInspection")) {
          showProgress(100, 100, context.getString(R.string.inspection_upload_queued),
              R.color.accent);
        } else if (inspection.isStatus("Retry")) {
          showProgress(100, 100, context.getString(R.string.inspection_upload_failed_progress_message),
              R.color.error);
        } else {
          uploadProgressContainer.setVisibility(View.GONE);
        }

        return;
      }

      if (inspection.isStatus("Retry")) {
        showProgress(100, 100, context.getString(R.string.inspection_upload_failed_progress_message),
            R.color.error);
        return;
      }

      UploadContract uploadContract = inspection.getUploadContract();

      String message;
      if (uploadContract.isUploadingPhotos()) {
        // The shown number is getUploadedPhotos plus one: 2 uploaded of 5 shows "Uploading Photo 3
        // of 5" and fills the bar to 3 of 5.
        message = "Uploading Photo " + (uploadContract.getUploadedPhotos() + 1)
            + " of " + uploadContract.getTotalPhotos();

        showProgress(uploadContract.getUploadedPhotos() + 1, uploadContract.getTotalPhotos(),
            message, R.color.accent);
      } else {
        // Waiting shows the queued message on a full bar; otherwise the bar tracks checklist
        // items, so 4 of 10 fills it to 40 percent.
        if (uploadContract.isWaiting()) {
          showProgress(100, 100, context.getString(R.string.inspection_upload_queued),
              R.color.accent);
        } else {
          message = context.getString(R.string.inspection_uploading_checklist);
          showProgress(uploadContract.getUploadedItems(), uploadContract.getTotalItems(),
              message, R.color.accent);
        }
      }
    }

    void bind(Inspection inspection) {
      propertyReference.setText(inspection.getPropertyReference());
      String tenant = (inspection.hasTenant() ? inspection.getTenantName() : "No Tenant");
      tenantName.setText(tenant);
      inspectionType.setText(String.format("%s Inspection", inspection.getType()));
      inspectionDate.setText(inspection.getFormattedInspectionDate());
      inspectionTime.setText(inspection.getFormattedInspectionTime());

      // The bar is hidden first because cards are recycled; the deleted check below then shows it
      // again, so a deleted card keeps its message whatever its status.
      if (!inspection.isStatus("UploadingInspection", "Retry")) {
        uploadProgressContainer.setVisibility(View.GONE);
      }

      if (inspection.isDeleted()) {
        updateProgress(inspection);
      }

      // The switch compares exact strings, so only "Allocated" and lowercase "scheduled" count as
      // ready; every other status, including the finished ones below, maps to SUCCESS.
      switch (inspection.getStatus()) {
        case "Allocated":
        case "scheduled":
          updateStateView(StateViewHolder.Status.READY);
          break;
        case "UploadingInspection":
          updateProgress(inspection);

          updateStateView(StateViewHolder.Status.UPLOADING);
          break;
        case "Retry":
          updateProgress(inspection);
          updateStateView(StateViewHolder.Status.FAILED);
          break;
        default:
          updateStateView(StateViewHolder.Status.SUCCESS);
      }

      // Finished or removed inspections swap the state buttons for a text label, and both branches
      // set both views so a recycled card loses the previous state. SRC_ATOP recolours the label
      // background while keeping its shape.
      if (inspection.isStatus("Archived", "Deleted",
                              "Inspection Done", "Completed")) {
        statusContainer.setVisibility(View.GONE);
        statusLabel.setVisibility(View.VISIBLE);
        statusLabel.setText(StringUtils.capitalize(inspection.getStatus()));
        int color = statusColor(inspection.getStatus());
        statusLabel.getBackground().setColorFilter(
            new PorterDuffColorFilter(ContextCompat.getColor(context, color),
                PorterDuff.Mode.SRC_ATOP));
      } else {
        statusContainer.setVisibility(View.VISIBLE);
        statusLabel.setVisibility(View.GONE);
      }
    }

    @Override
    public void onClick(final View v) {
      // A card without a position, such as one being removed, ignores the tap.
      if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
        // Both the ready and the failed button request an upload; a tap anywhere else on the card
        // goes to itemClicked.
        if (v.getId() == R.id.status_ready || v.getId() == R.id.status_failed) {
          clickListener.uploadInspection(inspections.get(getAdapterPosition()));
        } else {
          clickListener.itemClicked(inspections.get(getAdapterPosition()));
        }
      }
    }

    @Override
    public boolean onLongClick(View v) {
      if (clickListener != null) {
        clickListener.itemLongClicked(inspections.get(getAdapterPosition()));
        return true;
      }

      return false;
    }

    /**
     * The comparison ignores case: Deleted maps to danger, Archived to warning, and Inspection
     * Done or Completed fall through to accent.
     */
    private int statusColor(String status) {
      if (status.equalsIgnoreCase("Deleted")) {
        return R.color.danger;
      }

      if (status.equalsIgnoreCase("Archived")) {
        return R.color.warning;
      }

      return R.color.accent;
    }

    /**
     * Max is set before progress because ProgressBar clamps progress to the current max. A card
     * that last showed 1 of 2 and is rebound with 3 of 5 would otherwise stick at 2.
     */
    private void showProgress(int value, int total, String title, int color) {
      if (!uploadProgressContainer.isShown()) {
        uploadProgressContainer.setVisibility(View.VISIBLE);
      }

      progressTitle.setText(title);
      uploadProgressBar.setMax(total);
      uploadProgressBar.setProgress(value);

      // Tint and track colour are reapplied on every call, because a recycled bar may still carry
      // another state's colour, such as the error colour from a failed upload.
      uploadProgressBar.setProgressTintList(
          ColorStateList.valueOf(ContextCompat.getColor(context, color)));
      uploadProgressBar.setBackgroundColor(
          ContextCompat.getColor(context, R.color.light_grey));
      uploadProgressBar.setUseIntrinsicPadding(false);
    }
  }
}
