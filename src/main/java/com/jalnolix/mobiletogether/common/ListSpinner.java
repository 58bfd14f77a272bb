/*
 * Shows a combo-box entry either as an ordinary spinner or, in dialog mode, as a placeholder that
 * opens a checkable list dialog. In normal mode refreshList fills a MultiSelectAdapter with the
 * entry's visible values from the core API, and the activity's item-selected listener reports
 * picks. In dialog mode the adapter holds only the placeholder. performClick then builds a
 * ChoiceDialog from the current values and checked items, and OK passes a changed selection to the
 * activity's result listener. The mode decides which adapter path is legal, since setAdapter
 * throws in dialog mode.
 */
package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;
import java.util.Arrays;

class ListSpinner extends Spinner {
    /**
     * When true, draw skips the highlight fill even if highlight is set.
     */
    boolean readOnly = false;
    boolean highlight = false;
    /**
     * Copied into highlightPaint on each draw, so setHighlightColor takes effect at the next
     * redraw.
     */
    int highlightColor = 0;
    Paint highlightPaint = null;
    boolean dialogMode = false;
    /**
     * Set by createDialogAdapter and cleared when leaving dialog mode; the dialog's buttons report
     * only while it is non-null.
     */
    private SelectionListener listener = null;
    /**
     * Kept so setAdapterFlag can put it back into a rebuilt dialog adapter; never null once
     * setPlaceholder has run.
     */
    private String placeholder = "";
    /**
     * Placeholder-only adapter shown in dialog mode, and the style source for each ChoiceDialog
     * list. It is null outside dialog mode.
     */
    private MultiSelectAdapter dialogAdapter = null;

    interface SelectionListener {
        void onSelected(ListSpinner spinner, String[] selection);

        void onCancelled();
    }

    public ListSpinner(MobileTogetherWorkingActivity context, boolean readOnly, boolean highlight, int highlightColor, boolean dialogMode, long entryId) {
        super(context);
        this.readOnly = readOnly;
        this.highlight = highlight;
        this.highlightColor = highlightColor;
        this.dialogMode = dialogMode;

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);

        // Dialog mode must go through super.setAdapter because the overridden setAdapter throws
        // once dialogMode is set. The normal path starts with an empty list and also installs the
        // item-selected listener.
        if (this.dialogMode)
            super.setAdapter(createDialogAdapter(entryId));
        else
            setAdapter(createAdapter(entryId, new ArrayList<CharSequence>()));

