/*
 * Displays one poll question, parsed from a JSON argument, with a header image, its label and a
 * list of response options. onAttach captures the host activity as the answer listener, onCreate
 * parses the question, and onCreateView builds the views, hands the listener to
 * PollResponseOptionRecyclerViewAdapter and fires asynchronous asset requests. Results come back
 * as EventBus messages, which onAssetContentAvailable routes by request key either to the header
 * image or to the option list. Bus registration is taken in onCreateView and onStart and dropped
 * in onStop and onDetach.
 */
package com.torritor.circusapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.PollQuestion;
import com.pelvalia.mobileapilib.models.PollResponseOption;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * {@link Fragment} subclass.
 * Use the {@link PollQuestionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PollQuestionFragment  extends Fragment {
    /**
     * Request keys tag each asset request so the bus handler can tell header responses from option
     * responses; EventBus hands every AssetContentResponse to every registered subscriber, so a
     * key that no case matches is simply ignored.
     */
    private static final String POLL_QUESTION_HEADER_CONTENT_REQUEST_KEY = "PollQuestionFragment_Header";
    private static final String POLL_RESPONSE_OPTION_CONTENT_REQUEST_KEY= "PollQuestionFragment_PollResponseOption";
    // the fragment initialization parameter
    private static final String ARG_SERIALIZED_POLL_QUESTION = "serialized-poll-question";

    /**
     * Set in onCreate from the arguments; onCreateView requires it to be non-null, so the fragment
     * must be built through newInstance.
     */
    private PollQuestion _pollQuestion;
    private View _pollQuestionView;
    /**
     * Host activity captured in onAttach, which runs before onCreateView, so the adapter built
     * there receives this listener.
     */
    private OnPollQuestionAnsweredListener _listener;

    private RecyclerView _responseOptionList;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param serializedPollQuestion The poll question serialized as JSON.
     * @return A new instance of fragment PollQuestionFragment.
     */
    public static PollQuestionFragment newInstance(String serializedPollQuestion) {
        PollQuestionFragment fragment = new PollQuestionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SERIALIZED_POLL_QUESTION, serializedPollQuestion);
        fragment.setArguments(args);
        return fragment;
    }

    public PollQuestionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String serializedPollQuestion = getArguments().getString(ARG_SERIALIZED_POLL_QUESTION);
            Gson gson = new Gson();
            _pollQuestion = gson.fromJson(serializedPollQuestion, PollQuestion.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _pollQuestionView = inflater.inflate(R.layout.fragment_pollquestion, container, false);
        // Registers before the asset requests below are sent so their responses are not missed;
        // onStart then finds the registration in place and skips its own.
        EventBus.getDefault().register(this);

        // The header request carries no extras, so its response is recognised by its key alone.
        AssetRepository.getAssetContentAsync(getActivity(), _pollQuestion.QuestionTemplate.Asset, POLL_QUESTION_HEADER_CONTENT_REQUEST_KEY , null);

        TextView questionText = (TextView)_pollQuestionView.findViewById(R.id.pollQuestionText);
        questionText.setText(_pollQuestion.QuestionTemplate.Label);


        _responseOptionList = (RecyclerView) _pollQuestionView.findViewById(R.id.pollResponseOptionList);
        _responseOptionList.setLayoutManager(new LinearLayoutManager(_pollQuestionView.getContext()));
        // The adapter reads each option's drawable at bind time, so an option whose asset has not
        // loaded yet shows no background until the refresh in onAssetContentAvailable.
        _responseOptionList.setAdapter(new PollResponseOptionRecyclerViewAdapter(_pollQuestion.Id, _pollQuestion.ResponseTemplate.Choices, _listener, getContext()));

        // One request per option, all under the same key; the handler works out which option a
        // response belongs to by comparing assets.
        for (PollResponseOption responseOption: _pollQuestion.ResponseTemplate.Choices) {
            AssetRepository.getAssetContentAsync(getActivity(), responseOption.Asset, POLL_RESPONSE_OPTION_CONTENT_REQUEST_KEY, null);
        }

        return _pollQuestionView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails at attach time with a
        // RuntimeException.
        if (context instanceof OnPollQuestionAnsweredListener) {
            _listener = (OnPollQuestionAnsweredListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPollQuestionAnsweredListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects a second registration of the same subscriber, so this check prevents a
        // double registration right after onCreateView, while still re-registering after onStop
        // has unregistered.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onAssetContentAvailable(final AssetContentResponse content){
        // Under EventBus's default mode a subscriber runs on the posting thread, so each view
        // update below is moved onto the UI thread.
        switch(content.getRequestKey())
        {
            case POLL_QUESTION_HEADER_CONTENT_REQUEST_KEY:
                final ImageView questionHeader = (ImageView)_pollQuestionView.findViewById(R.id.pollQuestionHeader);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        questionHeader.setImageDrawable(content.getDrawableContent());
                    }
                });
                break;
            case POLL_RESPONSE_OPTION_CONTENT_REQUEST_KEY :
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole list is refreshed once if the response matches any option's
                        // asset; the break stops repeated refreshes when several options share
                        // that asset.
                        for(PollResponseOption responseOption: _pollQuestion.ResponseTemplate.Choices){
                            if(content.isForAsset(responseOption.Asset)){
                                _responseOptionList.getAdapter().notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be
     * communicated to the activity and potentially other fragments contained
     * in that activity.
     */
    public interface OnPollQuestionAnsweredListener {
        /**
         * Called by the option adapter after the response has been posted, with the question id
         * and the chosen option's value.
         */
        void onPollQuestionAnswered(String pollQuestionId, String pollResponseValue, Context context);
    }
}
