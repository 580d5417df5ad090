/*
 * Kotlin property reference to MainActivity's textureView, bound to one activity. get() calls
 * getTextureView on that stored receiver, while getName, getSignature and getOwner describe the
 * property to Kotlin reflection.
 */
package com.obsatro.remotedisplay;

import kotlin.jvm.internal.PropertyReference0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import com.obsatro.remotedisplay.ui.MainActivity;

final class TextureViewProperty extends PropertyReference0 {
    TextureViewProperty(final MainActivity activity) {
        super(activity);
    }

    @Override
    public String getName() {
        return "textureView";
    }

    @Override
    public String getSignature() {
        // JVM descriptor of the getter, which takes no arguments and returns a TextureView.
        return "getTextureView()Landroid/view/TextureView;";
    }

    @Override
    public KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(MainActivity.class);
    }

    @Override
    public Object get() {
        return ((MainActivity) this.receiver).getTextureView();
    }
}
