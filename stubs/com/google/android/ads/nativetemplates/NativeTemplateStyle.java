/* Stand-in for the native ad templates that go with the Google Mobile Ads SDK (not served here). */
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

public class NativeTemplateStyle {
    private ColorDrawable mainBackgroundColor;

    public ColorDrawable getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public static class Builder {
        private final NativeTemplateStyle styles = new NativeTemplateStyle();

        public Builder withMainBackgroundColor(ColorDrawable background) {
            styles.mainBackgroundColor = background;
            return this;
        }

        public NativeTemplateStyle build() {
            return styles;
        }
    }
}
