/*
 * Animates an options menu opened from a menu button. animate() turns the button 90 degrees, then
 * fades in the menu backdrop and four of the buttons one after another. closeAnimate() turns the
 * button back to 0 degrees. The button rotations are posted to the activity's UI thread, while the
 * fades are started directly on the calling thread.
 */
package xyz.wellelix.ultimateghostdetector.utility;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**This is the option menu in the detector**/
public class Menu {

    private View menu_view;
    private ImageView menu_btn, menu_btn2, menu_btn3, menu_btn4, menu_btn5, menu_btn6;
    private boolean menu_visible = false;
    private Activity mActivity;
    private RelativeLayout menu;

    /**create instance of the menu**/
    public Menu(Activity mActivity, ImageView menu_btn, ImageView[] menu_btns, View menu_view, RelativeLayout menu) {
        // menu_btns needs at least five entries, in the order of buttons 2 to 6.
        this.menu_btn2 = menu_btns[0];
        this.menu_btn3 = menu_btns[1];
        this.menu_btn4 = menu_btns[2];
        this.menu_btn5 = menu_btns[3];
        this.menu_btn6 = menu_btns[4];
        this.menu_view = menu_view;
        this.menu_btn = menu_btn;
        this.menu = menu;
        this.mActivity = mActivity;
    }

    /**rotates the menu button back to its closed position**/
    public void closeAnimate() {
        // The pivot at 0.5 of the view's own size turns the button about its center. fillAfter
        // keeps the final angle once the 100 ms run ends, so the button rests at whichever angle
        // the last call reached.
        final RotateAnimation ra = new RotateAnimation(90.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(100);
        ra.setFillAfter(true );
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menu_btn.startAnimation(ra);
            }
        });
        // The button is left clickable after closing, just as after opening.
        menu_btn.setClickable(true);
    }

    /**Animates the Menu**/
    public void animate() {

        // Opposite rotation to closeAnimate, 0 to 90 degrees, so calling the two in turn toggles
        // the button's angle.
        final RotateAnimation ra1 = new RotateAnimation(0.0f, 90.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra1.setDuration(100);
        ra1.setFillAfter(true );
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menu_btn.startAnimation(ra1);
            }
        });
        menu_btn.setClickable(true);

        // The backdrop fades in over 250 ms and, with fillAfter, stays opaque afterwards.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
        fadeIn.setDuration(250);
        fadeIn.setFillAfter(true);
        menu_view.startAnimation(fadeIn);
        AlphaAnimation fadeIn2 = new AlphaAnimation(0.0f , 1.0f ) ;
        fadeIn2.setDuration(50);
        fadeIn2.setFillAfter(true);
        menu_btn2.startAnimation(fadeIn2);
        // Each button becomes clickable as soon as its fade starts, while it may still be
        // transparent.
        menu_btn2.setClickable(true);

        AlphaAnimation fadeIn3 = new AlphaAnimation(0.0f , 1.0f ) ;
        fadeIn3.setDuration(50);
        // Start offsets of 0, 50, 100 and 150 ms with 50 ms fades stagger the buttons. Button 2 is
        // fully shown at 50 ms and button 5 at 200 ms, before the backdrop finishes at 250 ms.
        fadeIn3.setStartOffset(50);
        fadeIn3.setFillAfter(true);
        menu_btn3.startAnimation(fadeIn3);
        menu_btn3.setClickable(true);

        AlphaAnimation fadeIn4 = new AlphaAnimation(0.0f , 1.0f ) ;
        fadeIn4.setDuration(50);
        fadeIn4.setStartOffset(100);
        fadeIn4.setFillAfter(true);
        menu_btn4.startAnimation(fadeIn4);
        menu_btn4.setClickable(true);

        AlphaAnimation fadeIn5 = new AlphaAnimation(0.0f , 1.0f ) ;
        fadeIn5.setDuration(50);
        fadeIn5.setStartOffset(150);
        fadeIn5.setFillAfter(true);
        menu_btn5.startAnimation(fadeIn5);
        menu_btn5.setClickable(true);

    }


}
