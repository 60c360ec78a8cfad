package com.dorvivia.developer;

import android.app.Activity;

/**
 * The activity that hosts a GridEditorImageView.
 */
public class EditorBaseActivity extends Activity {

    /**
     * Read by GridEditorImageView.restoreState: when true, the restored bitmap is swapped in on the
     * UI thread and the current matrix is kept.
     */
    public boolean centerOnReset = false;
}
