/*
 * Supplies the two views a ScriptControlWindow shows: an action view and a record view.
 */
package com.prirotix.fishapp.ui.floating;

import android.view.View;

import com.pridavo.enhancedfloaty.FloatyService;

public interface ScriptControlFloaty {

    View inflateActionView(FloatyService service, ScriptControlWindow window);

    View inflateRecordView(FloatyService service, ScriptControlWindow window);

}
