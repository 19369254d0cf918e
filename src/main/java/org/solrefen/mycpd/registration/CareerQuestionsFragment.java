/*
 * Asks for career stage and degree year on two spinners during registration, then reports the
 * chosen positions and labels to the host activity through CareerQuestionsListener. newInstance
 * stores the starting positions as arguments, and onCreate reads them. onCreateView builds the
 * adapters, restores those positions unless they are -1, and then wires the listeners. Row 0 of
 * each spinner is a bold prompt, and Done stays disabled while either spinner is on it.
 */
package org.solrefen.mycpd.registration;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CareerQuestionsFragment.CareerQuestionsListener} interface
 * to handle interaction events.
 * Use the {@link CareerQuestionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CareerQuestionsFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * The two argument keys hold the starting spinner positions for career stage and degree year.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * -1 means no preselection. Without arguments both fields stay 0, which selects the prompt
     * rows.
     */
    private int careerStage;
    private int degreeYear;
    private Spinner careerStageSpinner;
    private Spinner degreeYearSpinner;
    private Button doneButton;
    private TextView backButton;
    private ImageView closeButton;

    /**
     * This is the host activity, set in onAttach and null after onDetach.
     */
    private CareerQuestionsListener listener;

    /**
     * The text is wrapped in bold HTML markup and parsed into a Spanned for the prompt rows.
     */
    private Spanned toBoldSpanned(String text) {
        return Html.fromHtml("<b>" + text + "<b>");
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CareerQuestionsFragment.
     */
    public static CareerQuestionsFragment newInstance(int careerStage, int degreeYear) {
        CareerQuestionsFragment fragment = new CareerQuestionsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PARAM1, careerStage);
        bundle.putInt(ARG_PARAM2, degreeYear);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Done is enabled only when both spinners are past row 0. For example, stage at 2 and year at
     * 0 keeps it disabled.
     */
    private void updateDoneButton() {
        boolean enabled = careerStageSpinner.getSelectedItemPosition() != 0 &&
                degreeYearSpinner.getSelectedItemPosition() != 0;
        doneButton.setEnabled(enabled);
    }

    private void bindListeners() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positions and labels are read at click time. The labels come from toString on
                // the Spanned items, so the styling is dropped.
                int careerStageIndex = careerStageSpinner.getSelectedItemPosition();
                String careerStageName = careerStageSpinner.getSelectedItem().toString();
                int degreeYearIndex = degreeYearSpinner.getSelectedItemPosition();
                String degreeYearName = degreeYearSpinner.getSelectedItem().toString();
                listener.onCareerQuestionsDone(careerStageIndex, careerStageName, degreeYearIndex, degreeYearName);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCareerQuestionsBack();
            }
        });

        // The layout may lack a close button, in which case findViewById returns null.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.finish();
                }
            });
        }

        // One listener serves both spinners, so any selection change rechecks the Done button.
        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateDoneButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        };

        careerStageSpinner.setOnItemSelectedListener(spinnerListener);
        degreeYearSpinner.setOnItemSelectedListener(spinnerListener);
    }

    /**
     * Returns to - from + 1 strings in descending order. For example, from 5 to 8 gives "8", "7",
     * "6", "5". If to is less than from - 1, the size is negative and the array allocation throws
     * NegativeArraySizeException.
     */
    private String[] buildYearRange(int from, int to) {
        int arraySize = to - from + 1;
        String[] years = new String[arraySize];
        for (int i = 0; i < years.length; i++) {
            years[i] = "" + (to - i);
        }
        return years;
    }

    private void populateSpinners() {
        // Only the first entry of the resource array is made bold, as the prompt. The rest are
        // plain SpannedString items.
        String[] careerStageOptions = getResources().getStringArray(R.array.career_stage_options);
        Spanned[] boldCareerStageOptions = new Spanned[careerStageOptions.length];

        for(int i=0; i<careerStageOptions.length; i++) {
            if (i==0) {
                boldCareerStageOptions[i] = toBoldSpanned(careerStageOptions[i]);
            } else {
                boldCareerStageOptions[i] = new SpannedString(careerStageOptions[i]);
            }
        }

        // getView sets the Spanned itself as the text, so bold styling shows in the closed
        // spinner. Drop-down rows come from the base adapter.
        ArrayAdapter<Spanned> careerStageAdapter = new ArrayAdapter<Spanned>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                boldCareerStageOptions){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Spanned item = getItem(position);
                view.setText(item);
                return view;
            }
        };

        careerStageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        careerStageSpinner.setAdapter(careerStageAdapter);

        // Date.getYear counts years since 1900, so adding 1900 gives the calendar year.
        final Integer currentYear = 1900 + new Date().getYear();
        // The list spans 101 years, ending with the current year, newest first.
        Integer startYear = currentYear - 100;
        String[] years = buildYearRange(startYear, currentYear);

        // Index 0 holds the bold prompt, so spinner position i shows years[i-1]. Position 1 is
        // therefore the current year.
        Spanned[] yearItems = new Spanned[years.length + 1];
        yearItems[0] = toBoldSpanned(getString(R.string.choose_year));

        for (int i = 1; i < yearItems.length; i++) {
            yearItems[i] = new SpannedString(years[i-1]);
        }

        ArrayAdapter<Spanned> degreeYearAdapter = new ArrayAdapter<Spanned>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                yearItems){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Spanned item = getItem(position);
                view.setText(item);
                return view;
            }
        };
        degreeYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        degreeYearSpinner.setAdapter(degreeYearAdapter);
    }

    /**
     * Fails at attach time if the host does not implement CareerQuestionsListener, and the message
     * names the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (CareerQuestionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            careerStage = getArguments().getInt(ARG_PARAM1);
            degreeYear = getArguments().getInt(ARG_PARAM2);
        }
    }

    /**
     * The saved positions must fall inside the adapters' ranges. For the year spinner that range
     * is 0 to 101.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_careers_questions, container, false);
        careerStageSpinner = (Spinner) view.findViewById(R.id.career_stage_dropdown);
        degreeYearSpinner = (Spinner) view.findViewById(R.id.degree_year_spinner);
        doneButton = (Button) view.findViewById(R.id.done_button);
        backButton = (TextView) view.findViewById(R.id.back_button);
        closeButton = (ImageView) view.findViewById(R.id.close_button);

        // The adapters come first, since setting one resets the selection. -1 means nothing
        // preselected, and the spinner keeps its default.
        populateSpinners();
        if (careerStage != -1) {
            careerStageSpinner.setSelection(careerStage);
        }

        if (degreeYear != -1) {
            degreeYearSpinner.setSelection(degreeYear);
        }

        // Listeners are bound after setSelection. updateDoneButton then sets the button to match
        // the restored positions straight away.
        bindListeners();
        updateDoneButton();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared so the fragment drops its reference to the departing activity.
        listener = null;
    }

    @Override
    public void onStart(){
        super.onStart();
        // A screen-view analytics event is sent on every start, including returns from the
        // background.
        new Analytics.ScreenViewEvent(getActivity(), Analytics.Page.RegistrationDemographic).send();
    }

    /**
     * This interface must be implemented by registration activities
     * in order to interact with this fragment.
     */
    public interface CareerQuestionsListener {
        /**
         * Called when the user leaves the questions for the previous form.
         */
        void onCareerQuestionsBack();
        void onCareerQuestionsDone(int careerStageIndex,
                                   String careerStageName,
                                   int degreeYearIndex,
                                   String degreeYearName);
        /**
         * Called by the close button to end the host.
         */
        void finish();
    }
}
