package io.renlatra.tag.resources;

import io.renlatra.tag.R;

// Replacement for the missing styleable holder: points the Y* views at the attributes declared
// in res/values/attrs.xml (0 font asset name, 1 unused, 2 letter spacing, 3 decoration mode).
public class ViewStyleables {

    public static final int[] YTextView = R.styleable.YTextView;
}
