// Stand-in for the Google Mobile Ads SDK's AdChoicesView (an ad service; its SDK is not served): a
// real FrameLayout where the AdChoices mark goes.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
