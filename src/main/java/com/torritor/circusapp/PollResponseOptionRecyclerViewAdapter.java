/*
 * Binds a poll question's response options to rows showing a background image and a label in a
 * bold typeface. Tapping a row builds a PollResponse from the question id and that option's value,
 * posts it through PollRepository and then tells the listener, passing on the context given at
 * construction. The option list is held by reference, so drawables that load later appear once the
 * owning fragment calls notifyDataSetChanged.
 */
package com.torritor.circusapp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.mobileapilib.Repositories.PollRepository;
import com.pelvalia.mobileapilib.models.PollResponse;
import com.pelvalia.mobileapilib.models.PollResponseOption;

import java.util.List;

public class PollResponseOptionRecyclerViewAdapter
        extends RecyclerView.Adapter<PollResponseOptionRecyclerViewAdapter.ViewHolder> {
    private final List<PollResponseOption> _pollResponseOptions;
    /**
     * May be null; taps then do nothing at all, and no response is posted.
     */
    private final PollQuestionFragment.OnPollQuestionAnsweredListener _listener;
    private final String _pollQuestionId;
    private final Context _context;

    public PollResponseOptionRecyclerViewAdapter(String pollQuestionId, List<PollResponseOption> items, PollQuestionFragment.OnPollQuestionAnsweredListener listener, Context context) {
        _pollQuestionId = pollQuestionId;
        _pollResponseOptions = items;
        _listener = listener;
        _context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_pollresponseoption, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final PollResponseOption pollResponseOption = _pollResponseOptions.get(position);

        // Content stays null until the asset has loaded; in that case the background image is left
        // untouched.
        if(pollResponseOption.Asset.getDrawableContent() != null){
            holder._optionBackground.setImageDrawable(pollResponseOption.Asset.getDrawableContent());
        }

        holder._optionTextView.setText(pollResponseOption.Label);

        // A new click listener per bind captures this position's option, so a recycled row submits
        // the option it currently shows.
        holder._optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != _listener) {
                    PollResponse pollResponse = new PollResponse();
                    pollResponse.PollQuestionId = _pollQuestionId;
                    pollResponse.Value = pollResponseOption.Value;
                    // The post is started before the listener is told, and its outcome is not
                    // awaited.
                    PollRepository.postPollResponseAsync(pollResponse);
                    _listener.onPollQuestionAnswered(pollResponse.PollQuestionId, pollResponse.Value, _context);

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _pollResponseOptions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View _optionView;
        public final ImageView _optionBackground;
        public final TextView _optionTextView;

        public ViewHolder(View view) {
            super(view);
            _optionView = view;
            _optionBackground = (ImageView)view.findViewById(R.id.pollResponseOptionBackground);

            // The font is loaded from the app's assets each time a row is created, not on each
            // bind.
            Typeface arvoBoldTypeFace = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Arvo-Bold.ttf");

            _optionTextView = (TextView)view.findViewById(R.id.pollResponseOptionText);
            _optionTextView.setTypeface(arvoBoldTypeFace);
        }
    }
}
