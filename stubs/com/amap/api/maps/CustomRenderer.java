// Stand-in for the AMap map SDK (its jar needs Android native libraries): a GL renderer hook (the stand-in map has no GL surface, so it is never called).
package com.amap.api.maps;

import android.opengl.GLSurfaceView;

public interface CustomRenderer extends GLSurfaceView.Renderer {
    void OnMapReferencechanged();
}
