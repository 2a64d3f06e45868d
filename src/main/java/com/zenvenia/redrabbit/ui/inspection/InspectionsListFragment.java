/*
 * Shows one filtered, searchable list of inspections for the signed-in inspector, either scheduled
 * or completed. Taps, long-press menu choices, uploads and deletes go to the hosting activity
 * through InspectionActionListener. Lists load off the main thread in InspectionsLoadTask from
 * InspectionDataSource. Each reload clears the adapter, shows the loading state and cancels the
 * previous task, and only the newest task's results are applied. While the fragment lives, between
 * onCreate and onDestroy, it is registered on the app's Otto bus, so download, upload, update and
 * delete events either patch single rows or trigger a full reload.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.InspectionsAdapter;
import com.zenvenia.redrabbit.adapters.MenuItemAdapter;
import com.zenvenia.redrabbit.api.event.DownloadEvent;
import com.zenvenia.redrabbit.api.event.InspectionUpdateEvent;
import com.zenvenia.redrabbit.api.event.UploadContract;
import com.zenvenia.redrabbit.api.event.UploadEvent;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.DeleteInstruction;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.MenuItem;
import com.zenvenia.redrabbit.ui.custom.LoadingStateRecyclerView;
import com.zenvenia.redrabbit.utils.GenerateTestChecklist;
import com.zenvenia.redrabbit.utils.InspectionCopyHelper;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.NetworkUtils;
import com.zenvenia.redrabbit.utils.UserUtils;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InspectionsListFragment extends Fragment implements InspectionsAdapter.ClickListener {

	/**
	 * The two filter values given through newInstance. They are compared case-insensitively with
	 * filterStatus to pick the empty state, whether snackbars show, and which statuses
	 * refreshInspectionItem keeps.
	 */
	public static final String FILTER_SCHEDULED = "Scheduled";
	public static final String FILTER_COMPLETED = "Completed";

	private static final String logTag = LogUtils.makeLogTag("InspectionList");

	/**
	 * Custom RecyclerView with loading and empty states. It is assigned in onCreateView, so
	 * reloadInspections, which uses it and the adapter, must only run after the view exists.
	 */
	private LoadingStateRecyclerView inspectionsRecyclerView;
	private CoordinatorLayout coordinatorLayout;
	/**
	 * The host activity, assigned in onAttach only when the context is an Activity.
	 */
	private InspectionActionListener listener;

	/**
	 * The pending load task. The task nulls it itself once its results are applied, and
	 * onPostExecute compares it by identity to drop results from replaced tasks.
	 */
	private AsyncTask loadTask = null;
	/**
	 * The snackbar built from the latest download or upload event. It is nulled when dismissed so
	 * a later event can show a new one.
	 */
	private Snackbar snackbar = null;

	/**
	 * The list the adapter shows. Each reload swaps in a new list object instead of clearing this
	 * one, and isUploadInProgress scans it.
	 */
	private List<Inspection> inspections = new ArrayList<>();
	/**
	 * The inspection the long-press menu acts on.
	 */
	private Inspection selectedInspection;
	private InspectionsAdapter adapter;
	private InspectionDataSource dataSource;

	/**
	 * Filter read from the arguments. It defaults to Scheduled only when an arguments bundle
	 * exists but lacks the key.
	 */
	private String filterStatus;
	/**
	 * Null or empty means no search.
	 */
	private String searchText;

	/**
	 * The menu dialog currently open, nulled when it is dismissed.
	 */
	private BottomSheetDialog bottomSheetDialog;
	private BottomSheetBehavior bottomSheetBehavior;

	public InspectionsListFragment() {}

	/**
	 * Stores status and search text under the keys onCreate reads back; the no-argument
	 * constructor alone sets no filter.
	 */
	public static InspectionsListFragment newInstance(String status, String searchText) {
		InspectionsListFragment fragment = new InspectionsListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("InspectionFilter", status);
		bundle.putString("SearchFilter", searchText);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Returns early on null, or on text equal to the current search ignoring case, so repeating a
	 * query does not restart loading. For example, with "AB12" active, "ab12" does nothing. An
	 * empty string is not null, so it still reloads and clears an active search.
	 */
	public void applyInspectionSearchFilter(String filter) {
		if (filter == null || filter.equalsIgnoreCase(this.searchText)) {
			return;
		}
		this.searchText = filter;
		reloadInspections();
	}

	/**
	 * The instruction's contents are not read; any delete triggers a full reload instead of
	 * removing one row.
	 */
	@Subscribe
	public void handleDeleteEvent(DeleteInstruction instruction) {
		LogUtils.LOGI(logTag, "Received inspection delete event");
		reloadInspections();
	}

	/**
	 * Patches one row in place. Events without an inspection are ignored.
	 */
	@Subscribe
	public void handleInspectionUpdate(InspectionUpdateEvent updateEvent) {
		LogUtils.LOGI(logTag, "Handle inspection update");
		if (updateEvent.getInspection() != null) {
			this.adapter.updateInspectionData(updateEvent.getInspection());
		}
	}

	/**
	 * This event is fired when an inspection item is selected to download all related inspection data
	 *
	 * @param event Contains the data & status of the inspection download
	 */
	@Subscribe
	public void inspectionDownloadEvent(DownloadEvent event) {
		LogUtils.LOGI(logTag, "Received inspection download event");
		// Only downloads of type "Inspection" are handled. An event without an inspection turns
		// off the host's download progress. Success with an inspection refreshes that row and
		// returns without a snackbar. "No Data" and "Failed" build a long snackbar from the event
		// message.
		if (!event.getType().equalsIgnoreCase("Inspection")) {
			return;
		}
		if (event.getInspection() == null) {
			this.listener.setDownloadProgress(false);
		}
		if (event.getStatus().equalsIgnoreCase("Success") && event.getInspection() != null) {
			refreshInspectionItem(event.getInspection());
			return;
		} else if (event.getStatus().equalsIgnoreCase("No Data") || event.getStatus().equalsIgnoreCase("Failed")) {
			this.snackbar = Snackbar.make(this.inspectionsRecyclerView, event.getMessage(), Snackbar.LENGTH_LONG);
		}
		if (FILTER_SCHEDULED.equalsIgnoreCase(this.filterStatus)) {
			// Only show snack bar if we are on the scheduled listing
			if (snackbar != null && !snackbar.isShown()) {
				snackbar.show();
				// Clearing the field on dismissal lets the next event show its own snackbar; the
				// isShown check keeps a visible one from being shown again.
				snackbar.addCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						super.onDismissed(snackbar, event);
						InspectionsListFragment.this.snackbar = null;
					}
				});
			}
		}
	}

	/**
	 * This event is fired when an inspection item is selected for upload
	 *
	 * @param event Contains the data & status of the inspection upload
	 */
	@Subscribe
	public void inspectionUploadEvent(UploadEvent event) {
		// "Completed" and "Failed" refresh the row and prepare a short snackbar. "InProgress"
		// attaches the upload contract to the inspection and updates the row's upload display, but
		// only when a contract is present.
		if (!event.getType().equalsIgnoreCase("Inspection")) {
			return;
		}
		if (event.getStatus().equalsIgnoreCase("Completed") || event.getStatus().equalsIgnoreCase("Failed")) {
			refreshInspectionItem(event.getInspection());
			snackbar = Snackbar.make(this.inspectionsRecyclerView, event.getMessage(), Snackbar.LENGTH_SHORT);
		}
		if (event.getStatus().equalsIgnoreCase("InProgress")) {
			Inspection inspection = event.getInspection();
			UploadContract contract = event.getUploadContract();
			if (contract != null) {
				inspection.setUploadContract(contract);
				this.adapter.updateForUpload(inspection);
			}
		}
		if (FILTER_SCHEDULED.equalsIgnoreCase(this.filterStatus)) {
			// Only show snack bar if we are on the scheduled listing
			if (snackbar != null && !snackbar.isShown()) {
				snackbar.show();
				snackbar.addCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						super.onDismissed(snackbar, event);
						InspectionsListFragment.this.snackbar = null;
					}
				});
			}
		}
	}

	@Override
	public void itemClicked(Inspection inspection) {
		// An inspection whose integrity is not confirmed, or that still needs UUIDs, opens the
		// editor. The host receives only inspections that pass both checks.
		if (inspection.getDataIntegrity() != Inspection.INTEGRITY_CONFIRMED || inspection.needsUUIDS()) {
			openInspectionEditor(inspection);
		} else {
			this.listener.onInspectionSelected(inspection);
		}
	}

	@Override
	public void itemLongClicked(Inspection inspection) {
		// The same checks gate the long-press menu; only a passing inspection becomes
		// selectedInspection.
		if (inspection.getDataIntegrity() != Inspection.INTEGRITY_CONFIRMED || inspection.needsUUIDS()) {
			openInspectionEditor(inspection);
		} else {
			this.selectedInspection = inspection;
			showItemMenu();
		}
	}

	@Override
	public void onAttach(Context context) {
		// The cast is rethrown with the activity's name when the host does not implement
		// InspectionActionListener. A non-Activity context leaves listener unset.
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (InspectionActionListener) activity;
			} catch (ClassCastException ex) {
				throw new ClassCastException(activity.toString() + " must implement onInspectionSelected");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Bus registration here pairs with unregistration in onDestroy.
		super.onCreate(savedInstanceState);
		this.dataSource = new InspectionDataSource(getActivity());
		InspectionApp.bus.register(this);
		if (getArguments() != null) {
			this.filterStatus = getArguments().getString("InspectionFilter", FILTER_SCHEDULED);
			this.searchText = getArguments().getString("SearchFilter", null);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		// The adapter wraps the current inspections list. The empty state uses the completed image
		// and label only for the Completed filter; every other filter value, null included, gets
		// the scheduled ones.
		View view = inflater.inflate(R.layout.fragment_inspections_list, container, false);
		this.coordinatorLayout = view.findViewById(R.id.inspection_list_coordinator_layout);
		this.inspectionsRecyclerView = view.findViewById(R.id.inspections_list);
		this.adapter = new InspectionsAdapter(getActivity(), inspections);
		this.adapter.setClickListener(this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		this.inspectionsRecyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.inspectionsRecyclerView.getContext(),
				layoutManager.getOrientation());
		this.inspectionsRecyclerView.addItemDecoration(dividerItemDecoration);
		this.inspectionsRecyclerView.setAdapter(this.adapter);
		this.inspectionsRecyclerView.setEmptyView(view.findViewById(R.id.empty_view));
		if (FILTER_COMPLETED.equalsIgnoreCase(this.filterStatus)){
			showEmptyState(R.drawable.empty_completed_inspections, getString(R.string.empty_label_completed_inspections));
		} else {
			showEmptyState(R.drawable.empty_scheduled_inspections, getString(R.string.empty_label_scheduled_inspections));
		}
		// Behavior of the layout's bottom_sheet view; showItemMenu collapses it before opening a
		// dialog.
		this.bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottom_sheet));
		return view;
	}

	@Override
	public void onDestroy() {
		InspectionApp.bus.unregister(this);
		if (this.loadTask != null) {
			this.loadTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// On first display both onViewCreated and onResume reload. The second call cancels the
		// first task, so only one result set is applied.
		super.onResume();
		reloadInspections();
		if (this.adapter != null) {
			LogUtils.LOGI(logTag, "Resuming - notify data set changed");
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		reloadInspections();
	}

	/*
	Public trigger to reload all the inspections of the listing
	 */
	public void reloadData() {
		reloadInspections();
	}

	@Override
	public void uploadInspection(Inspection inspection) {
		if (inspection.getDataIntegrity() == Inspection.INTEGRITY_CONFIRMED) {
			if (NetworkUtils.isOnline(getActivity())) {
				if (inspection.getStatus().equalsIgnoreCase("Retry")) {
					// Automatically upload in case of retry
					startUpload(inspection, false);
				} else {
					confirmUpload(inspection, getUploadMessage(inspection.getStatus()));
				}
			} else {
				Snackbar.make(this.inspectionsRecyclerView, getString(R.string.no_network), Snackbar.LENGTH_SHORT).show();
			}
		} else {
			openInspectionEditor(inspection);
		}
	}

	/**
	 * The inspection travels as the "InspectionBundle" extra, so Inspection must fit one of
	 * Intent's putExtra overloads.
	 */
	private void openInspectionEditor(Inspection inspection) {
		Intent intent = new Intent(getActivity(), UpdateInspectionActivity.class);
		intent.putExtra("InspectionBundle", inspection);
		startActivity(intent);
	}

	/**
	 * Decides whether an updated inspection still belongs on this listing. It is removed when the
	 * listing is Scheduled and isStatus is false for scheduled, Allocated, Retry and
	 * UploadingInspection; when the listing is Completed and isStatus is true for Allocated or
	 * scheduled; or when its inspector UUID is not the current user's. For example, a "Completed"
	 * inspection on the Scheduled list is removed.
	 */
	private void refreshInspectionItem(Inspection inspection) {
		if ((this.filterStatus.equalsIgnoreCase(FILTER_SCHEDULED) && !inspection.isStatus(
				"scheduled", "Allocated", "Retry", "UploadingInspection"))
				|| (this.filterStatus.equalsIgnoreCase(FILTER_COMPLETED) && inspection.isStatus(
						"Allocated", "scheduled"))
				|| !inspection.getInspectorUUID().equals(UserUtils
				.getInspectorUuid(getActivity()))) {
			// This inspection does not belong on the selected listing -> remove it
			this.adapter.removeInspectionById(inspection);
			return;
		}
		// With a search active, an inspection whose property reference does not contain the text,
		// case-sensitively, is neither inserted nor updated.
		if (this.searchText != null && !this.searchText.isEmpty() && !inspection.getPropertyReference().contains(this.searchText)) {
			return;
		}

		this.adapter.insertOrUpdateItem(inspection);
	}

	/**
	 * Upload and download entries are always present. Copy is added only for checklist reports,
	 * and delete only for the listed finished statuses. The ids are matched in showItemMenu's
	 * switch, and selectedInspection must already be set.
	 */
	private List<MenuItem> buildMenuItems() {
		List<MenuItem> items = new ArrayList<>();
		items.add(new MenuItem(712, "Upload Inspection", "Upload completed inspections to the portal for further processing"));
		items.add(new MenuItem(713, "Download Inspection", "Get the latest inspection details from the portal."));
		if (this.selectedInspection.isChecklistReport()) {
			items.add(new MenuItem(718, "Copy Checklist", "Copy inspection data to reuse on another inspection for this property"));
		}
		if (this.selectedInspection.isStatus("Completed", "Inspection Done", "Archived", "Deleted")) {
			items.add(new MenuItem(716, "Delete inspection", "Remove the inspection from the device"));
		}
		return items;
	}

	/**
	 * Clearing first removes stale rows while the new load runs. Cancelling the old task and
	 * replacing loadTask makes the identity check in onPostExecute discard any late result from
	 * the old one.
	 */
	private void reloadInspections() {
		// Clear the list
		clearInspections();
		this.inspectionsRecyclerView.setLoading(true);
		if (this.loadTask != null) {
			// Cancel previous loading task
			this.loadTask.cancel(false);
			this.loadTask = null;
		}
		this.loadTask = new InspectionsLoadTask(this).execute();
	}

	private void showItemMenu() {
		// Returns when detached, since the dialog and inflater need the activity.
		if (getActivity() == null) {
			return;
		}
		if (this.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}
		// A new dialog is built on every long press. Its heading shows reference and type, with
		// the formatted date on a second line.
		this.bottomSheetDialog = new BottomSheetDialog(getActivity());
		View sheetView = getActivity().getLayoutInflater().inflate(R.layout.sheet_inspection_modal_menu, null);
		TextView heading = sheetView.findViewById(R.id.selected_inspection);
		heading.setText(this.selectedInspection.getPropertyReference() + " " + this.selectedInspection.getType()
				+ "\n" + this.selectedInspection.getFormattedInspectionDate());
		RecyclerView recyclerView = sheetView.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(new MenuItemAdapter(buildMenuItems(), new MenuItemAdapter.ItemListener() {
			@Override
			public void onItemClick(MenuItem item) {
				// The dialog closes before the action runs. The null check guards against
				// selectedInspection having been cleared.
				if (bottomSheetDialog != null) {
					bottomSheetDialog.dismiss();
				}
				if (selectedInspection == null) {
					return;
				}
				switch (item.getId()) {
					case 712:
						uploadInspection(selectedInspection);
						break;
					case 713:
						openInspectionEditor(selectedInspection);
						break;
					case 718:
						InspectionCopyHelper.addToClipboard(getActivity(), selectedInspection);
						showChecklistCopied(selectedInspection);
						break;
					case 717:
						GenerateTestChecklist.populateChecklists(getActivity(), selectedInspection);
						break;
					case 721:
						GenerateTestChecklist.generateChecklistItems(getActivity(), selectedInspection);
						break;
					case 716:
						confirmDelete(selectedInspection);
						break;
				}
			}
		}));
		bottomSheetDialog.setContentView(sheetView);
		bottomSheetDialog.show();
		// Nulling the field on dismissal keeps onItemClick from dismissing a dialog that has
		// already closed.
		bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				bottomSheetDialog = null;
			}
		});
	}

	private void clearInspections() {
		// A fresh list is assigned and handed to the adapter, so the field and the adapter refer
		// to the same object again.
		this.inspections = new ArrayList<>();
		this.adapter.setInspections(inspections);
	}

	/*
	Tell the list to display the empty state message since there are no inspections to show
	 */
	private void showEmptyState(int imageId, String label) {
		// The message line is blanked. For empty results, the load task later replaces the title.
		this.inspectionsRecyclerView.setEmptyImage(getActivity(), imageId);
		this.inspectionsRecyclerView.setEmptyTitle(label);
		this.inspectionsRecyclerView.setEmptyMessage("");
	}

	/**
	 * Reports whether another entry for the same property is uploading. When both property IDs are
	 * positive, IDs are compared; otherwise both UUIDs must be non-null and equal. For example,
	 * item ID 0 against inspection ID 42 falls through to the UUID comparison. Only entries whose
	 * status is UploadingInspection, ignoring case, count.
	 */
	private boolean isUploadInProgress(Inspection inspection) {
		for (Inspection item : this.inspections) {
			if (item.getPropertyID() > 0 && inspection.getPropertyID() > 0) {
				if (item.getPropertyID() == inspection.getPropertyID()
						&& "UploadingInspection".equalsIgnoreCase(item.getStatus())) {
					return true;
				}
			} else if (item.getPropertyUUID() != null &&  inspection.getPropertyUUID() != null
					&& item.getPropertyUUID().equals(inspection.getPropertyUUID())
					&& "UploadingInspection".equalsIgnoreCase(item.getStatus())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The host performs the delete. The row stays until a reload, such as one from
	 * handleDeleteEvent.
	 */
	private void notifyDeleteInspection(Inspection inspection) {
		this.listener.onDeleteInspection(inspection);
	}

	/*
	Confirm that the user really want to upload any data found with the inspection, i.e. not multiple times and not
	when gathering data.
	 */
	private void confirmUpload(final Inspection inspection, String message) {
		// Both branches start the upload with userIntended true. Only the title, message and
		// button labels differ, depending on whether a same-property upload is running.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (!this.isUploadInProgress(inspection)) {
			builder.setTitle("Upload Inspection");
			builder.setMessage(message);
			DialogInterface.OnClickListener uploadListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startUpload(inspection, true);
				}
			};
			builder.setPositiveButton(getString(R.string.dialog_action_upload_inspection), uploadListener)
					.setNegativeButton(getString(R.string.dialog_action_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else {
			builder.setTitle("Warning");
			builder.setMessage("Another inspection is already uploading for this property. Please wait for it to finish before you continue.");
			DialogInterface.OnClickListener uploadListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startUpload(inspection, true);
				}
			};
			builder.setPositiveButton("Upload Anyway", uploadListener)
					.setNegativeButton("Wait", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		builder.create().show();
	}

	private void showChecklistCopied(Inspection inspection) {
		// Anchored on the coordinator layout, unlike the event snackbars, which use the list.
		String message = inspection.getPropertyReference() + " " + inspection.getType() + " checklist copied to clipboard!";
		Snackbar.make(this.coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * To upload inspection to portal
	 *
	 * @param inspection The inspection item to upload
	 * @param userIntended Indicate that the user specifically wanted to upload
	 */
	private void startUpload(Inspection inspection, boolean userIntended) {
		// The status is set before the host is told, so the row shows uploading at once and
		// isUploadInProgress sees it for later same-property uploads.
		inspection.setStatus("UploadingInspection");
		this.adapter.updateForUpload(inspection);
		this.listener.onUploadInspection(inspection, userIntended);
	}

	private String getUploadMessage(String status) {
		// Matching is exact and case-sensitive, so "completed" in lower case gets the default
		// text.
		switch (status) {
			case "scheduled":
			case "Allocated":
				return getString(R.string.inspection_done_upload_confirmation);
			case "Inspection Done":
			case "Completed":
				return getString(R.string.inspection_completed_upload_confirmation);
			case "UploadingInspection":
				return getString(R.string.inspection_busy_upload_confirmation);
			case "Archived":
			case "Deleted":
				return getString(R.string.inspection_archived_upload_confirmation);
			default:
				return "Are you sure you want to upload this inspection?";
		}
	}

	private void confirmDelete(final Inspection inspection) {
		// Only the positive button hands the inspection to the host; cancel just dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Delete Inspection");
		builder.setMessage("Are you sure you want to delete this inspection? All your unsynced data will be lost.");
		DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyDeleteInspection(inspection);
			}
		};
		builder.setPositiveButton(getString(R.string.dialog_action_delete_inspection), deleteListener)
				.setNegativeButton(getString(R.string.dialog_action_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Contract the host activity must implement; onAttach enforces it.
	 */
	interface InspectionActionListener {
		void onInspectionSelected(Inspection inspection);

		/**
		 * autoSync receives startUpload's userIntended flag: false for automatic retries, true
		 * after a confirmation dialog.
		 */
		void onUploadInspection(Inspection inspection, boolean autoSync);

		void onDeleteInspection(Inspection inspection);

		void setDownloadProgress(boolean isDownloading);
	}

	/**
	 * Static, holding only a weak reference, so a pending load does not keep the fragment alive.
	 */
	private static class InspectionsLoadTask extends AsyncTask<Void, Void, List<Inspection>> {

		private WeakReference<InspectionsListFragment> fragmentRef;

		InspectionsLoadTask(InspectionsListFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		/**
		 * Results are applied 300 ms after loading ends. By then the fragment may be gone or
		 * detached, so it is looked up again and checked before any view is touched. A reload
		 * cancels the previous task, and results of a task that is no longer the fragment's
		 * loadTask are dropped, so only the newest results reach the adapter.
		 */
		@Override
		protected void onPostExecute(final List<Inspection> results) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					InspectionsListFragment fragment = fragmentRef.get();
					if (fragment == null || fragment.isRemoving() || fragment.getActivity() == null
							|| fragment.loadTask != InspectionsLoadTask.this) {
						return;
					}
					fragment.inspections = results;
					fragment.adapter.setInspections(results);
					fragment.inspectionsRecyclerView.setLoading(false);
					// For empty results, a search shows a query-specific title, for example No
					// inspections matching "AB1" found.; without a search, the title is the label
					// for the current filter.
					if (results.size() == 0) {
						if (fragment.searchText != null && !fragment.searchText.isEmpty()) {
							String msg = "No inspections matching \"" + fragment.searchText + "\" found.";
							fragment.inspectionsRecyclerView.setEmptyTitle(msg);
						} else {
							String msg = fragment.filterStatus.equalsIgnoreCase(FILTER_SCHEDULED) ? fragment.getString(R.string.empty_label_scheduled_inspections)
									: fragment.getString(R.string.empty_label_completed_inspections);
							fragment.inspectionsRecyclerView.setEmptyTitle(msg);
						}
					}
					// Clearing loadTask marks the load finished.
					fragment.loadTask = null;
				}
			}, 300);
		}

		@Override
		protected List<Inspection> doInBackground(Void... params) {
			// Runs on a background thread. A fragment that is gone or being removed yields an
			// empty list. Otherwise the data source is opened and queried with the filter and
			// search text held at this moment.
			InspectionsListFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.isRemoving()) {
				return new ArrayList<>();
			}
			fragment.dataSource.open();
			return fragment.dataSource.getInspectionsList(fragment.filterStatus, fragment.searchText);
		}
	}
}
