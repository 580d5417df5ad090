package com.obsatro.remotedisplay;

import a.b.b.j;
import a.b.b.m;
import a.c.c;

import com.obsatro.remotedisplay.ui.MainActivity;

final class TextureViewProperty extends j {
    TextureViewProperty(final MainActivity activity) {
        super(activity);
    }

    @Override
    public String a() {
        return "textureView";
    }

    @Override
    public String b() {
        // JVM descriptor of the getter: no arguments, returns TextureView.
        return "getTextureView()Landroid/view/TextureView;";
    }

    @Override
    public c c() {
        // Class that owns the property.
        return m.a(MainActivity.class);
    }

    @Override
    public Object d() {
        // Reads the texture view from the activity passed to the constructor.
        return ((MainActivity) this.b).getTextureView();
    }
}
