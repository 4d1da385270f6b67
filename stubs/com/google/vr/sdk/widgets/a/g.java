// Stand-in for the GVR widget renderer (VrWidgetRenderer) that the own full-screen dialog
// com.google.vr.sdk.widgets.a.a_2 notifies when its view moves; the stand-in renders nothing.
package com.google.vr.sdk.widgets.a;

public class g {
    public void onViewDetach() {
    }
}