        // Reduce the right padding to three quarters
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        // The cast truncates: a right padding of 16 becomes 12, and 15 becomes 11.
        setPadding(paddingLeft, paddingTop, (int)(paddingRight * 0.75), paddingBottom);
    }

    /**
     * Does nothing if the mode is unchanged. The current adapter is saved first so its style can
     * be copied onto whichever adapter refreshList leaves attached.
     */
    void setDialogMode(boolean dialogMode, long entryId) {
        if (dialogMode != this.dialogMode) {
            MultiSelectAdapter old = (MultiSelectAdapter) getAdapter();

            this.dialogMode = dialogMode;

            if (dialogMode) {
                // No item-selected listener in dialog mode; choices are reported only through the
                // dialog's OK button.
                setOnItemSelectedListener(null);
                super.setAdapter(createDialogAdapter(entryId));
            } else {
                // When leaving dialog mode, refreshList below finds the placeholder adapter still
                // attached, so it clears it and refills it with the entry's values.
                dialogAdapter = null;
                listener = null;
                setOnItemSelectedListener(getActivity().newItemSelectedListener());
            }

            refreshList(entryId);

            if (getAdapter() != null)
                ((MultiSelectAdapter)getAdapter()).copyStyleFrom(old);
        }
    }

    void clearHighlight() {
        highlight = false;
    }

    /**
     * Sets the current adapter again so the spinner reloads it; in dialog mode the stored
     * dialogAdapter goes through super, because setAdapter would throw.
     */
    void refreshAdapter() {
        if (dialogMode)
            super.setAdapter(dialogAdapter);
        else
            setAdapter(getAdapter());
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill is drawn before super.draw so the spinner's own content paints over it.
        if (highlight && !readOnly) {
            highlightPaint.setColor(highlightColor);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), highlightPaint);
        }
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For a wrap-content width, the adapter's useSpinnerSelection flag is raised only for the
        // duration of super.onMeasure and lowered right after, so other calls into the adapter see
        // it false.
        MultiSelectAdapter adapter = null;
        
        if (!dialogMode && (getLayoutParams() != null) && (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) && (getAdapter() instanceof MultiSelectAdapter)) {
            adapter = (MultiSelectAdapter) getAdapter();
            adapter.useSpinnerSelection = true;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (adapter != null)
            adapter.useSpinnerSelection = false;
    }

    @Override
    public boolean performClick() {
        // The dialog opens only when the view maps to a non-zero entry id; otherwise, and in
        // normal mode, the stock spinner click runs.
        if (dialogMode) {
            long entryId = getActivity().viewIds.getEntryId(this);
            if (entryId != 0) {
                ArrayList<CharSequence> items = getApi().getVisibleComboBoxEntryValueList(entryId);
                // Each opening gets a fresh adapter built with the last flag true, unlike the
                // spinner's own adapters. It takes the placeholder adapter's style and is
                // pre-checked with the entry's current multi-select value.
                MultiSelectAdapter adapter = new MultiSelectAdapter(getContext(), items, dialogAdapter.multiline, true);
                adapter.copyStyleFrom(dialogAdapter);
                adapter.setCheckedItems(getApi().getValueMultiSelectComboList(entryId));
                new ChoiceDialog(getContext(), adapter, entryId).show();
                return true;
            }
        }
        return super.performClick();
    }

    void setHighlightColor(int color) {
        highlightColor = color;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Keeps the dialog-mode rule that the attached adapter stays dialogAdapter; internal code
        // calls super.setAdapter directly for that case.
        if (dialogMode) throw new RuntimeException("setAdapter is not supported.");
        super.setAdapter(adapter);
    }

    void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Checkable list dialog over one entry's values, closed only through its OK or Cancel button.
     */
    private class ChoiceDialog extends AlertDialog {
        MultiSelectAdapter adapter;
        long entryId;

        public ChoiceDialog(Context context, MultiSelectAdapter adapter, long entryId) {
            super(context);
            this.adapter = adapter;
            this.entryId = entryId;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            getActivity().SetLastPreparedDialog(this);
            ListView list = new ListView(getContext());
            list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setId(android.R.id.list);

            list.setAdapter(adapter);
            // The view must be set before super.onCreate, because AlertDialog builds its layout
            // there.
            setView(list);

            // Back and outside taps do not dismiss it, so every close passes through one of the
            // two buttons below.
            setCancelable(false);
            setButton(DialogInterface.BUTTON_POSITIVE, ListSpinner.this.getResources().getString(
                    R.string.mobcore_MessageBox_Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        String[] selected = adapter.getCheckedItems();
                        ArrayList<CharSequence> prev = getApi().getValueMultiSelectComboList(entryId);
                        // Reports only a real change. If exactly one side is null the first test
                        // fires: prev null with selected ["a"] gives 1 != 0. Otherwise the arrays
                        // are compared in order, so ["a","b"] against ["a","b"] stays silent,
                        // while ["b","a"] counts as changed. Both null stays silent.
                        if (((prev != null) ? 1 : 0) != ((selected == null) ? 0 : 1) || (prev != null && selected != null && !Arrays.equals(selected, prev.toArray(new String[prev.size()]))))
                            listener.onSelected(ListSpinner.this, selected);
                    }
                }
            });
            setButton(DialogInterface.BUTTON_NEGATIVE, ListSpinner.this.getResources().getString(
                    R.string.mobcore_MessageBox_Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only notifies; the entry's value is left unchanged.
                    if (listener != null)
                        listener.onCancelled();
                }
            });

            super.onCreate(savedInstanceState);
        }
    }

    MobileTogetherCoreAPI getApi() {
        return getActivity().GetApi();
    }

    /**
     * Also stores the adapter in dialogAdapter and fetches the activity's result listener; both
     * are needed for performClick and the OK button.
     */
    MultiSelectAdapter createDialogAdapter(long entryId) {
        boolean multiline = getApi().getStyleValueBool(entryId, MobileTogetherWorkingActivity.k_nStyleMultiline);
        dialogAdapter = new MultiSelectAdapter(getActivity(), new ArrayList<CharSequence>(), multiline, false);
        listener = getActivity().getResultListener();
        return dialogAdapter;
    }

    /**
     * Side effect: installs a new item-selected listener from the activity, replacing the previous
     * one each time an adapter is built.
     */
    MultiSelectAdapter createAdapter(long entryId, ArrayList<CharSequence> items) {
        boolean multiline = getApi().getStyleValueBool(entryId, MobileTogetherWorkingActivity.k_nStyleMultiline);
        MultiSelectAdapter adapter = new MultiSelectAdapter(getActivity(), items, multiline, false);
        setOnItemSelectedListener(getActivity().newItemSelectedListener());
        return adapter;
    }

    /**
     * Rebuilds only when the multiline flag differs from the current adapter's. In dialog mode a
     * new placeholder adapter gets the requested flag. In normal mode the adapter is dropped, so
     * refreshList builds one through createAdapter, which reads the flag from the entry's style
     * instead.
     */
    void setAdapterFlag(boolean multiline, long entryId) {
        MultiSelectAdapter old = (MultiSelectAdapter) getAdapter();

        if (old.multiline != multiline) {
            if (dialogMode) {
                dialogAdapter = new MultiSelectAdapter(getActivity(), new ArrayList<CharSequence>(), multiline, false);
                dialogAdapter.add(placeholder);
                super.setAdapter(dialogAdapter);
            } else
                setAdapter(null);

            refreshList(entryId);

            if (getAdapter() != null)
                ((MultiSelectAdapter)getAdapter()).copyStyleFrom(old);
        }
    }

    MobileTogetherWorkingActivity getActivity() {
        return (MobileTogetherWorkingActivity) getContext();
    }

    /**
     * In normal mode an attached MultiSelectAdapter is cleared, refilled and set again so the
     * spinner sees the new contents; otherwise a new one is built. Both modes then reapply the
     * entry's style through the activity.
     */
    void refreshList(long entryId) {
        if (!dialogMode) {
            ArrayList<CharSequence> items = getApi().getVisibleComboBoxEntryValueList(entryId);

            ArrayAdapter<CharSequence> adapter;

            if ((getAdapter() != null) && (getAdapter() instanceof MultiSelectAdapter)) {
                adapter = (MultiSelectAdapter) getAdapter();
                adapter.clear();
                adapter.addAll(items);
            } else
                adapter = createAdapter(entryId, items);

            setAdapter(adapter);
        }

        getActivity().applyStyleChanger(this, MobileTogetherWorkingActivity.findSectionParent(getParent()), entryId, 11);
    }

    /**
     * Valid only in dialog mode, since dialogAdapter is null otherwise. The adapter ends up with
     * the placeholder as its single item, with null stored as an empty string.
     */
    void setPlaceholder(String placeholder) {
        this.placeholder = (placeholder == null) ? "" : placeholder;
        dialogAdapter.clear();
        dialogAdapter.add(this.placeholder);
    }

    /**
     * Selects and measures each item to find the widest one. It then measures once more with that
     * item selected and the width capped at the canvas width, and restores the prior selection.
     * Example: items measuring 80, 120 and 95 give index 1, and a result of 120 unless the cap is
     * smaller. With no items it returns the last measured width.
     */
    int measureMaxWidth(MobileTogetherCoreAPI api, long entryId) {
        int result = 0;

        ArrayList<CharSequence> items = api.getVisibleComboBoxEntryValueList(entryId);
        if ((items != null) && (items.size() > 0)) {
            int selPos = getSelectedItemPosition();

            int max = 0;
            int maxI = 0;

            for (int i = 0; i < items.size(); ++i) {
                // The listener's selectedText is kept in step with each trial selection.
                if (getOnItemSelectedListener() != null)
                    ((MobileTogetherWorkingActivity.ItemSelectedListener)getOnItemSelectedListener()).selectedText = items.get(i).toString();
                setSelection(i);
                forceLayout();
                measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (getMeasuredWidth() > max) {
                    max = getMeasuredWidth();
                    maxI = i;
                }
            }

            if (getOnItemSelectedListener() != null)
                ((MobileTogetherWorkingActivity.ItemSelectedListener)getOnItemSelectedListener()).selectedText = items.get(maxI).toString();
            setSelection(maxI);

            // Measure again with the widest item selected, bounded by the available width
            forceLayout();
            measure(View.MeasureSpec.makeMeasureSpec(getActivity().getDisplayMetrics().getXCanvas(false, true), View.MeasureSpec.AT_MOST),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            result = getMeasuredWidth();

            // If nothing was selected before, selectedText keeps the widest item's text while the
            // selection goes back to INVALID_POSITION.
            if ((getOnItemSelectedListener() != null) && (selPos != INVALID_POSITION))
                ((MobileTogetherWorkingActivity.ItemSelectedListener)getOnItemSelectedListener()).selectedText = getItemAtPosition(selPos).toString();
            setSelection(selPos);
        } else
            result = getMeasuredWidth();

        return result;
    }
}
