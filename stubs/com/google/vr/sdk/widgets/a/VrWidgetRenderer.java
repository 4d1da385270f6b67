// Stand-in for the GVR widget renderer (VrWidgetRenderer) that the own full-screen dialog
// com.google.vr.sdk.widgets.a.FullScreenDialog notifies when its view moves; the stand-in renders nothing.
package com.google.vr.sdk.widgets.a;

public class VrWidgetRenderer {
    public void onViewDetach() {
    }
}
