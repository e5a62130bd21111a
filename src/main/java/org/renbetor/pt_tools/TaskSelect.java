/*
 * A Dialog showing info_dialog_layout; both constructors set the same layout, and one of them also
 * applies a theme.
 */
package org.renbetor.pt_tools;

import android.app.Dialog;
import android.content.Context;

public class TaskSelect extends Dialog {

    public TaskSelect(Context context, int themeResId) {
        super(context, themeResId);
        this.setContentView(R.layout.info_dialog_layout);
    }

    public TaskSelect(Context context) {
        super(context);
        this.setContentView(R.layout.info_dialog_layout);
    }

}
