// Stand-in for aakira's expandable layout (not served here): a RelativeLayout that expands to show
// its children, collapses to hide them, and toggles between the two.
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ExpandableRelativeLayout extends RelativeLayout {
    private boolean expanded = true;

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expand() {
        expanded = true;
        setVisibility(View.VISIBLE);
    }

    public void collapse() {
        expanded = false;
        setVisibility(View.GONE);
    }

    public void toggle() {
        if (expanded) collapse(); else expand();
    }
}
