/*
 * Shows a trivia set one question at a time and collects the user's answers into a response set
 * that goes to a score screen at the end. Content arrives asynchronously through EventBus: the set
 * itself through onTriviaSetAvailable, and background, header and option images through
 * onAssetContentAvailable, matched by request key. View changes are posted to the UI thread.
 * Answering records a response and opens a dialog, and closing that dialog advances the question
 * index. After the last question, the score fragment replaces this one.
 */
package com.torritor.circusapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.Repositories.TriviaRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;
import com.pelvalia.mobileapilib.models.TriviaQuestion;
import com.pelvalia.mobileapilib.models.TriviaQuestionResponse;
import com.pelvalia.mobileapilib.models.TriviaResponseOption;
import com.pelvalia.mobileapilib.models.TriviaSet;
import com.pelvalia.mobileapilib.models.TriviaSetResponseSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TriviaSetFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TriviaSetFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_TRIVIA_SET_ID = "trivia-set-id";
    /**
     * These keys tag asset requests so onAssetContentAvailable can tell which view a result
     * belongs to; they must stay distinct because its switch matches on them.
     */
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "TriviaSetFragment_Background";
    private static final String TRIVIA_SET_HEADER_CONTENT_REQUEST_KEY = "TriviaSetFragment_Header";
    private static final String TRIVIA_SET_RESPONSE_OPTION_CONTENT_REQUEST_KEY = "TriviaSetFragment_ResponseOption";

    /**
     * Read from the arguments in onCreate; it stays null if the fragment was built without
     * newInstance.
     */
    private String _triviaSetId;
    /**
     * The question on screen; the option-image handler and onTriviaQuestionAnswered both read it.
     */
    private TriviaQuestion _triviaQuestion;

    private TriviaSet _triviaSet;
    private TriviaSetResponseSet _responseSet;
    /**
     * Set to -1 when a set arrives, so the first showNextTriviaQuestion call moves it to 0.
     */
    private int _currentQuestionIndex;

    private View _triviaSetView;
    private RecyclerView _responseOptionList;


    public TriviaSetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param triviaSetId Trivia Set ID.
     * @return A new instance of fragment TriviaSetFragment.
     */
    public static TriviaSetFragment newInstance(String triviaSetId) {
        TriviaSetFragment fragment = new TriviaSetFragment();
        // The ID travels in the arguments bundle so a recreated fragment still has it; onCreate
        // reads it back.
        Bundle args = new Bundle();
        args.putString(ARG_TRIVIA_SET_ID, triviaSetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _triviaSetId = getArguments().getString(ARG_TRIVIA_SET_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        _triviaSetView = inflater.inflate(R.layout.fragment_trivia_set, container, false);

        // Registering here, before the trivia set request below, lets the TriviaSet result reach
        // onTriviaSetAvailable even if it arrives before onStart.
        EventBus.getDefault().register(this);

        MobileAppModuleConfig triviaConfig = MobileAppRepository.getMobileApp()
                .getModuleConfigOrDefault("trivia");

        // The result comes back tagged with FRAGMENT_BACKGROUND_REQUEST_KEY and is applied in
        // onAssetContentAvailable.
        AssetRepository.getAssetContentAsync(getActivity(),
                triviaConfig.getSetting("trivia_set_question_screen_bg_asset").Asset,
                FRAGMENT_BACKGROUND_REQUEST_KEY,
                null);

        final Typeface arvoBoldTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Arvo-Bold.ttf");
        TextView questionText = (TextView)_triviaSetView.findViewById(R.id.triviaQuestionText);
        questionText.setTypeface(arvoBoldTypeFace);

        _responseOptionList = (RecyclerView) _triviaSetView.findViewById(R.id.triviaQuestionResponseOptionList);
        // Only the layout manager is fixed here; showNextTriviaQuestion sets a new adapter for
        // each question.
        _responseOptionList.setLayoutManager(new LinearLayoutManager(_triviaSetView.getContext()));

        // The set arrives later through onTriviaSetAvailable, which depends on the registration
        // above.
        TriviaRepository.getTriviaSetAsync(getActivity(), _triviaSetId);

        return _triviaSetView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if the same subscriber registers twice, so this registers only when
        // onStop has unregistered and onCreateView has not run since.
        if(! EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Events posted while the fragment is stopped never reach it, since its subscribers are
        // not sticky.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe
    public void onTriviaSetAvailable(TriviaSet triviaSet) {
        // Every delivered set resets the response set and index, so a set delivered again restarts
        // from its first question with a fresh score.
        _triviaSet = triviaSet;
        _responseSet = new TriviaSetResponseSet();
        _responseSet.TriviaSetId = _triviaSet.Id;
        _currentQuestionIndex = -1;

        showNextTriviaQuestion();
    }

    @Subscribe
    public void onAssetContentAvailable(final AssetContentResponse content) {
        // The subscriber may run on the posting thread, so each view change is posted to the UI
        // thread. Keys other than these three do nothing.
        switch (content.getRequestKey()) {
            case FRAGMENT_BACKGROUND_REQUEST_KEY:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _triviaSetView.setBackground(content.getDrawableContent());
                    }
                });
                break;

            case TRIVIA_SET_HEADER_CONTENT_REQUEST_KEY:
                final ImageView header = (ImageView) _triviaSetView.findViewById(R.id.triviaSetHeader);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        header.setBackground(content.getDrawableContent());
                    }
                });
                break;

            case TRIVIA_SET_RESPONSE_OPTION_CONTENT_REQUEST_KEY:
                // find the right response option in the list...
                if(_responseOptionList != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is refreshed only if the asset belongs to a choice of the
                            // question now shown, and the loop returns after the first match, so
                            // one image causes at most one full redraw.
                            for(TriviaResponseOption responseChoice : _triviaQuestion.ResponseTemplate.Choices) {
                                if (content.isForAsset(responseChoice.Asset)) {
                                    _responseOptionList.getAdapter().notifyDataSetChanged();
                                    return;
                                }
                            }
                        }
                    });
                }
                break;
        }
    }

    private void showNextTriviaQuestion() {
        // Example: with three questions, successive calls move the index to 0, 1 and 2 and show
        // each question; the fourth call makes it 3, which fails the check and opens the score
        // screen.
        _currentQuestionIndex++;

        if(_currentQuestionIndex < _triviaSet.TriviaQuestions.size()) {
            _triviaQuestion = _triviaSet.TriviaQuestions.get(_currentQuestionIndex);

            // The header and each option image are requested again for every question; their
            // results come back through onAssetContentAvailable.
            AssetRepository.getAssetContentAsync(getActivity(), _triviaQuestion.Asset, TRIVIA_SET_HEADER_CONTENT_REQUEST_KEY, null);

            // Inside the Runnable, this is the anonymous class, so the fragment is captured here
            // to hand to the adapter.
            final TriviaSetFragment fragment = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView questionText = (TextView)_triviaSetView.findViewById(R.id.triviaQuestionText);
                    questionText.setText(_triviaQuestion.QuestionTemplate.Label);

                    _responseOptionList.setAdapter(new TriviaQuestionResponseOptionRecyclerViewAdapter(_triviaQuestion.ResponseTemplate.Choices, fragment));
                }
            });

            for(TriviaResponseOption responseOption : _triviaQuestion.ResponseTemplate.Choices) {
                AssetRepository.getAssetContentAsync(getActivity(), responseOption.Asset, TRIVIA_SET_RESPONSE_OPTION_CONTENT_REQUEST_KEY, null);
            }
        }
        else {// show the score fragment
            // The score screen gets the same set ID and the response set built up by
            // onTriviaQuestionAnswered.
            Fragment nextFrag = TriviaScoreFragment.newInstance(_triviaSetId, _responseSet);
            // The parent view's ID serves as the container, replacing whatever fragment sits
            // there; the back stack entry lets Back return here.
            getFragmentManager().beginTransaction()
                    .replace(((ViewGroup) _triviaSetView.getParent()).getId(), nextFrag, "TriviaSetScoreFrag")
                    .addToBackStack("TriviaSetScoreFrag")
                    .commit();
        }
    }

    /**
     * Called for the chosen option. It records one response per answer, and it does not show the
     * next question itself; that waits for the dialog to close.
     */
    public void onTriviaQuestionAnswered(TriviaResponseOption triviaResponseOption,
                                         TriviaResponseOption correctOpt) {
        // record the response, then tell the user whether it was correct (and the correct option if not).
        TriviaQuestionResponse tqResponse = new TriviaQuestionResponse();
        // Attempted counts every answer and Score only correct ones; answering all five questions
        // of a set with three right gives Attempted 5 and Score 3.
        tqResponse.TriviaQuestionKey = _triviaQuestion.TriviaQuestionKey;
        tqResponse.ResponseValues.add(triviaResponseOption.Value);
        tqResponse.IsCorrectAnswer = triviaResponseOption.IsCorrectAnswer;
        _responseSet.TriviaQuestionResponses.add(tqResponse);
        _responseSet.Attempted++;

        if(triviaResponseOption.IsCorrectAnswer) {

            _responseSet.Score++;
            showMessage("CORRECT", " ");
        }
        else {

            // correctOpt is read only on a wrong answer.
            showMessage("INCORRECT!", "The right answer is "+correctOpt.Label);
        }
    }

    public void showMessage(final String title,final String message)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built inside the UI-thread Runnable, because answers may arrive
                // from any thread.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.custom_dialog);

                TextView tv_title = (TextView) dialog.findViewById(R.id.title);
                tv_title.setText(title);
                TextView tv_message = (TextView) dialog.findViewById(R.id.message);
                tv_message.setText(message);
                Button button = (Button) dialog.findViewById(R.id.button);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // dismiss does not fire the cancel listener, so a button press advances
                        // the set exactly once.
                        dialog.dismiss();
                        showNextTriviaQuestion();

                    }
                });
                // Back or a tap outside the dialog advances the set as its button does.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // cancel dismisses the dialog itself, so only the advance is needed here.
                        showNextTriviaQuestion();
                    }
                });

                dialog.show();
            }
        });

    }
}
