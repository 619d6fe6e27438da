// Stand-in for com.zhy:flowlayout-lib (not served by a registry): own small implementation.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * FlowLayout of the adapter's views; a tap toggles the tag's selection (shown through the
 * checked and selected states), then the listener is told.
 */
public class TagFlowLayout extends FlowLayout {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private OnTagClickListener onTagClickListener;
    /**
     * Selection is kept only here and in the tag views; unlike the library's TagFlowLayout, it is
     * not saved with the instance state, so it is lost when the view is recreated.
     */
    private final Set<Integer> selected = new HashSet<>();

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(TagAdapter adapter) {
        removeAllViews();
        selected.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View view = adapter.getView(this, i, adapter.getItem(i));
            final TagView tagView = new TagView(getContext());
            view.setDuplicateParentStateEnabled(true);
            tagView.setLayoutParams(view.getLayoutParams() != null
                    ? generateLayoutParams(view.getLayoutParams()) : generateDefaultLayoutParams());
            tagView.addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(tagView);
            if (adapter.getPreCheckedList().contains(i)) {
                selected.add(i);
                tagView.setChecked(true);
            }
            final int position = i;
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles, with no cap on how many tags are selected; the library's
                    // max_select attribute is not read here.
                    tagView.toggle();
                    if (tagView.isChecked()) {
                        selected.add(position);
                    } else {
                        selected.remove(position);
                    }
                    if (onTagClickListener != null) {
                        onTagClickListener.onTagClick(view, position, TagFlowLayout.this);
                    }
                }
            });
        }
    }

    /**
     * A copy of the selected positions.
     */
    public Set<Integer> getSelectedList() {
        return new HashSet<>(selected);
    }

    private static class TagView extends FrameLayout implements Checkable {
        private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
        private boolean checked;

        TagView(Context context) {
            super(context);
        }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
            setSelected(checked);
            refreshDrawableState();
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            int[] state = super.onCreateDrawableState(extraSpace + 1);
            if (checked) {
                mergeDrawableStates(state, CHECKED_STATE);
            }
            return state;
        }
    }
}
