/*
 * A vertical bar that shows either a regular row (left, record and right buttons) or a recording
 * row (stop button and elapsed time), driven by the shared AudioRecorder instance. The constructor
 * reads two optional drawable attributes, inflates the layout and wires the record and stop
 * clicks. If a recording is already under way, it restores the recording row. While recording, a
 * runnable posted to a Handler refreshes the elapsed time once a second until stopTimer runs or
 * the view leaves its window. A RecordingListener decides whether a tap on record may start, so
 * setListener must be called before the record button is tapped.
 */
package org.solrefen.mycpd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.solrefen.mycpd.data.AudioRecorder;
import org.solrefen.mycpd.utils.AppUtils;

public class AudioRecorderBar extends LinearLayout {
    public interface RecordingListener {
        boolean canStartRecording();
    }
    private ImageView leftButton;
    private ImageView recordButton;
    private ImageView rightButton;
    private ImageView stopButton;
    private RecordingListener listener;
    private TextView elapsedTimeView;

    private View regularView;
    private View recordingView;

    /**
     * Each tick reads the elapsed time from the shared recorder and reposts itself one second
     * later. The chain therefore keeps going until the runnable is removed from the handler.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            long elapsedTime = AudioRecorder.getInstance(getContext()).getElapsedTime();
            elapsedTimeView.setText(AppUtils.formatDuration(elapsedTime));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so ticks run
     * on that thread.
     */
    private Handler handler = new Handler();

    public AudioRecorderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioRecorderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read with no default style. The TypedArray is recycled once both resource
        // ids have been taken.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioRecorderBar,
                0, 0);
        // index 0: left button drawable, index 1: right button drawable
        int leftButtonDrawable = a.getResourceId(0,
                R.drawable.myactivity_button);
        int rightButtonDrawable = a.getResourceId(1,
                R.drawable.add_cpd_button);
        a.recycle();

        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the layout's children are added directly to this bar, so the
        // findViewById calls below search them.
        inflater.inflate(R.layout.audio_recorder_bar, this, true);

        leftButton = (ImageView) findViewById(R.id.left_button);
        recordButton = (ImageView) findViewById(R.id.record_button);
        rightButton = (ImageView) findViewById(R.id.right_button);
        stopButton = (ImageView) findViewById(R.id.stop_button);
        elapsedTimeView = (TextView) findViewById(R.id.elapsed_time);

        regularView = findViewById(R.id.regular_view);
        recordingView = findViewById(R.id.recording_view);

        leftButton.setImageResource(leftButtonDrawable);
        recordButton.setImageResource(R.drawable.record_button);
        rightButton.setImageResource(rightButtonDrawable);

        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is dereferenced without a check, so it must already be set when
                // this runs.
                if (listener.canStartRecording()) {
                    startRecording();
                }
            }
        });

        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer stops before the rows swap and the recorder stops, so no further tick
                // rewrites the time text.
                stopTimer();
                regularView.setVisibility(View.VISIBLE);
                recordingView.setVisibility(View.INVISIBLE);
                AudioRecorder.getInstance(getContext()).stop();
            }
        });

        // The recorder is skipped in the layout editor preview. Otherwise a recording that is
        // still running when the view is rebuilt gets its row and timer back.
        if (!isInEditMode() && AudioRecorder.getInstance(getContext()).isRecording()) {
            regularView.setVisibility(View.INVISIBLE);
            recordingView.setVisibility(View.VISIBLE);
            elapsedTimeView.setText(AppUtils.formatDuration(
                    AudioRecorder.getInstance(getContext()).getElapsedTime()));
            startTimer();
        }
    }

    /**
     * If start throws IOException, the rows, the time text and the timer stay unchanged and the
     * call returns quietly.
     */
    public void startRecording() {
        try {
            AudioRecorder.getInstance(getContext()).start();
            regularView.setVisibility(View.INVISIBLE);
            recordingView.setVisibility(View.VISIBLE);
            elapsedTimeView.setText(AppUtils.formatDuration(0));
            startTimer();
        } catch (IOException e) {}
    }

    public boolean isRecording() {
        return AudioRecorder.getInstance(getContext()).isRecording();
    }

    /**
     * Only the recorder is told to cancel; the bar's rows and timer are left as they are.
     */
    public void cancelRecording() {
        AudioRecorder.getInstance(getContext()).cancel();
    }

    /**
     * Removing first keeps a single pending tick chain, since repeated calls would otherwise stack
     * chains. Delay 0 runs the first tick on the next loop pass.
     */
    public void startTimer() {
        handler.removeCallbacks(timerTask);
        handler.postDelayed(timerTask, 0);
    }

    public void stopTimer() {
        handler.removeCallbacks(timerTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ticks stop when the view is detached, but the recording itself carries on.
        stopTimer();
    }

    /**
     * These setters override the drawables and click actions that the constructor set up.
     */
    public void setLeftButtonDrawable(int drawable) {
        leftButton.setImageResource(drawable);
    }

    public void setLeftButtonDrawable(Drawable drawable) {
        leftButton.setImageDrawable(drawable);
    }

    public void setLeftButtonOnClickListener(OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    public void setRightButtonDrawable(int drawable) {
        rightButton.setImageResource(drawable);
    }

    public void setRightButtonDrawable(Drawable drawable) {
        rightButton.setImageDrawable(drawable);
    }

    public void setRightButtonOnClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }
}
