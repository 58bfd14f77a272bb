/*
 * A plain TextView subclass whose constructor is visible only within this package.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.widget.TextView;

class LabelView extends TextView {
    LabelView(Context context) {
        super(context);
    }
}
