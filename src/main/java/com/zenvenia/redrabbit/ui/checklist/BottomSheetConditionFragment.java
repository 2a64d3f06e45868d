/*
 * Declares an empty bottom-sheet dialog fragment that adds nothing to its base class.
 */
package com.zenvenia.redrabbit.ui.checklist;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BottomSheetConditionFragment extends BottomSheetDialogFragment {
}
