package com.pelvalia.gameslib.coloring;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalia.gameslib.R;
import com.pelvalia.gameslib.common.GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ColoringMainFragment class
 * The coloring workspace: the chosen overlay over a paint layer, a palette and a Done button that
 * saves the finished picture and moves on to the share screen.
 * Use the {@link ColoringMainFragment#newInstance} factory method to create an instance.
 */
public class ColoringMainFragment extends Fragment {

    private static final String ARG_OVERLAY_IMAGE_PATH = "overlay-image-path";

    private String _overlayImagePath;
    private ColoringView _coloringView;

    public ColoringMainFragment() {
    }

    static public ColoringMainFragment newInstance(String overlayImagePath) {
        ColoringMainFragment fragment = new ColoringMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OVERLAY_IMAGE_PATH, overlayImagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _overlayImagePath = getArguments().getString(ARG_OVERLAY_IMAGE_PATH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coloring_main, container, false);
        _coloringView = (ColoringView) view.findViewById(R.id.coloringCanvas);
        _coloringView.setOverlay(BitmapFactory.decodeFile(_overlayImagePath));

        // Each palette button picks its own background colour; the first is chosen at start.
        View.OnClickListener pickColor = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                _coloringView.setColor(((ColorDrawable) button.getBackground()).getColor());
            }
        };
        ViewGroup palette = (ViewGroup) view.findViewById(R.id.coloringPalette);
        for (int i = 0; i < palette.getChildCount(); i++) {
            palette.getChildAt(i).setOnClickListener(pickColor);
        }
        pickColor.onClick(palette.getChildAt(0));

        view.findViewById(R.id.coloringDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                finish();
            }
        });
        return view;
    }

    /**
     * Writes the finished picture to the app's files and shows it on the share screen, with no
     * back-stack entry: the share screen posts the photo when it is created.
     */
    private void finish() {
        File file = new File(getContext().getFilesDir(), "coloring_" + System.currentTimeMillis() + ".png");
        Bitmap picture = _coloringView.getPicture();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        picture.recycle();
        ((GameActivity) getActivity()).switchFragment(ColoringShareFragment.newInstance(file.getAbsolutePath()),
                "ColoringShareFragment", false);
    }
}
