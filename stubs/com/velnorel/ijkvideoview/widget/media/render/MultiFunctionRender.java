// Stand-in for the maker's ijkvideoview MultiFunctionRender, which is not served: only the
// callback JPGDrawerView calls before it composes a frame.
package com.velnorel.ijkvideoview.widget.media.render;

public class MultiFunctionRender {

    public interface BeforeDrawCallback {
        void beforeDrawFrame();
    }
}
