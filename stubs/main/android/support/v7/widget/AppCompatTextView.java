// Stand-in for the support library's android.support.v7.widget.AppCompatTextView: a plain
// replacement written from its callers in this project, not the real library.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A plain {@link TextView} under the name the custom text views extend.
 */
public class AppCompatTextView extends TextView {

    /**
     * The real class also has one- and two-argument constructors.
     */
    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
