/*
 * Holds the table and column names for four SQLite tables: default checklist sets, their template
 * items, the checklist areas of an inspection, and the checklist items inside those areas. Each
 * nested class pairs one TABLE_NAME with that table's columns. ChecklistDataSource builds its
 * selections, sort orders, joins and cursor lookups from these strings, so changing a value here
 * changes the SQL it issues.
 */
package com.zenvenia.redrabbit.database;

public abstract class ChecklistDataContract {

	public static class DefaultChecklistSetContract {

		public static final String COMPANY_ID = "company_id";
		public static final String NAME = "name";
		public static final String TABLE_NAME = "default_checklist_set";
		public static final String UPDATED_ON = "updated_on";
		public static final String UUID = "uuid";
	}

	public static class DefaultChecklistItemContract {

		public static final String ITEM = "item";
		public static final String SEQUENCE_NUMBER = "sequence_number";
		/**
		 * Links a template item to the uuid of its row in default_checklist_set; deleting a set
		 * also deletes the items that match on this column.
		 */
		public static final String SET_UUID = "set_uuid";
		public static final String TABLE_NAME = "default_checklist_item";
		public static final String UPDATED_ON = "updated_on";
		public static final String UUID = "uuid";
	}

	public static class AreaContract {

		public static final String CREATED_ON = "created_on";
		/**
		 * The data source treats a value at or below zero as not deleted, and it filters live rows
		 * on this column.
		 */
		public static final String DELETED_ON = "deleted_on";
		public static final String INSPECTION_UUID = "inspection_uuid";
		public static final String NAME = "name";
		public static final String ORIGIN_AREA_UUID = "origin_area_uuid";
		public static final String ORIGIN_INSPECTION_UUID = "origin_inspection_uuid";
		public static final String PROPERTY_REF = "property_ref";
		public static final String SEQUENCE_NUMBER = "sequence_number";
		/**
		 * A value at or below zero means the row was never synced; the delete paths use it to
		 * choose between removing the row and marking it deleted.
		 */
		public static final String SYNCED_ON = "synced_on";
		public static final String TABLE_NAME = "checklist_area";
		public static final String UPDATED_ON = "updated_on";
		public static final String UUID = "uuid";
	}

	public static class ItemContract {

		public static final String AREA_UUID = "area_uuid";
		public static final String CLEANLINESS = "cleanliness";
		public static final String COMMENTS = "comments";
		public static final String CREATED_ON = "created_on";
		public static final String DAMAGE = "damage";
		public static final String DELETED_ON = "deleted_on";
		public static final String FUNCTIONING = "functioning";
		public static final String INSPECTION_UUID = "inspection_uuid";
		public static final String ITEM = "item";
		public static final String ORIGIN_INSPECTION_UUID = "origin_inspection_uuid";
		public static final String ORIGIN_ITEM_UUID = "origin_item_uuid";
		public static final String RECOMMENDATION = "recommendation";
		public static final String SEQUENCE_NUMBER = "sequence_number";
		public static final String SYNCED_ON = "synced_on";
		public static final String TABLE_NAME = "checklist_item";
		public static final String UPDATED_ON = "updated_on";
		public static final String UUID = "uuid";
		public static final String VERIFIED = "verified";
		public static final String VERIFIED_ON = "verified_on";
	}
}
