/*
 * Binds trivia answer options to rows with a background image and a bold label, and reports taps
 * to the owning TriviaSetFragment. On each tap it scans all options for the one flagged correct
 * and passes both the tapped and the correct option to onTriviaQuestionAnswered, leaving scoring
 * and navigation to the fragment.
 */
package com.torritor.circusapp;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.mobileapilib.models.TriviaResponseOption;

import java.util.List;

public class TriviaQuestionResponseOptionRecyclerViewAdapter
        extends RecyclerView.Adapter<TriviaQuestionResponseOptionRecyclerViewAdapter.ViewHolder> {
    private final List<TriviaResponseOption> _responseOptions;
    private final TriviaSetFragment _listener;

    public TriviaQuestionResponseOptionRecyclerViewAdapter(List<TriviaResponseOption> items, TriviaSetFragment listener) {
        _responseOptions = items;
        _listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_triviaquestionresponseoption, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final TriviaResponseOption triviaResponseOption = _responseOptions.get(position);

        // The background is set only once the asset's drawable has loaded; otherwise the row keeps
        // whatever image it already has.
        if(triviaResponseOption.Asset.getDrawableContent() != null){
            holder._optionBackground.setImageDrawable(triviaResponseOption.Asset.getDrawableContent());
        }

        holder._optionTextView.setText(triviaResponseOption.Label);

        holder._optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener a tap does nothing.
                if (null != _listener) {
                    TriviaResponseOption correctOpt = null;
                    // The scan does not stop at a match, so if two options are flagged the later
                    // one is passed; if none is flagged, correctOpt stays null and null is passed.
                    for (TriviaResponseOption opt:_responseOptions) {
                        if(opt.IsCorrectAnswer){
                            correctOpt = opt;
                        }
                    }
                    _listener.onTriviaQuestionAnswered(triviaResponseOption, correctOpt);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _responseOptions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View _optionView;
        public final ImageView _optionBackground;
        public final TextView _optionTextView;

        public ViewHolder(View view) {
            super(view);
            _optionView = view;
            _optionBackground = (ImageView)view.findViewById(R.id.triviaQuestionResponseOptionBackground);

            // Loaded once per created row rather than per bind.
            Typeface arvoBoldTypeFace = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Arvo-Bold.ttf");

            _optionTextView = (TextView)view.findViewById(R.id.triviaQuestionResponseOptionText);
            _optionTextView.setTypeface(arvoBoldTypeFace);
        }
    }
}
