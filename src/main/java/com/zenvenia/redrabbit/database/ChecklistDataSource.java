/*
 * Reads and writes checklist areas, checklist items and default checklist sets in SQLite, using
 * the names in ChecklistDataContract. open() must run before any method that touches the database
 * field, because only open() assigns it. Reads turn cursors into model objects through the private
 * mapping helpers, which close the cursor; a row counts as live when deleted_on is at or below
 * zero. Deletes either remove a row outright or, once synced_on is above zero, keep it and mark it
 * deleted, which sync reads such as getAreasToSync still return. Copy and merge operations
 * replicate one inspection's areas, items and images into another, and image rows are delegated to
 * ImageDataSource.
 */
package com.zenvenia.redrabbit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.DefaultChecklistItem;
import com.zenvenia.redrabbit.model.DefaultChecklistSet;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.FileUtils;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.TypeConversionUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class ChecklistDataSource {

	private static final String logTag = LogUtils.makeLogTag("ChecklistData");
	private Context context;
	/**
	 * Null until open() is called; the database-backed methods below dereference it without a
	 * check.
	 */
	private SQLiteDatabase database;
	/**
	 * Obtained from DatabaseHelper.getInstance in the constructor; open() asks it for the writable
	 * database.
	 */
	private SQLiteOpenHelper dbHelper;

	public ChecklistDataSource(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		this.context = context;
	}

	// ==============================================================================
	// PRIVATE METHODS
	// ==============================================================================

	private List<Area> toAreaList(Cursor cursor) {
		// Maps each cursor row to an Area and closes the cursor; a null cursor or one with no rows
		// yields an empty list, never null.
		List<Area> list = new ArrayList<Area>();
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Area area = new Area(
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.AreaContract.UUID)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.AreaContract.INSPECTION_UUID)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.AreaContract.PROPERTY_REF)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.AreaContract.NAME)),
							cursor.getInt(cursor.getColumnIndex(ChecklistDataContract.AreaContract.SEQUENCE_NUMBER)),
							cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.AreaContract.UPDATED_ON)),
							cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.AreaContract.CREATED_ON)),
							cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.AreaContract.SYNCED_ON)),
							cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.AreaContract.DELETED_ON)));
					list.add(area);
				}
			}
			// Because the cursor is closed here, callers must not use it after passing it in.
			cursor.close();
		}
		return list;
	}

	/**
	 * Maps item rows to ChecklistItem objects and closes the cursor, returning an empty list for
	 * null or empty input. When fetchImages is true, each row triggers its own ImageDataSource
	 * lookup, so n rows cost n extra queries.
	 */
	private List<ChecklistItem> toItemList(Cursor cursor, boolean fetchImages) {
		List<ChecklistItem> list = new ArrayList<ChecklistItem>();
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					ChecklistItem item = new ChecklistItem(
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.UUID)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.AREA_UUID)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.INSPECTION_UUID)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.ITEM)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.CLEANLINESS)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.FUNCTIONING)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.DAMAGE)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.COMMENTS)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.RECOMMENDATION)),
							cursor.getInt(cursor.getColumnIndex(ChecklistDataContract.ItemContract.SEQUENCE_NUMBER)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.ORIGIN_ITEM_UUID)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.ORIGIN_INSPECTION_UUID)),
							TypeConversionUtils.getBooleanValue(cursor.getString(cursor.getColumnIndex(ChecklistDataContract.ItemContract.VERIFIED))),
							cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.ItemContract.VERIFIED_ON)),
							cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.ItemContract.UPDATED_ON)),
							cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.ItemContract.SYNCED_ON)),
							cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.ItemContract.CREATED_ON)),
							cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.ItemContract.DELETED_ON)));
					list.add(item);

					if (fetchImages) {
						item.setImageList(getItemImages(item.getItemUUID()));
					}

					// in some cases we include area name
					int areaNameIndex = cursor.getColumnIndex(ChecklistDataContract.AreaContract.NAME);
					// getColumnIndex returns -1 when the column is absent. The joined queries in
					// getChecklistItemsForInspection and getChecklistItemsForUpload select
					// checklist_area.name; the plain item-table queries have no name column.
					if (areaNameIndex != -1) {
						item.setArea(cursor.getString(areaNameIndex));
					}
				}
			}
			cursor.close();
		}
		return list;
	}

	private void deleteItemImages(ChecklistItem item) {
		// Selects the image rows linked to this item through checklist_item_uuid and hands them to
		// deleteImagesWhere, which decides per row between removal and a deleted stamp.
		deleteImagesWhere("checklist_item_uuid=? AND checklist_item_uuid IS NOT NULL", new String[] { item.getItemUUID() });
	}

	/**
	 * Soft-deletes all of the item's image rows by stamping updated_on and deleted_on with the
	 * current time; no file is moved and no row is removed.
	 */
	private void markItemImagesDeleted(ChecklistItem item) {
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("updated_on", System.currentTimeMillis());
		updatedValues.put("deleted_on", System.currentTimeMillis());
		database.update("image", updatedValues, "checklist_item_uuid=?", new String[] { item.getItemUUID() });
	}

	/**
	 * Called from removeArea after the area row itself is handled. The two statements split the
	 * area's items on synced_on, so each row is hit by exactly one of them.
	 */
	private void deleteAreaItems(Area area) {
		// mark synced items deleted, full delete non-synced items
		database.update(ChecklistDataContract.ItemContract.TABLE_NAME, ChecklistItem.getDeleteMarkerContentValues(), ChecklistDataContract.ItemContract.AREA_UUID + "=? AND " + ChecklistDataContract.ItemContract.SYNCED_ON + ">0", new String[] { area.getUuid() });
		database.delete(ChecklistDataContract.ItemContract.TABLE_NAME, ChecklistDataContract.ItemContract.AREA_UUID + "=? AND " + ChecklistDataContract.ItemContract.SYNCED_ON + "<=0", new String[] { area.getUuid() });
	}

	private void deleteAreaImages(Area area) {
		// Images are matched on their own area column, not through the item table, so they are
		// still found after deleteAreaItems has removed unsynced item rows.
		deleteImagesWhere("checklist_item_area_uuid=? AND checklist_item_area_uuid IS NOT NULL", new String[] { area.getUuid() });
	}

	/**
	 * For each matching image, tries to move its file with FileUtils.moveToDeleted. When that
	 * returns true the image row is deleted; otherwise the row is kept and stamped with updated_on
	 * and deleted_on. The whereClause must use ? placeholders that match args.
	 */
	private void deleteImagesWhere(String whereClause, String[] args) {
		String[] columns = new String[] { "photo_uuid", "photo_uri", "checklist_item_area_uuid", "checklist_item_uuid" };
		Cursor cursor = database.query("image", columns, whereClause, args, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String imageUUID = cursor.getString(cursor.getColumnIndex("photo_uuid"));
					String uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
					if (FileUtils.moveToDeleted(context, uri)) {
						database.delete("image", "photo_uuid=?", new String[] { imageUUID });
					} else {
						ContentValues updatedValues = new ContentValues();
						updatedValues.put("updated_on", System.currentTimeMillis());
						updatedValues.put("deleted_on", System.currentTimeMillis());
						database.update("image", updatedValues, "photo_uuid=?", new String[] { imageUUID });
					}
				}
			}
			cursor.close();
		}
	}

	/**
	 * Uses the same row mapping as getDefaultChecklistItems but with no set filter; it closes the
	 * cursor and returns an empty list for null or empty input.
	 */
	private List<DefaultChecklistItem> getUniqueChecklistItemsFromCursor(Cursor cursor) {
		List<DefaultChecklistItem> list = new ArrayList<DefaultChecklistItem>();
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					list.add(new DefaultChecklistItem(
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistItemContract.SET_UUID)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistItemContract.UUID)),
							cursor.getString(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistItemContract.ITEM)),
							cursor.getInt(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistItemContract.SEQUENCE_NUMBER)),
							cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistItemContract.UPDATED_ON))));
				}
			}
			cursor.close();
		}
		return list;
	}

	// ==============================================================================
	// AREA AND CHECKLIST ITEM METHODS
	// ==============================================================================

	public void addArea(Area area, DefaultChecklistSet defaultSet) {
		// On a uniqueness conflict SQLite replaces the existing row instead of failing, so
		// re-adding a known area overwrites it.
		database.insertWithOnConflict(ChecklistDataContract.AreaContract.TABLE_NAME, null, area.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

		if (defaultSet != null) {
			// add the default checklist items if a default set is selected
			List<DefaultChecklistItem> defaultItems = getDefaultChecklistItems(defaultSet);
			LogUtils.LOGI(logTag, "Adding default items: " + defaultItems.size());

			for (DefaultChecklistItem dci : defaultItems) {
				// Each template entry becomes a new checklist item that carries the area's
				// inspection uuid and area uuid plus the template text and sequence number. The
				// templates arrive sorted by item text, but their sequence numbers are kept.
				ChecklistItem checklistItem = new ChecklistItem(area.getInspectionUUID(), area.getUuid(), dci.getItem(), dci.getSequenceNumber());
				database.insert(ChecklistDataContract.ItemContract.TABLE_NAME, null, checklistItem.getContentValues());
			}
		}
	}

	public void addChecklistItem(ChecklistItem item) {
		// Insert-or-replace, so the same call stores new items and fully overwrites a conflicting
		// row; the API and copy paths both go through it.
		database.insertWithOnConflict(ChecklistDataContract.ItemContract.TABLE_NAME, null, item.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void addChecklistItemFromAPI(ChecklistItem item) {
		// add only if no stored copy of the item has a newer update time
		long num = DatabaseUtils.queryNumEntries(database, ChecklistDataContract.ItemContract.TABLE_NAME, ChecklistDataContract.ItemContract.UUID + "=? AND " + ChecklistDataContract.ItemContract.UPDATED_ON + ">?", new String[] { item.getItemUUID(), String.valueOf(item.getUpdatedOn()) });
		// Example: with 5000 stored, an incoming 4000 counts 1 and is dropped. An incoming 5000 or
		// later replaces the row, so a tie goes to the incoming copy.
		if (num <= 0) {
			item.setSynced();
			addChecklistItem(item);
		}
	}

	/**
	 * Soft-deletes each live area of the inspection after first soft-deleting each live item in
	 * it, along with the item's images. Nothing is physically removed, and synced_on is not
	 * consulted here, unlike removeArea.
	 */
	public void clearChecklistForInspection(Inspection inspection) {
		List<Area> areaList = getAreas(inspection.getInspectionUUID());
		for (Area area : areaList) {
			List<ChecklistItem> itemList = getChecklistItems(area.getUuid(), false);
			for (ChecklistItem item : itemList) {
				markItemDeleted(item);
			}

			markAreaDeleted(area);
		}
	}

	/**
	 * Copies each live area of the origin inspection into the destination, then each live item of
	 * that area into the new area. New areas get no default items because addArea receives null.
	 * With copyImages, each origin item's images are copied onto its new item through
	 * ImageDataSource.
	 */
	public void createChecklistCopy(Inspection destinationInspection, Inspection originInspection, boolean copyImages) {

		// get areas from origin inspection and copy them into the destination inspection
		List<Area> areaList = getAreas(originInspection.getInspectionUUID());
		for (Area originArea : areaList) {
			Area destinationArea = Area.copyArea(destinationInspection, originArea);
			addArea(destinationArea, null);

			// get items from origin inspection and copy them into the destination inspection
			List<ChecklistItem> originItemList = getChecklistItems(originArea.getUuid(), false);
			for (ChecklistItem originItem : originItemList) {
				ChecklistItem destinationItem = ChecklistItem.copyChecklistItem(destinationArea, originItem);
				addChecklistItem(destinationItem);

				if (copyImages) {
					ImageDataSource imageDataSource = new ImageDataSource(context);
					List<Image> originImageList = getItemImages(originItem.getItemUUID());
					for (Image originImage : originImageList) {
						// the origin inspection type/date might be different than current if the image
						// was copied from an older inspection
						String inspectionType = (originImage.isOriginalImage()) ? originInspection.getType() : originImage.getOriginInspectionType();
						long inspectionDate = (originImage.isOriginalImage()) ? originInspection.getInspectionDate() : originImage.getOriginInspectionDate();

						Image destinationImage = Image.copyChecklistImage(destinationInspection.getPropertyUUID(), inspectionType, inspectionDate, destinationItem, originImage);
						imageDataSource.open();
						imageDataSource.insertImage(destinationImage);
					}
				}
			}
		}
	}

	/**
	 * Branches on the object's syncedOn: a synced item is marked deleted and an unsynced one is
	 * removed. Each statement repeats the synced_on test, so a stored row whose state disagrees
	 * with the object is left untouched. Images go through deleteImagesWhere in either case.
	 */
	public void deleteChecklistItem(ChecklistItem item) {
		if (item.getSyncedOn() > 0) {
			database.update(ChecklistDataContract.ItemContract.TABLE_NAME, ChecklistItem.getDeleteMarkerContentValues(), ChecklistDataContract.ItemContract.UUID + "=? AND " + ChecklistDataContract.ItemContract.SYNCED_ON + ">0", new String[] { item.getItemUUID() });
		} else {
			database.delete(ChecklistDataContract.ItemContract.TABLE_NAME, ChecklistDataContract.ItemContract.UUID + "=? AND " + ChecklistDataContract.ItemContract.SYNCED_ON + "<=0", new String[] { item.getItemUUID() });
		}

		deleteItemImages(item);
	}

	public Area findArea(String uuid) {
		// Returns the earliest-created area with this uuid, deleted or not, or null when none
		// match.
		Cursor cursor = database.query(ChecklistDataContract.AreaContract.TABLE_NAME, null, ChecklistDataContract.AreaContract.UUID + "=?", new String[] { uuid }, null, null, ChecklistDataContract.AreaContract.CREATED_ON);
		List<Area> areaList = toAreaList(cursor);
		return (areaList.size() <= 0) ? null : areaList.get(0);
	}

	public ChecklistItem findItem(String uuid) {
		// Like findArea, but the newest created_on comes first and no images are loaded; deleted
		// items are also returned.
		Cursor cursor = database.query(ChecklistDataContract.ItemContract.TABLE_NAME, null, ChecklistDataContract.ItemContract.UUID + "=?", new String[] { uuid }, null, null, ChecklistDataContract.ItemContract.CREATED_ON + " DESC");
		List<ChecklistItem> itemList = toItemList(cursor, false);
		return (itemList.size() <= 0) ? null : itemList.get(0);
	}

	public List<Area> getAreas(String inspectionUUID) {
		// Returns only live areas, ordered by sequence_number and then name; the copy, merge and
		// clear operations all start from this list.
		Cursor cursor = database.query(ChecklistDataContract.AreaContract.TABLE_NAME, null, ChecklistDataContract.AreaContract.INSPECTION_UUID + "=? AND " + ChecklistDataContract.AreaContract.DELETED_ON + "<=0", new String[] { inspectionUUID }, null, null, ChecklistDataContract.AreaContract.SEQUENCE_NUMBER + "," + ChecklistDataContract.AreaContract.NAME);
		return toAreaList(cursor);
	}

	public List<Area> getAreasToSync(String inspectionUUID) {
		// Unlike getAreas, this has no deleted_on filter, so soft-deleted areas are returned as
		// well; rows are sorted by name only.
		Cursor cursor = database.query(ChecklistDataContract.AreaContract.TABLE_NAME, null, ChecklistDataContract.AreaContract.INSPECTION_UUID + "=?", new String[] { inspectionUUID }, null, null, ChecklistDataContract.AreaContract.NAME);
		return toAreaList(cursor);
	}

	public long getChecklistAreasCountForInspection(String propertyUUID, String inspectionUUID) {
		// Counts the inspection's live areas with DatabaseUtils.queryNumEntries without loading
		// any rows.
		return DatabaseUtils.queryNumEntries(database, ChecklistDataContract.AreaContract.TABLE_NAME, ChecklistDataContract.AreaContract.INSPECTION_UUID + "=? AND " + ChecklistDataContract.AreaContract.DELETED_ON + "<=0", new String[] { inspectionUUID });
	}

	public List<ChecklistItem> getChecklistItems(String areaUUID, boolean getImages) {
		// Returns the area's live items by ascending sequence_number, with ties going to the
		// newest created_on first; getImages is passed straight to toItemList.
		Cursor cursor = database.query(ChecklistDataContract.ItemContract.TABLE_NAME, null, ChecklistDataContract.ItemContract.AREA_UUID + "=? AND " + ChecklistDataContract.ItemContract.DELETED_ON + "<=0", new String[] { areaUUID }, null, null, ChecklistDataContract.ItemContract.SEQUENCE_NUMBER + ", " + ChecklistDataContract.ItemContract.CREATED_ON + " DESC");
		return toItemList(cursor, getImages);
	}

	/**
	 * Loads the default sets for the current user's company, sorted by name. Each set gets its
	 * items from a separate getDefaultChecklistItems query. The company id from UserUtils is bound
	 * as a string.
	 */
	public List<DefaultChecklistSet> getChecklistSets() {
		List<DefaultChecklistSet> setList = new ArrayList<DefaultChecklistSet>();

		String companyID = String.valueOf(UserUtils.getCompanyId(context));
		Cursor cursor = database.query(ChecklistDataContract.DefaultChecklistSetContract.TABLE_NAME, null, ChecklistDataContract.DefaultChecklistSetContract.COMPANY_ID + "=?", new String[] { companyID }, null, null, ChecklistDataContract.DefaultChecklistSetContract.NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				DefaultChecklistSet set = new DefaultChecklistSet(
						cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistSetContract.COMPANY_ID)),
						cursor.getString(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistSetContract.UUID)),
						cursor.getString(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistSetContract.NAME)),
						cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistSetContract.UPDATED_ON)));

				set.setDefaultChecklistItemList(getDefaultChecklistItems(set));
				setList.add(set);
			}
			cursor.close();
		}
		return setList;
	}

	public List<ChecklistItem> getChecklistItemsForInspection(String inspectionUUID) {
		// Joins items to their areas so that an item is returned only when both its own row and
		// its area's row are live, ordered by area name and then item text. The selected area name
		// lets toItemList set each item's area, and images are fetched per item.
		String query = "SELECT " + ChecklistDataContract.ItemContract.TABLE_NAME + ".*, " + ChecklistDataContract.AreaContract.TABLE_NAME + "." + ChecklistDataContract.AreaContract.NAME + ", " + ChecklistDataContract.AreaContract.TABLE_NAME + "." + ChecklistDataContract.AreaContract.DELETED_ON + " FROM " + ChecklistDataContract.ItemContract.TABLE_NAME + " INNER JOIN " + ChecklistDataContract.AreaContract.TABLE_NAME + " ON " + ChecklistDataContract.ItemContract.TABLE_NAME + "." + ChecklistDataContract.ItemContract.AREA_UUID + "=" + ChecklistDataContract.AreaContract.TABLE_NAME + "." + ChecklistDataContract.AreaContract.UUID + " WHERE " + ChecklistDataContract.ItemContract.TABLE_NAME + "." + ChecklistDataContract.ItemContract.INSPECTION_UUID + "=? AND " + ChecklistDataContract.AreaContract.TABLE_NAME + "." + ChecklistDataContract.AreaContract.DELETED_ON + "<=0 AND " + ChecklistDataContract.ItemContract.TABLE_NAME + "." + ChecklistDataContract.ItemContract.DELETED_ON + "<=0 ORDER BY " + ChecklistDataContract.AreaContract.TABLE_NAME + "." + ChecklistDataContract.AreaContract.NAME + "," + ChecklistDataContract.ItemContract.TABLE_NAME + "." + ChecklistDataContract.ItemContract.ITEM;
		Cursor cursor = database.rawQuery(query, new String[] { inspectionUUID });
		return toItemList(cursor, true);
	}

	private List<Image> getItemImages(String checklistItemUUID) {
		// Opens a new ImageDataSource on each call and returns its images for the given checklist
		// item.
		ImageDataSource imageDataSource = new ImageDataSource(context);
		imageDataSource.open();
		return imageDataSource.findImagesForChecklistItem(checklistItemUUID);
	}

	public List<DefaultChecklistItem> getUniqueChecklistItems() {
		// DISTINCT applies to the whole row, including uuid and set_uuid, not to the item text
		// alone.
		String query = "SELECT DISTINCT * FROM " + ChecklistDataContract.DefaultChecklistItemContract.TABLE_NAME;
		Cursor cursor = database.rawQuery(query, null);
		return getUniqueChecklistItemsFromCursor(cursor);
	}

	public List<ChecklistItem> getChecklistItemsForUpload(String areaUUID) {
		// Returns the area's items whose updated_on is later than synced_on, deleted ones
		// included, with the area name joined in and sorted by item text. Example: an item updated
		// at 2000 and synced at 1500 is returned; one with both at 1500 is not.
		String query = "SELECT " + ChecklistDataContract.ItemContract.TABLE_NAME + ".*, " + ChecklistDataContract.AreaContract.TABLE_NAME + "." + ChecklistDataContract.AreaContract.NAME + " FROM " + ChecklistDataContract.ItemContract.TABLE_NAME + " INNER JOIN " + ChecklistDataContract.AreaContract.TABLE_NAME + " ON " + ChecklistDataContract.ItemContract.TABLE_NAME + "." + ChecklistDataContract.ItemContract.AREA_UUID + "=" + ChecklistDataContract.AreaContract.TABLE_NAME + "." + ChecklistDataContract.AreaContract.UUID + " WHERE " + ChecklistDataContract.ItemContract.TABLE_NAME + "." + ChecklistDataContract.ItemContract.AREA_UUID + "=? AND " + ChecklistDataContract.ItemContract.TABLE_NAME + "." + ChecklistDataContract.ItemContract.UPDATED_ON + ">" + ChecklistDataContract.ItemContract.TABLE_NAME + "." + ChecklistDataContract.ItemContract.SYNCED_ON + " ORDER BY " + ChecklistDataContract.ItemContract.TABLE_NAME + "." + ChecklistDataContract.ItemContract.ITEM;
		Cursor cursor = database.rawQuery(query, new String[] { areaUUID });
		return toItemList(cursor, false);
	}

	/**
	 * Adds to diffInspection what the origin has and it lacks, matching areas by name and items by
	 * text, both case-insensitively. A missing area is copied with its live items, plus their
	 * images when mergeImages is set. A missing item is copied into the matched area. For an item
	 * present on both sides, origin images that containsImage does not find are copied whether or
	 * not mergeImages is set. Nothing already in diffInspection is removed or overwritten.
	 */
	public void mergeChecklistDifference(final Inspection diffInspection, final Inspection originInspection, boolean mergeImages) {
		List<Area> originAreaList = getAreas(originInspection.getInspectionUUID());
		List<Area> diffAreaList = getAreas(diffInspection.getInspectionUUID());
		for (Area originArea : originAreaList) {
			// The first case-insensitive match wins, so duplicate area names in the diff
			// inspection all map to the first one.
			Area diffArea = findAreaByName(diffAreaList, originArea.getName());
			if (diffArea == null) {
				Area destination = Area.copyArea(diffInspection, originArea);
				addArea(destination, null);
				copyAreaItems(originInspection, destination, originArea, mergeImages);
			} else {
				List<ChecklistItem> originItemList = getChecklistItems(originArea.getUuid(), false);
				List<ChecklistItem> diffItemList = getChecklistItems(diffArea.getUuid(), false);
				for (ChecklistItem originItem : originItemList) {
					ChecklistItem diffItem = findItemByName(diffItemList, originItem.getItem());
					if (diffItem == null) {
						ChecklistItem destinationItem = ChecklistItem.copyChecklistItem(diffArea, originItem);
						addChecklistItem(destinationItem);
						if (mergeImages) {
							copyItemImages(originInspection, diffArea, originItem, destinationItem);
						}
					} else {
						List<Image> originImageList = getItemImages(originItem.getItemUUID());
						List<Image> diffImageList = getItemImages(diffItem.getItemUUID());
						ImageDataSource imageDataSource = new ImageDataSource(context);
						for (Image originImage : originImageList) {
							if (!containsImage(diffImageList, originImage)) {
								// the origin inspection type/date might be different than current if the image
								// was copied from an older inspection
								String inspectionType = (originImage.isOriginalImage()) ? originInspection.getType() : originImage.getOriginInspectionType();
								long inspectionDate = (originImage.isOriginalImage()) ? originInspection.getInspectionDate() : originImage.getOriginInspectionDate();

								Image destinationImage = Image.copyChecklistImage(diffInspection.getPropertyUUID(), inspectionType, inspectionDate, diffItem, originImage);
								imageDataSource.open();
								imageDataSource.insertImage(destinationImage);
							}
						}
					}
				}
			}
		}
	}

	public void open() {
		// Must be called before any other database method; on later calls SQLiteOpenHelper returns
		// its already-open writable database.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * A synced area is stamped deleted and written back through updateArea; an unsynced one is
	 * removed outright. Its items are then split by sync state in deleteAreaItems, and its images
	 * go through deleteImagesWhere.
	 */
	public void removeArea(Area area) {

		if (area.getSyncedOn() > 0) {
			// synced areas are only marked deleted
			area.setUpdatedOn(System.currentTimeMillis());
			area.setDeletedOn(System.currentTimeMillis());
			updateArea(area);
		} else {
			database.delete(ChecklistDataContract.AreaContract.TABLE_NAME, ChecklistDataContract.AreaContract.UUID + "=?", new String[] { area.getUuid() });
		}

		// delete all items and images for this area
		deleteAreaItems(area);
		deleteAreaImages(area);
	}

	/**
	 * Applies a caller-supplied deletion time to the area and to each item with that area_uuid. It
	 * keeps the rows whatever their sync state and does not touch updated_on, synced_on or images.
	 */
	public void removeArea(String uuid, long deletedOn) {
		// mark area deleted by setting the deleted on timestamp
		ContentValues areaValues = new ContentValues();
		areaValues.put(ChecklistDataContract.AreaContract.DELETED_ON, deletedOn);
		database.update(ChecklistDataContract.AreaContract.TABLE_NAME, areaValues, ChecklistDataContract.AreaContract.UUID + "=?", new String[] { uuid });

		// mark checklist items deleted
		ContentValues itemValues = new ContentValues();
		itemValues.put(ChecklistDataContract.ItemContract.DELETED_ON, deletedOn);
		database.update(ChecklistDataContract.ItemContract.TABLE_NAME, itemValues, ChecklistDataContract.ItemContract.AREA_UUID + "=?", new String[] { uuid });
	}

	public void updateArea(Area area) {
		// Overwrites the row that matches the uuid with all of the area's content values; nothing
		// is inserted when the uuid is absent.
		database.update(ChecklistDataContract.AreaContract.TABLE_NAME, area.getContentValues(), ChecklistDataContract.AreaContract.UUID + "=?", new String[] { area.getUuid() });
	}

	public void updateChecklistItem(ChecklistItem item) {
		database.update(ChecklistDataContract.ItemContract.TABLE_NAME, item.getContentValues(), ChecklistDataContract.ItemContract.UUID + "=?", new String[] { item.getItemUUID() });
	}

	public void updateItemSequence(String itemUUID, int sequenceNumber) {
		// Changes only sequence_number, so updated_on and the upload selection in
		// getChecklistItemsForUpload are unaffected.
		ContentValues cv = new ContentValues();
		cv.put(ChecklistDataContract.ItemContract.SEQUENCE_NUMBER, sequenceNumber);
		database.update(ChecklistDataContract.ItemContract.TABLE_NAME, cv, ChecklistDataContract.ItemContract.UUID + "=?", new String[] { itemUUID });
	}

	private void insertDefaultChecklistItem(DefaultChecklistItem dci) {
		database.insertWithOnConflict(ChecklistDataContract.DefaultChecklistItemContract.TABLE_NAME, null, dci.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Upserts the set, then walks its item list: live items are stamped with this set's uuid and
	 * upserted, and deleted ones are removed by uuid. Stored items that are missing from the list
	 * are left as they are.
	 */
	public void addDefaultChecklistSet(DefaultChecklistSet dcs) {
		database.insertWithOnConflict(ChecklistDataContract.DefaultChecklistSetContract.TABLE_NAME, null, dcs.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
		if (dcs.getDefaultChecklistItemList() != null) {
			for (DefaultChecklistItem dci : dcs.getDefaultChecklistItemList()) {
				if (!dci.isDeleted()) {
					dci.setChecklistItemSetUUID(dcs.getUuid());
					insertDefaultChecklistItem(dci);
				} else {
					deleteDefaultChecklistItem(dci.getItemUUID());
				}
			}
		}
	}

	/**
	 * Removes the row outright only when its updated_on is at or below zero. Otherwise, including
	 * when no row matches, it stamps deleted_on on any row with that uuid. Example: updated_on 0
	 * gives count 1 and no update; updated_on 7000 gives count 0, and deleted_on is set.
	 */
	public void deleteChecklistItem(String uuid, long deletedOn) {
		long count = database.delete(ChecklistDataContract.ItemContract.TABLE_NAME, ChecklistDataContract.ItemContract.UUID + "=? AND " + ChecklistDataContract.ItemContract.UPDATED_ON + "<=0", new String[] { uuid });
		if (count <= 0) {
			ContentValues values = new ContentValues();
			values.put(ChecklistDataContract.ItemContract.DELETED_ON, deletedOn);
			database.update(ChecklistDataContract.ItemContract.TABLE_NAME, values, ChecklistDataContract.ItemContract.UUID + "=?", new String[] { uuid });
		}
	}

	public void deleteDefaultChecklistItem(String uuid) {
		database.delete(ChecklistDataContract.DefaultChecklistItemContract.TABLE_NAME, ChecklistDataContract.DefaultChecklistItemContract.UUID + "=?", new String[] { uuid });
	}

	/**
	 * Deletes the set and then its template items by set_uuid; checklist items already created
	 * from those templates are not affected.
	 */
	public void deleteDefaultChecklistSet(String uuid) {
		database.delete(ChecklistDataContract.DefaultChecklistSetContract.TABLE_NAME, ChecklistDataContract.DefaultChecklistSetContract.UUID + "=?", new String[] { uuid });
		database.delete(ChecklistDataContract.DefaultChecklistItemContract.TABLE_NAME, ChecklistDataContract.DefaultChecklistItemContract.SET_UUID + "=?", new String[] { uuid });
	}

	/**
	 * Copies each live item of originArea into destinationArea and, with copyImages, their images.
	 * The image's property uuid is taken from originInspection.
	 */
	private void copyAreaItems(Inspection originInspection, Area destinationArea, Area originArea, boolean copyImages) {
		List<ChecklistItem> originItemList = getChecklistItems(originArea.getUuid(), false);
		for (ChecklistItem originItem : originItemList) {
			ChecklistItem destinationItem = ChecklistItem.copyChecklistItem(destinationArea, originItem);
			addChecklistItem(destinationItem);
			if (copyImages) {
				ImageDataSource imageDataSource = new ImageDataSource(context);
				List<Image> originImageList = getItemImages(originItem.getItemUUID());
				for (Image originImage : originImageList) {
					// the origin inspection type/date might be different than current if the image
					// was copied from an older inspection
					String inspectionType = (originImage.isOriginalImage()) ? originInspection.getType() : originImage.getOriginInspectionType();
					long inspectionDate = (originImage.isOriginalImage()) ? originInspection.getInspectionDate() : originImage.getOriginInspectionDate();
					Image destinationImage = Image.copyChecklistImage(originInspection.getPropertyUUID(), inspectionType, inspectionDate, destinationItem, originImage);
					imageDataSource.open();
					imageDataSource.insertImage(destinationImage);
				}
			}
		}
	}

	/**
	 * Performs the same image copy as copyAreaItems, but for a single item, taking the property
	 * uuid from originInspection.
	 */
	private void copyItemImages(Inspection originInspection, Area destinationArea, ChecklistItem originItem, ChecklistItem destinationItem) {
		ImageDataSource imageDataSource = new ImageDataSource(context);
		List<Image> originImageList = getItemImages(originItem.getItemUUID());
		for (Image originImage : originImageList) {
			// the origin inspection type/date might be different than current if the image
			// was copied from an older inspection
			String inspectionType = (originImage.isOriginalImage()) ? originInspection.getType() : originImage.getOriginInspectionType();
			long inspectionDate = (originImage.isOriginalImage()) ? originInspection.getInspectionDate() : originImage.getOriginInspectionDate();
			Image destinationImage = Image.copyChecklistImage(originInspection.getPropertyUUID(), inspectionType, inspectionDate, destinationItem, originImage);
			imageDataSource.open();
			imageDataSource.insertImage(destinationImage);
		}
	}

	/**
	 * Runs a linear, case-insensitive search that returns the first area whose name matches, or
	 * null; name must be non-null because it is the receiver of equalsIgnoreCase.
	 */
	private Area findAreaByName(List<Area> list, String name) {
		for (Area area : list) {
			if (name.equalsIgnoreCase(area.getName())) {
				return area;
			}
		}
		return null;
	}

	/**
	 * Works the same way as findAreaByName but matches on item text; name must be non-null.
	 */
	private ChecklistItem findItemByName(List<ChecklistItem> list, String name) {
		for (ChecklistItem item : list) {
			if (name.equalsIgnoreCase(item.getItem())) {
				return item;
			}
		}
		return null;
	}

	private void markAreaDeleted(Area area) {
		// The two timestamps come from separate clock reads, and updateArea then writes every
		// column of the area back.
		area.setUpdatedOn(System.currentTimeMillis());
		area.setDeletedOn(System.currentTimeMillis());
		updateArea(area);
	}

	private void markItemDeleted(ChecklistItem item) {
		// Marks the row deleted regardless of synced_on, then soft-deletes its images and leaves
		// their files in place.
		database.update(ChecklistDataContract.ItemContract.TABLE_NAME, ChecklistItem.getDeleteMarkerContentValues(), ChecklistDataContract.ItemContract.UUID + "=?", new String[] { item.getItemUUID() });
		markItemImagesDeleted(item);
	}

	private List<DefaultChecklistItem> getDefaultChecklistItems(DefaultChecklistSet dcs) {
		// Returns the set's template items sorted by item text and closes the cursor; a null set
		// or null set uuid gives an empty list.
		if (dcs != null && dcs.getUuid() != null) {
			List<DefaultChecklistItem> dciList = new ArrayList<DefaultChecklistItem>();
			Cursor cursor = database.query(ChecklistDataContract.DefaultChecklistItemContract.TABLE_NAME, null, ChecklistDataContract.DefaultChecklistItemContract.SET_UUID + "=?", new String[] { dcs.getUuid() }, null, null, ChecklistDataContract.DefaultChecklistItemContract.ITEM);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						DefaultChecklistItem dci = new DefaultChecklistItem(
								cursor.getString(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistItemContract.SET_UUID)),
								cursor.getString(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistItemContract.UUID)),
								cursor.getString(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistItemContract.ITEM)),
								cursor.getInt(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistItemContract.SEQUENCE_NUMBER)),
								cursor.getLong(cursor.getColumnIndex(ChecklistDataContract.DefaultChecklistItemContract.UPDATED_ON)));
						dciList.add(dci);
					}
				}
				cursor.close();
			}
			return dciList;
		} else {
			return new ArrayList<DefaultChecklistItem>();
		}
	}

	/**
	 * Returns true when some diff image's origin uuid equals this image's photo uuid, or equals
	 * this image's own non-null origin uuid, ignoring case. Example: origin photo A, and a diff
	 * image whose origin is A, gives true.
	 */
	private boolean containsImage(List<Image> list, Image image) {
		for (Image i : list) {
			if (image.getPhotoUUID().equalsIgnoreCase(i.getOriginUUID())) {
				return true;
			} else if (image.getOriginUUID() != null && image.getOriginUUID().equalsIgnoreCase(i.getOriginUUID())) {
				return true;
			}
		}
		return false;
	}

}
