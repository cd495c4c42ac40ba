/*
 * Shows a full-screen ad image and removes itself on any tap. A bitmap can arrive before the view
 * exists, so it waits in a static field until onCreateView applies it. Taps on the close image or
 * the background report adClose to the engine singleton, and taps on the ad image report adClick.
 * Either way, dismiss clears the pending bitmap and removes the fragment. The ad box is sized to
 * 1.11 times the bitmap.
 */
package pl.weldevo.netigenapi;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AdsFragment extends Fragment {
    /**
     * Static, so one pending bitmap is shared by all instances; it holds what was sent before any
     * view was created.
     */
    private static Bitmap bitmapToAdd;
    private ImageView closeImage;
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WeldevoApiEngine.getInstance().adClose();
            dismiss();
        }
    };
    private RelativeLayout adLayout;
    private RelativeLayout rootLayout;
    private ImageView adImage;
    /**
     * True only between onCreateView and dismiss; sendAdImageBitmap uses it to choose between
     * applying the bitmap now or keeping it pending.
     */
    private boolean created;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.ad_layout, container, false);
        closeImage = rootView.findViewById(R.id.closeAdImageView);
        closeImage.setOnClickListener(closeClickListener);
        adLayout = rootView.findViewById(R.id.adImageLayout);
        rootLayout = rootView.findViewById(R.id.rootAdsFragmentLayout);
        // The background also closes the ad, so a tap outside the image counts as a close, not a
        // click.
        rootLayout.setOnClickListener(closeClickListener);
        adImage = rootView.findViewById(R.id.adImageView);
        adImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                WeldevoApiEngine.getInstance().adClick();
                dismiss();
            }
        });
        // Set before the pending bitmap is applied, so a later sendAdImageBitmap goes straight to
        // the views.
        created = true;
        if (bitmapToAdd != null) {
            setAdImageBitmap(bitmapToAdd);
        }
        return rootView;
    }

    private void dismiss() {
        // Cleared so the next fragment does not pick up this ad's bitmap in its onCreateView.
        bitmapToAdd = null;
        getFragmentManager().beginTransaction().remove(this).commit();
        created = false;
    }

    public void sendAdImageBitmap(Bitmap bm) {
        if (created) {
            setAdImageBitmap(bm);
        } else {
            bitmapToAdd = bm;
        }
    }

    private void setAdImageBitmap(Bitmap bm) {
        int picWidth = bm.getWidth();
        int picHeight = bm.getHeight();
        ViewGroup.LayoutParams params = adLayout.getLayoutParams();
        // Truncated to int, so a 900x675 bitmap gives a 999x749 box (675 * 1.11 = 749.25).
        params.width = (int) (picWidth * 1.11f);
        params.height = (int) (picHeight * 1.11f);
        adImage.setImageBitmap(bm);
    }
}
