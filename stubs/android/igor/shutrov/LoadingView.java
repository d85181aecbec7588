package igor.shutrov;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Stand-in for the LoadingView library, which no registry serves: an image that is shown and
 * turned while something loads, and hidden when it stops.
 */
public class LoadingView extends ImageView {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingImage(int resId) {
        setImageResource(resId);
    }

    public void startLoadingAnimation() {
        setVisibility(View.VISIBLE);
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        startAnimation(rotation);
    }

    public void stopLoadingAnimation() {
        clearAnimation();
        setVisibility(View.GONE);
    }
}
